/*
 * Runs a floating, always-on-top calculator: it builds a title bar and keypad view, collects
 * on-screen button presses and hardware keys into an expression string, evaluates it into a result
 * string and shows both. Clicks and mapped key presses both go through onInputButton, which hands
 * each key to an input method that edits mInputBufString according to the type of its last token,
 * then redraws the input. A non-empty mOutputBufString means a result is showing, and the input
 * methods check it to decide whether to start over or continue from that result. Both buffers and
 * the mode flag are saved to the private preferences file "AOT_CALCULATOR" on save-state and on
 * switching to mini mode, reloaded on create, restore and expand, and wiped by clearPrefData. The
 * view must be built in onCreateAlwaysOnView before any display method runs, because those methods
 * use the bound view fields directly.
 */
package com.almero.app.aotcalculator;

import android.alwaysontopservice.AlwaysOnTopService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.almero.app.aotcalculator.common.SkyEngCalc_Calculation;
import com.almero.app.aotcalculator.common.SkyEngCalc_Util;
import com.almero.app.aotcalculator.common.SkyEngCalc_Value;

/**
 * Builds on the base service's title bar, mini title bar, action button, background view and
 * save/restore callbacks; all calculator state lives in the two buffer strings below.
 */
public class AOTCalculator extends AlwaysOnTopService {
    // Defines for status set.
    private boolean mIsMiniMode         = false;
    /**
     * Set by OnSaveState so that the onDestroy that follows keeps the saved preferences for
     * OnRestoreState instead of clearing them; onDestroy resets it.
     */
    private boolean mIsFinishingByCall  = false;
    /**
     * Guards showCalculator against re-entry; it is set and cleared within that one call.
     */
    private boolean mIsActivityLaunching = false;

    /**
     * Child positions inside the mini title bar; initMiniTitle fetches the maximize and close
     * buttons by these positions, so they must match the bar's child order.
     */
    private static final int MINI_MODE_CHILDREN_INDEX_TITLE_TEXT    = 0;
    private static final int MINI_MODE_CHILDREN_INDEX_MAX_BUTTON    = 1;
    private static final int MINI_MODE_CHILDREN_INDEX_CLOSE_BUTTON  = 2;

    /**
     * Position of the minimize button among the expanded title bar's children, used by
     * initMaxTitle.
     */
    private static final int EXPAND_MODE_CHILDREN_INDEX_MIN_BUTTON  = 3;

    /**
     * Package and launcher class of the full calculator activity that the action button opens
     * through an explicit intent.
     */
    private static final String CALCULATOR_PACKAGE = "com.almero.app.calculator";
    private static final String CALCULATOR_LAUNCHER_CLASS = "com.almero.app.calculator.SkyEngCalculator";
    
    private Button  mBtn_1, mBtn_2, mBtn_3, mBtn_4, mBtn_5, mBtn_6, mBtn_7, mBtn_8, mBtn_9, 
        mBtn_0, mBtn_Dot, mBtn_ReverseSign,
        mBtn_Plus,  mBtn_Minus, mBtn_Mul, mBtn_Div,
        mBtn_Equal, mBtn_Clear, mBtn_AllClear, mBtn_Bracket, mBtn_LongClear;
    /**
     * Holds the view that had focus before a scroll, so focus can be given back after fullScroll.
     */
    private View mFocusedView = null;

    private ImageButton actionButton = null;
    private ScrollView mDisplayScrollView;
    private TextView    mInputEditText, mResultTextView;
    private LinearLayout mMainView = null;
    
    private SharedPreferences mPreferences;
    
    /**
     * Expression as typed, without thousands separators; commas are added only when it is shown.
     * Empty means nothing has been entered, and onDestroy sets it to null.
     */
    private String  mInputBufString    = "";
    /**
     * Last result; empty while no result is shown. inputNum, inputPoint and the bracket methods
     * clear everything when it is non-empty, while inputOp and inputReverseSign may carry it into
     * the input.
     */
    private String  mOutputBufString   = "";
    
    /**
     * Fixed to normal mode, so the hex-mode branches in calculation are never taken from this
     * class.
     */
    private final int mCalcMode = SkyEngCalc_Value.CALC_NOR_MODE;
    /**
     * Helpers whose token-type queries (getLastStringType, getLastNum, cutBackString, cutBackNum)
     * drive every edit rule below; PCalculation does the evaluation itself.
     */
    SkyEngCalc_Util PCalcUtil = new SkyEngCalc_Util();
	SkyEngCalc_Calculation PCalculation = new SkyEngCalc_Calculation();
    
    /**
     * Writes both buffers and the mode flag into the "AOT_CALCULATOR" preferences and keeps the
     * preferences object in mPreferences, which clearPrefData and OnRestoreState read later.
     */
    private void saveData() {
        log( "OnSaveState :  isMiniMode = " + isMiniMode() );
        // The condition holds whenever the view is not in mini mode or either buffer is non-null.
        if( !isMiniMode() ||  mInputBufString != null || mOutputBufString != null) {
            mPreferences = getSharedPreferences("AOT_CALCULATOR", MODE_PRIVATE );
            SharedPreferences.Editor editor = mPreferences.edit();
            
            editor.putString("mInputBufString", mInputBufString);
            editor.putString("mOutputBufString", mOutputBufString );
            editor.putBoolean("IsMiniMode", isMiniMode() );
            // commit writes synchronously, so the data is stored before the caller goes on, e.g.
            // before OnSaveState sets the finishing flag.
            editor.commit();
        }
    }
    
    @Override
    public void OnSaveState(){
        // Saves the buffers and marks that the coming destroy is part of a save, so onDestroy
        // leaves the stored data in place.
        super.OnSaveState();
        log("OnSaveState");
        saveData();
        mIsFinishingByCall = true;
    }
    
