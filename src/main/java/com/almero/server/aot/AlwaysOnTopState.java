/*
 * Manages one binding to an always-on-top service for a given id, bundle and AlwaysOnTopInfo, and
 * forwards show, hide, media, skip, save and restore calls to it. startAlwaysOnTopInnerLocked
 * drops any earlier binding and binds with an intent built from the info and bundle. It then
 * registers this object in the service's state map and adds a fresh window token. When the
 * connection arrives, onServiceConnected hands the interface and token to the owning service,
 * restores saved state when an entry exists, and shows the window. unbindAlwaysOnTopLocked removes
 * the map entry, binding and token; the forwarding methods lock on this and only log when no
 * interface is held.
 */
package com.almero.server.aot;

import android.alwaysontopservice.AlwaysOnTopWindow;
import android.alwaysontopservice.IAlwaysOnTopInterface;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Slog;
import android.view.alwaysontop.AlwaysOnTopInfo;

public class AlwaysOnTopState implements ServiceConnection {
	static final String TAG = "AlwaysOnTopState";
	static final boolean DEBUG = true;
	
    final Context mContext;
    final AlwaysOnTopManagerService mService;
	
    /**
     * The id keys this object in the service's maps; it is cleared by unbindAlwaysOnTopLocked
     * while connected and by a failed bind.
     */
    String mAlwaysOnTopId = null;
    Bundle mAlwaysOnTopBundle = null; 
    final AlwaysOnTopInfo mInfo;
    Intent mCurIntent;
    /**
     * A new Binder is created after each successful bind and registered as a window token;
     * onServiceConnected passes it to the remote side with MSG_ATTACH_TOKEN.
     */
    IBinder mCurToken;
    IAlwaysOnTopInterface mCurAot;
    long mLastBindTime;
    /**
     * True only between a successful bindService and the next unbind, so unbindService is called
     * once per binding.
     */
    boolean mHaveConnection;

    AlwaysOnTopState(Context _context, AlwaysOnTopManagerService _service, String aotId, Bundle aotBundle, AlwaysOnTopInfo _info) {
        mContext = _context;
        mService = _service;
        mAlwaysOnTopId = aotId;
        mAlwaysOnTopBundle = aotBundle;
        mInfo = _info;
	}

