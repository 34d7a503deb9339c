package com.fenvidex.phone2crm.CRMS;

import com.fenvidex.phone2crm.tools.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Class to access date/time utilities.
 */
public final class DateUtils {
    /**
     * ATOMICTIME_PORT is the atomic clock port number.
     */
    public static final int ATOMICTIME_PORT = 13;
    /**
     * ATOMICTIME_SERVER is the atomic clock server address.
     */
    public static final String ATOMICTIME_SERVER = "129.6.15.30";

    private static String LOG_TAG = "DateUtils";

    // connect to atomic clock. Do not use sockets on main thread
    public static final int isMegaplanTimeCorect() throws IOException {

        // Returns 1 when the device clock is within 14 minutes of the server time, 0 when it is
        // further off, and -1 when the server cannot be read. Parsing errors other than
        // IOException are not caught.
        try {
            GregorianCalendar atomicTime = DateUtils.getAtomicTime();
            Date dateAtomicTime = atomicTime.getTime();
            Date dateCurrentTime = new Date();

            // The difference is truncated to whole minutes. For example, 14 min 59 s counts as 14
            // and passes, while 15 min fails.
            long seconds = Math.abs((dateCurrentTime.getTime() - dateAtomicTime.getTime()) / 1000);
            long minutes = seconds / 60;

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Log.i(LOG_TAG, "atomic time = " + df.format(dateAtomicTime) + "\n"
                    + "now time = " + df.format(dateCurrentTime) + "\n" + " dif (min) = "
                    + minutes);
            return (minutes > 14) ? 0 : 1;
        } catch (IOException e) {
            Log.e(LOG_TAG, "exception : " + e.getMessage());
            return -1;
        }

    }

    /**
     * Gets the atomic clock time from the specific server.
     * @return the atomic clock
     * @throws IOException if I/O errors occur
     */
    public static final GregorianCalendar getAtomicTime() throws IOException {
        Socket socket = null;
        BufferedReader in = null;
        GregorianCalendar calendar = null;
        String line;

        // The daytime service on port 13 sends lines of text. The time line is the one carrying
        // "*", as in the sample below.
        try {
            // A setting: the system properties atomictime.server and atomictime.port name the daytime
            // server (the NIST address and port above when unset).
            socket = new Socket(System.getProperty("atomictime.server", ATOMICTIME_SERVER),
                    Integer.getInteger("atomictime.port", ATOMICTIME_PORT));
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            do {
                line = in.readLine();
                if (line == null) {
                    throw new IOException("connection closed before the time line was received");
                }
            } while (line.indexOf("*") <= -1);

            Log.i(LOG_TAG, "atomicTime = " + line);                // 57698 21-10-01 10:06:14 50 0 0 776.6 UTC(NIST) *
            // 0       1         2       3  4 5     6
            String[] a = line.split(" ");

            calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // "21-10-01" gives year 2021, month 10, day 1. Two-digit years are taken as 20xx.
            String[] dt = a[1].split("-");
            calendar.set(Calendar.YEAR, Integer.parseInt(dt[0]) + 2000);
            // Calendar months are zero-based.
            calendar.set(Calendar.MONTH, Integer.parseInt(dt[1]) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dt[2]));
            // raw offset in milliseconds, converted to whole hours
            int gmt = TimeZone.getDefault().getRawOffset() / 3600000;
            Log.i(LOG_TAG, "gmt = " + gmt);
            String[] times = a[2].split(":");
            // The server time is UTC and the calendar is in UTC, so the fields are set as sent.
            // Milliseconds keep the current value.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));
            calendar.set(Calendar.SECOND, Integer.parseInt(times[2]));

            return calendar;
        } finally {
            // The reader and the socket are closed on every path, including a failed parse.
            if (in != null) {
                in.close();
            }
            if (socket != null) {
                socket.close();
            }
        }

    }

}
