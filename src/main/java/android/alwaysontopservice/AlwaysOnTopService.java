/*
 * Hosts a floating always-on-top window inside a bound service. It builds the window's view tree
 * in either a full layout or a compact mini layout, and it moves the window when the user drags
 * its title. The window's position is an offset from a centred reference point: mRawPosition holds
 * the centred point and mSavePosition holds the last saved location. Both are static, so a new
 * instance in the same process can restore where the window was. Remote calls arrive through
 * AlwaysOnTopServiceInterface and drive showWindow and hideWindow. A mode switch goes from a
 * Handler message to an exit animation, and then onAnimationEnd rebuilds the views.
 */
package android.alwaysontopservice;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.alwaysontop.AlwaysOnTopInterface;
import android.view.alwaysontop.AlwaysOnTopManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class AlwaysOnTopService extends Service implements Window.Callback,
        KeyEvent.Callback, Handler.Callback, Animation.AnimationListener {
    static final String TAG = "AlwaysOnTopService";
    static final String TAG_POSITION = "AlwaysOnTopService_POS";
    static final boolean DEBUG = true;
    static final boolean DEBUG_POS = false;
    public static final String ALWAYSONTOP_ID = "aot_id";

    /**
     * Handler message that switches layout; arg1 carries MINI_MODE_ON or MINI_MODE_OFF.
     */
    static final int MSG_CHANGE_MINI_MODE = 1000;
    /**
     * Set by onDestroy when the window closed in mini mode, and read and cleared by the next
     * onCreate.
     */
    static boolean mFinishMiniMode = false;
    /**
     * Running total of drag offsets across every move event; it is only ever added to.
     */
    static int windowX = 0;
    static int windowY = 0;
    /**
     * Last screen location of the window, from View.getLocationOnScreen when a drag ends or the
     * service is destroyed.
     */
    static int[] mSavePosition = new int[2];
    /**
     * Centred reference point from the private getLocationOnScreen. The offset sent to setMoveRect
     * is mSavePosition minus this.
     */
    static int[] mRawPosition = new int[2];
    /**
     * Decor size last seen by checkFrameSize, used to keep the window centred on the same spot
     * when it grows or shrinks.
     */
    static int mFrameWidth = 0;
    static int mFrameHeight = 0;

    static final int MINI_MODE_OFF = 0;
    static final int MINI_MODE_ON = 1;

    AlwaysOnTopWindow mWindow;
    AlwaysOnTopManager mAotm;
    LayoutInflater mInflater;
    TypedArray mThemeAttrs;
    View mDecorView;
    View mRootView;
    View mMiniView;
    View mAlwaysOnView;
    View mTitleBarViewEx;

    Handler mHandler;

    LinearLayout mAlwayOnTopFrame;
    LinearLayout mAlwayOnTitleBar;
    LinearLayout mAlwayOnTitleView;
    LinearLayout mAlwayOnTitleBarEx;
    LinearLayout mAlwayOnMiniTitleBar;
    LinearLayout mAlwayOnMiniTitleView;
    TextView mTitleView;
    TextView mMiniTitleView;
    ImageButton mCloseBtn;
    ImageButton mActionBtn;
    View.OnClickListener mActionBtnListener;
    ImageButton mMinBtn;
    ImageButton mMaxBtn;
    AlwaysOnTopServiceInterface mServiceInterface;

    boolean mIsFullscreen;

    boolean mUseIME;
    int mTheme = 0;
    boolean mMiniMode;
    /**
     * mMiniModeEnable, mGravityBottom and mShowAlwaysOnFlags are written or initialised here, but
     * no logic in this class reads them.
     */
    boolean mMiniModeEnable = true;
    boolean mSkipBackKey = true;
    boolean mGravityBottom;
    String mCurId;

    /**
     * mInitialized guards initialize() so onInitializeInterface runs once per initViews cycle,
     * because initViews clears it.
     */
    boolean mInitialized;
    /**
     * Set when onStartAlwaysOnView has run, and cleared by hideWindow, so start and finish hooks
     * come in pairs.
     */
    boolean mAlwaysOnViewStarted;
    boolean mWindowCreated;
    boolean mWindowAdded;
    boolean mWindowWasVisible;
    /**
     * Re-entrance guard for showWindow, held only while showWindowInner runs.
     */
    boolean mInShowWindow;
    /**
     * Sticky request to show content: showWindowInner sets it, and only hideAlwaysOnTop and
     * initViews clear it.
     */
    boolean mShowAlwaysOnRequested;
    boolean mIsAlwaysOnViewShown;

    boolean mWindowVisible;

    boolean mShowAlwaysOnForced;
    boolean mAlwaysOnStarted;
    /**
     * Passed to ForkHooks.moveAOTWindow with each move; onAnimationEnd forces it true for one
     * call.
     */
    boolean mMoveVisibleWindow;
    boolean mTitleMove = false;
    int mLeft;
    int mTop;
    /**
     * Raw touch coordinates of the previous drag event; each MOVE sends only the change since
     * then.
     */
    int mMoveX;
    int mMoveY;
    int mShowAlwaysOnFlags;

    View.OnTouchListener mTitleMoveListener;
    View.OnClickListener mCloseBtnListener;
    /**
     * Assigned once by attachToken; later tokens are ignored.
     */
    IBinder mToken;  //window manager Token

    /**
     * Tracks key down and up pairs for KeyEvent.dispatch, so long-press and tracking state works
     * across events.
     */
    final KeyEvent.DispatcherState mDispatcherState = new KeyEvent.DispatcherState();

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(DEBUG)
            Log.v(TAG, "onBind() :" + intent);
        // The id names this window in every call to the manager, such as stopAlwaysOnTop and
        // hideAlwaysOnTop. A later bind overwrites it.
        mCurId = intent.getStringExtra (ALWAYSONTOP_ID);
        // One interface object is reused across binds, but each bind returns a new wrapper around
        // it.
        if (mServiceInterface == null) {
            mServiceInterface = new AlwaysOnTopServiceInterface();
        }

        return new IAlwaysOnTopInterfaceWrapper(this, mServiceInterface);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (DEBUG) Log.v(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        // showAOFlag is captured but not used; only visibility and the show request decide whether
        // to reposition.
        boolean visiblity = mWindowVisible;
        int showAOFlag = mShowAlwaysOnFlags;
        boolean showAOReq = mShowAlwaysOnRequested;

        if (visiblity && showAOReq) {
            // Deferred to the decor's queue so the new display size and frame size apply before
            // centring is recomputed.
            mDecorView.post(new Runnable() {
                public void run() {

                    checkFrameSize();
                    resetPosition();

                    // Reapplies the user's offset from the new centre; with the same offset, the
                    // window keeps its place relative to the centre after rotation.
                    int moveX =  mSavePosition[0] - mRawPosition[0];
                    int moveY =  mSavePosition[1] - mRawPosition[1];
                    setMoveRect(moveX, moveY, false);
                }
            });
        }
    }

    private void resetPosition() {

        // Takes the offset before the centre changes, then rebuilds the save point from the new
        // centre. Example: save (100,200) and raw (340,810) give offset (-240,-610); a new centre
        // (860,490) gives save (620,-120).
        int moveX =  mSavePosition[0] - mRawPosition[0];
        int moveY =  mSavePosition[1] - mRawPosition[1];
        getLocationOnScreen(mRawPosition);
        mSavePosition[0] = mRawPosition[0] + moveX;
        mSavePosition[1] = mRawPosition[1] + moveY;
    }
    /**
     * Shares its name with View.getLocationOnScreen but works differently: it returns where the
     * frame would sit if centred on the default display. Example: display 1080x1920 and frame
     * 400x300 give (340,810). Odd remainders are truncated by integer division.
     */
    private  void getLocationOnScreen(int[] location) {
        Rect displayRect = new Rect();
        Rect frameRect = new Rect();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getRectSize(displayRect);
        mDecorView.getGlobalVisibleRect(frameRect);

        int width = frameRect.right - frameRect.left;
        int height = frameRect.bottom - frameRect.top;

        int x = (displayRect.right - displayRect.left - width) / 2;
        int y = (displayRect.bottom - displayRect.top - height) / 2;

        Log.d(TAG, "getLocationOnScreen: x:" + x + ",y:" + y);

        location[0] = x;
        location[1] = y;

    }
    public void setTheme(int theme) {
        // mWindow is created in onCreate, so a theme set after that would not reach the window
        // already built.
        if (mWindow != null) {
            throw new IllegalStateException("Must be called before onCreate()");
        }
        mTheme = theme;
    }

    @Override
    public void onCreate() {
        if (DEBUG) Log.v(TAG, "onCreate()");
        // A nonzero application theme wins. Otherwise selectSystemTheme picks one of the listed
        // styles based on the target SDK version.
        int theme = getApplicationInfo().theme;

        if (theme != 0) {
            setTheme(theme);
        }

        mTheme = Resources.selectSystemTheme(mTheme,
                getApplicationInfo().targetSdkVersion,
                android.R.style.Widget_Holo_MediaRouteButton,
                android.R.style.Widget_DeviceDefault_MediaRouteButton,
                android.R.style.Widget_DeviceDefault_Light_MediaRouteButton,
                android.R.style.Widget_DeviceDefault_Light_MediaRouteButton);

        // Both super.setTheme and mTheme must be set before AlwaysOnTopWindow is built, so the
        // window inflates with the chosen theme.
        super.setTheme(mTheme);
        super.onCreate();

        mHandler = new Handler(this);

        // The manager gets the media-app flag right away; isMediaApp returns false unless
        // overridden.
        mAotm = (AlwaysOnTopManager)getSystemService("alwaysontop");
        mAotm.setMediaApp(isMediaApp());
        mInflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mWindow = new AlwaysOnTopWindow(this, mTheme, mDispatcherState);
        mWindow.setWindowCallback(this);
        // initViews runs after mWindow and mInflater exist, because it inflates into and sets
        // content on the window.
        initViews();

        mWindow.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        mDecorView = mWindow.getWindow().getDecorView();

        // Runs once the decor is attached, so measured sizes and the view root exist for
        // setMoveRect.
        mDecorView.post(new Runnable() {
            public void run() {

                Window window = mWindow.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();

                if (lp != null) {
                    // Normal path: adjusts for any size change, then moves the centre while
                    // keeping the saved offset.
                    if (!mFinishMiniMode) {

                        checkFrameSize();
                        resetPosition();
                    }
                    else {

                        // After a mini-mode close, the new frame size is recorded without shifting
                        // the points. Only the centre is recomputed, so the saved location from
                        // the mini window is used unchanged.
                        mFrameWidth = mDecorView.getMeasuredWidth();
                        mFrameHeight = mDecorView.getMeasuredHeight();
                        getLocationOnScreen(mRawPosition);
                        mFinishMiniMode = false;
                    }
                    // An offset of zero leaves the window at the centre, which is the case on
                    // first start when both static arrays are zero.
                    int moveX =  mSavePosition[0] - mRawPosition[0];
                    int moveY =  mSavePosition[1] - mRawPosition[1];
                    setMoveRect(moveX, moveY, false);
                }
            }
        });
    }

    /**
     * Hook run once per initViews cycle through initialize(); it only logs here.
     */
    public void onInitializeInterface() {
        if (DEBUG) Log.v(TAG, "onInitializeInterface()");
    }

    void initialize() {
        if (!mInitialized) {
            mInitialized = true;
            onInitializeInterface();
        }
    }

    /**
     * Needs the decor's parent to be a ViewRootImpl, which is only true once the window is added.
     * Otherwise it logs and does nothing. isMove is true only for live drag steps.
     */
    public void setMoveRect(int x, int y, boolean isMove) {
        if (DEBUG)
            Log.d(TAG, "setMoveRect() x:" + x + ",y:" + y + ",mMoveVisibleWindow:" +mMoveVisibleWindow);

        View v = mWindow.getWindow().getDecorView();
        ViewRootImpl root = (ViewRootImpl)v.getParent();

        if (root != null) {
            com.almero.host.ForkHooks.moveAOTWindow(root, x, y, mMoveVisibleWindow, mUseIME, isMove);
        } else {
             Log.e(TAG, "setMoveRect() error root view");
        }
    }

    void createListener() {
        if (mTitleMoveListener == null) {
            // Built lazily and shared by the full and mini title views, so drag state in mMoveX
            // and mMoveY carries over between them.
            mTitleMoveListener = new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();

                    int X = (int) event.getRawX();
                    int Y = (int) event.getRawY();

                    switch(action) {

                    case MotionEvent.ACTION_DOWN:
                        if (DEBUG)
                            Log.d(TAG, "Down x:" + X + ",y:" + Y);
                        mMoveX = X;
                        mMoveY = Y;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (DEBUG) {
                            Log.d(TAG, "RawX:" + X + ",RawY:" + Y
                                    + ",moveX:" + (X - mMoveX) + ",moveY:" + (Y - mMoveY));
                        }
                        if (!mTitleMove) {
                            mTitleMove = true;
                            OnTitleMoveStart();
                        }
                        // The change is measured from the previous event, not from the DOWN point.
                        // Example: down at x=500, then moves to 510 and 530, send +10 and then
                        // +20.
                        int moveX = X - mMoveX;
                        int moveY = Y - mMoveY;
                        setMoveRect(moveX, moveY, true);
                        windowX += moveX;
                        windowY += moveY;
                        mMoveX = X;
                        mMoveY = Y;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // OnTitleMoveStart and OnTitleMoveStop come in pairs, and a tap without a
                        // MOVE fires neither.
                        if (mTitleMove) {
                            mTitleMove = false;
                            OnTitleMoveStop();
                        }

                        mMoveX = 0;
                        mMoveY = 0;

                        // Adjusts for size changes first, then stores the window's true screen
                        // location as the new saved point.
                        checkFrameSize();
                        mDecorView.getLocationOnScreen(mSavePosition);

                        break;
                    }
                    // Returning false lets the title view handle the touch as well.
                    return false;
                }

            };
        }

        if (mCloseBtnListener == null) {
            mCloseBtnListener =  new View.OnClickListener() {
                public void onClick(View v) {
                    if (DEBUG)
                        Log.v(TAG, "Close Button: hideSelf()");
                    // Closing goes through the manager by id rather than hiding the window
                    // directly.
                    requestHideSelf();
                }
            };
        }

    }

    void initViews() {
        if (DEBUG)
            Log.v(TAG, "initViews()");

        // Rebuilding the view tree restarts the init and show-request state, so the next
        // showWindow or mode switch sets them again.
        mInitialized = false;
        mWindowCreated = false;
        mShowAlwaysOnRequested = false;
        mShowAlwaysOnForced = false;

        mAlwayOnTopFrame = null;
        mAlwayOnTitleBar = null;
        mAlwayOnTitleView = null;
        mAlwayOnTitleBarEx = null;
        mAlwayOnMiniTitleBar = null;
        mAlwayOnMiniTitleView = null;
        mTitleView = null;
        mMiniTitleView = null;
        mCloseBtn = null;
        mActionBtn = null;
        mMinBtn = null;
        mMaxBtn = null;

        createListener();

        // mThemeAttrs is loaded on each rebuild but not read in this class.
        mThemeAttrs = obtainStyledAttributes(R.styleable.AlwaysOnTop);

        // Only one layout is inflated. View fields for the other layout stay null, which is why
        // the title and button helpers check for null.
        if (mMiniMode) {
            mMiniView= mInflater.inflate(com.android.internal.R.layout.aot_mini_view, null);
            mWindow.setContentView(mMiniView);
             mWindow.getWindow().setWindowAnimations(
                    android.R.style.Widget_Holo_Light_MediaRouteButton);

            mAlwayOnMiniTitleBar = (LinearLayout) mMiniView
                    .findViewById(com.android.internal.R.id.aot_mini_title_bar);
            mAlwayOnMiniTitleView = (LinearLayout) mMiniView
                    .findViewById(com.android.internal.R.id.aot_mini_title_view);
            mMiniTitleView = (TextView) mMiniView
                    .findViewById(com.android.internal.R.id.aot_mini_title_text);
            mMiniTitleView.setOnTouchListener(mTitleMoveListener);

            mMaxBtn = (ImageButton) mMiniView
                    .findViewById(com.android.internal.R.id.aot_max_btn);
            // Switching back to full size is asynchronous: it posts a message, and handleMessage
            // starts the exit animation.
            mMaxBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (DEBUG)
                        Log.v(TAG, "Max Button");
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_MINI_MODE, MINI_MODE_OFF, 0));
                }
            });

            mCloseBtn = (ImageButton) mMiniView
                    .findViewById(com.android.internal.R.id.aot_close_btn);
            mCloseBtn.setOnClickListener(mCloseBtnListener);
        } else {
            mRootView = mInflater.inflate(com.android.internal.R.layout.aot_main_view, null);
            mWindow.setContentView(mRootView);
            mWindow.getWindow().setWindowAnimations(
                    com.android.internal.R.style.Animation_NormalFade);

            // Clearing the content reference makes the next updateAlwaysOnViewShown ask for fresh
            // content through onCreateAlwaysOnView.
            mAlwaysOnView = null;
            mIsAlwaysOnViewShown = false;
            Log.d(TAG, "initView() view Width:" + mRootView.getWidth()
                    + "view Height:" + mRootView.getHeight());

            mAlwayOnTopFrame = (LinearLayout) mRootView
                    .findViewById(com.android.internal.R.id.aot_content);

            // The content frame starts hidden and becomes visible only through
            // updateAlwaysOnViewShown once a show is requested.
            mAlwayOnTopFrame.setVisibility(View.GONE);
            mAlwayOnTitleBar = (LinearLayout) mRootView
                    .findViewById(com.android.internal.R.id.aot_title_bar);
            mAlwayOnTitleBarEx = (LinearLayout) mRootView
                    .findViewById(com.android.internal.R.id.aot_title_bar_ex);
            mAlwayOnTitleView = (LinearLayout) mRootView
                    .findViewById(com.android.internal.R.id.aot_title_view);
            mTitleView = (TextView) mRootView
                    .findViewById(com.android.internal.R.id.aot_title_text);
            mTitleView.setOnTouchListener(mTitleMoveListener);

            mCloseBtn = (ImageButton) mRootView
                    .findViewById(com.android.internal.R.id.aot_close_btn);
            mCloseBtn.setOnClickListener(mCloseBtnListener);
            mActionBtn = (ImageButton) mRootView
                    .findViewById(com.android.internal.R.id.aot_action_btn);
            mActionBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (DEBUG)
                        Log.v(TAG, "Close Button: hideSelf()");

                    // The client listener runs before the window is asked to close.
                    if (mActionBtnListener != null) {
                        mActionBtnListener.onClick(v);
                    }
                    requestHideSelf();
                }
            });

            mMinBtn = (ImageButton) mRootView
                    .findViewById(com.android.internal.R.id.aot_min_btn);
            mMinBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (DEBUG)
                        Log.v(TAG, "Min Button");
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_MINI_MODE, MINI_MODE_ON, 0));
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        if (DEBUG) Log.v(TAG, "onDestroy()");
        super.onDestroy();

        // Only a window that was shown has a location worth saving. The saved point outlives this
        // instance through the static arrays.
        if (mWindowAdded) {
            checkFrameSize();
            mDecorView.getLocationOnScreen(mSavePosition);
            if (mMiniMode) {
                mFinishMiniMode = true;
            }
            mWindow.dismiss();
        }
    }

    public boolean isAlwaysOnViewShown() {
        // True only when content is marked shown and the window is visible.
        return mIsAlwaysOnViewShown && mWindowVisible;
    }

    public LayoutInflater getLayoutInflater() {
        return this.mInflater ;
    }

    public View getLayoutInflater(int resId) {
        // Inflates with the content frame as parent for layout params only, without attaching, so
        // setAlwaysOnView keeps those params.
        View view= mInflater.inflate(resId, mAlwayOnTopFrame, false);
        return view;
    }

    public Dialog getWindow() {
        return mWindow;
    }

    public void showWindow(boolean showAlwaysOn) {
        if (DEBUG) {
            Log.v(TAG, "Showing window: showAlwaysOn="
                    + showAlwaysOn + " mShowAlwaysOnRequested="
                    + mShowAlwaysOnRequested
                    + " mWindowAdded=" + mWindowAdded
                    + " mWindowCreated=" + mWindowCreated
                    + " mWindowVisible=" + mWindowVisible
                    + " mAlwaysOnStarted=" + mAlwaysOnStarted);
        }

        // Blocks nested calls, such as from a hook that calls showWindow again while one is
        // already in progress.
        if (mInShowWindow) {
            Log.w(TAG, "Re-entrance in to showWindow");
            return;
        }
        try {
            mWindowWasVisible = mWindowVisible;
            mInShowWindow = true;
            showWindowInner(showAlwaysOn);
        } finally {
            // Runs even if showWindowInner throws, so the guard never stays set.
            mWindowWasVisible = true;
            mInShowWindow = false;
        }
    }

    void showWindowInner(boolean showAlwaysOn) {
        // Read before setting it, so the dialog show and onWindowShown happen only when moving
        // from hidden to visible.
        boolean wasVisible = mWindowVisible;
        mWindowVisible = true;
        if (!mShowAlwaysOnRequested) {
            if (showAlwaysOn) {
                mShowAlwaysOnRequested = true;
            }
        }

        if (DEBUG)
            Log.v(TAG, "showWindow: updating UI");

        initialize();

        // Full-screen applies only to the full layout: the offset goes back to zero and the window
        // fills the screen. Mini mode always wraps its content.
        if (mIsFullscreen && !mMiniMode) {
            initialPosition();
            mWindow.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        else {
            mWindow.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // mWindowVisible is already true here, which updateAlwaysOnViewShown requires before it
        // makes any change.
        if (!mMiniMode) {
            updateAlwaysOnViewShown();
        } else {
            onChangeModeAlwaysOnView(mMiniMode);
        }

        if (!mWindowAdded || !mWindowCreated) {
            mWindowAdded = true;
            mWindowCreated = true;
            initialize();
        }

        // onStartAlwaysOnView runs once per show cycle; later showWindow calls skip it until
        // hideWindow clears the flag.
        if (mShowAlwaysOnRequested) {
            if (!mAlwaysOnViewStarted) {
                if (DEBUG) Log.v(TAG, "CALL: onStartAlwaysOnView");
                mAlwaysOnViewStarted = true;
                onStartAlwaysOnView(false);
            }
        }

        if (!wasVisible) {
            if (DEBUG) Log.v(TAG, "showWindow: showing!");
            onWindowShown();
            mWindow.show();
        }
    }

    public void hideWindow() {
        // The finish hook runs only if the start hook ran, but the started flag is cleared either
        // way.
        if (mAlwaysOnViewStarted) {
            if (DEBUG) Log.v(TAG, "CALL: onFinishAlwaysOnView");
            onFinishAlwaysOnView();
        }
        mAlwaysOnViewStarted = false;

        if (mWindowVisible) {
            mWindow.hide();
            mWindowVisible = false;
            onWindowHidden();
            mWindowWasVisible = false;
        }
    }

    public void updateAlwaysOnViewShown() {
        boolean isShown = mShowAlwaysOnRequested;
        if (DEBUG) {
            Log.v(TAG, "updateAlwaysOnViewShown isShown=" + isShown
                + " mIsAlwaysOnViewShown=" + mIsAlwaysOnViewShown
                + " mWindowVisible=" + mWindowVisible);
        }
        // Acts only when the requested state differs from the current one and the window is
        // visible. Content is created the first time and reused after that.
        if (mIsAlwaysOnViewShown != isShown && mWindowVisible) {
            mIsAlwaysOnViewShown = isShown;
            mAlwayOnTopFrame.setVisibility(isShown ? View.VISIBLE : View.GONE);

            // The title-bar extra view is created in the same step as the content, so both come
            // from one initialization.
            if (mAlwaysOnView == null) {
                initialize();
                View av = onCreateAlwaysOnView();

                if (av != null) {
                    setAlwaysOnView(av);
                }

                av = onCreateTitleBarExView();

                if (av != null) {
                    setTitleBarExView(av);
                }

            }
        }
    }

    /**
     * Unlike updateAlwaysOnViewShown, it always asks for content again and replaces what exists,
     * whatever the visibility.
     */
    public void updateAlwaysOnView() {
        if (DEBUG) Log.v(TAG, "updateAlwaysOnView()");
        View av = onCreateAlwaysOnView();
        if (av != null) {
            setAlwaysOnView(av);
        }
        av = onCreateTitleBarExView();
        if (av != null) {
            setTitleBarExView(av);
        }
    }

    public void setAlwaysOnView(View view) {
        if (DEBUG)
            Log.v(TAG, "setAlwaysOnView ()");

        // The frame holds at most one content view; the old one is removed first.
        mAlwayOnTopFrame.removeAllViews();

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Without existing params, the content fills the frame's width and wraps its height.
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mAlwayOnTopFrame.addView(view, lp);
        mAlwaysOnView = view;
    }

    public void onWindowShown() {
        if (DEBUG)
            Log.v(TAG, "onWindowShown() ");
    }

    public void onWindowHidden() {
        if (DEBUG)
            Log.v(TAG, "onWindowHidden() ");
    }

    /**
     * Returning null leaves the content frame empty; an override can supply the view.
     */
    public View onCreateAlwaysOnView() {
        if (DEBUG)
            Log.v(TAG, "onCreateAlwaysOnView()");
        return null;
    }

    public View onCreateTitleBarExView() {
        if (DEBUG)
            Log.v(TAG, "onCreateTitleBarExView()");
        return null;
    }

    public void onStartAlwaysOnView(boolean restoring) {
        if (DEBUG)
            Log.v(TAG, "onStartAlwaysOnView() : " + restoring);
    }

    public void onChangeModeAlwaysOnView(boolean mode) {
        if (DEBUG)
            Log.v(TAG, "onChangeModeAlwaysOnView() : " + mode);
    }

    public void onFinishAlwaysOnView() {
        if (DEBUG)
            Log.v(TAG, "onFinishAlwaysOnView() : ");
    }

    public void setTitleBarExView(View view) {
        if (DEBUG)
            Log.v(TAG, "setTitleBarExView()");

        // The extra title bar exists only in the full layout, so in mini mode this call does
        // nothing.
        if (mAlwayOnTitleBarEx != null) {
            mAlwayOnTitleBarEx.removeAllViews();
            mAlwayOnTitleBarEx.setVisibility(View.VISIBLE);
            mAlwayOnTitleBarEx.addView(view,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            mTitleBarViewEx = view;
        }
    }

    public boolean setTitleBarExViewVisibility(int visibility) {
        if (mAlwayOnTitleBarEx != null) {
            mAlwayOnTitleBarEx.setVisibility(visibility);
             return true;
        }
        return false;
    }

    public View getTitleBar() {
        return mAlwayOnTitleBar;
    }

    public void setTitleText(CharSequence title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setTitleText(int resId) {
        if (mTitleView != null) {
            mTitleView.setText(resId);
        }
    }

    public View getTitleView() {
        return mTitleView;
    }

    public View getMiniTitleBar() {
        return mAlwayOnMiniTitleBar;
    }

    public void setMiniTitleText(CharSequence title) {
        if (mMiniTitleView != null) {
            mMiniTitleView.setText(title);
        }
    }

    public void setMiniTitleText(int resId) {
        if (mMiniTitleView != null) {
            mMiniTitleView.setText(resId);
        }
    }

    public View getMiniTitleView() {
        return mMiniTitleView;
    }

    public View getAlwaysOnTopBG() {
        // Returns the root of whichever layout is currently inflated.
        return mMiniMode ? mMiniView: mRootView  ;
    }

    public  View getActionBtn() {
        return mActionBtn;
    }

    public  View getCloseBtn() {
        return mCloseBtn;
    }

    public void setMiniMode(boolean mode) {
        // Rebuilding happens only on a real change, which avoids needless inflation and reset of
        // show state.
        if (mMiniMode != mode) {
            mMiniMode = mode;
            initViews();
        }
    }

    public boolean isMiniMode() {
        return mMiniMode;
    }

    public void requestHideSelf() {
        // Does not hide the window locally; it relies on the manager acting on this id.
        mAotm.stopAlwaysOnTop(mCurId);
    }

    public void setActionBtnOnClickListener(View.OnClickListener l) {
        mActionBtnListener = l;
    }

    public boolean setActionBtnVisibility(int visibility) {
        if (mActionBtn != null) {
            mActionBtn.setVisibility(visibility);
            return true;
        }
        return false;
    }

    public void setMoveVisibleWindow(boolean visible) {
        if (DEBUG) Log.v(TAG, "setMoveVisibleWindow ():"+visible );
        mMoveVisibleWindow = visible;
    }

    public void setMiniModeBtnVisibility(int visibility) {
        if (mMinBtn != null) {
            mMinBtn.setVisibility(visibility);
        }
    }

    /**
     * Handles the back key. With doit false it only reports whether the
     * key would be consumed.
     */
    private boolean handleBack(boolean doit) {
        // An active show request takes priority and closes through the manager. A visible window
        // without a request is hidden locally. Otherwise the key is not consumed.
        if (mShowAlwaysOnRequested) {
            if (doit) {
                requestHideSelf();
            }
        } else if (mWindowVisible) {
            if (doit) {
                hideWindow();
            }
        } else {
            return false;
        }
        return true;
    }

    /*---------------------------------------------------------------------------
    Event callbacks
    ---------------------------------------------------------------------------*/
       public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reached only through dispatchKeyEvent when back-key skipping is off, or for other keys.
        boolean result = false;

        if (DEBUG)
            Log.v(TAG, "onKeyDown() keyCode:" + keyCode
                    + ", event keycode:" + event.getKeyCode());

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (handleBack(false)) {
                // Tracking is what lets onKeyUp see isTracking() and act on the matching up event.
                event.startTracking();
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (DEBUG)
            Log.v(TAG, "onKeyUp() keyCode:" + keyCode
                    + ", event keycode:" + event.getKeyCode());

        // Acting on up, and only for a tracked, uncancelled key, stops a back press that began
        // elsewhere from closing the window.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.isTracking() && !event.isCanceled()) {
            return handleBack(true);
        }
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        // With skipping on, every back event is consumed here without reaching onKeyDown or
        // onKeyUp. Only an uncancelled key-up sets the skip flag on the window root.
        if (mSkipBackKey && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (!event.isCanceled()
                    && event.getAction() == KeyEvent.ACTION_UP) {
                if (DEBUG)
                    Log.v(TAG, "dispatchKeyEvent: setSkipWindow");
                View v = mWindow.getWindow().getDecorView();
                ViewRootImpl root = (ViewRootImpl)v.getParent();
                if (root != null) {
                    com.almero.host.ForkHooks.setSkipWindow(root, true);
                }
            }
        } else {
            // Sends the event through KeyEvent.dispatch, which calls onKeyDown, onKeyUp or
            // onKeyLongPress here using the shared dispatcher state.
            result = event.dispatch(this, mDispatcherState, this);
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(
            AccessibilityEvent event) {
        return false;
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return null;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return false;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return false;
    }

    @Override
    public void onWindowAttributesChanged(
            android.view.WindowManager.LayoutParams attrs) {
    }

    @Override
    public void onContentChanged() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onAttachedToWindow() {
        Log.d(TAG, "onAttachedToWindow setMoveRect(0, 0)");
    }

    @Override
    public void onDetachedFromWindow() {
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return false;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return false;
    }


    public void setUseIME(boolean visible) {
        if (DEBUG) Log.v(TAG, "setUseIME ():"+visible );
        // The flag is passed to ForkHooks.moveAOTWindow on every move, so it takes effect from the
        // next setMoveRect.
        mUseIME = visible;
    }

    public void OnTitleMoveStart() {
    }

    public void OnTitleMoveStop() {
    }

    public void OnMediaState(int type, int state) {
    }

    /**
     * Read once in onCreate and passed to the manager.
     */
    public boolean isMediaApp() {
        return false;
    }

    public boolean isMediaRunning(int type) {
        boolean isRunning = false;

        // Returns false when the manager is not yet set, which is the case before onCreate.
        if (mAotm != null) {
            Log.d(TAG, "isMediaRunning() type:" + type);
            isRunning =  mAotm.isMediaRunning(type);
        }
        return isRunning;
    }

    public int getDialogWindowType() {
        return 2017;
    }

    public void setSkipBackKeyEvent(boolean skip) {
        // Decides which branch dispatchKeyEvent takes for back keys; it is true by default.
        mSkipBackKey = skip;
     }

    public boolean isSkipBackKeyEvent() {
        return mSkipBackKey;
    }

    public void OnSaveState() {
    }

    public void OnRestoreState() {
    }

    public void OnSkipWindow() {
        // Does nothing if the window has no view root yet; showAlwaysOnTop clears the same flag.
        View v = mWindow.getWindow().getDecorView();
        ViewRootImpl root = (ViewRootImpl)v.getParent();
        if (root != null) {
            com.almero.host.ForkHooks.setSkipWindow(root, true);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;

        Log.d(TAG, "handleMessage msg.what: "+msg.what);
        switch (msg.what) {
            case MSG_CHANGE_MINI_MODE:
                // The new mode is stored now, but the views are rebuilt only in onAnimationEnd
                // after the exit animation.
                mMiniMode = msg.arg1 == MINI_MODE_ON;
                // Position fixing stays on until the enter animation ends, where
                // setPositionFixing(false) is called.
                setPositionFixing(true);
                 Animation anim = AnimationUtils.loadAnimation(this, com.android.internal.R.anim.alwaysontop_favorite_exit);
                anim.setAnimationListener(this);
                // The animation plays on the layout being left: the mini view when going to full
                // size, and the root view when going to mini.
                if (!mMiniMode) {
                    mMiniView.startAnimation(anim);
                } else {
                    mRootView.startAnimation(anim);
                }
                break;
            default :
              result = false;
              break;
        }

        return result;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        Log.d(TAG,"onAnimationEnd mMiniMode: " + mMiniMode);

        Animation anim = AnimationUtils.loadAnimation(this, com.android.internal.R.anim.alwaysontop_favorite_enter);
        // The saved offset is applied with mMoveVisibleWindow forced true, and the caller's value
        // is restored right after.
        boolean saveMV = mMoveVisibleWindow;
        mMoveVisibleWindow = true;
        int moveX =  mSavePosition[0] - mRawPosition[0];
        int moveY =  mSavePosition[1] - mRawPosition[1];

        setMoveRect(moveX, moveY, false);
        mMoveVisibleWindow = saveMV;

        // Inflates the layout for the mode chosen in handleMessage, then tells the hook which mode
        // is now active.
        initViews();
        onChangeModeAlwaysOnView(mMiniMode);
        if (!mMiniMode) {
            // showWindow(true) sets the show request again, which initViews cleared, and brings
            // back the content through updateAlwaysOnViewShown.
            showWindow(true);
            mRootView.startAnimation(anim);
        }
        else {
            // Mini mode does not go through showWindow, so the flags it would set are set here.
            mShowAlwaysOnRequested = true;
            mWindowCreated = true;
            initialize();

            if (mIsFullscreen) {
                initialPosition();
                mWindow.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
            mMiniView.startAnimation(anim);
        }

        // The enter animation gets its own listener, so this method is not called again for it.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
                // Once the new layout has finished animating, the centre is recomputed for its
                // size, and then movement is released.
                getLocationOnScreen(mRawPosition);
                setPositionFixing(false);
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    private void checkFrameSize() {

        // Measured size of the decor, so this only makes sense after a layout pass.
        int width = mDecorView.getMeasuredWidth();
        int height = mDecorView.getMeasuredHeight();

        // Shifts both points by half the size change so the frame stays centred on the same spot.
        // Example: width 400 to 500 gives changeWidth 50. Because both points shift equally, the
        // offset between them does not change.
        if (mFrameWidth != width || mFrameHeight != height) {

            int changeWidth = (width - mFrameWidth) / 2;
            int changeHeight = (height - mFrameHeight) / 2;

            mRawPosition[0] -= changeWidth;
            mRawPosition[1] -= changeHeight;
            mSavePosition[0] -= changeWidth;
            mSavePosition[1] -= changeHeight;

            mFrameWidth = width;
            mFrameHeight = height;
        }
    }

    private void initialPosition() {
        // Zeroing both points gives a zero offset, so later restores also place the window at the
        // reference position.
        mSavePosition[0] = mSavePosition[1] = 0;
        mRawPosition[0] = mRawPosition[1] = 0;
        setMoveRect(0, 0, false);
    }


    public void setFullScreenMode(boolean set) {
        // Enabling resets the position at once. The layout change to MATCH_PARENT waits for the
        // next showWindow.
        mIsFullscreen = set;

        if (mIsFullscreen) {
            initialPosition();
        }
    }

    public boolean isFullScreenMode() {
        return mIsFullscreen;
    }

    public void setPositionFixing(boolean flag) {

        Log.d(TAG, "setPositionFixing() flag:" + flag);
        View v = mWindow.getWindow().getDecorView();
        // Like setMoveRect, it needs the window's view root and only logs if the window is not
        // attached.
        ViewRootImpl root = (ViewRootImpl)v.getParent();

        if (root != null) {
            com.almero.host.ForkHooks.setPositionFixing(root, flag);
        } else {
             Log.e(TAG, "setPositionFixing() error root view");
        }
    }

    public View.OnTouchListener getMoveListener() {
        // Creates the shared listener if needed, so callers can attach the same drag handling to
        // their own views.
        createListener();
        return mTitleMoveListener;
    }

    /**
     * Receives the remote calls through the wrapper returned by onBind, and routes each into this
     * service's window state or its On* hooks.
     */
    public class AlwaysOnTopServiceInterface implements AlwaysOnTopInterface {

        /**  IAlwaysOnTopInterface */
        public void hideAlwaysOnTop() {
            // Clears the request flags before hideWindow so that back-key handling and
            // updateAlwaysOnViewShown treat content as not requested, then notifies the manager.
            if (DEBUG) Log.v(TAG, "hideAlwaysOnTop()");

            mShowAlwaysOnFlags = 0;
            mShowAlwaysOnRequested = false;
            mShowAlwaysOnForced = false;
            hideWindow();
            mAotm.hideAlwaysOnTop(mCurId);
        }

        @Override
        public void showAlwaysOnTop() {
            if (DEBUG) Log.v(TAG, "showAlwaysOnTop()");
            mShowAlwaysOnFlags = 0;
            // The window is shown first, so the view root usually exists before the skip flag is
            // cleared. If it does not exist, the flag is left as it was.
            showWindow(true);

            View v = mWindow.getWindow().getDecorView();
            ViewRootImpl root = (ViewRootImpl)v.getParent();

            if (root != null) {
                com.almero.host.ForkHooks.setSkipWindow(root, false);
            }
        }

        @Override
        public void attachToken(IBinder token) {
            // Only the first token is kept and passed to the window; later calls are ignored.
            if (mToken == null) {
                mToken = token;
                mWindow.setToken(token);
            }
        }
        @Override
        public void sendMediaStateEvent(int type, int state) {
            if (DEBUG) Log.v(TAG, "sendMediaStateEvent() : type:" + type + ",state:" + state);
            // Forwards to OnMediaState, which does nothing here.
            OnMediaState(type, state);
        }

        @Override
        public void saveState() {
            if (DEBUG) Log.v(TAG, "saveState()");
            OnSaveState();
        }

        @Override
        public void restoreState() {
            if (DEBUG) Log.v(TAG, "restoreState()");
            OnRestoreState();
        }

        @Override
        public void skipAOTWindow() {
            if (DEBUG) Log.v(TAG, "skipAOTWindow()");
            OnSkipWindow();
        }
    }
}
