/*
 * Converts epoch milliseconds to local calendar fields and back in the device's default time zone,
 * optionally shifting by its current UTC offset. Dates and times are split by formatting them with
 * SimpleDateFormat and parsing the text pieces, then rebuilt in a GregorianCalendar.
 */
package com.fenvidex.phone2crm.util;

import com.fenvidex.phone2crm.tools.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTimeUtils {

    private static final String TAG = "DateTimeUtils";


    /**
     * Keeps today's date and current hour, adds delta hours and zeroes minutes and seconds. The
     * calendar is lenient, so an overflowing hour rolls the date: at 22:40 with delta 3 the hour
     * is set to 25, giving 01:00:00 on the next day, and at 00:10 with delta -1 it gives 23:00:00
     * on the day before.
     */
    public static  long getRoundHour(int delta) {

        Calendar gc1 = GregorianCalendar.getInstance();
        int hour = gc1.get(Calendar.HOUR_OF_DAY);
        int month = gc1.get(Calendar.MONTH);
        int day = gc1.get(Calendar.DAY_OF_MONTH);
        int year = gc1.get(Calendar.YEAR);

        gc1.set(year, month, day, hour + delta, 0, 0);

        return gc1.getTimeInMillis();
    }





    /**
     * Offset of the default zone from UTC at this moment, daylight saving included; for UTC+2 it
     * is 7200000.
     */
    public static int getMilisecOffsetTimeZone() {
        return TimeZone.getDefault().getOffset(new Date().getTime());
    }

    /**
     * Takes the local calendar date of date_ts and returns the instant of hour:minute:sec on that
     * date in the default zone. The offset-shifted value appears only in the log, not in the
     * result.
     */
    public static long convertTrimLocaleDateToUTC(long date_ts, int hour, int minute, int sec){
         GregorianCalendar gc=new GregorianCalendar();
        // clear() drops the current time, so milliseconds and other unset fields start from zero
        // before set().
        gc.clear();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dt = sdf.format(date_ts);
        String[] dtArr = dt.split("-");
        gc.set(Integer.parseInt(dtArr[0]), Integer.parseInt(dtArr[1])-1,
                Integer.parseInt(dtArr[2]), hour, minute, sec);

        SimpleDateFormat sdfLocal =   new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Log.he(TAG, "convertTrimLocaleDateToUTC dt: "+sdfLocal.format(gc.getTimeInMillis()));

        SimpleDateFormat sdfUTC =   new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Log.he(TAG, "convertTrimLocaleDateToUTC dt 2: "+sdfUTC.format(gc.getTimeInMillis()+getMilisecOffsetTimeZone()));



        return gc.getTimeInMillis();
    }



    /**
     * Combines the local date of date with the local clock time of time into one instant, then
     * subtracts the current UTC offset unless ignoreTimeZone is true. Example: in UTC+2 with time
     * at 14:30:00 local, the result is the 14:30 instant minus 7200000 ms. The offset is taken for
     * now, not for the given date, so it can differ by an hour across daylight-saving changes.
     */
    public static long sumDateWithTimeToUTC(long date, long time, boolean ignoreTimeZone) {
        GregorianCalendar gc=new GregorianCalendar();
        gc.clear();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm:ss");

        String dt = sdf2.format(date);

        String[] dtArr = dt.split("-");
        int year = Integer.parseInt(dtArr[0]);
        int month = Integer.parseInt(dtArr[1]) - 1;
        int day = Integer.parseInt(dtArr[2]);

        String tm = sdftime.format(time);
        String[] tmArr = tm.split(":");
        int hours = Integer.parseInt(tmArr[0]);
        int minutes = Integer.parseInt(tmArr[1]);
        int seconds = Integer.parseInt(tmArr[2]);

        gc.set(year, month, day, hours, minutes, seconds);

        long utc_offset = getMilisecOffsetTimeZone();
        if(ignoreTimeZone)
            utc_offset = 0;

        SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dt4 = sdf3.format(gc.getTimeInMillis()-utc_offset);

        Log.d(TAG, "sumDateWithTimeToUTC; dt = "+dt4);

        return gc.getTimeInMillis()-utc_offset;
    }



}
