package com.almero.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.alwaysontop.AlwaysOnTopManager;
import android.view.alwaysontop.IAlwaysOnTop;

import com.almero.server.aot.AlwaysOnTopManagerService;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the OS around the project. As the system server it creates
 * AlwaysOnTopManagerService, registers an AlwaysOnTopManager over it as system service
 * "alwaysontop" and calls systemReady(). As the activity manager it is the context the manager
 * runs in: a bind creates the bound service, calls its onBind with the bind intent and hands the
 * binder to onServiceConnected on the main thread; the last unbind destroys the service.
 */
public class AotSystemServer extends ContextWrapper {
    public final AlwaysOnTopManagerService service;

    final HashMap<ComponentName, ServiceController<? extends Service>> mRunning = new HashMap<>();
    final HashMap<ServiceConnection, ComponentName> mConnections = new HashMap<>();
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public AotSystemServer(Application application) {
        super(application);
        service = new AlwaysOnTopManagerService(this);
        ShadowContextImpl contextImpl = Shadow.extract(application.getBaseContext());
        contextImpl.setSystemService("alwaysontop",
                new AlwaysOnTopManager(IAlwaysOnTop.Stub.asInterface(service)));
        service.systemReady();
    }

    public static AotSystemServer boot() {
        return new AotSystemServer(RuntimeEnvironment.getApplication());
    }

    /** The running instance of a bound service, or null. */
    public Service getRunningService(ComponentName name) {
        ServiceController<? extends Service> controller = mRunning.get(name);
        return controller == null ? null : controller.get();
    }

    @Override
    public boolean bindService(Intent intent, final ServiceConnection conn, int flags) {
        final ComponentName name = intent.getComponent();
        ServiceController<? extends Service> controller = mRunning.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                return false;
            }
            mRunning.put(name, controller);
        }
        final IBinder binder = controller.get().onBind(intent);
        mConnections.put(conn, name);
        mMainHandler.post(new Runnable() {
            public void run() {
                conn.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        ComponentName name = mConnections.remove(conn);
        if (name != null && !mConnections.containsValue(name)) {
            mRunning.remove(name).unbind().destroy();
        }
    }
}
