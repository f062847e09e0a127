package android.view.alwaysontop;

import android.os.RemoteException;
import android.util.Log;

/**
 * What getSystemService("alwaysontop") returns: an AOT app's way to the AOT manager service.
 * A failed binder call is logged and answers false.
 */
public class AlwaysOnTopManager {
    static final String TAG = "AlwaysOnTopManager";

    /**
     * Camera and video apps: while one of them is on top, isMediaRunning(3) answers true.
     */
    static final String[] EXCEPTION_PACKAGES = {
        "com.android.camera",
        "com.android.camera2",
        "com.android.gallery3d",
    };

    final IAlwaysOnTop mService;

    public AlwaysOnTopManager(IAlwaysOnTop service) {
        mService = service;
    }

    public static boolean isExceptionPackage(String packageName) {
        for (String name : EXCEPTION_PACKAGES) {
            if (name.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public void setMediaApp(boolean flag) {
        try {
            mService.setMediaApp(flag);
        } catch (RemoteException e) {
            Log.w(TAG, "setMediaApp: " + e);
        }
    }

    public boolean stopAlwaysOnTop(String id) {
        try {
            return mService.stopAlwaysOnTop(id);
        } catch (RemoteException e) {
            Log.w(TAG, "stopAlwaysOnTop: " + e);
            return false;
        }
    }

    public boolean hideAlwaysOnTop(String id) {
        try {
            return mService.hideAlwaysOnTop(id);
        } catch (RemoteException e) {
            Log.w(TAG, "hideAlwaysOnTop: " + e);
            return false;
        }
    }

    public boolean isMediaRunning(int type) {
        try {
            return mService.isMediaRunning(type);
        } catch (RemoteException e) {
            Log.w(TAG, "isMediaRunning: " + e);
            return false;
        }
    }
}
