package com.almero.host;

import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.util.WeakHashMap;

/**
 * Stand-in for the hooks that only the device maker's framework classes had:
 * ViewRootImpl.moveAOTWindow, setSkipWindow and setPositionFixing, MediaPlayer.isRunningExceptAOT
 * and Camera.isRunning. A move really moves the window through its layout params; skip and
 * position fixing are kept as state a test can read; audio and camera answer "not running" unless
 * a test sets them.
 */
public class ForkHooks {
    public static boolean audioRunning = false;
    public static boolean cameraRunning = false;

    static final WeakHashMap<ViewRootImpl, Boolean> sSkipWindow = new WeakHashMap<>();
    static final WeakHashMap<ViewRootImpl, Boolean> sPositionFixing = new WeakHashMap<>();

    /** Moves the window by x, y when isMove, else to the offset x, y from its centred place. */
    public static void moveAOTWindow(ViewRootImpl root, int x, int y, boolean moveVisibleWindow,
            boolean useIME, boolean isMove) {
        View view = root.getView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.x = isMove ? lp.x + x : x;
        lp.y = isMove ? lp.y + y : y;
        WindowManagerGlobal.getInstance().updateViewLayout(view, lp);
    }

    public static void setSkipWindow(ViewRootImpl root, boolean skip) {
        sSkipWindow.put(root, skip);
    }

    public static boolean isSkipWindow(ViewRootImpl root) {
        return Boolean.TRUE.equals(sSkipWindow.get(root));
    }

    public static void setPositionFixing(ViewRootImpl root, boolean flag) {
        sPositionFixing.put(root, flag);
    }

    public static boolean isPositionFixing(ViewRootImpl root) {
        return Boolean.TRUE.equals(sPositionFixing.get(root));
    }

    public static boolean isRunningExceptAOT() {
        return audioRunning;
    }

    public static boolean isCameraRunning() {
        return cameraRunning;
    }
}
