package com.fenvidex.phone2crm.util;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;

public class FTPUtils {

    public static final String LOG_TAG = "FTPUtils";
    private String ftpAddress;
    private String ftpLogin;
    private String ftpPassword;
    private File fileToUpload;
    private String ftpAbsolutePath;
    private String fileUploadFilepathPrefix = "";


    /**
     * Returns true only when the connection, the login and a NOOP check all succeed. A non-numeric
     * port or any network error is logged and gives false.
     */
    public boolean checkConnection(){
        try {

            ftpAddress = Prefs.getPrefsPtr().getFtpIp();
            int ftpHost = Integer.valueOf(Prefs.getPrefsPtr().getFtpPort());
            ftpLogin = Prefs.getPrefsPtr().getFtpLogin();
            ftpPassword = Prefs.getPrefsPtr().getFtpPassword();

            try {
                org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
                ftp.connect(ftpAddress, ftpHost);
                if (ftp.login(ftpLogin, ftpPassword)) {
                    ftp.enterLocalPassiveMode();
                    boolean connected = checkConnectionWithOneRetry(ftp);
                    ftp.logout();
                    ftp.disconnect();
                    return connected;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "checkConnection E: "+e.getMessage());
            }

        }catch(Exception e){
            Log.e(LOG_TAG, "checkConnection E1:"+e.getMessage(), 5);

        }
        return false;
    }

    /**
     * Sends one more NOOP on the existing connection and reports whether the server accepted it;
     * no new connection is opened.
     */
    private boolean reconnect(FTPClient ftp) {
        try {
            boolean res = ftp.sendNoOp();
            return res;
        } catch (IOException e) {
            Log.d(LOG_TAG, "reconnect E:"+e.getMessage(), 5);
        }
        return false;
    }

    /**
     * A NOOP that throws or gets a negative reply is followed by exactly one more NOOP through
     * reconnect, and that second result decides.
     */
    private boolean checkConnectionWithOneRetry(FTPClient ftp) {
        boolean executeResult = false;
        try {
            executeResult = ftp.sendNoOp();
        } catch (FTPConnectionClosedException e3) {
            return reconnect(ftp);

        } catch (IOException e2) {
            return reconnect(ftp);
        } catch (NullPointerException e1) {
            return reconnect(ftp);

        } if(executeResult) return true; else return reconnect(ftp);
    }




    /**
     * Only stores the file, which doInBackground reads, so call this first. If no file was set,
     * the upload throws inside the try and null is returned.
     */
    public void FtpUpload(File file)
    {
        fileToUpload = file;
    }

    public String doInBackground(String... args) {
    ftpAddress = args[0];
    int ftpHost = Integer.parseInt(args[1]);
    ftpLogin = args[2];
    ftpPassword = args[3];
    fileUploadFilepathPrefix = args[4];
    boolean stored = false;
    try{
        org.apache.commons.net.ftp.FTPClient ftp= new org.apache.commons.net.ftp.FTPClient();

        ftp.connect(ftpAddress, ftpHost);
        if(ftp.login(ftpLogin, ftpPassword)){
            ftp.enterLocalPassiveMode();
            // Binary mode keeps the file's bytes unchanged, whereas the default ASCII mode may
            // alter line endings.
            ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
            java.io.FileInputStream in = new FileInputStream(fileToUpload);
            ftpAbsolutePath = fileUploadFilepathPrefix+fileToUpload.getName();
            Log.d("12345", ftpAbsolutePath);
            stored = ftp.storeFile(ftpAbsolutePath, in);
            in.close();
            ftp.logout();
            ftp.disconnect();

        }
    }catch(Exception e){
        Log.e(LOG_TAG, "FtpUpload E: "+e.getMessage());
    }

        // the file's address, or null when it was not stored
        return stored ? "ftp://"+ftpAddress+":"+ftpHost+"/"+ftpAbsolutePath : null;
}
}
