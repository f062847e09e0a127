/*
 * Drives the floating calculator through the booted AOT system on Robolectric, the way a user
 * would: tap the entry window's AOT button, pick Calculator, then press keypad buttons, send keys
 * or touches to the floating window, and read back the input, the result and the latest toast.
 * Each test gets a fresh server from boot(). Helpers idle the main looper after actions, because
 * the manager's calls reach the app as posted messages. The tests also cover the full-calculator
 * launch intent, mini mode, dragging, closing, and the save, stop and restore that happen around
 * phone calls.
 */
package com.almero.app.aotcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.widget.TextView;

import com.almero.host.AotScreen;
import com.almero.host.AotSystemServer;
import com.almero.host.ForkHooks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The floating calculator, started as a user starts it: entry window, picker, calculator. */
@RunWith(RobolectricTestRunner.class)
public class AOTCalculatorTest {
    /**
     * The running service is looked up by this component; its short flattened form is also the id
     * that startAlwaysOnTop takes.
     */
    static final ComponentName COMPONENT =
            new ComponentName("com.almero.app.aotcalculator", AOTCalculator.class.getName());

    final Context context = RuntimeEnvironment.getApplication();
    AotSystemServer server;

    @Before
    public void boot() {
        // Runs before every test, so each test gets its own server and entry window.
        server = AotScreen.boot();
    }

    AOTCalculator start() {
        // The entry window's button gets a real touch at its centre, while the picker entry is
        // clicked directly.
        AotScreen.tap(AotScreen.findButton("AOT"));
        AotScreen.findButton("Calculator").performClick();
        // Starting the app goes through a bind and posted messages, so the looper must run before
        // the service exists.
        AotScreen.idle();
        return calculator();
    }

    AOTCalculator calculator() {
        // Returns null once the calculator has been stopped, which the close and call tests rely
        // on.
        return (AOTCalculator) server.getRunningService(COMPONENT);
    }

    void press(String... keys) {
        for (String key : keys) {
            AotScreen.findButton(key).performClick();
        }
        // Idles once after the whole key sequence rather than after each key.
        AotScreen.idle();
    }

    /** A click on a view of the floating window. */
    void click(int id) {
        // getWindow() returns the AOT dialog, so ids are looked up in the floating window's view
        // tree.
        calculator().getWindow().findViewById(id).performClick();
        AotScreen.idle();
    }

    String input() {
        return text(R.id.InputEditText);
    }