	/**
	 * Callbacks whose component differs from the current intent, or that arrive after mCurIntent
	 * was cleared, are ignored. If no token exists, the new binding is torn down at once.
	 * Otherwise attach is sent first, then saved state is restored when no call is in progress and
	 * the saved map holds this id, and the window is shown last.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		synchronized(this) {
            if (DEBUG) Slog.v(TAG, "Component name: " + name + "Intent Component name:" +(mCurIntent != null ? mCurIntent.getComponent() : null));

            if (mCurIntent != null && name.equals(mCurIntent.getComponent())) {
				mCurAot = IAlwaysOnTopInterface.Stub.asInterface(service);
				if (mCurToken == null) {
					Slog.w(TAG, "Service connected without a token!");
					try {
						unbindAlwaysOnTopLocked();
					} catch (RemoteException e) {
						Slog.w(TAG, "onServiceConnected() Fail unbindAlwaysOnTopLocked: " + e);
					}
				} else {
					if (DEBUG) Slog.v(TAG, "Initiating attach with token: " + mCurToken);
					mService.executeOrSendMessage(mCurAot, mService.mCaller.obtainMessageOO(
							AlwaysOnTopManagerService.MSG_ATTACH_TOKEN, mCurAot, mCurToken));
					if(!mService.mIsCalling && mService.mAlwaysOnTopSaveStateMap.size()>0) {
					    AlwaysOnTopState managerState = mService.mAlwaysOnTopSaveStateMap.get(mAlwaysOnTopId);
					    if (DEBUG) Slog.v(TAG, "onServiceConnected():restoreState "+mAlwaysOnTopId);
					    if (managerState != null) {
		                    try {
		                      restoreState();
		                    } catch (RemoteException e) {
		                    	Slog.w(TAG, "onServiceConnected() Fail restoreState: "+e);
		                    }
		                    // The saved entry is removed even when restoreState throws, so a
		                    // failed restore is not retried on the next connection.
		                    mService.mAlwaysOnTopSaveStateMap.remove(mAlwaysOnTopId);
						}
					}
					// 初始化
					try {
						showAlwaysOnTop();
					} catch (RemoteException e) {
						Slog.w(TAG, "onServiceConnected() Fail showAlwaysOnTop: "+e);
					}
				}
			} 
		}		
	}

	/**
	 * Not synchronized, unlike onServiceConnected. The binding is kept when a token exists but the
	 * id or interface is missing; for example, a disconnect before onServiceConnected, with a
	 * token present, leaves everything in place.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (DEBUG) Slog.v(TAG, "Service disconnected: " + name + " mCurIntent=" + mCurIntent);
		try {
			if (mAlwaysOnTopId != null && mCurAot != null) {
				unbindAlwaysOnTopLocked();
			} else if (mCurToken == null) {
				Slog.w(TAG, "unbindAlwaysOnTopLocked!");
				unbindAlwaysOnTopLocked();
			}	
		} catch (RemoteException e) {
			Slog.w(TAG, "onServiceDisconnected() Fail unbindAlwaysOnTopLocked: "+e);
		}
	}
	
    /**
     * Each missing precondition (a null id, a system that is not ready, or null info) throws
     * IllegalArgumentException before anything is unbound.
     */
    public void startAlwaysOnTopInnerLocked() {        
        if (mAlwaysOnTopId == null) {
        	throw new IllegalArgumentException("Current AlwaysOnTop id is null : " + mAlwaysOnTopId);
        }
        
        if(!mService.mSystemReady) {
            throw new IllegalArgumentException("!mSystemReady");
	    }
	    
        // Load our object for the requested AlwaysOnTop
        AlwaysOnTopInfo info = mInfo;
		if (info == null) {
			throw new IllegalArgumentException("Unknown id: " + mAlwaysOnTopId);
		}

		// 如果当前应用的AOT服务已启动，则先结束当前应用的服务
		// The unbind clears the id and bundle and drops this instance from the map; the id and bundle
		// are put back here, and the instance enters the map once the bind succeeds.
		String aotId = mAlwaysOnTopId;
		Bundle aotBundle = mAlwaysOnTopBundle;
		try {
			unbindAlwaysOnTopLocked();
		} catch (RemoteException e) {
			Slog.w(TAG, "startAlwaysOnTopInnerLocked() Fail unbindAlwaysOnTopLocked: "+e);
		}
		mAlwaysOnTopId = aotId;
		mAlwaysOnTopBundle = aotBundle;
        
		// The intent's component comes from the info, and aot_id carries the id. The bundle's
		// entries are merged afterwards, so a bundle key named aot_id would replace it.
		mCurIntent = new Intent("android.alwaysontopservice.AlwaysOnTopService");
		mCurIntent.setComponent(info.getComponent());
		
		mCurIntent.putExtra(Intent.EXTRA_CLIENT_LABEL, com.android.internal.R.string.wallpaper_binding_label);
		mCurIntent.putExtra("aot_id", mAlwaysOnTopId);
		
		if(mAlwaysOnTopBundle != null)
            mCurIntent.putExtras(mAlwaysOnTopBundle);
		
		// The id is cleared after a failed bind, so this instance cannot be started again;
		// startAlwaysOnTopInnerLocked will throw.
		if (!mContext.bindService(mCurIntent, this, Context.BIND_AUTO_CREATE)) {
			Slog.w(TAG, "Failure connecting to AlwaysOnTop service: " + mCurIntent);
			// 如果连接失败，则将标识重置
			mCurIntent = null;
			mAlwaysOnTopId = null;
			mAlwaysOnTopBundle = null;
            return;
		}
		// Registration and the token happen only after bindService succeeds; a failure while
		// adding the token is logged but leaves the binding in place.
		mLastBindTime = SystemClock.uptimeMillis();
		mHaveConnection = true;
		mService.mAlwaysOnTopStateMap.put(mAlwaysOnTopId, this);

		mCurToken = new Binder();
		try {
			if (DEBUG) Slog.v(TAG, "Adding window token: " + mCurToken);
			mService.mIWindowManager.addWindowToken(mCurToken, AlwaysOnTopWindow.TYPE_ALWAYS_ON_TOP, android.view.Display.DEFAULT_DISPLAY, null);
		} catch (RemoteException e) {
			Slog.w(TAG, "Fail addWindowToken: "+mCurToken);
		}
    }
    
