/*
 * Stand-in of play-services-auth's GoogleAuthUtil (Google sign-in is not rebuilt here): the members that
 * google-api-client-android's GoogleAccountCredential calls. The token of an account comes from the device's
 * AccountManager, the Google account's authenticator ("oauth2:<scopes>" as the token type); a device without
 * that account or token makes the credential fail as it does without Google sign-in.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        try {
            String token = AccountManager.get(context).blockingGetAuthToken(account, scope, true);
            // Null when the user must still grant access, and this then throws a plain
            // GoogleAuthException where Google's throws UserRecoverableAuthException.
            if (token == null)
                throw new GoogleAuthException("no token for " + accountName);
            return token;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }

    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
