package android.alwaysontopservice;

/**
 * What the AOT manager calls on one AOT app; AlwaysOnTopService.onBind returns it.
 */
oneway interface IAlwaysOnTopInterface {
    void hideAlwaysOnTop();
    void showAlwaysOnTop();
    void attachToken(IBinder token);
    void sendMediaStateEvent(int type, int state);
    void saveState();
    void restoreState();
    void skipAOTWindow();
}