    @Override
    public void OnRestoreState(){
        // Order matters: loadData assigns mPreferences, which the next read depends on, and
        // clearPrefData must run only after the mode flag has been read.
        super.OnRestoreState();
        log("OnRestoreState: mInputBufString = " + mInputBufString );
        loadData();
        
        mIsMiniMode = mPreferences.getBoolean( "IsMiniMode", false );
        if( mIsMiniMode)
        {
            setMiniMode(true);
            // The field is set back to false right after mini mode is requested through
            // setMiniMode.
            mIsMiniMode = false;
        }
        
        // The stored values are emptied once they have been used, so a later loadData yields empty
        // buffers unless saveData runs again first.
        clearPrefData();
    }
    
    public void loadData(){
        // Resets both buffers to "" and then reads them back; a missing key also gives "", so
        // after clearPrefData the buffers stay empty strings, never null.
        log( "loadData" );
        clearData();
        mPreferences = getSharedPreferences("AOT_CALCULATOR", MODE_PRIVATE );
        mInputBufString = mPreferences.getString("mInputBufString", "");
        mOutputBufString = mPreferences.getString("mOutputBufString", "");
    }
    
    public void setDataToDisplay() {
        // Clears both views, shows the restored input, and if a result had been saved, drops it
        // and evaluates the input again. Example: saved input "2+3" and output "5" give output ""
        // and then inputEqual recomputes and shows "5". The view fields must already be bound.
        clearDisplay();
        if ( mInputBufString != null && mInputBufString.length() != 0 ) {
            setInputDisplay( mInputBufString );
            if ( mOutputBufString.length() != 0 ) {
                // inputEqual evaluates only while the output buffer is empty, so the saved result
                // is cleared first.
                mOutputBufString = "";
                inputEqual();
            }
        }
    }
    public void clearPrefData() {
        // Uses mPreferences as set by an earlier loadData or saveData; it stores empty values and
        // false rather than removing the keys.
        log( "clearPrefData" );
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("mInputBufString", "");
        editor.putString("mOutputBufString", "" );
        editor.putBoolean("IsMiniMode", false );
        editor.commit();
    }
    @Override
    public void onCreate(){
        // Loads the saved buffers so they exist before onCreateAlwaysOnView builds and fills the
        // view.
        super.onCreate();
        log( "onCreate" );
        
        // Restore the saved data.
        loadData();
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the title for the current mode; in expanded mode it also resets the title
        // text, redraws both text views and asks the base service to refresh the floating view.
        super.onConfigurationChanged(newConfig);
        
        log( "onConfigurationChanged : isMiniMode = " + isMiniMode() );
        
        if ( isMiniMode() ) {
            // on Mini mode.
            initMiniTitle();
        } else {          
            // on Expand mode.
            setTitleText(R.string.title_calculator);
            if( mInputEditText != null ){
                mInputEditText.invalidate();           
            }
            
            if( mResultTextView != null ){
                mResultTextView.invalidate();
            }
            updateAlwaysOnView();
        }
    }
    
    public View onCreateAlwaysOnView(){        
        // Order matters: the title is styled for the current mode, the layout is inflated and
        // bound, the background set, the view handed to the base service, and only then are the
        // buffers shown, since setDataToDisplay uses the bound text views.
        log( "onCreateAlwaysOnView" );
    
        if ( !isMiniMode() ) {
            initMaxTitle();
        } else {
            initMiniTitle();
        }
            
        initMainViewPage();
        setAlwaysOnTopBG();
        showMainViewPage();
        
        setDataToDisplay();
        
        return mMainView;
    }
    
    public void onChangeModeAlwaysOnView( boolean isMiniMode ){
        // Going to mini mode restyles the small title, makes the background transparent and saves
        // the buffers; going back to expanded mode only reloads the buffer strings and does not
        // redraw the views.
        super.onChangeModeAlwaysOnView( isMiniMode );
        log("onChangeModeAlwaysOnView");
        if( isMiniMode ){
            initMiniTitle();
            getAlwaysOnTopBG().setBackgroundColor( Color.TRANSPARENT );
            saveData();
        }else{
            loadData();
        }
    }
    
    @Override
    public void onDestroy(){    
        // Wipes the stored data unless this destroy follows OnSaveState, then drops the view
        // references and leaves both buffers null.
        log( "onDestroy" );
        
        // A plain close starts the next session empty; a destroy after a save keeps the data for
        // the restore. The flag is reset so that a later destroy without a save does clear.
        if( !mIsFinishingByCall ){
            clearPrefData();
        }else{
            mIsFinishingByCall = false;
        }
        
        super.onDestroy();
        
        if( actionButton != null ){
            actionButton = null;
        }
        if( mInputEditText != null ){
            mInputEditText = null;
        }
        if( mResultTextView != null ){
            mResultTextView = null;
        }
        if( mInputBufString != null ){
            mInputBufString = null;
        }
        if( mOutputBufString != null ){
            mOutputBufString = null;
        }
        if( mMainView != null ){
            mMainView = null;
        }
    }
    
    private void setAlwaysOnTopBG(){
        // Expanded mode gets the drawable background, mini mode a transparent one, so only the
        // small title bar is visible.
        View bgView = getAlwaysOnTopBG();
        
        if ( !isMiniMode() ) { 
            bgView.setBackgroundResource(R.drawable.aot_bg);
        } else {     
            bgView.setBackgroundColor( Color.TRANSPARENT );
        }
    }
    
    private int getPxFromDip( int dip ){
        // Multiplies by the screen density and truncates toward zero; for example 33 dip at
        // density 1.5 gives 49.5, which becomes 49 px.
        float density = getResources().getDisplayMetrics().density;
        int pixel = (int)(dip*density);
        return pixel;
    }
    
