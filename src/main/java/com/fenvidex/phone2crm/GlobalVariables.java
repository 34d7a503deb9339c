/*
 * Holds mutable, process-wide state as public static fields: flags, daily counters, cloud storage
 * names, keys, timestamps and a CrmInfo record type. Any component can read or change the fields
 * directly, and none of them is guarded by synchronization. Each field returns to the initial
 * value shown here when the process restarts.
 */
package com.fenvidex.phone2crm;

import com.fenvidex.phone2crm.tools.AudioRec;

public class GlobalVariables {

    public static boolean needDestroyApk=false;
  public static boolean recordCall=true;

    public static AudioRec audioRec;
    public static boolean isFirstTimeOpen=true;
    public static boolean needScanAgain=false;

    public static int workbooksDBId=-1;

    public static String bucketName ="";
    public static String encryptPoolId ="";
    public static String bucketSubDirImg ="";
    public static String bucketSubDir ="";
    public static boolean isAmazonApk=false;
    

    public static int heightScreen;

    public static long lastTimeSms=0;

    public static int turnOnCallRecordCount=0;
    public static int countRecgnToday=0;
    public static int countFullContactRequestToday=0;

    public static String fullContactKey="";

    public static int hubspotRefreshCount=0;

    public static long lastTimeSyncSucc=0;

    public static boolean isFirstReadShPref=true;

    public static String version="";

    public static String trialDate="";
    public static boolean testMode=false;

    public static String lastSmsBody="";

    public static class CrmInfo{
        public int id;
        public String nameConn;
        public boolean logged;
        /**
         * Only log == 1 sets logged to true, so 0, 2 and -1 all give false. The constructor is
         * package-private, so only code in this package can create a CrmInfo.
         */
        CrmInfo(int id1,String nameConn1,int log) {
            id=id1;nameConn=nameConn1;logged=(log==1);
        }
    }


}
