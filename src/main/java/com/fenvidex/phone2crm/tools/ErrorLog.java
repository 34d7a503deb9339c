/*
 * Keeps one static slot holding the last error. Each set overwrites every field, and clear resets
 * the slot to no error. The methods synchronize on the class, so a reader never sees fields from
 * two different errors.
 */
package com.fenvidex.phone2crm.tools;

/**
 * The last error of a CRM request or a lookup: its code, message, detail and the form field it
 * concerns ("password", "url", "login", "secret_key"), for the screen that shows it.
 */
public class ErrorLog {
    private static int code;
    private static String message = "";
    private static String detail = "";
    private static String fieldName = "";

    public static synchronized void set(int code, String message, String detail) {
        set(code, message, detail, "");
    }

    public static synchronized void set(int code, String message, String detail, String fieldName) {
        ErrorLog.code = code;
        // Nulls become "", so isError and getViewMsg never meet a null.
        ErrorLog.message = message == null ? "" : message;
        ErrorLog.detail = detail == null ? "" : detail;
        ErrorLog.fieldName = fieldName == null ? "" : fieldName;
    }

    public static synchronized void clear() {
        set(0, "", "", "");
    }

    public static synchronized boolean isError() {
        // A zero code with a non-empty message still counts as an error.
        return code != 0 || !message.isEmpty();
    }

    public static synchronized String get() {
        return message;
    }

    /** The text shown to the user: the message, with its detail when there is one. */
    public static synchronized String getViewMsg() {
        // For example, message "Login failed" with detail "401" gives "Login failed: 401"; with
        // only a detail, the detail alone is shown.
        return detail.isEmpty() ? message : message.isEmpty() ? detail : message + ": " + detail;
    }

    public static synchronized String getFieldName() {
        return fieldName;
    }
}
