package com.example.android.system.runtimepermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Static helpers for runtime permission checks. Each takes an array and treats an empty one as its
 * own special case.
 */
public abstract class PermissionUtil {

    /** Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // Verify that all required permissions have been granted.
        if (grantResults.length < 1) {
            return false;
        }
        // Every entry must be granted. One denial makes the whole check fail.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkPermissions(Context context, String[] permissionStrings) {
        // With nothing to check, there is nothing missing, so the answer is granted.
        if (permissionStrings.length < 1) {
            return true;
        }

        for (String permissionString : permissionStrings) {
            if (ActivityCompat.checkSelfPermission(context, permissionString) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * True as soon as any one permission calls for a rationale. False for an empty array.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissionStrings) {
        if (permissionStrings.length < 1) {
            return false;
        }

        for (String permissionString : permissionStrings) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionString)) {
                return true;
            }
        }

        return false;
    }
}
