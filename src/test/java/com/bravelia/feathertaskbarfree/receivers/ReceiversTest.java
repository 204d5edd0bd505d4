/*
 * Sends system broadcasts to the app's receivers and checks the service starts and action codes
 * they produce, as gated by settings and by whether the service is listed as running; admin grant
 * and revoke are checked through the admin_lock preference.
 */
package com.bravelia.feathertaskbarfree.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.Host;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class ReceiversTest extends Host {

    /**
     * sendBroadcast only queues delivery, so idle(0) runs before the caller inspects what the
     * receivers did.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle(0);
    }

    @Test
    public void bootStartsTheServiceUnlessTurnedOff() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FTaskbarService.class.getName(), target(start));

        // Each of the next two boots is blocked by one setting; auto_start_check is restored
        // before the second so that only enable_taskbar stops it.
        setting("auto_start_check", false);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        setting("auto_start_check", true);
        setting("enable_taskbar", false);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Collections.emptyList(), sentActions());
    }

    @Test
    public void screenOffHidesTheBarAndScreenOnShowsItUnlessAutoHide() {
        startService();
        // Discards the codes sent while the service started, so only the screen broadcasts are
        // counted: 2 for screen off, then 0 for screen on.
        sentActions();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(Arrays.asList(2, 0), sentActions());

        setting("auto_hide_check", true);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(Collections.emptyList(), sentActions());
    }

    @Test
    public void stateChangesReloadTogglesOfARunningServiceOnly() {
        // No running service is listed yet, so the state change sends nothing.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals(Collections.emptyList(), sentActions());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FTaskbarService.class);
        // Once the activity manager lists the service as running, the wifi change and the ringer
        // change each send one code 10.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertEquals(Arrays.asList(10, 10), sentActions());
    }

    @Test
    public void deviceAdminGrantAndRevokeSetAdminLock() {
        ComponentName admin = new ComponentName(app, LockAdminReceiver.class);
        broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        // The defaults are the opposite of the expected values, so a key that was never written
        // fails both checks.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("admin_lock", false));
        broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("admin_lock", true));
    }
}