    String result() {
        TextView view = calculator().getWindow().findViewById(R.id.ResultTextView);
        // A hidden result view reads as "", so tests can assert that no result is shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    String text(int id) {
        return ((TextView) calculator().getWindow().findViewById(id)).getText().toString();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    void key(int keyCode, int metaState) {
        // The first getWindow() is the AOT dialog and the second is its platform Window, whose
        // decor view takes the keys as a real window would.
        View decor = calculator().getWindow().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and have repeat count 0, so neither counts as a long
        // press.
        decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState));
    }

    @Test
    public void keypadCalculatesAndChainsResults() {
        start();
        press("1", "2", "3", "4", "+", "5", "=");
        // The input keeps grouping commas, so "1234" shows as "1,234".
        assertEquals("1,234+5", input());
        assertEquals("1,239", result());
        // An operator pressed after = continues from the last result: 1,239×2 gives 2,478.
        press("×", "2", "=");
        assertEquals("1,239×2", input());
        assertEquals("2,478", result());
        // C removes one character: after AC, "12" loses its last digit and becomes "1". A long
        // press on the same button clears everything.
        press("AC", "1", "2", "C");
        assertEquals("1", input());
        calculator().getWindow().findViewById(R.id.Button_Clear).performLongClick();
        assertEquals("", input());
    }

    @Test
    public void keypadRefusesMistakes() {
        start();
        press("5", "+", "=");
        // "5+" ends in an operator, so = shows a toast and no result.
        assertEquals("Invalid format.", toast());
        assertEquals("", result());
        // 0÷0 shows no result, while 5÷0 shows ∞, matching the calculation test's Error and ∞.
        press("AC", "0", "÷", "0", "=");
        assertEquals("", result());
        press("AC", "5", "÷", "0", "=");
        assertEquals("∞", result());
        press("AC");
        // Sixteen 9s are pressed, but the input stops at fifteen digits and the sixteenth raises
        // the toast.
        for (int i = 0; i < 16; i++) {
            press("9");
        }
        assertEquals("999,999,999,999,999", input());
        assertEquals("Maximum number of digits exceeded.", toast());
        // The ( ) key opens a bracket on an empty input and closes it after a number, giving
        // "(2)".
        press("AC", "( )", "2", "( )");
        assertEquals("(2)", input());
        press("AC", "5", "+/−");
        // +/− wraps the last number as "(-5"; pressing it again unwraps it back to "5".
        assertEquals("(-5", input());
        press("+/−");
        assertEquals("5", input());
    }

    @Test
    public void keyboardTypesIntoTheCalculator() {
        AOTCalculator calculator = start();
        // Traced: 1, shift+8 types ×, shift+9 types (, 2, shift+= types +, numpad 3 with NUM_LOCK
        // types 3, numpad 4 without NUM_LOCK types nothing, shift+0 types ), / types ÷, 5, -, 6,
        // 7, and DEL drops the 7.
        key(KeyEvent.KEYCODE_1, 0);
        key(KeyEvent.KEYCODE_8, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_9, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_2, 0);
        key(KeyEvent.KEYCODE_EQUALS, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.META_NUM_LOCK_ON);
        key(KeyEvent.KEYCODE_NUMPAD_4, 0);
        key(KeyEvent.KEYCODE_0, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_SLASH, 0);
        key(KeyEvent.KEYCODE_5, 0);
        key(KeyEvent.KEYCODE_MINUS, 0);
        key(KeyEvent.KEYCODE_6, 0);
        key(KeyEvent.KEYCODE_7, 0);
        key(KeyEvent.KEYCODE_DEL, 0);
        AotScreen.idle();
        assertEquals("1×(2+3)÷5-6", input());
        key(KeyEvent.KEYCODE_EQUALS, 0);
        AotScreen.idle();
        // 1×(2+3)÷5-6 is 5÷5-6, which is -5.
        assertEquals("-5", result());

        View decor = calculator.getWindow().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0);
        decor.dispatchKeyEvent(down);
        // The repeat flagged FLAG_LONG_PRESS half a second later acts as a held DEL, which clears
        // the whole input instead of one character.
        decor.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, now + 500, 1,
                KeyEvent.FLAG_LONG_PRESS));
        AotScreen.idle();
        assertEquals("", input());

        // Back is handled as skipping here: the window's view root is marked skipped, and the
        // dialog stays showing.
        key(KeyEvent.KEYCODE_BACK, 0);
        AotScreen.idle();
        assertTrue(ForkHooks.isSkipWindow((ViewRootImpl) decor.getParent()));
        assertTrue(calculator.getWindow().isShowing());
    }

    @Test
    public void actionButtonOpensTheFullCalculator() throws Exception {
        ComponentName full = new ComponentName("com.almero.app.calculator",
                "com.almero.app.calculator.SkyEngCalculator");
        // Registers the full calculator as a launcher activity so the action button can resolve
        // it; checkActivities(true) makes Robolectric refuse to start unregistered activities.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(full);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(full, launcher);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AOTCalculator calculator = start();
        press("1", "+", "2", "=");
        calculator.getActionBtn().performClick();
        AotScreen.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.almero.app.calculator.SkyEngCalculator",
                intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                intent.getFlags());
        // The expression and the result travel as extras, and afterwards the floating calculator
        // is no longer running.
        assertEquals(2, intent.getIntExtra("Calculator.EditMode", 0));
        assertEquals("1+2", intent.getStringExtra("NumFunc_Info"));
        assertEquals("3", intent.getStringExtra("Calculator.mOutputBufString"));
        assertNull(calculator());
    }

    @Test
    public void actionButtonWithoutTheFullCalculatorShowsAToast() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        start().getActionBtn().performClick();
        AotScreen.idle();
        // With no activity registered, the start fails under checkActivities and the app shows
        // this toast instead.
        assertEquals("The calculator app is not installed.", toast());
    }

    @Test
    public void minimizeAndMaximizeKeepTheExpression() {
        AOTCalculator calculator = start();
        press("4", "2");
        click(com.android.internal.R.id.aot_min_btn);
        // Mini mode swaps in a small layout: the title shows the app label, and the input field is
        // gone from the window.
        assertTrue(calculator.isMiniMode());
        assertEquals("Calculator", ((TextView) calculator.getMiniTitleView()).getText().toString());
        assertNull(calculator.getWindow().findViewById(R.id.InputEditText));

        click(com.android.internal.R.id.aot_max_btn);
        assertFalse(calculator.isMiniMode());
        // Maximizing brings back the expression typed before minimizing.
        assertEquals("42", input());
    }

    @Test
    public void dragMovesTheWindowAndTheNextStartOpensThere() {
        AOTCalculator calculator = start();
        View title = calculator.getTitleView();
        WindowManager.LayoutParams lp = calculator.getWindow().getWindow().getAttributes();
        int x = lp.x;
        int y = lp.y;
        long now = SystemClock.uptimeMillis();
        // The drag goes from (100,100) to (130,140), so the window's x and y shift by 30 and 40.
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 130, 140, 0));
        AotScreen.idle();
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 130, 140, 0));
        AotScreen.idle();
        assertEquals(x + 30, lp.x);
        assertEquals(y + 40, lp.y);

        calculator.getCloseBtn().performClick();
        AotScreen.idle();
        // The position outlives a close: the next start opens at the dragged spot.
        lp = start().getWindow().getWindow().getAttributes();
        assertEquals(x + 30, lp.x);
        assertEquals(y + 40, lp.y);
    }

    @Test
    public void closeStopsTheAppAndDiscardsTheExpression() {
        AOTCalculator calculator = start();
        press("7");
        click(com.android.internal.R.id.aot_min_btn);
        calculator.getCloseBtn().performClick();
        AotScreen.idle();
        assertNull(calculator());
        assertFalse(calculator.getWindow().isShowing());
        // Closing from mini mode also drops mini mode and the expression, unlike a phone call.
        assertFalse(start().isMiniMode());
        assertEquals("", input());
    }

    @Test
    public void phoneCallSavesStopsAndRestoresTheCalculator() {
        start();
        press("8", "×");
        // Ringing saves the state and stops the app, and idle afterwards restarts it with the
        // saved input "8×".
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(calculator());
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(calculator().getWindow().isShowing());
        assertEquals("8×", input());
    }

    @Test
    public void aLaterCallRestartsNoClosedCalculator() {
        start();
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        // Checks that a later call does not bring back a calculator the user closed, even when it
        // was started during the first call.
        server.service.startAlwaysOnTop(COMPONENT.flattenToShortString());
        AotScreen.idle();
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        calculator().getCloseBtn().performClick();
        AotScreen.idle();
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(calculator());
    }

    @Test
    public void phoneCallKeepsMiniMode() {
        start();
        click(com.android.internal.R.id.aot_min_btn);
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(calculator().isMiniMode());
        assertTrue(calculator().getWindow().isShowing());
    }

    void callState(String state) {
        // The phone state arrives as the system broadcast carrying EXTRA_STATE; idling lets the
        // manager's receiver run.
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        AotScreen.idle();
    }
}
