package com.allalin.articlelibrary.data.userSettings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's choices, kept in the app's default SharedPreferences.
 */
public final class TWXPreferences {

    public static final String SEND_ANALYTICS_DATA = "send_analytics_data";

    public static boolean sendAnalyticsData(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SEND_ANALYTICS_DATA, true);
    }
}
