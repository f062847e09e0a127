package android.alwaysontopservice;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * The floating window of an AOT app. Its key events go to the window callback that
 * AlwaysOnTopService sets; touches reach the views as in any dialog.
 */
public class AlwaysOnTopWindow extends Dialog {
    /** The window type that AlwaysOnTopState adds the token with. */
    public static final int TYPE_ALWAYS_ON_TOP = 2015;

    Window.Callback mWindowCallback;

    /**
     * The service pairs key events with dispatcherState itself, in its dispatchKeyEvent.
     */
    public AlwaysOnTopWindow(Context context, int theme, KeyEvent.DispatcherState dispatcherState) {
        super(context, theme);
    }

    public void setToken(IBinder token) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.token = token;
        lp.type = TYPE_ALWAYS_ON_TOP;
        getWindow().setAttributes(lp);
    }

    public void setWindowCallback(Window.Callback callback) {
        mWindowCallback = callback;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mWindowCallback != null) {
            return mWindowCallback.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }
}
