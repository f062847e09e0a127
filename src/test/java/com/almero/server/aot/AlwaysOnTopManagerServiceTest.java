package com.almero.server.aot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alwaysontopservice.AlwaysOnTopService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.view.ViewRootImpl;
import android.view.alwaysontop.AlwaysOnTopInfo;

import com.almero.host.AotScreen;
import com.almero.host.AotSystemServer;
import com.almero.host.ForkHooks;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlwaysOnTopManagerServiceTest {
    static final String CALCULATOR = "com.almero.app.aotcalculator/.AOTCalculator";
    static final ComponentName CALCULATOR_COMPONENT =
            ComponentName.unflattenFromString(CALCULATOR);

    final Context context = RuntimeEnvironment.getApplication();

    /** Adds an AOT service to the package manager, as another installed app would. */
    void addAotService(String name, String permission, int metadata) throws Exception {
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

    @Test
    public void discoversAotServicesAndLeavesOutDisabledOnes() throws Exception {
        addAotService("com.almero.app.aotcalculator.NoPermission", null,
                com.android.internal.R.xml.method);
        addAotService("com.almero.app.aotcalculator.Disabled",
                "android.permission.BIND_ALWAYS_ON_TOP", com.android.internal.R.xml.aot_disabled);
        AlwaysOnTopManagerService service = AotScreen.boot().service;

        List<AlwaysOnTopInfo> all = service.getAlwaysOnTopList();
        assertEquals(2, all.size());
        assertEquals(CALCULATOR, all.get(0).getId());
        assertEquals("com.almero.app.aotcalculator/.Disabled", all.get(1).getId());
        List<AlwaysOnTopInfo> enabled = service.getEnabledAlwaysOnTopList();
        assertEquals(1, enabled.size());
        assertEquals(CALCULATOR, enabled.get(0).getId());
    }

    @Test
    public void entryWindowOpensThePickerAndComesBackWithTheScreen() {
        AlwaysOnTopManagerService service = AotScreen.boot().service;
        assertTrue(service.mAotEntryWindow.isShowing());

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
        assertNull(service.mSwitchingDialog);
        assertTrue(service.isAlwaysOnTopRunningID(CALCULATOR));

        service.showAlwaysOnTopPicker();
        AotScreen.idle();
        AlwaysOnTopMenuWindow picker = service.mSwitchingDialog;
        context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        AotScreen.idle();
        assertNotSame(picker, service.mSwitchingDialog);
        assertTrue(service.mSwitchingDialog.isShowing());
        service.mSwitchingDialog.cancel();
        AotScreen.idle();
        assertNull(service.mSwitchingDialog);

        service.showAlwaysOnTopPicker();
        AotScreen.idle();
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        AotScreen.idle();
        assertNull(service.mSwitchingDialog);
    }

    @Test
    public void startsStopsAndHidesByIdAndSkipsTheWindow() {
        AotSystemServer server = AotScreen.boot();
        AlwaysOnTopManagerService service = server.service;
        assertFalse(service.startAlwaysOnTop("com.example/.Unknown"));
        assertFalse(service.stopAlwaysOnTop(CALCULATOR));

        assertTrue(service.startAlwaysOnTop(CALCULATOR));
        AotScreen.idle();
        assertTrue(running(server).getWindow().isShowing());
        assertNotNull(AotScreen.findButton("7"));
        assertTrue(service.isAlwaysOnTopRunning());

        ViewRootImpl root = (ViewRootImpl) running(server).getWindow().getWindow().getDecorView()
                .getParent();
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
        assertTrue(service.hideAlwaysOnTop(CALCULATOR));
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
        AlwaysOnTopManagerService service = new AlwaysOnTopManagerService(context);
        assertFalse(service.startAlwaysOnTop(CALCULATOR));
        assertFalse(service.stopAllAlwaysOnTop());
        assertFalse(service.isAlwaysOnTopRunning());
    }
}
