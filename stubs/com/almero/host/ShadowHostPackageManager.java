package com.almero.host;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.RemoteException;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the package manager's part in PackageMonitor.register, which Robolectric does not
 * support: the monitor's callback is kept, and sendPackageEvent delivers a package broadcast to
 * it as the system would. Registered for all tests in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowHostPackageManager extends ShadowApplicationPackageManager {
    final ArrayList<IRemoteCallback> mMonitorCallbacks = new ArrayList<>();

    @Implementation
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
        mMonitorCallbacks.add(callback);
    }

    public void sendPackageEvent(Intent intent) throws RemoteException {
        Bundle result = new Bundle();
        result.putParcelable(PackageManager.EXTRA_PACKAGE_MONITOR_CALLBACK_RESULT, intent);
        for (IRemoteCallback callback : mMonitorCallbacks) {
            callback.sendResult(result);
        }
    }
}
