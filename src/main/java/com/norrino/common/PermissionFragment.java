/*
 * Bridges Android runtime permission checks and results to Unity. The first getInstance call
 * creates one shared fragment and attaches it to Unity's current activity. hasPermissions checks
 * grants against that activity. When a permission result arrives, the fragment reports pass or
 * fail to the Unity object and method stored by SetPermissionCallback.
 */
package com.norrino.common;

import android.app.Fragment;
import android.content.Context;
import android.util.Log;

import com.example.android.system.runtimepermissions.PermissionUtil;

public class PermissionFragment extends Fragment {

    public static final String TAG = "Permission";
    static PermissionFragment instance = null;
    private Context mContext;
    private String permissionCallbackGameObject;
    private String permissionCallbackFunction;


    public PermissionFragment() {
    }

    public void InitPermissionFragment() {

        mContext = com.unity3d.player.UnityPlayer.currentActivity;
        if (mContext != null) {
            android.app.FragmentManager fm = ((android.app.Activity) mContext).getFragmentManager();
            // Adding the fragment to the activity is what lets the framework deliver permission
            // results to onRequestPermissionsResult.
            fm.beginTransaction().add(this, "PermissionFragment").commit();
        }
        else {
            Log.e(TAG, "InitPermissionFragment failed. Context is null");
        }
    }

    public static PermissionFragment getInstance() {
        if (instance == null) {
            instance = new PermissionFragment();
            // Attachment runs only once, when the shared instance is created; if no activity
            // existed then, later calls return the same unattached fragment.
            instance.InitPermissionFragment();
        }
        return instance;
    }

    public boolean hasPermissions(String[] permissions) {
        return PermissionUtil.checkPermissions(mContext, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = PermissionUtil.verifyPermissions(grantResults);

        // 0 means every permission was granted; 1 covers any denial and also an empty result
        // array.
        int resultCode = result ? 0 : 1;

        // The message format is "1 <requestCode> 1 <resultCode>"; for example, request 5 with
        // every permission granted sends "1 5 1 0".
        com.unity3d.player.UnityPlayer.UnitySendMessage(permissionCallbackGameObject, permissionCallbackFunction, "1 " + requestCode + " 1 " + resultCode);
    }


    /**
     * The target is read only when a result arrives, so set it before requesting permissions.
     */
    public void SetPermissionCallback(String notificationGameObject, String notificationFunction) {
        permissionCallbackGameObject = notificationGameObject;
        permissionCallbackFunction = notificationFunction;
    }
}
