/*
 * Keeps subscription and corporate-key state in the shared Prefs store through static getters and
 * setters, and derives from it whether the user may use the app. getStatusSubscr checks the
 * corporate permission first, then the personal-plan permission, and returns SUBSCR_NO when
 * neither is set. When a daily recheck is due it starts a Corporate or Subscriptions check, then
 * returns without reading any outcome from it. The check dates are stored as ints, and the
 * personal one is compared with Utils.getTodayYYYYMMDD().
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.billing.Corporate;
import com.fenvidex.phone2crm.billing.Subscriptions;

public class PaymentStatus {
    private static final String TAG = "PaymentStatus";

    private static final String LAST_SAVE_DATE = "lastSaveDate";
    private static final String LAST_CHECK_PERSONAL_SUBBSCRIPT = "lstchkperssbs";
    private static final String PREFS_ALLOW_USE_CORP_KEY = "allowUnexpectedUseCorpKey";
    private static final String PREFS_ALLOW_USE_PERSONAL_PLAN = "allowUnexpectedUseperosnalPlan";
    private static final String PURCHASE_ID = "purchaseid";
    private static final String BUY_SUBSCRIPTION = "buySubscription";
    private static final String CKCT = "ckct";

    // Возможные варианты статусов подписки
    public static int SUBSCR_UNKN = -1; // - статус не определен
    public static int SUBSCR_NO = 0;    // - подписка отсутствует
    public static int SUBSCR_YES = 1;   // - подписка действительна

    /**
     * Written under LAST_SAVE_DATE, the same key name that getStatusSubscr passes to
     * Utils.isNextDay to decide whether the corporate key needs rechecking.
     */
    public static void setDateCorpKeyChecked(int value) {
        Prefs.getPrefsPtr().savePrefsByKey(LAST_SAVE_DATE, value);
    }

    /**
     * Compared for equality with today's int, so storing today's value skips the personal recheck
     * until the day changes.
     */
    public static void setDateSubscriptChecked(int value) {
        Prefs.getPrefsPtr().savePrefsByKey(LAST_CHECK_PERSONAL_SUBBSCRIPT, value);
    }

    public static int getDateSubscriptChecked() {
        return Prefs.getPrefsPtr().getPrefsIntByKey(LAST_CHECK_PERSONAL_SUBBSCRIPT);
    }

    public static void setCorporateKey(String corporateKey) {
        Prefs.getPrefsPtr().savePrefsByKey(CKCT, corporateKey);
        // Clearing the key also revokes the corporate permission, so getStatusSubscr moves on to
        // the personal plan or to SUBSCR_NO.
        if (TextUtils.isEmpty(corporateKey)) {
            setAllowUseCorporatePlan(false);
        }
    }

    public static String getCorporateKey() {
        return Prefs.getPrefsPtr().getPrefsByKey(CKCT);
    }

    public static void setPurchaseInfo(String purchaseInfo) {
        Prefs.getPrefsPtr().savePrefsByKey(PURCHASE_ID, purchaseInfo);
    }

    public static String getPurchaseInfo() {
        return Prefs.getPrefsPtr().getPrefsByKey(PURCHASE_ID);
    }

    // Получает состояние разрешения пользоваться ключом регистрации
    public static boolean getAllowUseCorporatePlan() {
        // Defaults to false when never saved, so a fresh install skips the corporate branch.
        return Prefs.getPrefsPtr().getPrefsBoolByKey(PREFS_ALLOW_USE_CORP_KEY, false);
    }

    // Устанавливает состояние разрешения пользоваться ключом регистрации
    public static void setAllowUseCorporatePlan(boolean allow) {
        Prefs.getPrefsPtr().savePrefsByKey(PREFS_ALLOW_USE_CORP_KEY, allow);
    }

    // Получает состояние разрешения пользоваться ключом соответ тарифного плана
    public static boolean getAllowUsePersonalPlan() {
        return Prefs.getPrefsPtr().getPrefsBoolByKey(PREFS_ALLOW_USE_PERSONAL_PLAN, false);
    }

    // Устанавливает состояние разрешения пользоваться ключом соответ тарифного плана
    public static void setAllowUsePersonalPlan(boolean allow) {
        Prefs.getPrefsPtr().savePrefsByKey(PREFS_ALLOW_USE_PERSONAL_PLAN, allow);
    }

    public static boolean getNeedBuySubscriptStatus() {
        return Prefs.getPrefsPtr().getPrefsBoolByKey(BUY_SUBSCRIPTION, false);
    }

    public static void setNeedBuySubscriptStatus(boolean needBuy) {
        Prefs.getPrefsPtr().savePrefsByKey(BUY_SUBSCRIPTION, needBuy);
    }

    // Определяет: заплатил/не заплатил Пользователь
    public static int getStatusSubscr() {
        Context ctx = Phone2CrmApplication.getAppContext();
        boolean isAllowCorpUse = getAllowUseCorporatePlan();
        String corpKey, userEmail;

        if (isAllowCorpUse) { // Проверяем действительность разрешения пользоваться корп ключом
            boolean isCorpKeyChecked;
            // On the same day as the last corporate check, access is granted without contacting
            // anything.
            if (!Utils.isNextDay(ctx, LAST_SAVE_DATE)) {
                isCorpKeyChecked = true;
                Log.he(TAG, "gss today");
            } else {
                isCorpKeyChecked = false;
                corpKey = getCorporateKey();
                userEmail = Prefs.getStringPrefsByKey(ctx, "prefsuseremail");

                // Both the corporate key and the stored user email must be non-empty before a
                // recheck is started; otherwise this call reports SUBSCR_NO.
                if (!TextUtils.isEmpty(corpKey) && !TextUtils.isEmpty(userEmail)) {
                    isCorpKeyChecked = true;
                    Corporate corp = new Corporate(ctx);
                    corp.checkCorporateKey(corpKey, userEmail);
                    Log.he(TAG, "gss start ch ck");
                }
            }
            // For example, with corporate use allowed, a new day, the key set but no email saved,
            // the flag stays false and the result is SUBSCR_NO.
            if (isCorpKeyChecked) {
                return SUBSCR_YES;
            } else {
                return SUBSCR_NO;
            }
        } else if (getAllowUsePersonalPlan()) {
            // Делаем этот запрос только один раз в день
            if (getDateSubscriptChecked() != Utils.getTodayYYYYMMDD()) {
                //--------------Запрос сервера Подтверждает заплатил ли Пользователь--------------
                Log.he(TAG, "gss start ch sc");
                Subscriptions subsc = new Subscriptions(ctx);
                subsc.checkSubscription();
                // Both personal-plan branches return SUBSCR_YES; the check started above runs
                // separately and does not change this return value.
                return SUBSCR_YES;
            } else {
                Log.he(TAG, "gss start today sc");
                return SUBSCR_YES;
            }
        } else { // Если нет данных о Пользователе, показываем что не заплатил
            Log.he(TAG, "gss without sc");
            return SUBSCR_NO;
        }
    }
}
