/*
 * Process-wide store for session and login data on top of SecurePreferences, with helpers for the
 * default shared preferences. get builds one instance from the first Context it receives and then
 * returns that instance. The cookie and login credential are cached in static fields that the
 * getters fill lazily from JSON under fixed keys. clear, clearStringPref with an empty key, and
 * saving a null cookie reset both caches, so later reads go back to storage. Booleans are stored
 * as the strings "1" and "0", while server settings are kept as JSON in the default shared
 * preferences.
 */
package de.zalritro.idgard.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import de.zalritro.idgard.dto.IDGardCookieDTO;
import de.zalritro.idgard.dto.LoginCredential;
import de.zalritro.idgard.dto.UserSettingDTO;
import de.zalritro.idgard.parsingutils.IDGGson;

/**
 * This can also be used to store sensitive information in a secure way
 */
public class AppPref {

    private static AppPref INSTANCE;
    private SecurePreferences sp;

    private static LoginCredential IDGARDLoginCred;

    private static IDGardCookieDTO IDGARDCookie;

    private AppPref(Context context) {
        sp = new SecurePreferences(context, "AppData", AppUtils.getIk(context), true);
    }

    public static SharedPreferences getDefaultSP(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Later calls ignore their context argument and return the instance built on the first call.
     */
    public static AppPref get(Context context) {
        if (INSTANCE != null)
            return INSTANCE;

        INSTANCE = new AppPref(context);
        return INSTANCE;
    }

    /**
     * This will clear all sharedPreferences values.
     */
    public void clear() {
        IDGARDLoginCred = null;
        IDGARDCookie = null;
        sp.clear();
    }

    public void saveIDGARDID(String iid) {
        sp.put("iid", iid);
    }

    public void saveJSessionID(String jid) {
        sp.put("jid", jid);
    }

    public String getJSessionID() {
        // Missing values come back as an empty string rather than null.
        return sp.getString("jid") == null ? ("") : sp.getString("jid");
    }

    public void saveUsername(String uname) {
        sp.put("uname", uname);
    }

    public void saveIDGardCookieDTO(IDGardCookieDTO idgard) {
        if (idgard != null) {
            sp.put("idgard_cookie", IDGGson.gson().toJson(idgard));
            IDGARDCookie = idgard;
        } else {
            sp.put("idgard_cookie", "");
            // A null cookie also drops the cached credential, but the stored credential JSON
            // stays, so getLoginCredential reloads it on its next call.
            IDGARDLoginCred = null;
            IDGARDCookie = null;
        }
    }

    public IDGardCookieDTO getIDGardCookie() {
        // Reloads from storage when there is no cached cookie or its idgard id is empty, provided
        // the stored JSON is not empty.
        if ((IDGARDCookie == null || TextUtils.isEmpty(IDGARDCookie.getIdgardId())) && !TextUtils.isEmpty(sp.getString("idgard_cookie"))) {
            IDGARDCookie = IDGGson.gson().fromJson(sp.getString("idgard_cookie"), IDGardCookieDTO.class);
        }
        return IDGARDCookie;
    }

    public void saveLoginCredential(LoginCredential loginCredential) {
        // The password is blanked on the caller's own object before it is serialized, so neither
        // storage nor the cache holds it, and the caller's object loses it too.
        loginCredential.setPassword("");
        sp.put("idgard_login_credential", IDGGson.gson().toJson(loginCredential));
        IDGARDLoginCred = loginCredential;
    }

    public LoginCredential getLoginCredential() {
        if (IDGARDLoginCred != null)
            return IDGARDLoginCred;
        else {
            // When nothing is stored, Gson returns null for the null string, so this returns null
            // and the next call tries storage again.
            IDGARDLoginCred = IDGGson.gson().fromJson(sp.getString("idgard_login_credential"), LoginCredential.class);
            return IDGARDLoginCred;
        }
    }

    public String getStringPreference(String key, String defValue) {
        // Only a missing (null) value falls back to defValue; an empty stored string is returned
        // as it is.
        return sp.getString(key) != null ? sp.getString(key) : defValue;
    }

    public void savePreference(String key, String value) {
        sp.put(key, value);
    }

    public void saveBooleanPreference(String key,boolean value) {
        sp.put(key, value?"1":"0");
    }

    public void setFirstTimeLogin(boolean firstTime) {
        saveBooleanPreference("is_first_time_login",firstTime);
    }

    public boolean isFirstTimeLogin() {
        // Reports true until setFirstTimeLogin has stored a value.
        return getBooleanPreference("is_first_time_login",true);
    }

    public boolean getBooleanPreference(String key,boolean defaultVal) {
        // A missing or empty value gives defaultVal, "0" gives false, and any other text, such as
        // "1", gives true.
        if (TextUtils.isEmpty(sp.getString(key))) {
            return defaultVal;
        } else if (sp.getString(key).equals("0")) {
            return false;
        } else {
            return true;
        }
    }

    public void clearStringPref(String key) {
        if (!TextUtils.isEmpty(key)) {
            // An empty or null key clears the whole store instead, resetting both caches as well.
            sp.removeValue(key);
        } else {
            sp.clear();
            IDGARDCookie = null;
            IDGARDLoginCred = null;
        }
    }

    public static UserSettingDTO getuserSetting(Context context) {
        SharedPreferences sp = getDefaultSP(context);
        String serversetting = sp.getString("server_setting", null);
        // Returns null when the setting is missing or empty; a parse failure is logged and also
        // ends in null.
        if (TextUtils.isEmpty(serversetting))
            return null;
        UserSettingDTO us = null;
        try {
            us = IDGGson.gson().fromJson(serversetting, UserSettingDTO.class);
        } catch (Exception e) {
            Log.e(AppPref.class.getName(),  "error parsing server settings", e);
        }
        return us;
    }


    /**
     *  save user setting by using {@link de.zalritro.idgard.dto.UserSettingDTO}
     *  or remove it when null
     */
    public static void saveUserSetting(Context context, UserSettingDTO userSetting) {
        if (userSetting == null) {
            // commit writes synchronously, so the change is on disk when this method returns.
            getDefaultSP(context).edit().remove("server_setting").commit();
        } else {
            getDefaultSP(context).edit().putString("server_setting", IDGGson.gson().toJson(userSetting)).commit();
        }
    }

}
