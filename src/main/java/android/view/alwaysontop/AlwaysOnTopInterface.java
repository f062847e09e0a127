package android.view.alwaysontop;

import android.os.IBinder;

/**
 * What an AOT app does for the AOT manager. AlwaysOnTopService implements it, and
 * IAlwaysOnTopInterfaceWrapper hands the binder calls to it on the app's main thread.
 */
public interface AlwaysOnTopInterface {
    public void hideAlwaysOnTop();

    public void showAlwaysOnTop();

    public void attachToken(IBinder token);

    public void sendMediaStateEvent(int type, int state);

    public void saveState();

    public void restoreState();

    public void skipAOTWindow();
}
