/*
 * Exercises AlwaysOnTopManagerService on a booted AOT system: discovering AOT services from the
 * package manager, the entry window and the picker, starting, stopping, hiding and skipping by id,
 * media events and queries, the back key, package changes, and handing a bundle to a second app.
 * Extra services are registered with the shadow package manager before boot. RecordingAotService
 * keeps the media events and the bind intent it receives. The static media flags in ForkHooks are
 * reset after each test.
 */
package com.almero.server.aot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alwaysontopservice.AlwaysOnTopService;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.alwaysontop.AlwaysOnTopInfo;

import com.almero.host.AotScreen;
import com.almero.host.AotSystemServer;
import com.almero.host.ForkHooks;
import com.almero.host.ShadowHostPackageManager;
import com.android.internal.os.BackgroundThread;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlwaysOnTopManagerServiceTest {
    /**
     * The id format the service uses: the package, a slash, then the class relative to the
     * package.
     */
    static final String CALCULATOR = "com.almero.app.aotcalculator/.AOTCalculator";
    static final ComponentName CALCULATOR_COMPONENT =
            ComponentName.unflattenFromString(CALCULATOR);

    /**
     * Declared under the calculator's package, so it belongs to the same installed package as the
     * test app.
     */
    static final ComponentName RECORDING_COMPONENT =
            new ComponentName("com.almero.app.aotcalculator", RecordingAotService.class.getName());
    static final String RECORDING = RECORDING_COMPONENT.flattenToShortString();

    final Context context = RuntimeEnvironment.getApplication();

    /** Adds an AOT service to the package manager, as another installed app would. */
    void addAotService(String name, String permission, int metadata) throws Exception {
        // To be discovered, a service must match the AlwaysOnTopService intent action and carry
        // metadata that holds an XML resource id for AlwaysOnTopInfo to parse. A null permission
        // is allowed so that such a service can be shown to be left out.
        ServiceInfo si = new ServiceInfo();
        si.packageName = context.getPackageName();
        si.name = name;
        si.permission = permission;
        si.applicationInfo = context.getApplicationInfo();
        si.metaData = new Bundle();
        si.metaData.putInt("android.alwaysontop", metadata);
        shadowOf(context.getPackageManager()).addOrUpdateService(si);
        shadowOf(context.getPackageManager()).addIntentFilterForService(
                new ComponentName(si.packageName, name),
                new IntentFilter("android.alwaysontopservice.AlwaysOnTopService"));
    }

    AlwaysOnTopService running(AotSystemServer server) {
        return (AlwaysOnTopService) server.getRunningService(CALCULATOR_COMPONENT);
    }

    AotSystemServer bootWithRecordingApp() throws Exception {
        // Registered with the bind permission and an XML metadata resource, so discovery accepts
        // it.
        addAotService(RecordingAotService.class.getName(), "android.permission.BIND_ALWAYS_ON_TOP",
                com.android.internal.R.xml.method);
        return AotScreen.boot();
    }

    AotSystemServer startRecordingApp() throws Exception {
        AotSystemServer server = bootWithRecordingApp();
        // Started by id directly, not through the picker.
        server.service.startAlwaysOnTop(RECORDING);
        AotScreen.idle();
        return server;
    }

    RecordingAotService recording(AotSystemServer server) {
        return (RecordingAotService) server.getRunningService(RECORDING_COMPONENT);
    }

    void packageChanged() throws Exception {
        // A package-changed broadcast for the test's own package, naming that package as the
        // changed component.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_CHANGED,
                Uri.fromParts("package", context.getPackageName(), null))
                .putExtra(Intent.EXTRA_USER_HANDLE, 0)
                .putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST,
                        new String[] {context.getPackageName()});
        ShadowHostPackageManager pm = Shadow.extract(context.getPackageManager());
        pm.sendPackageEvent(intent);
        // The package event is handled on the background thread first and on the main looper
        // after, so both are drained in that order.
        shadowOf(BackgroundThread.getHandler().getLooper()).idle();
        AotScreen.idle();
    }

    @After
    public void stopMedia() {
        // The flags are static and would carry into the next test.
        ForkHooks.audioRunning = false;
        ForkHooks.cameraRunning = false;
    }

    @Test
    public void discoversAotServicesAndLeavesOutDisabledOnes() throws Exception {
        // The no-permission service never shows up in the list; the Disabled one is listed but
        // left out of the enabled list, because its metadata names a disable resource.
        addAotService("com.almero.app.aotcalculator.NoPermission", null,
                com.android.internal.R.xml.method);
        addAotService("com.almero.app.aotcalculator.Disabled",
                "android.permission.BIND_ALWAYS_ON_TOP", com.android.internal.R.xml.aot_disabled);
        AotSystemServer server = AotScreen.boot();
        AlwaysOnTopManagerService service = server.service;

        List<AlwaysOnTopInfo> all = service.getAlwaysOnTopList();
        // Two entries: the calculator and Disabled.
        assertEquals(2, all.size());
        assertEquals(CALCULATOR, all.get(0).getId());
        assertEquals("com.almero.app.aotcalculator/.Disabled", all.get(1).getId());
        List<AlwaysOnTopInfo> enabled = service.getEnabledAlwaysOnTopList();
        assertEquals(1, enabled.size());
        assertEquals(CALCULATOR, enabled.get(0).getId());

        // This service's class is missing, so its bind fails.
        assertTrue(service.startAlwaysOnTop("com.almero.app.aotcalculator/.Disabled"));
        AotScreen.idle();
        // startAlwaysOnTop answers true before any bind happens, so the failed bind shows only as
        // nothing running after idle.
        assertFalse(service.isAlwaysOnTopRunning());
        service.startAlwaysOnTop(CALCULATOR);
        AotScreen.idle();
        // A second start of the already running id is accepted, and stopAllAlwaysOnTop still
        // leaves no calculator running.
        service.startAlwaysOnTop(CALCULATOR);
        AotScreen.idle();
        service.stopAllAlwaysOnTop();
        AotScreen.idle();
        assertNull(running(server));
    }

    @Test
    public void entryWindowOpensThePickerAndComesBackWithTheScreen() {
        AlwaysOnTopManagerService service = AotScreen.boot().service;
        assertTrue(service.mAotEntryWindow.isShowing());
        ViewRootImpl root = (ViewRootImpl) service.mAotEntryWindow.getWindow().getDecorView()
                .getParent();
        // The new gravity must reach the ViewRootImpl's own copy of the window attributes, which
        // is read through reflection.
        service.mAotEntryWindow.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM,
                ReflectionHelpers.<WindowManager.LayoutParams>getField(root, "mWindowAttributes")
                        .gravity);

        // A touch at negative coordinates, outside the window, does not open the picker; the tap
        // on the AOT button does.
        AotScreen.touch(service.mAotEntryWindow.getWindow().getDecorView(), -50, -50);
        assertNull(service.mSwitchingDialog);
        AotScreen.tap(AotScreen.findButton("AOT"));
        assertTrue(service.mSwitchingDialog.isShowing());

        service.hideAlwaysOnTopEntryWindow();
        AotScreen.idle();
        assertFalse(service.mAotEntryWindow.isShowing());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AotScreen.idle();
        assertTrue(service.mAotEntryWindow.isShowing());
    }

    @Test
    public void pickerStartsTheChosenAppAndHides() {
        AlwaysOnTopManagerService service = AotScreen.boot().service;
        service.showAlwaysOnTopPicker();
        AotScreen.idle();
        AotScreen.findButton("Calculator").performClick();
        AotScreen.idle();
        // Choosing an entry dismisses the picker and clears the field.
        assertNull(service.mSwitchingDialog);
        assertTrue(service.isAlwaysOnTopRunningID(CALCULATOR));

        service.showAlwaysOnTopPicker();
        AotScreen.idle();
        AlwaysOnTopMenuWindow picker = service.mSwitchingDialog;
        // A configuration change rebuilds the picker: the old dialog is dismissed and a new one is
        // shown.
        context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        AotScreen.idle();
        assertNotSame(picker, service.mSwitchingDialog);
        assertFalse(picker.isShowing());
        assertTrue(service.mSwitchingDialog.isShowing());
        // Cancelling the picker clears mSwitchingDialog as well.
        service.mSwitchingDialog.cancel();
        AotScreen.idle();
        assertNull(service.mSwitchingDialog);

        service.showAlwaysOnTopPicker();
        AotScreen.idle();
        // Closing system dialogs also dismisses the picker.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        AotScreen.idle();
        assertNull(service.mSwitchingDialog);
    }

    @Test
    public void startsStopsAndHidesByIdAndSkipsTheWindow() {
        AotSystemServer server = AotScreen.boot();
        AlwaysOnTopManagerService service = server.service;
        // An id that is not in the list is refused at once, and stopping an id that is not running
        // answers false.
        assertFalse(service.startAlwaysOnTop("com.example/.Unknown"));
        assertFalse(service.stopAlwaysOnTop(CALCULATOR));

        assertTrue(service.startAlwaysOnTop(CALCULATOR));
        AotScreen.idle();
        assertTrue(running(server).getWindow().isShowing());
        assertNotNull(AotScreen.findButton("7"));
        assertTrue(service.isAlwaysOnTopRunning());

        ViewRootImpl root = (ViewRootImpl) running(server).getWindow().getWindow().getDecorView()
                .getParent();
        // ForkHooks reports whether the window's view root is marked skipped; skipAOTWindow
        // reaches the app as a posted message, hence the idle.
        assertFalse(ForkHooks.isSkipWindow(root));
        service.skipAOTWindow();
        AotScreen.idle();
        assertTrue(ForkHooks.isSkipWindow(root));

        assertTrue(service.stopAlwaysOnTop(CALCULATOR));
        AotScreen.idle();
        assertNull(running(server));
        assertFalse(service.isAlwaysOnTopRunningID(CALCULATOR));

        service.startAlwaysOnTop(CALCULATOR);
        AotScreen.idle();
        // hide answers true with no idle, and a stop still works on the hidden app.
        assertTrue(service.hideAlwaysOnTop(CALCULATOR));
        assertTrue(service.stopAlwaysOnTop(CALCULATOR));
        AotScreen.idle();
        assertNull(running(server));

        service.startAlwaysOnTop(CALCULATOR);
        AotScreen.idle();
        assertTrue(service.stopAllAlwaysOnTop());
        AotScreen.idle();
        assertNull(running(server));
        assertFalse(service.isAlwaysOnTopRunning());
    }

    @Test
    public void answersFalseBeforeSystemReady() {
        // Built without boot, so systemReady never ran and each of these calls answers false.
        AlwaysOnTopManagerService service = new AlwaysOnTopManagerService(context);
        assertFalse(service.startAlwaysOnTop(CALCULATOR));
        assertFalse(service.stopAllAlwaysOnTop());
        assertFalse(service.isAlwaysOnTopRunning());
    }

    @Test
    public void mediaEventsAndQueriesReachTheApps() throws Exception {
        AotSystemServer server = startRecordingApp();
        AlwaysOnTopManagerService service = server.service;
        RecordingAotService app = recording(server);
        // Once the recording app is running, the manager's mIsMediaApp field is true.
        assertTrue(ReflectionHelpers.<Boolean>getField(service, "mIsMediaApp"));

        context.sendBroadcast(new Intent("WFD_START_SINK"));
        context.sendBroadcast(new Intent("WFD_STOP_SINK"));
        context.sendBroadcast(new Intent("WFD_SHUTDOWN"));
        AotScreen.idle();
        // Each entry reads type:state; the three wireless-display broadcasts arrive as type 2 with
        // states 0, 2 and 2, so stop and shutdown send the same state.
        assertEquals(Arrays.asList("2:0", "2:2", "2:2"), app.mMediaStates);

        // Types 0 and 1 follow the static audio and camera flags.
        assertFalse(app.isMediaRunning(0));
        assertFalse(app.isMediaRunning(1));
        ForkHooks.audioRunning = true;
        ForkHooks.cameraRunning = true;
        assertTrue(app.isMediaRunning(0));
        assertTrue(app.isMediaRunning(1));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.notes", "com.example.notes.Main");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Arrays.asList(task));
        // Type 3 is true only while the top task's activity belongs to a package in
        // AlwaysOnTopManager.EXCEPTION_PACKAGES; type 2 stays false here.
        assertFalse(app.isMediaRunning(3));
        task.topActivity = new ComponentName("com.android.camera", "com.android.camera.Camera");
        assertTrue(app.isMediaRunning(3));
        assertFalse(app.isMediaRunning(2));

        // These three manager methods throw UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> service.getMediaApp());
        assertThrows(UnsupportedOperationException.class, () -> service.saveState());
        assertThrows(UnsupportedOperationException.class, () -> service.restoreState());
    }

    @Test
    public void backKeyWithoutSkippingStopsTheApp() throws Exception {
        AotSystemServer server = startRecordingApp();
        RecordingAotService app = recording(server);
        // With back-key skipping off, back stops the app instead of marking the window skipped.
        app.setSkipBackKeyEvent(false);
        View decor = app.getWindow().getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AotScreen.idle();
        assertNull(recording(server));
        assertFalse(server.service.isAlwaysOnTopRunning());
    }

    @Test
    public void packageChangesRebuildTheListAndHideAGoneApp() throws Exception {
        AotSystemServer server = startRecordingApp();
        AlwaysOnTopManagerService service = server.service;
        packageChanged();
        // A change that keeps the service leaves it running.
        assertTrue(service.isAlwaysOnTopRunningID(RECORDING));

        shadowOf(context.getPackageManager()).removeService(RECORDING_COMPONENT);
        packageChanged();
        // Once the service is removed, the list shrinks to the calculator and the running app is
        // stopped.
        assertEquals(1, service.getAlwaysOnTopList().size());
        assertFalse(service.isAlwaysOnTopRunningID(RECORDING));
        assertNull(recording(server));
    }

    @Test
    public void aSecondAppWithABundleStopsTheFirstThenStarts() throws Exception {
        AotSystemServer server = bootWithRecordingApp();
        server.service.startAlwaysOnTop(CALCULATOR);
        AotScreen.idle();
        Bundle bundle = new Bundle();
        bundle.putString("song", "one");
        // Starting the recording app with a bundle stops the calculator first and puts the
        // bundle's extras into the bind intent.
        assertTrue(server.service.startAlwaysOnTop(RECORDING, bundle));
        AotScreen.idle();
        assertNull(running(server));
        assertTrue(server.service.isAlwaysOnTopRunningID(RECORDING));
        assertEquals("one", recording(server).mBindIntent.getStringExtra("song"));

        // Running the state's inner start again rebinds with an intent that carries aot_id and
        // still keeps the bundle's extras.
        server.service.mAlwaysOnTopStateMap.get(RECORDING).startAlwaysOnTopInnerLocked();
        AotScreen.idle();
        assertEquals(RECORDING, recording(server).mBindIntent.getStringExtra("aot_id"));
        assertEquals("one", recording(server).mBindIntent.getStringExtra("song"));
        assertTrue(server.service.isAlwaysOnTopRunningID(RECORDING));
    }
}
