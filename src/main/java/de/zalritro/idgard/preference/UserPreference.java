/*
 * Lazy singleton over one SecurePreferences store named UserData, keyed by AppUtils.getIk, which
 * joins the package name and the device's ANDROID_ID.
 */
package de.zalritro.idgard.preference;

import android.content.Context;

import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.SecurePreferences;

/**
 * Name and id of the user who logged in last; kept after logout for the login screen.
 */
public class UserPreference {

    private static UserPreference INSTANCE;
    private final SecurePreferences sp;

    private UserPreference(Context context) {
        sp = new SecurePreferences(context, "UserData", AppUtils.getIk(context), true);
    }

    /**
     * Synchronized so that concurrent first calls create a single store; the application context
     * is kept, so the static instance holds no activity.
     */
    public static synchronized UserPreference getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new UserPreference(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public String getUserName() {
        return sp.getString("user_name");
    }

    public void saveUserName(String userName) {
        sp.put("user_name", userName);
    }

    public String getUserId() {
        return sp.getString("user_id");
    }

    public void saveUserId(String userId) {
        sp.put("user_id", userId);
    }

    /**
     * Empties the whole UserData store, both entries included.
     */
    public void clear() {
        sp.clear();
    }
}
