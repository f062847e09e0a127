package android.view.alwaysontop;

/**
 * What an AOT app calls on the AOT manager service through AlwaysOnTopManager.
 */
interface IAlwaysOnTop {
    void setMediaApp(boolean flag);
    boolean stopAlwaysOnTop(String id);
    boolean hideAlwaysOnTop(String id);
    boolean isMediaRunning(int type);
}
