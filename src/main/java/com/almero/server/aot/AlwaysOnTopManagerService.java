/*
 * Runs a binder service that discovers installed always-on-top services through PackageManager. It
 * keeps their descriptions in a list and an id-keyed map, and drives one running state object per
 * id. Start, stop, hide, save, restore, skip and media calls check mSystemReady and then only post
 * a message; handleMessage performs the action later on the handler thread. Two monitors split the
 * shared data: mAlwaysOnTopMap guards the service list, the picker dialog and the entry window,
 * and mAlwaysOnTopStateMap guards the running states. Broadcast receivers react to screen,
 * phone-call and wireless-display events by showing windows, pausing running apps during a call,
 * or forwarding media events.
 */
package com.almero.server.aot;

import android.alwaysontopservice.IAlwaysOnTopInterface;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;
import android.util.Slog;
import android.view.Gravity;
import android.view.IWindowManager;
import android.view.WindowManager;
import android.view.alwaysontop.AlwaysOnTopInfo;
import android.view.alwaysontop.AlwaysOnTopManager;
import android.view.alwaysontop.IAlwaysOnTop;

import com.android.internal.content.PackageMonitor;
import com.android.internal.os.HandlerCaller;
import com.android.internal.os.SomeArgs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements Handler.Callback so that mHandler and mCaller both deliver into the same
 * handleMessage, which is why every message code below must be distinct across both queues.
 */
