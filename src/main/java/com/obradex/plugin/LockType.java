package com.obradex.plugin;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Reads the device's screen lock settings.
 */
public class LockType {
    /**
     * Returns 1 when a secure screen lock (pattern, PIN or password) is set, else 0.
     */
    public static int getCurrent(ContentResolver contentResolver) {
        long quality = Settings.Secure.getLong(contentResolver, "lockscreen.password_type",
                DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        int pattern = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCK_PATTERN_ENABLED, 0);
        return quality >= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING || pattern == 1 ? 1 : 0;
    }
}