	/**
	 * A repeat call finds no connection and no token and only clears the references. The map entry
	 * is removed before the id is nulled because the map is keyed by id. If removeWindowToken
	 * throws, the rest of the clearing is skipped, so mCurToken, mCurAot and mCurIntent keep their
	 * values.
	 */
	public void unbindAlwaysOnTopLocked() throws RemoteException {
		if (DEBUG)
			Slog.v(TAG,
					"unbindAlwaysOnTopLocked: "+",mHaveConnection:"+mHaveConnection+",mAlwaysOnTopId:"+mAlwaysOnTopId+",mCurToken:"+mCurToken);
		
		if (mHaveConnection) {
			if(mAlwaysOnTopId != null) {
		        // 连接断开时，同时清除mAlwaysOnTopId对应此AlwaysOnTopWindowManager对象缓存
			    mService.mAlwaysOnTopStateMap.remove(mAlwaysOnTopId);
			    mAlwaysOnTopId = null;
			    mAlwaysOnTopBundle = null;
			}
			mContext.unbindService(this);
			mHaveConnection = false;
		}
		
		if (mCurToken != null) {
			if (DEBUG) Slog.v(TAG, "Removing window token: " + mCurToken);
			mService.mIWindowManager.removeWindowToken(mCurToken, android.view.Display.DEFAULT_DISPLAY);
			mCurToken = null;
		}

		mCurAot = null;
		mCurIntent = null;
	}
	/**
	 * Returns false without calling out when the system is not ready or no interface is held; a
	 * RemoteException from the remote side reaches the caller.
	 */
	public boolean showAlwaysOnTop() throws RemoteException {
		boolean result = false;
		synchronized (this) {
			if (!mService.mSystemReady)
				return result;
			if (mCurAot != null) {
				if (DEBUG) Slog.i(TAG, "showAlwaysOnTop");
				mCurAot.showAlwaysOnTop();
				result = true;			
			} else {
				Slog.w(TAG, "showAlwaysOnTop() mCurAot is Null:"+mAlwaysOnTopId);
			}
		}
		return result;
	}
	/**
	 * Unlike showAlwaysOnTop, this does not check mSystemReady before calling hideAlwaysOnTop.
	 */
	public boolean stopAlwaysOnTop() throws RemoteException {
		boolean result = false;
		synchronized (this) {
			if (mCurAot != null) {
				mCurAot.hideAlwaysOnTop();
				result = true;
			} else {
				Slog.w(TAG, "stopAlwaysOnTop() mCurAot is Null:"+mAlwaysOnTopId);
			}
		}
		return result;
	}
	/**
	 * Running means both an id and a connected interface exist; a bound but not yet connected
	 * state reports false and logs a warning.
	 */
	public boolean isRunning() {
		boolean result = false;
		synchronized (this) {
		    if (mAlwaysOnTopId != null && mCurAot != null ) {
		    	result = true;
		    } else {
		    	Slog.w(TAG, "isRunning() not running:"+mAlwaysOnTopId);
		    }
		}
		return result;
	}
	
    public void sendMediaStateEvent(int index, int code) throws RemoteException {
        synchronized (this) {
            if(mCurAot != null) {
                mCurAot.sendMediaStateEvent(index, code);
            } else {
            	Slog.w(TAG, "sendMediaStateEvent() mCurAot is Null:"+mAlwaysOnTopId);
            }
        }
    }
    
	public void skipAOTWindow() throws RemoteException {
		synchronized (this) {
            if(mCurAot != null) {
                mCurAot.skipAOTWindow();
            } else {
            	Slog.w(TAG, "skipAOTWindow() mCurAot is Null:"+mAlwaysOnTopId);
            }
        }		
	}

	public void restoreState() throws RemoteException {
		synchronized (this) {
            if(mCurAot != null) {
                mCurAot.restoreState();
            } else {
            	Slog.w(TAG, "restoreState() mCurAot is Null:"+mAlwaysOnTopId);
            }
        }		
	}

	public void saveState() throws RemoteException {
		synchronized (this) {
            if(mCurAot != null) {
                mCurAot.saveState();
            } else {
            	Slog.w(TAG, "saveState() mCurAot is Null:"+mAlwaysOnTopId);
            }
        }		
	}

	/**
	 * Null after an unbind while connected or after a failed bind, since both clear the bundle.
	 */
	public Bundle getAotAppBundle(){
        return mAlwaysOnTopBundle;
	}
}
