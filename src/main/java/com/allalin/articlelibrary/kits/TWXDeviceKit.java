package com.allalin.articlelibrary.kits;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.allalin.articlelibrary.util.categories.TWXUUID;

public final class TWXDeviceKit {

    private static final String DEVICE_UUID = "device_uuid";

    /**
     * @return the device's id, made on first use and kept from then on
     */
    public static synchronized String getUUID(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = preferences.getString(DEVICE_UUID, null);
        if (uuid == null) {
            uuid = TWXUUID.UUIDString();
            preferences.edit().putString(DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }
}