public class AlwaysOnTopManagerService extends IAlwaysOnTop.Stub
        implements Handler.Callback {

	private static final String TAG = "AlwaysOnTopManagerService";
    static final boolean DEBUG = true;
    
    final Context mContext;
    final Handler mHandler;
    AlwaysOnTopInfo[] mAots;
    
    IBinder mCurToken;
    Intent mCurIntent;
    long mLastBindTime;
    boolean mHaveConnection;
    boolean mSystemReady = false;
    /**
     * Id and bundle of a start that setAlwaysOnTopLocked deferred because a different id was still
     * active and a bundle was supplied; handleMessage consumes and clears them after the next
     * MSG_HIDE_ALWAYSONTOP unbind.
     */
    String mNextAotId = null;
    Bundle mNextAppBundle = null;
    
    AlertDialog.Builder mDialogBuilder;
    private boolean mIsMediaApp;
    
    /**
     * Every discovered service in query order. The map below indexes the same objects by getId(),
     * so a duplicate id keeps both list entries but only the last one in the map. The map's
     * monitor also serves as the lock for the list, the picker dialog and the entry window.
     */
    final ArrayList<AlwaysOnTopInfo> mAlwaysOnTopList
            = new ArrayList<AlwaysOnTopInfo>();
    final HashMap<String, AlwaysOnTopInfo> mAlwaysOnTopMap
            = new HashMap<String, AlwaysOnTopInfo>();
    
    /**
     * The picker while it exists; hideAlwaysOnTopMenuLocked dismisses it and sets this back to
     * null.
     */
    AlwaysOnTopMenuWindow mSwitchingDialog;
    
    boolean mScreenOn = true;
	
    /**
     * Created when the systemReady message is handled; the show and hide helpers do nothing while
     * it is null.
     */
    AlwaysOnTopManagerWindow mAotEntryWindow = null;
    
    /**
     * True from a ringing or off-hook broadcast until idle. It is passed into each new picker and
     * makes sure running states are saved only once per call.
     */
    boolean mIsCalling = false;
    
    final HandlerCaller mCaller;
    final IWindowManager mIWindowManager;
    
    /**
     * Running states keyed by app id; its monitor guards these states and every call that posts
     * work for them.
     */
    final HashMap<String, AlwaysOnTopState> mAlwaysOnTopStateMap = new HashMap<String, AlwaysOnTopState>();
    /**
     * States stopped when a call began, kept by id so they can be restarted once the phone returns
     * to idle.
     */
    final HashMap<String, AlwaysOnTopState> mAlwaysOnTopSaveStateMap = new HashMap<String, AlwaysOnTopState>();
    
    /**
     * All codes, including MSG_SHOW_AOT_ENTRY_WINDOW below, are dispatched by handleMessage
     * whichever queue carries them, so each value must stay unique.
     */
    static final int MSG_SHOW_AOT_PICKER = 10;
    static final int MSG_SHOW_ALWAYSONTOP = 1020;
    static final int MSG_HIDE_ALWAYSONTOP = 1030;
    static final int MSG_START_ALWAYSONTOP = 1040;
    static final int MSG_STOP_ALWAYSONTOP = 1050;
    static final int MSG_ATTACH_TOKEN = 1060;
    static final int MSG_MEDIA_STATE_EVENT = 1100;
    static final int MSG_SKIP_WINDOW = 1220;
    
    static final String ACTION_WFD_START_SINK = "WFD_START_SINK";
    static final String ACTION_WFD_STOP_SINK = "WFD_STOP_SINK";    
    static final String ACTION_WFD_SHUTDOWN = "WFD_SHUTDOWN";
   
    static final int MSG_SAVE_STATE = 1200;
    static final int MSG_RESTORE_STATE = 1210;
    
    static final int MSG_SHOW_AOT_ENTRY_WINDOW = 1;
    
    static final boolean SINGLE_AOT = true;
	
    /**
     * mHandler is bound to the Looper of the thread that constructs the service, so every posted
     * action runs there. mCaller forwards its messages into the same handleMessage.
     */
    public AlwaysOnTopManagerService(Context context) {
        mContext = context;
        mHandler = new Handler(this);
        mIWindowManager = IWindowManager.Stub.asInterface(
                ServiceManager.getService(Context.WINDOW_SERVICE));
        mCaller = new HandlerCaller(context, null, new HandlerCaller.Callback() {
            public void executeMessage(Message msg) {
                handleMessage(msg);
            }
        }, false);
        
        // Package changes rebuild the service list and hide any state whose service disappeared.
        new MyPackageMonitor().register(mContext, null, true);
        
        IntentFilter filter = new IntentFilter();
        
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_APP_ERROR);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        
        // ACTION_APP_ERROR is registered here, but ScreenOnOffReceiver has no branch for it, so
        // such a broadcast is only logged as unexpected.
        mContext.registerReceiver(new ScreenOnOffReceiver(), filter);
        
        IntentFilter filter_tele = new IntentFilter();           
        filter_tele.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        
        mContext.registerReceiver(new TelephonyReceiver(), filter_tele);
                       
        IntentFilter filter2 = new IntentFilter();
        
        filter2.addAction(ACTION_WFD_START_SINK);
        filter2.addAction(ACTION_WFD_STOP_SINK);
        filter2.addAction(ACTION_WFD_SHUTDOWN);
        
        mContext.registerReceiver(new WFDConnectReceiver(), filter2);
                
        // Fills the list and map at construction; systemReady still gates most calls that act on
        // them.
        buildAlwaysOnTopListLocked(mAlwaysOnTopList, mAlwaysOnTopMap);
    }
    
    public void serviceTest() throws RemoteException {
    	Slog.i(TAG, "AlwaysOnTop Service Test..");
    }
    
    /**
     * Only the first call flips mSystemReady and posts creation of the entry window. Until then
     * every gated call returns false or does nothing.
     */
    public void systemReady() {
    	synchronized (mAlwaysOnTopMap) {
    		if(!mSystemReady) {
    			mSystemReady = true;
    			mHandler.sendEmptyMessage(MSG_SHOW_AOT_ENTRY_WINDOW);
    		}
		}
    }
    
    /**
     * Return List of All AlwaysOnTopInfo
     */
    public List<AlwaysOnTopInfo> getAlwaysOnTopList() {
        synchronized (mAlwaysOnTopMap) {
            // Returns a copy, so a later rebuild, which clears and refills mAlwaysOnTopList, does
            // not change what the caller holds.
            return new ArrayList<AlwaysOnTopInfo>(mAlwaysOnTopList);
        }
    }
    
    /**
     * Return List of all enabled always on top apps.
     */
    public List<AlwaysOnTopInfo> getEnabledAlwaysOnTopList() {
        synchronized (mAlwaysOnTopMap) {            
            return getEnabledAlwaysOnTopListLocked();
        }
    }
    
    List<AlwaysOnTopInfo> getEnabledAlwaysOnTopListLocked() {
        ArrayList<AlwaysOnTopInfo> res = new ArrayList<AlwaysOnTopInfo>();
        final List<AlwaysOnTopInfo> aots = mAlwaysOnTopList;
        final int N = aots.size();
        for (int i = 0; i < N; ++i) {
            AlwaysOnTopInfo info = aots.get(i);
            // A zero resource id marks an entry as enabled; null entries are skipped.
            if (info != null && info.getIsDisableListResourceId() == 0) {   //add enabled aot list
                res.add(info);
			}
        }
        return res;
    }
    
    /**
     * Show the menu that allows the user to select the
     * always on top app
     */
    public void showAlwaysOnTopPicker() {
    	synchronized (mAlwaysOnTopMap) {
    		Slog.i(TAG, "showAlwaysOnTopPicker");
    		// An open picker is dismissed first, then a fresh one is built on the handler thread;
    		// this is how a configuration change redraws it. The nested synchronized on the same
    		// monitor is reentrant.
    		if (mSwitchingDialog != null && mSwitchingDialog.isShowing()) {
    			synchronized (mAlwaysOnTopMap) {
					hideAlwaysOnTopMenuLocked();
				}
            }
            mHandler.sendEmptyMessage(MSG_SHOW_AOT_PICKER);
        }
    }    
    
    public boolean startAlwaysOnTop(String id) {
    	return startAlwaysOnTop(id, null);
    }
        
    /**
     * Searches the list rather than the map, so with duplicate ids the first listed entry decides
     * success. Returns false before systemReady or for an unknown id; true only means the start
     * was queued. obtainMessageOO packs id and bundle into SomeArgs, and the message is queued on
     * mHandler, which reaches the same handleMessage.
     */
    public boolean startAlwaysOnTop(String id, Bundle bundle) {
    	boolean result=false;
    	synchronized (mAlwaysOnTopMap) {
    		if(!mSystemReady) return result;
        	Slog.i(TAG, "startAlwaysOnTop:" + id);
        	AlwaysOnTopInfo info=null;
        	final List<AlwaysOnTopInfo> aots = mAlwaysOnTopList;
            final int N = aots.size();
            for (int i = 0; i < N; ++i) {
                AlwaysOnTopInfo property = aots.get(i);                
                if(property.getId().equals(id)) {
                	info =property;
                	break;
                }
            }
            if(info!=null) {
            	mHandler.sendMessage(mCaller.obtainMessageOO(MSG_START_ALWAYSONTOP, info.getId(), bundle));
            	result=true;
            }
            else {
            	Slog.w(TAG, "startAlwaysOnTop() info is null:" + id);
            }
            return result;
		}
    }
    
    /**
     * Posts MSG_STOP_ALWAYSONTOP for a state already in the map. Returns true once it is queued,
     * and false when the id has no state or the service is not ready.
     */
    public boolean stopAlwaysOnTop(String id){
    	boolean result=false;
    	synchronized (mAlwaysOnTopStateMap) {	
    		if(!mSystemReady) return result;
        	Slog.i(TAG, "stopAlwaysOnTop:" + id);
        	AlwaysOnTopState aotState = mAlwaysOnTopStateMap.get(id);
        	 if(aotState != null) {
        		mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_ALWAYSONTOP,0, 0, aotState));
        		result=true;
        	 }
        	 else {
        		 Slog.w(TAG, "stopAlwaysOnTop() info is null:" + id);
        	 }
		}
    	return result;
    }
    
    /**
     * Posts a hide, not a stop, for every state, so each one is unbound. Returns true even when
     * the map is empty, and false only before systemReady.
     */
    public boolean stopAllAlwaysOnTop() {
    	synchronized (mAlwaysOnTopStateMap) {
    		if(!mSystemReady) return false;
    		for (Map.Entry<String, AlwaysOnTopState> entry : mAlwaysOnTopStateMap.entrySet()) {
				Slog.i(TAG, "stopAllAlwaysOnTop:" + entry.getKey());
				AlwaysOnTopState aotState  = entry.getValue();
				if(aotState != null) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_HIDE_ALWAYSONTOP,aotState));
				}				
			}
            return true;
		}   	
    }
    
    /**
     * Hiding unbinds the state, and the hide handler then also runs any start deferred in
     * mNextAotId.
     */
    public boolean hideAlwaysOnTop(String id){
    	boolean result=false;
    	synchronized (mAlwaysOnTopStateMap) {
    		if(!mSystemReady) return result;  
    		AlwaysOnTopState aotState = mAlwaysOnTopStateMap.get(id);
    		if(aotState != null) {
    			 Slog.i(TAG, "hideAlwaysOnTop");
            	 mHandler.sendMessage(mHandler.obtainMessage(MSG_HIDE_ALWAYSONTOP,aotState));
            	 result=true;
            }           
            return result;
		}		
    }
    
    /**
     * Returns false both for an unknown id and when the state reports that it is not running.
     */
    public boolean isAlwaysOnTopRunningID(String id){
    	boolean result=false;
    	synchronized (mAlwaysOnTopStateMap) {
    		if(!mSystemReady) return result;
        	Slog.i(TAG, "isAlwaysOnTopRunning:" + id);
        	AlwaysOnTopState aotState = mAlwaysOnTopStateMap.get(id);
        	 if(aotState != null) {
        		 result=aotState.isRunning();
        	 }
        	 else {
        		 Slog.i(TAG, "isAlwaysOnTopRunning() not running");
        	 }
		}
    	return result;
    }
    
    /**
     * The loop returns true on the first state whose isRunning() is true.
     */
    public boolean isAlwaysOnTopRunning() {
    	boolean result=false;
    	synchronized (mAlwaysOnTopStateMap) {
    		if(!mSystemReady) return result;
        	Slog.i(TAG, "isAlwaysOnTopRunning()");
        	for (Map.Entry<String, AlwaysOnTopState> entry : mAlwaysOnTopStateMap.entrySet()) {
    			AlwaysOnTopState aotState  = entry.getValue();
    			if(aotState != null) {
    				if(aotState.isRunning()) {
        				result=true;
        				return result;
    				}					
    			}				
			}
        	 Slog.i(TAG, "isAlwaysOnTopRunning() not running");
        	 return result;
    	}     
    }
    
    /**
     * Before systemReady this returns silently; afterwards it always throws
     * UnsupportedOperationException. The per-id overloads below do the actual work.
     */
    public void saveState() {
    	synchronized (mAlwaysOnTopMap) {
    		if(!mSystemReady) return;
    		Slog.e(TAG,"not support api !!! ^^ saveState"); 
    		throw new UnsupportedOperationException();    		
		}    	
    }   
    
    public void restoreState() {
    	synchronized (mAlwaysOnTopMap) {
    		if(!mSystemReady) return;
    		Slog.e(TAG,"not support api !!! ^^ restoreState");
    		throw new UnsupportedOperationException();
		}    	
    }
    
    /**
     * Only posts MSG_SAVE_STATE and does not wait. A save queued before a stop on the same handler
     * is therefore handled first.
     */
    public void saveState(String id) {
    	synchronized (mAlwaysOnTopStateMap) {	
    		if(!mSystemReady) return;
        	Slog.i(TAG, "saveState:" + id);
        	AlwaysOnTopState aotState = mAlwaysOnTopStateMap.get(id);
        	 if(aotState != null) {
        		mHandler.sendMessage(mHandler.obtainMessage(MSG_SAVE_STATE,0, 0, aotState));
        	 }
        	 else {
        		 Slog.w(TAG, "saveState() info is null:" + id);
        	 }
		}    	
    }   
    
    public void restoreState(String id) {
    	synchronized (mAlwaysOnTopStateMap) {
    		if(!mSystemReady) return;	
    		Slog.i(TAG, "restoreState:" + id);
        	AlwaysOnTopState aotState = mAlwaysOnTopStateMap.get(id);	
        	if(aotState != null) {
        		mHandler.sendMessage(mHandler.obtainMessage(MSG_RESTORE_STATE,0, 0, aotState));
        	}
        	 else {
        		 Slog.w(TAG, "restoreState() info is null:" + id);
        	 }	
		}
    }
    
    /**
     * Posts one MSG_SKIP_WINDOW per non-null state.
     */
    public void skipAOTWindow() {
    	synchronized (mAlwaysOnTopStateMap) {
    		if(!mSystemReady) return;
    		Slog.i(TAG, "skipAOTWindow()");
    		for (Map.Entry<String, AlwaysOnTopState> entry : mAlwaysOnTopStateMap.entrySet()) {     			
    			AlwaysOnTopState aotState  = entry.getValue();
    			if(aotState != null) {
    				Slog.d(TAG, "skipAOTWindow():"+entry.getKey());
    				mHandler.sendMessage(mHandler.obtainMessage(MSG_SKIP_WINDOW,0, 0,aotState));
    			}
    		}  		
    	}
    }
    
    /**
     * A target whose binder is a local Binder lives in this process, so the message is queued on
     * mCaller. Otherwise it is handled synchronously on the calling thread and recycled right
     * away, so handleMessage must not keep msg.
     */
    void executeOrSendMessage(IInterface target, Message msg) {
        if (target.asBinder() instanceof Binder) {
            mCaller.sendMessage(msg);
        } else {
            handleMessage(msg);
            msg.recycle();
        }
    }
    
   /**
    * Each case type-checks msg.obj and logs on a mismatch instead of throwing. A RemoteException
    * from a state or client is logged and swallowed. Returns false only for codes it does not
    * know.
    */
   public boolean handleMessage(Message msg) {
    	Slog.v(TAG,"handleMessage msg.what: "+msg.what);
    	switch (msg.what) {
    	// args.arg1 is the client interface and arg2 is the token handed to it.
    	case MSG_ATTACH_TOKEN: {
            final SomeArgs args = (SomeArgs) msg.obj;
            try {
                if (DEBUG) Slog.v(TAG, "Sending attach of token: " + args.arg2);
                ((IAlwaysOnTopInterface) args.arg1).attachToken((IBinder) args.arg2);
            } catch (RemoteException e) {
                Slog.w(TAG, "Fail attachToken: " + args.arg2);
            }
        }
	    return true;    	
    	case MSG_START_ALWAYSONTOP: {
    		SomeArgs args = (SomeArgs) msg.obj;
    		// The picker is dismissed and the entry window shown again before the new app starts,
    		// with restart false.
    		if (args.arg1 instanceof String) {
    			hideAlwaysOnTopMenu();
    			setAlwaysOnTopLocked((String) args.arg1, (Bundle)args.arg2, false);
    		}
    	}
        return true;
    	
    	case MSG_SHOW_ALWAYSONTOP: {
    		if (msg.obj instanceof AlwaysOnTopState) {
    			try {
					((AlwaysOnTopState)msg.obj).showAlwaysOnTop();
				} catch (RemoteException e) {
					Slog.w(TAG, "Fail showAlwaysOnTop: "+e);
				}
    		} else {
                Slog.w(TAG,"showAlwaysOnTop:"+msg.obj);
            }
    		
    	}
    	return true;
    	
    	case MSG_STOP_ALWAYSONTOP: {
    		if (msg.obj instanceof AlwaysOnTopState) {
    			try {
					((AlwaysOnTopState)msg.obj).stopAlwaysOnTop();
				} catch (RemoteException e) {
					Slog.w(TAG, "Fail stopAlwaysOnTop: "+e);
				}
    		} else {
                Slog.w(TAG,"stopAlwaysOnTop:"+msg.obj);
            }
    	}
    	return true;
    	
    	// The unbind runs under mAlwaysOnTopStateMap. The pending start, if any, runs after that
    	// lock is released, and its fields are cleared afterwards, so each deferred id starts
    	// once.
    	case MSG_HIDE_ALWAYSONTOP: {
    		if (msg.obj instanceof AlwaysOnTopState) {
    			try {
            		synchronized (mAlwaysOnTopStateMap) {
            			((AlwaysOnTopState)msg.obj).unbindAlwaysOnTopLocked();
            		}
				} catch (RemoteException e) {
					Slog.w(TAG, "Fail unbindAlwaysOnTopLocked: "+e);
				}
    			if (mNextAotId != null) {
					setAlwaysOnTopLocked(mNextAotId, mNextAppBundle, true);
					mNextAotId = null;
					mNextAppBundle = null;
				}
    		} else {
                Slog.w(TAG,"unbindAlwaysOnTopLocked:"+msg.obj);
            }	
    	}
    	return true;
    	
    	case MSG_SHOW_AOT_PICKER: {
    		showAlwaysOnTopMenu();
    		return true;
    	}
    	
    	case MSG_SAVE_STATE: {
    		if (msg.obj instanceof AlwaysOnTopState) {
    			try {
            		((AlwaysOnTopState)msg.obj).saveState();
				} catch (RemoteException e) {
					Slog.w(TAG, "Fail saveState: "+e);
				}
    		} else {
                Slog.w(TAG,"saveState:"+msg.obj);
            }
    	}
    	return true;
    	
    	case MSG_RESTORE_STATE: {
    		if (msg.obj instanceof AlwaysOnTopState) {
    			try {
            		((AlwaysOnTopState)msg.obj).restoreState();
				} catch (RemoteException e) {
					Slog.w(TAG, "Fail restoreState: "+e);
				}
    		} else {
                Slog.w(TAG,"restoreState:"+msg.obj);
            }	
    	}
    	return true;
    	
    	case MSG_SKIP_WINDOW: {
    		if (msg.obj instanceof AlwaysOnTopState) {
    			try {
					((AlwaysOnTopState)msg.obj).skipAOTWindow();
				} catch (RemoteException e) {
					Slog.w(TAG, "Fail skipAOTWindow: "+e);
				}
    		} else {
                Slog.w(TAG,"skipAOTWindow:"+msg.obj);
            }
    	}
    	return true;
    	
    	// arg1 carries the media type and arg2 the state, as packed by sendMediaStateEvent.
    	case MSG_MEDIA_STATE_EVENT: {
    		if (msg.obj instanceof AlwaysOnTopState) {
    			try {
					((AlwaysOnTopState)msg.obj).sendMediaStateEvent(msg.arg1,msg.arg2);
				} catch (RemoteException e) {
					Slog.w(TAG, "Fail sendMediaStateEvent: "+e);
				}
    		} else {
                Slog.w(TAG,"sendMediaStateEvent:"+msg.obj);
            }
    	}
    	return true;
    	
    	// Posted by systemReady.
    	case MSG_SHOW_AOT_ENTRY_WINDOW: {
    		createAlwaysOnTopEntryWindow();
    		return true;
    	}
    	default:
    	return false;	    	
    	}
    }

    /**
     * Keeps at most one active state and throws IllegalArgumentException for an id missing from
     * the map. It scans the state map for the first non-null value. If that value has the same id,
     * the existing state is shown again through MSG_SHOW_ALWAYSONTOP. If it has another id, that
     * state gets a stop; with a bundle, the start is deferred through mNextAotId, and without one
     * a new state is created at once.
     */
    void setAlwaysOnTopLocked(String id, Bundle bundle, boolean restart) {
    	final AlwaysOnTopInfo info = mAlwaysOnTopMap.get(id);
    	Slog.i(TAG, "setAlwaysOnTopLocked() : " + id);   	
    	if (info == null) {
    		throw new IllegalArgumentException("Unknown id: " + id);
    	}
    	
    	AlwaysOnTopState aotState=null;
    	for (Map.Entry<String, AlwaysOnTopState> entry : mAlwaysOnTopStateMap.entrySet()) {  
			aotState  = entry.getValue();
			if(aotState != null) {
				String curId = entry.getKey();
    			if(!curId.equals(id)) {
    				stopAlwaysOnTop(curId);
    				// Example: with 'A' active, a request for 'B' with a bundle stores 'B' and
    				// returns. With a null bundle, aotState stays null and control falls through
    				// to create 'B'.
    				aotState=null;
    				if (bundle != null) {
    					mNextAotId = id;
						mNextAppBundle = bundle;
						return;
    				}
    			}
    			break;
			}				
		}
    	
    	// aotState is also null here when the map is empty or every value was null, because the
    	// last assignment in the loop wins.
    	if(aotState==null) {
    		aotState = new AlwaysOnTopState(mContext, this, id, bundle, info);
    		try {
            	synchronized (mAlwaysOnTopStateMap) {
            		aotState.startAlwaysOnTopInnerLocked();
            	}
            } catch (RuntimeException e) {
            	Slog.w(TAG, "Unexpected exception", e);
            }
    	} else {
    		mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_ALWAYSONTOP, 0, 0, aotState));
    	} 
    }
    
    /**
     * Clears both containers first, so on a rebuild the entries of uninstalled services disappear.
     * Only services whose declared permission is exactly BIND_ALWAYS_ON_TOP are accepted; any
     * whose metadata fails to load are skipped with a warning.
     */
    void buildAlwaysOnTopListLocked(ArrayList<AlwaysOnTopInfo> list,
    		HashMap<String, AlwaysOnTopInfo> map) {
        list.clear();
        map.clear();
        
        final PackageManager pm = mContext.getPackageManager();
        final List<ResolveInfo> services = pm.queryIntentServices(
                new Intent("android.alwaysontopservice.AlwaysOnTopService"),
                PackageManager.GET_META_DATA);
        
        Slog.d(TAG,"AlwaysOnTop Serivce size is "+ services.size());

        for (int i = 0; i < services.size(); ++i) {
            ResolveInfo ri = services.get(i);
            ServiceInfo si = ri.serviceInfo;
            ComponentName compName = new ComponentName(si.packageName, si.name);
            if (!"android.permission.BIND_ALWAYS_ON_TOP".equals(si.permission)) {
                Slog.w(TAG, "Skipping always on top method " + compName
                    + ": it does not require the permission "
                    + "android.permission.BIND_ALWAYS_ON_TOP");
                continue;
            }

            if (DEBUG) {
                Slog.d(TAG, "Checking " + compName);
            }
            try {
                // The constructor reads the service's metadata and may throw. The list and map are
                // updated only after it succeeds, so a failed entry ends up in neither.
                AlwaysOnTopInfo aot = new AlwaysOnTopInfo(mContext, ri);
                list.add(aot);
                String id = aot.getId();
                map.put(id, aot);             	                	
            } catch (XmlPullParserException e) {
                Slog.w(TAG, "Unable to load AlwaysOnTop Service " + compName, e);
                continue;
            } catch (IOException e) {
                Slog.w(TAG, "Unable to load AlwaysOnTop Serivce " + compName, e);
                continue;
            }
        }
        
        return;
    }

    /**
     * Runs on the handler thread and builds a new picker from the current list and call state;
     * showAlwaysOnTopPicker dismisses any earlier one before posting this.
     */
    void showAlwaysOnTopMenu() {
        
        if (DEBUG) Slog.v(TAG, "Show always on top menu");
		
		int mTheme = android.R.style.Widget_Holo_MediaRouteButton;
                       
        mSwitchingDialog = new AlwaysOnTopMenuWindow(mContext, mTheme, mAlwaysOnTopList, mIsCalling);
        mSwitchingDialog.setWindowService(this);
        mSwitchingDialog.setCancelable(true);
        // Cancelling, including a touch outside, goes through hideAlwaysOnTopMenu so the entry
        // window comes back.
        mSwitchingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideAlwaysOnTopMenu();
            }
        });
        
        // The window type, title and bottom gravity are applied to the window attributes before
        // showAotMenuWindow displays the picker.
        WindowManager.LayoutParams lp = mSwitchingDialog.getWindow().getAttributes();
        lp.type = 2017;
        lp.setTitle("AlwaysOnTopMenu");
        
        lp.gravity = Gravity.BOTTOM;
        mSwitchingDialog.getWindow().setAttributes(lp);
        mSwitchingDialog.setCanceledOnTouchOutside(true); 
                
        mSwitchingDialog.showAotMenuWindow();        
    }
    
    /**
     * Takes mAlwaysOnTopMap itself, so callers need not hold it. It dismisses the picker and then
     * shows the entry window again.
     */
    void hideAlwaysOnTopMenu() {
        if (DEBUG) Slog.v(TAG, "Hide always on top menu");
    	synchronized (mAlwaysOnTopMap) {
    		hideAlwaysOnTopMenuLocked();
    		showAlwaysOnTopEntryWindow();
		}
    }

    /**
     * The caller holds mAlwaysOnTopMap. When no picker is open, only the builder and the cached
     * array are dropped.
     */
    void hideAlwaysOnTopMenuLocked() {
        if (DEBUG) Slog.v(TAG, "Hide always on top menu Locked");

        if (mSwitchingDialog != null) {
            mSwitchingDialog.dismiss();
            mSwitchingDialog = null;
        }

        mDialogBuilder = null;
        mAots = null;
    }
    
    /**
     * Creates the entry window that neither back nor an outside touch can cancel. Each call
     * replaces mAotEntryWindow.
     */
    void createAlwaysOnTopEntryWindow() {
    	Slog.v(TAG, "createAlwaysOnTopEntryWindow()");
    	synchronized (mAlwaysOnTopMap) {
    		
    		int mTheme = android.R.style.Theme_Panel;
    		
    		mAotEntryWindow = new AlwaysOnTopManagerWindow(mContext, mTheme);
    	    mAotEntryWindow.setWindowService(this);
    	    mAotEntryWindow.setCancelable(false);
    	    mAotEntryWindow.setCanceledOnTouchOutside(false);	   
    	    mAotEntryWindow.showAotmWindow();
		}   	
    }
    
    /**
     * Does nothing until the entry window exists, so a screen-on or a menu dismissal before
     * systemReady has no visible effect.
     */
    void showAlwaysOnTopEntryWindow() {
    	Slog.v(TAG, "showAlwaysOnTopEntryWindow()");
    	synchronized (mAlwaysOnTopMap) {
    		if(mAotEntryWindow != null) {
				mAotEntryWindow.showAotmWindow();
			}
		}    	
    }
    
    void hideAlwaysOnTopEntryWindow() {
    	Slog.v(TAG, "hideAlwaysOnTopEntryWindow()");
    	synchronized (mAlwaysOnTopMap) {
    		if(mAotEntryWindow != null) {
				mAotEntryWindow.hideAotmWindow();
			}			
		}
    }
    
    /**
     * Keeps the service list in step with installed packages.
     */
    class MyPackageMonitor extends PackageMonitor {

        /**
         * Only logs and returns false, so this monitor never claims a force-stop.
         */
        @Override
        public boolean onHandleForceStop(Intent intent, String[] packages,
                int uid, boolean doit) {
            synchronized (mAlwaysOnTopMap) {
                Slog.w(TAG, "onHandleForceStop():"+packages);
            }
            return false;
        }
        
        @Override
        public void onSomePackagesChanged() {
        	synchronized (mAlwaysOnTopMap) {
                Slog.w(TAG, "onSomePackagesChanged()");
				
				buildAlwaysOnTopListLocked(mAlwaysOnTopList, mAlwaysOnTopMap);
				synchronized (mAlwaysOnTopStateMap) {
					for (Map.Entry<String, AlwaysOnTopState> entry : mAlwaysOnTopStateMap.entrySet()) { 
	                    AlwaysOnTopInfo info = mAlwaysOnTopMap.get(entry.getKey());
	                    if (info == null) {
	                    	AlwaysOnTopState aotState  = entry.getValue();
	                    	if(aotState != null) {
	                    		mHandler.sendMessage(mHandler.obtainMessage(MSG_HIDE_ALWAYSONTOP,aotState));
	                    	}
	                    }
	                }               
				}
            }            
        }
    }
    
    /**
     * Sends one MSG_MEDIA_STATE_EVENT to each state, with the type in arg1 and the state in arg2.
     */
    public void sendMediaStateEvent(int type, int state) {
    	 synchronized (mAlwaysOnTopStateMap) {
    		 if(!mSystemReady) return;
    		 Slog.d(TAG,"sendMediaStateEvent: type="+type+", state="+state);
			 for (Map.Entry<String, AlwaysOnTopState> entry : mAlwaysOnTopStateMap.entrySet()) {       			
				 AlwaysOnTopState aotState  = entry.getValue();
				 if(aotState!=null) {
					 mHandler.sendMessage(mHandler.obtainMessage(MSG_MEDIA_STATE_EVENT,type,state, aotState));
				 }				
			 }		 
		 }
    }
    
    /**
     * Records the flag; the call is ignored before systemReady.
     */
    public void setMediaApp(boolean flag) {
    	synchronized (mAlwaysOnTopMap) {
    		if(!mSystemReady) return;
    		Slog.d(TAG, "setMediaApp:" + flag);
    		mIsMediaApp = flag;	
		}
    }
    
    public boolean getMediaApp() {
    	synchronized (mAlwaysOnTopMap) {
    		if(!mSystemReady) return false;
    		Slog.e(TAG,"not support api !!! ^^ getMediaApp");
    		throw new UnsupportedOperationException();
		}
    }
    
 
	/**
	 * Types 0, 1 and 3 are checked; any other value, including 2, returns false with a warning.
	 * For type 3 only the single most recent task is inspected, and a SecurityException counts as
	 * not running.
	 */
	public boolean isMediaRunning(int type) {
		synchronized (mAlwaysOnTopMap) {
			if(!mSystemReady) return false;
			boolean isRunning = false;
			switch(type) {
			case 0: // audio
				isRunning = com.almero.host.ForkHooks.isRunningExceptAOT();
				break;
			case 1: // camera
				isRunning = com.almero.host.ForkHooks.isCameraRunning();
				break;
			case 3: // top activity belongs to an exception package
				try {
					ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1);
					if ((taskInfoList != null) && (taskInfoList.size() > 0)) {
						ComponentName componentName = taskInfoList.get(0).topActivity;
						if(AlwaysOnTopManager.isExceptionPackage(componentName.getPackageName())) {
							isRunning = true;
						}
					}
				} catch (SecurityException e) {
					Slog.e(TAG,"Exception:"+e);
					isRunning = false;
				}
				break;
			default:
				Slog.w(TAG, "isMediaRunning: default:"+type);
				Slog.d(TAG, "isMediaRunning: false:");
				isRunning = false;	
				break;
			}
			return isRunning; 
		}
    }
  
    
    /**
     * Pauses running apps for the length of a call. The first RINGING or OFFHOOK broadcast saves,
     * records and stops each state, and IDLE restarts each recorded id. mIsCalling keeps the
     * ringing-to-off-hook step of one call from clearing the saved map a second time.
     */
    class TelephonyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				String mPhoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);				
				synchronized (mAlwaysOnTopMap) {
					if (TelephonyManager.EXTRA_STATE_RINGING.equals(mPhoneState)) {
						if (mIsCalling == false) {
							// The saved map is cleared only when a call begins, so after IDLE its
							// entries remain until the next call.
							mAlwaysOnTopSaveStateMap.clear();
							if(isAlwaysOnTopRunning()) {
								for (Map.Entry<String, AlwaysOnTopState> entry : mAlwaysOnTopStateMap.entrySet()) { 
									AlwaysOnTopState aotState  = entry.getValue();
									String id = entry.getKey();
									if(aotState != null) {
										// saveState and stopAlwaysOnTop both only post messages,
										// so the save is handled before the stop on the same
										// queue.
										saveState(id);
										mAlwaysOnTopSaveStateMap.put(id, aotState);										
										stopAlwaysOnTop(id);
									}
					    		}
						   	}						
						}	
						mIsCalling = true;
					} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(mPhoneState)) {
						mIsCalling = false;
						int count = mAlwaysOnTopSaveStateMap.size();
						if(count > 0) {
							for (Map.Entry<String, AlwaysOnTopState> entry : mAlwaysOnTopSaveStateMap.entrySet()) { 								
								String id = entry.getKey();
								if(id != null) {
									AlwaysOnTopState aotState  = entry.getValue();
									// Each id restarts through startAlwaysOnTop, with the saved
									// state's app bundle passed as the start bundle.
									startAlwaysOnTop(id, aotState.getAotAppBundle());
								}				    		
							}   						
						}						
					} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(mPhoneState)) {						
						// An off-hook state with no ring before it, as when making an outgoing
						// call, saves and stops in the same way.
						if (mIsCalling == false) {
							mAlwaysOnTopSaveStateMap.clear();
							if(isAlwaysOnTopRunning()) {
								for (Map.Entry<String, AlwaysOnTopState> entry : mAlwaysOnTopStateMap.entrySet()) { 
									AlwaysOnTopState aotState  = entry.getValue();
									String id = entry.getKey();
									if(aotState != null) {
										saveState(id);
										mAlwaysOnTopSaveStateMap.put(id, aotState);										
										stopAlwaysOnTop(id);
									}
					    		}
						   	}						
						}	
						mIsCalling = true;
					}
				}				
			}
		}
	}
    
    /**
     * Stop and shutdown send the same state, so the running states cannot tell the two apart.
     */
    class WFDConnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// media type 2 is WFD; state 0 starts it, state 2 stops it
			if(intent.getAction().equals(ACTION_WFD_START_SINK)) {
				sendMediaStateEvent(2, 0); 
			} else if(intent.getAction().equals(ACTION_WFD_STOP_SINK)) {
				sendMediaStateEvent(2, 2); 
			} else if(intent.getAction().equals(ACTION_WFD_SHUTDOWN)) {
				sendMediaStateEvent(2, 2); 
			}               
		}
	}
    
    /**
     * Screen-on shows the entry window again, while screen-off only records mScreenOn. Closing
     * system dialogs dismisses the picker, and a configuration change while the picker is visible
     * rebuilds it through showAlwaysOnTopPicker.
     */
    class ScreenOnOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				mScreenOn = true;
				showAlwaysOnTopEntryWindow();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				mScreenOn = false;				
			} else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				hideAlwaysOnTopMenu();
			} else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				if (mSwitchingDialog != null && mSwitchingDialog.isShowing()) {
					showAlwaysOnTopPicker();
            	}
			} else {
				Slog.w(TAG, "Unexpected intent " + intent);
			}
		}	
	}
}
