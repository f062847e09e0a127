/*
 * Acts as a user on the Robolectric main looper. It boots the AOT system server, finds shown
 * dialogs and buttons by their text, and taps or touches a window's root view. Actions end by
 * idling the main looper, so posted messages, such as those from IAlwaysOnTopInterfaceWrapper, run
 * before the assertions.
 */
package com.almero.host;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What a user sees and does on the Robolectric screen: the shown windows, a tap, a text. */
public class AotScreen {
    public static AotSystemServer boot() {
        AotSystemServer server = AotSystemServer.boot();
        // Boot posts work such as showing the entry window, so the looper runs once before the
        // server is returned.
        idle();
        return server;
    }

    public static void idle() {
        // Advances the main looper's clock by one second and runs what is due, so messages posted
        // with short delays also run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    public static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ShadowDialog keeps every dialog ever shown, so dialogs dismissed since then and
            // duplicates are filtered out.
            if (dialog.isShowing() && !shown.contains(dialog)) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** The shown button whose text is text, or null. */
    public static TextView findButton(String text) {
        for (Dialog dialog : shownDialogs()) {
            TextView found = findButton(dialog.getWindow().getDecorView(), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static TextView findButton(View view, String text) {
        // Matches the exact text, and the first match in depth-first order wins.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger down and up at the middle of view, delivered to its window. */
    public static void tap(View view) {
        Rect rect = new Rect();
        // The visible rect covers only the part on screen, so the tap lands in the middle of what
        // is visible.
        view.getGlobalVisibleRect(rect);
        touch(view.getRootView(), rect.centerX(), rect.centerY());
    }

    public static void touch(View root, int x, int y) {
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP comes 50 ms after DOWN with no move, so the pair reads as a click, not a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
