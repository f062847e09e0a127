/*
 * Shows a small, nearly transparent, non-focusable dialog window anchored at the lower left of the
 * screen; tapping its button opens the always-on-top picker. The constructor sizes and styles the
 * window and creates a Handler on the calling thread. showAotmWindow and hideAotmWindow post
 * messages, and handleMessage turns them into show and hide on that thread. Taps are checked on
 * ACTION_UP against the button's visible bounds and forwarded to the service set by
 * setWindowService.
 */
package com.almero.server.aot;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class AlwaysOnTopManagerWindow extends Dialog implements Handler.Callback {
	static final String TAG = "AlwaysOnTopManagerService";
	static final boolean DEBUG = false;
	
	/**
	 * Stays null until setWindowService is called; before then, a tap on the button does nothing.
	 */
	AlwaysOnTopManagerService mAotmService = null;

	/**
	 * initWindow runs before the Handler is made. new Handler(this) binds to the constructing
	 * thread's Looper, so construction needs a thread with a Looper, and later show and hide
	 * messages run on that thread.
	 */
	public AlwaysOnTopManagerWindow(Context context, int theme) {
		super(context, theme);		
        
        initWindow();
        
        mHandler = new Handler(this);
	}
	public int getWidthSize(){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		return lp.width;
    }
	
	public int getHeightSize(){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		return lp.height;
    }
	public void setSize(int sizeWidth,int sizeHeight){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = sizeWidth;
		lp.height = sizeHeight;
		getWindow().setAttributes(lp);
    }
	/**
	 * Gravity is compared with ==, so the starting LEFT|BOTTOM counts as horizontal; calling
	 * setGravity(Gravity.TOP) then swaps a 134 by 40 pixel window to 40 by 134, and a second TOP
	 * call leaves it unchanged.
	 */
	public void setGravity(int gravity){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		boolean oldIsVertical = lp.gravity == Gravity.TOP || lp.gravity == Gravity.BOTTOM;
		lp.gravity = gravity;
	    boolean isVertical = lp.gravity == Gravity.TOP || lp.gravity == Gravity.BOTTOM;
	    // swap width and height when switching between a vertical and a horizontal edge
	    if(oldIsVertical != isVertical){
	    	int tmp = lp.width;
	    	lp.width = lp.height;
	    	lp.height = tmp;
	    }
	    getWindow().setAttributes(lp);
    }
	private void initWindow(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View entryView = inflater.inflate(com.android.internal.R.layout.alwaysontop_manager_window_layout, null, true);
     
        Window mWindow = this.getWindow();
        mWindow.setContentView(entryView);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.type = 2018;
  	    lp.setTitle("AlwaysOnTopManagerWindow");
  	    lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        lp.alpha = 0.1f;
        
        // Sizes are given in dp, scaled by density and truncated: at density 2.0 the window is 134
        // by 40 pixels, and at 1.5 it is 100 by 30.
        float density = mWindow.getDecorView().getResources().getDisplayMetrics().density;
        
        final int WIDTH_DP = 67;
        final int HEIGHT_DP = 20;
        
        final int width = (int) (WIDTH_DP * density);
        final int height = (int)(HEIGHT_DP * density);
        lp.width = width;
        lp.height = height;

        mWindow.setAttributes(lp);
        // setFlags takes the flags and then a mask; FLAG_DIM_BEHIND appears only in the mask, so
        // it is cleared while NOT_FOCUSABLE and LAYOUT_IN_SCREEN are set, and the window never
        // takes key focus.
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
    		    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, 
    	        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
	    		WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
	    		WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	public void setWindowService(AlwaysOnTopManagerService aotmService){
		mAotmService = aotmService;
	}

	Window.Callback mWindowCallback;
	public void setWindowCallback(Window.Callback callback) { 

        mWindowCallback = callback; 

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (DEBUG) Log.i(TAG,"action = " + action + ", flags = " + ev.getFlags());
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// only touch up available
		if (action == MotionEvent.ACTION_DOWN) {
			if (DEBUG) Log.i(TAG,"ACTION_DOWN");
			return super.dispatchTouchEvent(ev);
		}else if (action == MotionEvent.ACTION_UP) {
			// touch event
			if (DEBUG) Log.i(TAG,"ACTION_UP");
		} else {
			return super.dispatchTouchEvent(ev);
		}
		
        // On ACTION_UP, the button's visible rectangle is extended 10 pixels downward and tested
        // against the event's x and y, truncated to int; a touch 5 pixels below the old bottom
        // still opens the picker. The event is passed to super in every case, so the dialog's own
        // views still receive it.
        View view = findViewById(com.android.internal.R.id.aotmhometdw3dbutton);
        final Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        rect.bottom += 10;
        if (rect.contains((int)ev.getX(), (int)ev.getY())) {
        	if(DEBUG) Log.i(TAG, "[x,y] = [" + ev.getX() + "," + ev.getY() + "]");
        	if (mAotmService != null) mAotmService.showAlwaysOnTopPicker();
        }
		return super.dispatchTouchEvent(ev);
	}
	final Handler mHandler;	
	static final int MSG_SHOW_ENTRY_WINDOW = 1010;
    static final int MSG_HIDE_ENTRY_WINDOW = 1020;
    
	@Override
	public void show() {
		super.show();
	}
	@Override
	public void hide() {
		super.hide();
	}
	/**
	 * Posts a message instead of calling show directly, so any thread can request it and the
	 * dialog is shown on the Handler's thread.
	 */
	public void showAotmWindow() {
		if(DEBUG) Log.i(TAG, "Show AOTM Window");
		mHandler.sendEmptyMessage(MSG_SHOW_ENTRY_WINDOW);
	}
	public void hideAotmWindow() {
		if(DEBUG) Log.i(TAG, "Hide AOTM Window");
		mHandler.sendEmptyMessage(MSG_HIDE_ENTRY_WINDOW);
	}
	/**
	 * Returning false for any other code lets the Handler fall back to its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_ENTRY_WINDOW: {
				show();
                return true;
            } 
            case MSG_HIDE_ENTRY_WINDOW: {
            	hide();
                return true;
            }
        }
		return false;
	}

}
