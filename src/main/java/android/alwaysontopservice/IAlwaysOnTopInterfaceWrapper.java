/*
 * Turns each binder call from the AOT manager into a Handler message on the app's main looper, so
 * the AlwaysOnTopInterface target always runs on the main thread and never on a binder thread.
 * Each public method posts one message tagged with a DO_ code. handleMessage switches on that code
 * to call the matching target method. The token and the media arguments travel in obj, arg1 and
 * arg2.
 */
package android.alwaysontopservice;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.alwaysontop.AlwaysOnTopInterface;

/**
 * The binder an AOT app returns from onBind: each call from the AOT manager is handed to the
 * app's AlwaysOnTopInterface on the app's main thread.
 */
public class IAlwaysOnTopInterfaceWrapper extends IAlwaysOnTopInterface.Stub
        implements Handler.Callback {
    /**
     * The codes only have to differ from each other; handleMessage returns false for any other
     * what value.
     */
    static final int DO_HIDE = 10;
    static final int DO_SHOW = 20;
    static final int DO_ATTACH_TOKEN = 30;
    static final int DO_MEDIA_STATE_EVENT = 40;
    static final int DO_SAVE_STATE = 50;
    static final int DO_RESTORE_STATE = 60;
    static final int DO_SKIP_WINDOW = 70;

    final Handler mHandler;
    final AlwaysOnTopInterface mTarget;

    public IAlwaysOnTopInterfaceWrapper(Context context, AlwaysOnTopInterface target) {
        // Binding the handler to the context's main looper is what moves the work off the binder
        // thread; the wrapper is its own callback, so no Handler subclass is needed.
        mHandler = new Handler(context.getMainLooper(), this);
        mTarget = target;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case DO_HIDE:
                mTarget.hideAlwaysOnTop();
                return true;
            case DO_SHOW:
                mTarget.showAlwaysOnTop();
                return true;
            case DO_ATTACH_TOKEN:
                // The token travels in msg.obj and is cast back here; a null token is passed
                // through as null.
                mTarget.attachToken((IBinder) msg.obj);
                return true;
            case DO_MEDIA_STATE_EVENT:
                // type comes from arg1 and state from arg2, the order in which sendMediaStateEvent
                // packs them.
                mTarget.sendMediaStateEvent(msg.arg1, msg.arg2);
                return true;
            case DO_SAVE_STATE:
                mTarget.saveState();
                return true;
            case DO_RESTORE_STATE:
                mTarget.restoreState();
                return true;
            case DO_SKIP_WINDOW:
                mTarget.skipAOTWindow();
                return true;
        }
        // An unknown code is left unhandled, so the Handler falls back to its own handleMessage.
        return false;
    }

    public void hideAlwaysOnTop() {
        mHandler.sendEmptyMessage(DO_HIDE);
    }

    public void showAlwaysOnTop() {
        mHandler.sendEmptyMessage(DO_SHOW);
    }

    public void attachToken(IBinder token) {
        // obtainMessage takes a pooled Message carrying the token, and sendToTarget queues it on
        // mHandler.
        mHandler.obtainMessage(DO_ATTACH_TOKEN, token).sendToTarget();
    }

    public void sendMediaStateEvent(int type, int state) {
        // For example, sendMediaStateEvent(2, 0) becomes a message with arg1 2 and arg2 0, and the
        // target later receives (2, 0).
        mHandler.obtainMessage(DO_MEDIA_STATE_EVENT, type, state).sendToTarget();
    }

    public void saveState() {
        mHandler.sendEmptyMessage(DO_SAVE_STATE);
    }

    public void restoreState() {
        mHandler.sendEmptyMessage(DO_RESTORE_STATE);
    }

    public void skipAOTWindow() {
        mHandler.sendEmptyMessage(DO_SKIP_WINDOW);
    }
}
