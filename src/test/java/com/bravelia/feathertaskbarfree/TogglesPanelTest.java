/*
 * Robolectric tests for the toggles panel window and the strip whose swipes open and close it. A
 * swipe is sent to the strip as a raw down and up pair and is followed by idle(600), so the timed
 * show and hide work has finished before visibility is read. Toggles are found by their label text
 * and clicked. Each is checked through the system service it drives (wifi, bluetooth, ringer,
 * settings, keyguard, camera) or through the activity or broadcast it sends. Swipes act in steps:
 * from a hidden bar, the first upward swipe shows the bar and the second opens the panel, and
 * downward swipes undo them in reverse order.
 */
package com.bravelia.feathertaskbarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.activities.AdminActivity;
import com.bravelia.feathertaskbarfree.activities.BrightnessActivity;
import com.bravelia.feathertaskbarfree.activities.FlashlightActivity;
import com.bravelia.feathertaskbarfree.receivers.LockAdminReceiver;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The toggles panel and the swipe strip that opens it. */
public class TogglesPanelTest extends Host {

    private View panel() {
        // The panel window is found by its togglesLayout id, and the same id inside it names the
        // group that holds the toggle rows.
        return window(R.id.togglesLayout);
    }

    /**
     * Linear scan comparing each row's label string; a label that no row shows gives null, so tap
     * then throws on performClick.
     */
    private View toggle(String label) {
        ViewGroup toggles = (ViewGroup) panel().findViewById(R.id.togglesLayout);
        for (int i = 0; i < toggles.getChildCount(); i++) {
            TextView text = (TextView) toggles.getChildAt(i).findViewById(R.id.label);
            if (text.getText().toString().equals(label)) {
                return toggles.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Taking a string resource keeps the label matched to the resources in use; idle(0) runs the
     * work the click posts without moving the clock.
     */
    private void tap(int label) {
        toggle(app.getString(label)).performClick();
        idle(0);
    }

    /** Swipes along the strip from one raw point to the other. */
    private void swipe(int fromX, int fromY, int toX, int toY) {
        // Both events share the same down time and the up comes 100 ms later with no move events
        // in between, so only the start and end points set the swipe's direction.
        long now = SystemClock.uptimeMillis();
        strip().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        strip().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        idle(600);
    }

    @Test
    public void swipeShowsTheBarThenThePanelAndBack() {
        startService();
        View bar = window(R.id.startButton);
        command(FTaskbarService.HIDE_TASKBAR);
        idle(600);
        // From (10,300) to (10,200) is an upward swipe of 100 px along a bottom bar.
        swipe(10, 300, 10, 200);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, panel().getVisibility());
        swipe(10, 300, 10, 200);
        assertEquals(View.VISIBLE, panel().getVisibility());
        // The ad is added when the panel opens and removed when it closes, so the group goes from
        // an AdView child to no children at all.
        ViewGroup ad = (ViewGroup) panel().findViewById(R.id.advLayout);
        assertTrue(ad.getChildAt(0) instanceof AdView);
        swipe(10, 200, 10, 300);
        assertEquals(View.GONE, panel().getVisibility());
        assertEquals(0, ad.getChildCount());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A downward swipe with the panel already closed hides the bar itself.
        swipe(10, 200, 10, 300);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void aLeftBarSwipesSidewaysAndHasNoBrightnessBar() {
        // With the bar on the LEFT the panel has no brightness bar and swipes run along x: 10 to
        // 100 opens the panel and 100 to 10 closes it.
        setting("position_taskbar", "LEFT");
        startService();
        assertNull(panel().findViewById(R.id.brightnessBar));
        swipe(10, 300, 100, 300);
        assertEquals(View.VISIBLE, panel().getVisibility());
        swipe(100, 300, 10, 300);
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test
    public void togglesSwitchWifiBluetoothSoundAndRotation() {
        startService();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        wifi.setWifiEnabled(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Reloading after wifi is turned on and the ringer is set to normal makes the toggles
        // start from that known state.
        command(FTaskbarService.RELOAD_TOGGLES);
        idle(0);
        // A second tap without a panel refresh switches back.
        tap(R.string.wifi_toggle_text);
        assertFalse(wifi.isWifiEnabled());
        tap(R.string.wifi_toggle_text);
        assertTrue(wifi.isWifiEnabled());
        tap(R.string.bluetooth_toggle_text);
        assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
        tap(R.string.bluetooth_toggle_text);
        assertFalse(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
        tap(R.string.airplane_toggle_text);
        Intent airplane = lastBroadcast();
        // Airplane mode is switched by broadcast, so the test checks the action and a state extra
        // of true rather than a setting.
        assertEquals("android.intent.action.AIRPLANE_MODE", airplane.getAction());
        assertTrue(airplane.getBooleanExtra("state", false));
        // Sound and vibrate are separate toggles: the sound tap moves normal to vibrate, then the
        // vibrate tap moves vibrate to silent.
        tap(R.string.sound_toggle_text);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        tap(R.string.vibrate_toggle_text);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        tap(R.string.auto_rotation_toggle_text);
        // The default of 0 means a missing setting fails the check, so the tap must have written
        // 1.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        tap(R.string.gps_toggle_text);
        // GPS and all-settings only open settings screens; they change no state here.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity().getAction());
        tap(R.string.all_settings_toggle_text);
        assertEquals(Settings.ACTION_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void lockAsksForDeviceAdminThenLocks() {
        startService();
        // Without device admin the lock toggle opens AdminActivity, which on setup requests admin
        // for LockAdminReceiver and then finishes itself.
        tap(R.string.lock_toggle_text);
        Intent admin = nextActivity();
        assertEquals(AdminActivity.class.getName(), target(admin));
        AdminActivity screen = Robolectric.buildActivity(AdminActivity.class, admin).setup().get();
        Intent request = nextActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(new ComponentName(app, LockAdminReceiver.class), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(screen.isFinishing());

        // After the admin-enabled broadcast reaches LockAdminReceiver, the same toggle locks the
        // keyguard directly instead of asking again.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(new ComponentName(app, LockAdminReceiver.class)));
        idle(0);
        tap(R.string.lock_toggle_text);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void flashlightToggleOpensAndClosesTheFlashlight() {
        // Camera and flash features are declared, and a camera is given torch among its flash
        // modes with the flash off; it is released before the service starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("flash-mode-values", "off,torch");
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        camera.release();
        startService();
        tap(R.string.flashlight_toggle_text);
        Intent flash = nextActivity();
        assertEquals(FlashlightActivity.class.getName(), target(flash));
        // Building the launched FlashlightActivity is what turns the torch on; the idle lets its
        // posted work run.
        FlashlightActivity screen = Robolectric.buildActivity(FlashlightActivity.class, flash).setup().get();
        idle(0);
        // A panel refresh while the light is on keeps the camera that holds the torch.
        command(FTaskbarService.RELOAD_TOGGLES);
        idle(0);
        // The private camera field of FTaskbarService.toggles is read by reflection to confirm the
        // reload kept the camera that is in torch mode.
        Camera torch = ReflectionHelpers.getField(FTaskbarService.toggles, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch.getParameters().getFlashMode());
        // A second tap while the light is on finishes the flashlight screen.
        tap(R.string.flashlight_toggle_text);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void brightnessBarOpensTheBrightnessScreen() {
        startService();
        SeekBar brightness = (SeekBar) panel().findViewById(R.id.brightnessBar);
        brightness.setProgress(200);
        // No real touch occurs, so the listener's stop callback is called directly; the launched
        // intent carries the progress, 200, under "B".
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        Intent screen = nextActivity();
        assertEquals(BrightnessActivity.class.getName(), target(screen));
        assertEquals(200, screen.getIntExtra("B", -1));
    }
}
