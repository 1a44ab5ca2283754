/*
 * Works out which of a fixed pair of runtime permissions an activity has not been granted, and
 * maps a permission to the string resource for its toast message.
 */
package com.google.android.clockwork.numbersync;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.google.android.apps.wearable.numbersync.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {
    private static final String[] NEEDED_PERMISSIONS = {
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_PHONE_STATE
    };

    public static String[] getMissingPermissions(Activity activity) {
        List<String> missingPermissions = new ArrayList<>();
        // The returned array keeps the order of NEEDED_PERMISSIONS and is empty when every
        // permission is granted.
        for (int i = 0; i < NEEDED_PERMISSIONS.length; i++) {
            String permission = NEEDED_PERMISSIONS[i];
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    public static int getErrorResourceId(String permission) {
        // Calling equals on the constant means a null permission is accepted; null, and any
        // permission other than RECEIVE_SMS, gets the phone message.
        if (Manifest.permission.RECEIVE_SMS.equals(permission)) {
            return R.string.sms_permission_toast;
        } else {
            return R.string.phone_permission_toast;
        }
    }
}