    private void initMiniTitle() {
        // Sizes the mini bar to 232 by 33 dip, styles its title text, then places the maximize and
        // close buttons, fetched by child index, with a 5 dip right margin. Nothing is done when
        // the base service has no mini title bar.
        LinearLayout miniTitleLayout = (LinearLayout)getMiniTitleBar();
        if( miniTitleLayout != null ){
            //Layout setting
            miniTitleLayout.setLayoutParams(new LinearLayout.LayoutParams(getPxFromDip(232),getPxFromDip(33)));
            miniTitleLayout.setBackgroundResource( R.drawable.aot_title_minimum_bg );
            
            // You can setActionButton INVISIBLE when app doesn't have it.
            setActionBtnVisibility( View.VISIBLE );
            //TextView text setting
            setMiniTitleText( R.string.title_calculator );
            TextView miniTitleView = (TextView)getMiniTitleView();
            miniTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            miniTitleView.setGravity( Gravity.CENTER_VERTICAL | Gravity.LEFT);
            miniTitleView.setTextColor(Color.parseColor("#ffffff"));
            miniTitleView.setShadowLayer(0.1f , 1, 2, Color.parseColor("#73000000"));
            LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams) miniTitleView.getLayoutParams();
            layParams.setMargins(getPxFromDip(6), 0, 0, 0);
            
            miniTitleView.setLayoutParams(layParams);
            //Maximize, close button setting
            ImageButton maxButton = (ImageButton)miniTitleLayout.getChildAt(MINI_MODE_CHILDREN_INDEX_MAX_BUTTON);
            LinearLayout.LayoutParams maxBtnLayParam = (LinearLayout.LayoutParams)maxButton.getLayoutParams();
            maxBtnLayParam.rightMargin = getPxFromDip(5);
            maxBtnLayParam.topMargin = getPxFromDip(0);
            maxButton.setImageResource(R.drawable.button_maximize);
            // Focus goes to the maximize button, so hardware keys act on it while in mini mode.
            maxButton.requestFocus();

            ImageButton minCloseButton = (ImageButton)miniTitleLayout.getChildAt(MINI_MODE_CHILDREN_INDEX_CLOSE_BUTTON);
            LinearLayout.LayoutParams closeBtnLayParam = (LinearLayout.LayoutParams)minCloseButton.getLayoutParams();
            closeBtnLayParam.rightMargin = getPxFromDip(5);
            closeBtnLayParam.topMargin = getPxFromDip(0);
            minCloseButton.setImageResource(R.drawable.button_close);
        }
    }

    private void initMaxTitle(){
        // Sets the title bar height to 33 dip, turns the action button into the
        // open-full-calculator button, styles the title text and places the minimize and close
        // buttons. Unlike initMiniTitle there are no null checks, so the title bar and its buttons
        // must exist.
        LinearLayout titleLayout = (LinearLayout)getTitleBar();
        LinearLayout.LayoutParams titleLayParams = (LinearLayout.LayoutParams)titleLayout.getLayoutParams();
        titleLayParams.height = getPxFromDip(33);
        titleLayout.setLayoutParams(titleLayParams);
        
        actionButton = (ImageButton) getActionBtn();
        LinearLayout.LayoutParams actionBtnLayParam = (LinearLayout.LayoutParams) actionButton.getLayoutParams();
        actionBtnLayParam.leftMargin = getPxFromDip(6);
        actionBtnLayParam.topMargin = getPxFromDip(0);
        actionButton.setLayoutParams(actionBtnLayParam);
        actionButton.setImageResource(R.drawable.button_openapp);
        setActionBtnVisibility(View.VISIBLE);
        setActionBtnOnClickListener( mListener_ActionBtn );        
        // The action button also gets the base service's move listener, attached as its touch
        // listener.
        actionButton.setOnTouchListener(getMoveListener());
        setTitleText(R.string.title_calculator);
        TextView titleView = (TextView)getTitleView();
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setGravity( Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleView.setTextColor(Color.parseColor("#ffffff"));
        titleView.setShadowLayer(0.1f , 1, 2, Color.parseColor("#73000000"));
        LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        layParams.setMargins(getPxFromDip(4), 0, 0, 0);
        titleView.setLayoutParams(layParams);
        
        ImageButton minButton = (ImageButton)titleLayout.getChildAt(EXPAND_MODE_CHILDREN_INDEX_MIN_BUTTON);
        LinearLayout.LayoutParams minBtnLayParam = (LinearLayout.LayoutParams)minButton.getLayoutParams();
        minBtnLayParam.rightMargin = getPxFromDip(5);
        minButton.setImageResource(R.drawable.button_minimize);
        
        ImageButton closeButton = (ImageButton)getCloseBtn();
        LinearLayout.LayoutParams closeBtnLayParam = (LinearLayout.LayoutParams)closeButton.getLayoutParams();
        closeBtnLayParam.rightMargin = getPxFromDip(5);
        closeButton.setImageResource(R.drawable.button_close);
    }
    
    private void initMainViewPage(){
        // Inflates the keypad layout and binds views and listeners, then copies the raw buffers
        // into the text views; setDataToDisplay later replaces them with formatted text.
        mMainView = (LinearLayout)getLayoutInflater(R.layout.main);
        setResource();

        PCalcUtil.initToastPopup( this );

        if ( mInputBufString != null ) {
            mInputEditText.setText(mInputBufString);
        }

        if ( mOutputBufString != null ) {
            mResultTextView.setText(mOutputBufString );
        }
    }
    
    public void setResource() {
    	// Inflates the layout only if that has not happened yet, binds the display views, hides
    	// the result view until there is a result, scrolls to the bottom and wires the buttons.
    	if (mMainView == null) {
        	mMainView = (LinearLayout)getLayoutInflater(R.layout.main);
    	}
    	mDisplayScrollView = (ScrollView)mMainView.findViewById(R.id.DisplayScrollView);
    	mInputEditText = (TextView)mMainView.findViewById(R.id.InputEditText);
    	mResultTextView = (TextView)mMainView.findViewById(R.id.ResultTextView);
    	mResultTextView.setVisibility(View.GONE);
    	mDisplayScrollView.fullScroll( View.FOCUS_DOWN );
    	setBtnListener();
    	PCalcUtil.initToastPopup( this );
    }
    

    private void showMainViewPage(){
        setAlwaysOnView(mMainView);
    }
    
    /**
     * The action button opens the full calculator app with the current expression and result.
     */
    View.OnClickListener mListener_ActionBtn = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
           showCalculator();
        }
    };
    
    private void showCalculator(){
    
        if(!mIsActivityLaunching)
        {
            mIsActivityLaunching=true;
    
            Intent intent = new Intent();
            intent.setClassName( CALCULATOR_PACKAGE, CALCULATOR_LAUNCHER_CLASS );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("Calculator.EditMode", SkyEngCalc_Value.CALC_AOT_STATE);
            intent.putExtra("NumFunc_Info", mInputBufString);
            intent.putExtra("Calculator.mOutputBufString", mOutputBufString);
            try{
                startActivity( intent );
            } catch ( ActivityNotFoundException e ) {
                PCalcUtil.showToast(R.string.error_excute_calculator);
            }
            mIsActivityLaunching=false;
        }
    }
    
    private void clearDisplay() {
        // Empties both views; the empty result string also hides the result view.
        setInputDisplay("");
        setResultDisplay("");
    }
    
    private void clearData() {
        // Resets to empty strings, not null, because the input methods call length() and equals()
        // on both buffers.
        mInputBufString = "";
        mOutputBufString = "";
    }
    
    private void setResultDisplay(String mResString) {
        // An empty string hides the result view; otherwise the result is shown with commas,
        // announced for accessibility as the "equal" label followed by the value, and scrolled
        // into view.
        log("setInputDisplay: mResString = " + mResString );
        if (mResString.length() == 0) {
            mResultTextView.setText(mResString);
            mResultTextView.setVisibility(View.GONE);
        } else {
            mResultTextView.setVisibility(View.VISIBLE);
            mResultTextView.setText(PCalcUtil.addComma(mResString, mCalcMode)); 
            
            if (mResString != null && mResultTextView.getVisibility() == View.VISIBLE) {
				String strDesc = getResources().getString(R.string.EQUAL) + PCalcUtil.addComma(mResString, mCalcMode);
				mResultTextView.announceForAccessibility(strDesc);
            }
            
            // Posting runs the scroll after the pending layout, so fullScroll sees the new height.
            // fullScroll also moves focus to the bottom view, which is why the previous focus is
            // saved first and requested again afterwards.
            mDisplayScrollView.post(new Runnable() {
                public void run() {
                    mFocusedView = getWindow().getCurrentFocus();
                    mDisplayScrollView.fullScroll( View.FOCUS_DOWN );
                    if (mFocusedView != null)
                        mFocusedView.requestFocus();
                }
            } );
        }
    }    
    
    private void setInputDisplay(String mInputString) {
        // An empty string just empties the view. A longer string is shown with commas, and one
        // over INPUT_MAXCHAR is cut to that length in the buffer itself before display, with a
        // toast.
        log( "setInputDisplay: mInputString = " + mInputString );
        
        if (mInputString.length() == 0) {
            mInputEditText.setText(mInputString);
        } else {
            if (mInputString.length() > SkyEngCalc_Value.INPUT_MAXCHAR) {
                // This truncates the field, not the argument; every shown caller passes the field,
                // so the two stay equal. For example, a string one character over the limit loses
                // its last character.
                mInputBufString = mInputString.substring(0,SkyEngCalc_Value.INPUT_MAXCHAR);
                mInputEditText.setText(PCalcUtil.addComma(mInputBufString, mCalcMode));
                PCalcUtil.showToast(R.string.POPUP_MAXLEN);
                    
            } else {
                mInputEditText.setText(PCalcUtil.addComma(mInputString, mCalcMode));
            }
            
            // Same scroll-and-refocus as for the result view, but delayed by 200 ms instead of
            // posted directly.
            mDisplayScrollView.postDelayed(new Runnable() {
                public void run() {
                    mFocusedView = getWindow().getCurrentFocus();
                    mDisplayScrollView.fullScroll( View.FOCUS_DOWN );
                    if ( mFocusedView != null )
                        mFocusedView.requestFocus();
                }
            }, 200L);
        }
    }
    
    public void setBtnListener() {
        // Inflates the layout if needed, then looks up every keypad button and routes all taps to
        // a single listener that dispatches by view id.
        log( "setBtnListener: mMainView = " + mMainView);
    	if (mMainView == null) {
        	mMainView = (LinearLayout)getLayoutInflater(R.layout.main);
    	}
        // Initialize the Buttons.
        mBtn_1  = (Button)mMainView.findViewById(R.id.Button1);
        mBtn_2  = (Button)mMainView.findViewById(R.id.Button2);
        mBtn_3  = (Button)mMainView.findViewById(R.id.Button3);
        mBtn_4  = (Button)mMainView.findViewById(R.id.Button4);
        mBtn_5  = (Button)mMainView.findViewById(R.id.Button5);
        mBtn_6  = (Button)mMainView.findViewById(R.id.Button6);
        mBtn_7  = (Button)mMainView.findViewById(R.id.Button7);
        mBtn_8  = (Button)mMainView.findViewById(R.id.Button8); 
        mBtn_9  = (Button)mMainView.findViewById(R.id.Button9); 
        mBtn_0  = (Button)mMainView.findViewById(R.id.Button0);
        
        mBtn_Dot  = (Button)mMainView.findViewById(R.id.Button_Dot);

        mBtn_Plus   = (Button)mMainView.findViewById(R.id.Button_Plus);
        mBtn_Minus  = (Button)mMainView.findViewById(R.id.Button_Minus);
        mBtn_Mul    = (Button)mMainView.findViewById(R.id.Button_Mul);
        mBtn_Div    = (Button)mMainView.findViewById(R.id.Button_Div);

        mBtn_Equal      = (Button)mMainView.findViewById(R.id.Button_Equal);
        mBtn_Clear      = (Button)mMainView.findViewById(R.id.Button_Clear);
        mBtn_AllClear   = (Button)mMainView.findViewById(R.id.Button_AllClear);
        mBtn_Bracket    = (Button)mMainView.findViewById(R.id.Button_Bracket);
        mBtn_ReverseSign = (Button)mMainView.findViewById(R.id.Button_ReverseSign);
        // Same id as mBtn_Clear, so this is the same view: a tap deletes one character, and a long
        // press clears everything.
        mBtn_LongClear      = (Button)mMainView.findViewById(R.id.Button_Clear);

        // Register as a onClickListener.
        mBtn_1.setOnClickListener(mCalcButtonListener);
        mBtn_2.setOnClickListener(mCalcButtonListener);
        mBtn_3.setOnClickListener(mCalcButtonListener);
        mBtn_4.setOnClickListener(mCalcButtonListener);
        mBtn_5.setOnClickListener(mCalcButtonListener);
        mBtn_6.setOnClickListener(mCalcButtonListener);
        mBtn_7.setOnClickListener(mCalcButtonListener);
        mBtn_8.setOnClickListener(mCalcButtonListener);
        mBtn_9.setOnClickListener(mCalcButtonListener);
        mBtn_0.setOnClickListener(mCalcButtonListener);
        mBtn_ReverseSign.setOnClickListener(mCalcButtonListener);
        mBtn_Dot.setOnClickListener(mCalcButtonListener);
        mBtn_Plus.setOnClickListener(mCalcButtonListener);
        mBtn_Minus.setOnClickListener(mCalcButtonListener);
        mBtn_Mul.setOnClickListener(mCalcButtonListener);
        mBtn_Div.setOnClickListener(mCalcButtonListener);
        mBtn_Equal.setOnClickListener(mCalcButtonListener);
        mBtn_Clear.setOnClickListener(mCalcButtonListener);
        mBtn_AllClear.setOnClickListener(mCalcButtonListener);
        mBtn_Bracket.setOnClickListener(mCalcButtonListener);

        mBtn_LongClear.setOnLongClickListener(mCalcButtonLongListener);
    }

    /**
     * Turns a tap into onInputButton with the view's id, the same entry point hardware keys use.
     */
    private final View.OnClickListener mCalcButtonListener = new View.OnClickListener() {
        
        public void onClick(View view) {
            onInputButton(view.getId());
        }
    };
    
    private final View.OnLongClickListener mCalcButtonLongListener  = new View.OnLongClickListener() {
        // A long press on Clear empties both buffers and both views; returning true consumes the
        // event, so no click is delivered afterwards.
        public boolean onLongClick(View view) {
            switch(view.getId()) {
            
            case R.id.Button_Clear :
                clearData();
                clearDisplay();
                break;
            
            default :
                break;
            }
            return true;
        }
    };
    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        
        
        switch(keyCode) {
        case KeyEvent.KEYCODE_DEL: //bakspace
            clearData();
            clearDisplay();
            break;
            
        default :
            break;
        }
        
        return super.onKeyLongPress(keyCode, event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean mFlag = false;
        int mBtn_ID = 0;
        mBtn_ID = convertKeyToBtn(keyCode, event);
        if (mBtn_ID != 0) {
            onInputButton(mBtn_ID);
            mFlag = super.onKeyDown(keyCode, event);
        }
        // A long press reaches onKeyLongPress only when its down event is tracked.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            event.startTracking();
            mFlag = true;
        }
        return mFlag;
    }
    
    private void inputNum(String mNum) {
        
        log( "inputNum : mNum" + mNum );
        
        if (mOutputBufString.length() > 0) {
            clearData();
            clearDisplay();
    
        }
    
        // Digits are ignored after a percent, a right bracket, π or ∞.
        if ((PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_PERCENT ||
             PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_RIGHT_BRACKET ||
             PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_PI || 
             PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_NOLIMIT)) {
        } else {
            String TempBufString;
            
            // A zero typed on a number that is just "0" is ignored, e.g. "3×0" stays "3×0"; the
            // return still leaves onInputButton to redraw the input.
            if (mNum.equals("0" ) || mNum.equals("00")) {
                if (PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_NUM
                        && PCalcUtil.getLastNum(mInputBufString).equals("0")) {
                    return;
                } else if (PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_OP ||
                        PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_REVERSE_SIGN ||
                        PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_LEFT_BRACKET) {
                    // After an operator, a sign or a left bracket, "00" is reduced to a single "0".
                    mNum = "0"; 
                }
            } else {
                // A non-zero digit after a lone "0" drops that "0", but only when the character
                // before it is an operator, a sign or a left bracket, so the digit replaces the zero.
                if (PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_NUM 
                        && PCalcUtil.getLastNum(mInputBufString).equals("0"))  {
                    TempBufString = PCalcUtil.cutBackString(mInputBufString);
                    if (PCalcUtil.getLastStringType(TempBufString) == SkyEngCalc_Value.TYPE_OP
                            || PCalcUtil.getLastStringType(TempBufString) == SkyEngCalc_Value.TYPE_REVERSE_SIGN
                            || PCalcUtil.getLastStringType(TempBufString) == SkyEngCalc_Value.TYPE_LEFT_BRACKET) {
                        mInputBufString = TempBufString;
                    }
                }
            }
            
            // A buffer that is exactly "0" is replaced by a new digit ("0" and then "7" gives
            // "7"), while "00" leaves it unchanged.
            if (!mInputBufString.equals("0")) {
                mInputBufString = mInputBufString + mNum;
            } else {
                if (!mNum.equals("00"))
                    mInputBufString = mNum;
            }
            
            String TempBufString1 = null;
            TempBufString1 = PCalcUtil.getLastNum(mInputBufString);
            // Only the last number is length-checked. It may be cut twice because "00" adds two
            // characters; for example, a number already at the limit plus "00" loses both zeros.
            if (!PCalcUtil.checkLimitLen(TempBufString1, mCalcMode)) {
                mInputBufString = PCalcUtil.cutBackString(mInputBufString);
                TempBufString1 = PCalcUtil.getLastNum(mInputBufString);
                if (!PCalcUtil.checkLimitLen(TempBufString1, mCalcMode)) {
                    mInputBufString = PCalcUtil.cutBackString(mInputBufString);
                }
                PCalcUtil.showToast(R.string.POPUP_MAXLEN);
            }
        }
    }
    
    private void inputOp(String mOp) {
        
        // After a result, an operator keeps it only when it ends in a digit or a hex letter; any other
        // result starts a new, empty expression.
        if (mOutputBufString.length() > 0) {
            if (PCalcUtil.getLastStringType(mOutputBufString) != SkyEngCalc_Value.TYPE_NUM &&
                    PCalcUtil.getLastStringType(mOutputBufString) != SkyEngCalc_Value.TYPE_EXPNUM) {
                clearData();
                clearDisplay();
                
            }
        }

        // Ignored: any operator but "-" on empty input, any operator but "-" after a left bracket,
        // and any operator after a sign.
        if ((mInputBufString.length() == 0 && mOp.equals("-") == false) || 
                (mOp.equals("-") == false && PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_LEFT_BRACKET) ||
                PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_REVERSE_SIGN) {
        } else {
            if (PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_POINT)
                mInputBufString = PCalcUtil.cutBackString(mInputBufString);
            
            // A result longer than DIGIT_MAXLEN is not carried over: the old expression gets the
            // operator and the result stays in its buffer.
            if (mOutputBufString.length() > 0 && mOutputBufString.length() <= SkyEngCalc_Value.DIGIT_MAXLEN) {
                
                mInputBufString = mOutputBufString;
                mOutputBufString = "";
                setResultDisplay(mOutputBufString);
            }
            // A buffer holding only a leading "-" takes no further operator, so "-" followed by
            // "+" or "-" stays "-".
            if (!mInputBufString.equals("-")) {
                
                // A trailing operator is removed first, so the new operator replaces it
                // instead of following it.
                if (PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_OP)
                    mInputBufString = PCalcUtil.cutBackString(mInputBufString);
                
                mInputBufString = mInputBufString + mOp;
            }
        }
    }
    
    private void inputBracket() {
        // One key handles both brackets: it first tries to open one, and if the helper returns the
        // string unchanged while brackets are still open, it tries to close one instead. For
        // example, if "(5" comes back unchanged from the left-bracket helper, a right bracket is
        // tried next.
        if (mOutputBufString.length() > 0) {
            clearData();
            clearDisplay();
        }
        
        String TempString = mInputBufString;

        mInputBufString = PCalcUtil.input_Left_Bracket(mInputBufString);
        
        if ((mInputBufString.equals(TempString)) && 
            (PCalcUtil.countLeftBracket(mInputBufString) > 
             PCalcUtil.countRightBracket(mInputBufString))) { 

            mInputBufString = PCalcUtil.input_Right_Bracket(mInputBufString);
        }
    }

    private void inputLeftBracketForKeyPad() {
        // Keyboard variant for Shift+9 that only ever tries an opening bracket.
        if (mOutputBufString.length() > 0) {
            clearData();
            clearDisplay();
        }
        mInputBufString = PCalcUtil.input_Left_Bracket(mInputBufString);
    }
    
    private void inputRightBracketForKeyPad() {
        // Keyboard variant for Shift+0 that only ever tries a closing bracket.
        if (mOutputBufString.length() > 0) {
            clearData();
            clearDisplay();
        }
        
        mInputBufString = PCalcUtil.input_Right_Bracket(mInputBufString);
    }
    
    private String calculation(int mCalcMode, String mInputBufString) {
        // Validates the expression, rewrites percent signs, evaluates, and maps the evaluator's
        // sentinel strings to toasts. It returns the result string, or null after a toast on any
        // failure; "∞" is passed through. The parameters shadow the fields of the same names.
        log( "Calculation:mInputBufString=" + mInputBufString );
        
        String mResult = null; 
        String TempBufString = mInputBufString;  
     
        // A trailing operator, sign or left bracket, or unbalanced brackets, is rejected before evaluation.
        if (PCalcUtil.getLastStringType(TempBufString) == SkyEngCalc_Value.TYPE_OP 
            || PCalcUtil.getLastStringType(TempBufString) == SkyEngCalc_Value.TYPE_REVERSE_SIGN 
            || PCalcUtil.getLastStringType(TempBufString) == SkyEngCalc_Value.TYPE_LEFT_BRACKET  
            || (PCalcUtil.countLeftBracket(TempBufString) != PCalcUtil.countRightBracket(TempBufString))) {
            PCalcUtil.showToast(R.string.POPUP_INVALID_FORMAT);
        } else {
            if (TempBufString.length() == 0 ) {
                PCalcUtil.showToast(R.string.POPUP_INVALID_FORMAT);
            } else {
                if (mCalcMode == SkyEngCalc_Value.CALC_HEX_MODE) {
                    TempBufString = PCalculation.convertHexToDecInputString(TempBufString);
                }
                
                // Percent signs are rewritten by convertPercentString into a form that
                // resultCalculation accepts.
                if (TempBufString.indexOf("%") >= 0) {
                    TempBufString = PCalcUtil.convertPercentString(TempBufString);
                }
                                
                // resultCalculation signals failure through the strings "Error" and "OverNum"
                // instead of exceptions, which the checks below test for.
                mResult = PCalculation.resultCalculation(TempBufString);
                
                if (mCalcMode == SkyEngCalc_Value.CALC_HEX_MODE && !(mResult.equals("Error")) && !(mResult.equals("\u221e"))) {
                    mResult = PCalcUtil.getDecToHex(mResult);  
                    if (mResult.equals("Error")){
                        PCalcUtil.showToast(R.string.POPUP_OUTMAXLEN);
                        return null;
                    }
                }
               
                // Infinity is returned as is, skipping zero stripping and the length check.
                if (!(mResult.equals("\u221e"))) {
                    if (mResult.equals("Error")){
                        PCalcUtil.showToast(R.string.POPUP_INVALID_FORMAT);
                        mResult = null;
                    }else if(mResult.equals("OverNum")) {
                        PCalcUtil.showToast(R.string.POPUP_OUTMAXLEN);
                        mResult = null;
                    } else {
                        
                        // In hex mode zeros are stripped only from a fractional result that ends in
                        // "0".
                        if (mCalcMode != SkyEngCalc_Value.CALC_HEX_MODE) 
                           mResult = PCalcUtil.delStrZero(mResult);
                            
                        if (mResult.indexOf(".") >= 0) {
                            if (mResult.charAt(mResult.length() - 1) == '0')
                                mResult = PCalcUtil.delStrZero(mResult);
                        }
                   
                        // Even a valid value too long to show is rejected with null, so inputEqual
                        // leaves the output empty and pressing equal again retries.
                        if (!PCalcUtil.checkLimitLen(mResult, mCalcMode)) {
                            PCalcUtil.showToast(R.string.POPUP_OUTMAXLEN);
                            mResult = null;
                        }
                    }
                }
            }
        }    
        return mResult;
    }

    public void onInputButton(int nBtnID) {
        
        log( "onInputButton : nBtnID = " + nBtnID );
        
        switch(nBtnID) {
        case R.id.Button7 :
            inputNum("7");
            break;
        
        case R.id.Button8 :
            inputNum("8");
            break;
        
        case R.id.Button9 :
            inputNum("9");
            break;
            
        case R.id.Button_Div :
            inputOp("\u00F7");/*"÷"*/
            break;
            
        case R.id.Button4 :
            inputNum("4");
            break;
    
        case R.id.Button5 :
            inputNum("5");
            break;
        
        case R.id.Button6 :
            inputNum("6");
            break;
                    
        case R.id.Button_Mul :
            inputOp("\u00D7");/*"×"*/
            break;
        
        case R.id.Button1 :
        	inputNum("1");
        	break;
        
        case R.id.Button2 :
        	inputNum("2");
        	break;
        
        case R.id.Button3 :
        	inputNum("3");
        	break;
        
        case R.id.Button_Minus :
            inputOp("-");
            break;
        
        case R.id.Button0 :
            inputNum("0");
            break;
        
        case R.id.Button_Dot :
            inputPoint();
            break;
            
        case R.id.Button_ReverseSign :
            inputReverseSign();
            break;
            
        case R.id.Button_Plus :
            inputOp("+");
            break;
            
        case R.id.Button_AllClear :
            clearData();
            clearDisplay();
            return;
            
        case R.id.Button_Clear :
            // Removes one trailing character; if a result was showing it is discarded and hidden,
            // so the next key edits the expression rather than the result.
            mInputBufString = PCalcUtil.cutBackString(mInputBufString);
            if ( mOutputBufString.length() > 0 ) {
                mOutputBufString = "";
                setResultDisplay( mOutputBufString );
            }
            break;
            
        case R.id.Button_Equal :
            inputEqual();
            return;
            
        case R.id.Button_Bracket :
            inputBracket();
            break;
        }
        
        setInputDisplay(mInputBufString);
    }
      
    private void inputReverseSign() {
        
        if (mOutputBufString.length() > 0) {
            if (PCalcUtil.getLastStringType(mOutputBufString) != SkyEngCalc_Value.TYPE_NUM &&
               PCalcUtil.getLastStringType(mOutputBufString) != SkyEngCalc_Value.TYPE_EXPNUM) {
                clearData();
                clearDisplay();
            }
        }
        
        if (mOutputBufString.length() > 0) {
            mInputBufString = mOutputBufString;
            mOutputBufString = "";
            setResultDisplay(mOutputBufString);
        }
        
        if (mInputBufString.length() > 0 &&
               (PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_RIGHT_BRACKET ||
               PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_PI ||
               PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_NOLIMIT)) {
        } else if (mInputBufString.length() + 1 >= SkyEngCalc_Value.INPUT_MAXCHAR) {
            // Reached when adding the two characters "(-" would meet or pass INPUT_MAXCHAR.
            PCalcUtil.showToast(R.string.POPUP_MAXLEN);
        } else if (mInputBufString.length() == 0 || PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_LEFT_BRACKET
                ) {
            // Empty input or an open bracket gets a new sign, e.g. "" becomes "(-".
            mInputBufString = mInputBufString + "(-";
        } else if (PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_REVERSE_SIGN) {
           
            // A sign "(-" at the end is undone by removing two characters.
            mInputBufString = PCalcUtil.cutBackString(mInputBufString);
            // Both cuts are needed because the sign "(-" is two characters, e.g. "5×(-" becomes
            // "5×".
            mInputBufString = PCalcUtil.cutBackString(mInputBufString);
        } else if (PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_OP) {
            mInputBufString = mInputBufString + "(-";
        } else if (PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_POINT ||
                PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_PERCENT ||
                PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_NUM
                ) {
        	String lastNum = PCalcUtil.getLastNum(mInputBufString);
        	// If the last number already follows a sign "(-", the number and the two characters
        	// before it are removed and the number is put back; otherwise "(-" is inserted before
        	// it, e.g. last number 12 becomes "(-12".
        	if (PCalcUtil.getLastStringType(PCalcUtil.cutBackNum(mInputBufString)) == SkyEngCalc_Value.TYPE_REVERSE_SIGN) {
        		// Example: "3+(-12" gives "3+(-" after cutBackNum, then "3+" after two character
        		// cuts, and finally "3+12".
        		mInputBufString = PCalcUtil.cutBackNum(mInputBufString);
        		mInputBufString = PCalcUtil.cutBackString(mInputBufString);
        		mInputBufString = PCalcUtil.cutBackString(mInputBufString);
        		mInputBufString = mInputBufString + lastNum;
        	} else {
        		mInputBufString = PCalcUtil.cutBackNum(mInputBufString);
        		mInputBufString = mInputBufString + "(-" + lastNum;
        	}            
        }
    }
    
    private void inputEqual() {
        
        String Result = null;
        
        if (mInputBufString.length() > 0 && mOutputBufString.length() == 0) {
            if (PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_POINT ||
                PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_NUM ||
                PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_PERCENT ||
                PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_RIGHT_BRACKET) {
                // Close any brackets still open, within the length limit.
                if (PCalcUtil.countLeftBracket(mInputBufString) > PCalcUtil.countRightBracket(mInputBufString)) {
                    while (mInputBufString.length() < SkyEngCalc_Value.INPUT_MAXCHAR &&
                            PCalcUtil.countLeftBracket(mInputBufString) > PCalcUtil.countRightBracket(mInputBufString)) {
                        mInputBufString = PCalcUtil.input_Right_Bracket(mInputBufString);
                    }
                    // The auto-closed expression is shown even if evaluation fails afterwards.
                    setInputDisplay(mInputBufString);
                    
                    if (PCalcUtil.countLeftBracket(mInputBufString) > PCalcUtil.countRightBracket(mInputBufString)) {
                        PCalcUtil.showToast(R.string.POPUP_MAXLEN);
                        return;
                    }
                }
            }
            
            Result = calculation(mCalcMode, mInputBufString);
            // On a null result the output stays empty and the shown input is kept for editing.
            if (Result != null) {
               
               mOutputBufString = Result;
               setResultDisplay(mOutputBufString);
            }
        }
    }
    
    private int convertKeyToBtn(int mKeyID, KeyEvent event) {
        
        int mBtnID = 0;
        
        switch(mKeyID) {          
        case KeyEvent.KEYCODE_0:
            if (event.isShiftPressed()) { // )
                inputRightBracketForKeyPad();
                setInputDisplay(mInputBufString);
                break;
            } else {
                mBtnID = R.id.Button0; 
                break;    
            }
                        
        case KeyEvent.KEYCODE_1:
            mBtnID = R.id.Button1; 
            break;
            
        case KeyEvent.KEYCODE_2:
            mBtnID = R.id.Button2; 
            break;
            
        case KeyEvent.KEYCODE_3:
            mBtnID = R.id.Button3; 
            break;
            
        case KeyEvent.KEYCODE_4:
            mBtnID = R.id.Button4; 
            break;
            
        case KeyEvent.KEYCODE_5:
            mBtnID = R.id.Button5; 
            break;
            
        case KeyEvent.KEYCODE_6:
            mBtnID = R.id.Button6; 
            break;
            
        case KeyEvent.KEYCODE_7:
            mBtnID = R.id.Button7; 
            break;
            
        case KeyEvent.KEYCODE_8:
            if (event.isShiftPressed()) { // *
                mBtnID = R.id.Button_Mul;
                break;
            } else {
            mBtnID = R.id.Button8; 
            break;    
            }
                        
        case KeyEvent.KEYCODE_9:
            if (event.isShiftPressed()) { // (
                inputLeftBracketForKeyPad();
                setInputDisplay(mInputBufString);
                break;
            } else {
            mBtnID = R.id.Button9; 
            break;    
            }
            
        case KeyEvent.KEYCODE_PERIOD:
        case KeyEvent.KEYCODE_NUMPAD_DOT:
            mBtnID = R.id.Button_Dot; 
            break;    
            
        case KeyEvent.KEYCODE_MINUS:
            mBtnID = R.id.Button_Minus; 
            break;
            
        case KeyEvent.KEYCODE_EQUALS:
            if (event.isShiftPressed())
                mBtnID = R.id.Button_Plus; 
            else
                mBtnID = R.id.Button_Equal; 
            break;
            
        case KeyEvent.KEYCODE_NUMPAD_ADD:
            mBtnID = R.id.Button_Plus; 
            break;
            
        case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
            mBtnID = R.id.Button_Minus; 
            break;
            
        case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
            mBtnID = R.id.Button_Mul; 
            break;
            
        case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
        case KeyEvent.KEYCODE_SLASH:
            mBtnID = R.id.Button_Div; 
            break;
            
        // Backspace maps to Clear, removing one character; onKeyDown also tracks it so a long
        // press can clear everything.
        case KeyEvent.KEYCODE_DEL: //bakspace
            mBtnID = R.id.Button_Clear; 
            break;
                                    
        case KeyEvent.KEYCODE_NUMPAD_0:
            // Numpad digits count only with NumLock on; otherwise the id stays 0 and onKeyDown
            // ignores the key.
            if(event.isNumLockOn())
                mBtnID = R.id.Button0; 
            break;
        
        case KeyEvent.KEYCODE_NUMPAD_1:
            if(event.isNumLockOn())
                mBtnID = R.id.Button1; 
            break;
        
        case KeyEvent.KEYCODE_NUMPAD_2:
            if(event.isNumLockOn())
                mBtnID = R.id.Button2; 
            break;
            
        case KeyEvent.KEYCODE_NUMPAD_3:
            if(event.isNumLockOn())
                mBtnID = R.id.Button3; 
            break;
            
        case KeyEvent.KEYCODE_NUMPAD_4:
            if(event.isNumLockOn())
                mBtnID = R.id.Button4; 
            break;
            
        case KeyEvent.KEYCODE_NUMPAD_5:
            if(event.isNumLockOn())
                mBtnID = R.id.Button5; 
            break;
        
        case KeyEvent.KEYCODE_NUMPAD_6:
            if(event.isNumLockOn())
                mBtnID = R.id.Button6;    
            break;
        
        case KeyEvent.KEYCODE_NUMPAD_7:
            if(event.isNumLockOn())
                mBtnID = R.id.Button7; 
            break;
                
        case KeyEvent.KEYCODE_NUMPAD_8:
            if(event.isNumLockOn())
                mBtnID = R.id.Button8; 
            break;
                
        case KeyEvent.KEYCODE_NUMPAD_9:
            if(event.isNumLockOn())
                mBtnID = R.id.Button9; 
            break;
            
        default :
           // 0 tells onKeyDown that there is no button to dispatch.
           mBtnID = 0;        
           break;

        }
        return mBtnID;
    }
    
    private void inputPoint() {
        // Starts over when a result is showing, adds a leading "0" where a point would otherwise
        // begin a number, and lets inputPointString decide how the point is appended.
        if (mOutputBufString.length() > 0) {
            clearData();
            clearDisplay();
        }        
        if (mInputBufString.length() == 0 || PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_OP
                || PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_REVERSE_SIGN
                || PCalcUtil.getLastStringType(mInputBufString) == SkyEngCalc_Value.TYPE_LEFT_BRACKET) {
            // A point on empty input or after an operator, a sign or a left bracket first gets a leading "0",
            // giving "0.".
            mInputBufString += "0";
        }    
        // inputPointString receives the buffer, including any added "0", and its return value
        // becomes the new buffer.
        mInputBufString = PCalcUtil.inputPointString(mInputBufString);
    }
    
    private void log(String msg){

        String TAG = "AOTCalculator";
        boolean DEBUG = true; // <-- Enable to DEBUG Log
        if (DEBUG) Log.w(TAG, msg);
    }
   
}
