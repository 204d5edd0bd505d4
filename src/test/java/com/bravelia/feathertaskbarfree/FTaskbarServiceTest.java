/*
 * Drives FTaskbarService through the Host helpers. Each test sets preferences, savedata rows,
 * installed packages or running tasks first, then starts the service. It sends commands as the A
 * extra of onStartCommand and idles the main looper so that posted and delayed work runs. It then
 * inspects the windows the service added, each found by a view id it contains. Every test begins
 * from the static state Host resets, so tests do not depend on their order.
 */
package com.bravelia.feathertaskbarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.activities.SettingsActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.Date;

/** The taskbar service's start and the commands it takes. */
public class FTaskbarServiceTest extends Host {

    /**
     * The windows these tests inspect are expected to carry WindowManager.LayoutParams, so
     * gravity, position, alpha and size can be read; any other params type would fail the cast.
     */
    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    @Test
    public void startShowsTheBarWithClockMenuTogglesAndNotification() {
        install("com.example.clock", "Clock");
        // Marking the clock as running before the start is what should put one button, tagged with
        // its package, in the bar's apps row.
        running("com.example.clock");
        startService();
        assertTrue(FTaskbarService.IS_RUNNING);
        View bar = window(R.id.startButton);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // startService has already idled 600 ms, so the slide-in is expected to have finished: y
        // is back to 0 and alpha is fully 1.
        assertEquals(0, params(bar).y);
        assertEquals(1f, params(bar).alpha, 0f);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, params(bar).gravity);
        assertTrue(bar.findViewById(R.id.appButtons) instanceof HorizontalScrollView);
        // The menu and toggles windows are already added at start but stay hidden until they are
        // asked for.
        assertEquals(View.GONE, window(R.id.appItems).getVisibility());
        assertEquals(View.GONE, window(R.id.togglesLayout).getVisibility());

        // One second of idling lets the scheduled clock update run, so dateView holds text by the
        // time it is read.
        idle(1000);
        // The expected text is the time format, a newline, then the date format, built from the
        // app's own strings and applied to the current Date.
        String clock = DateFormat.format(app.getString(R.string.time_format) + "\n" + app.getString(R.string.date_format), new Date()).toString();
        assertEquals(clock, ((TextView) bar.findViewById(R.id.dateView)).getText().toString());
        ViewGroup apps = (ViewGroup) bar.findViewById(R.id.apps);
        assertEquals(1, apps.getChildCount());
        assertEquals("com.example.clock", apps.getChildAt(0).getTag());

        // The service is expected to run in the foreground with an ongoing notification whose tap
        // opens SettingsActivity with SETTING 0.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name_long), shadowOf(notification).getContentTitle().toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent settings = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), target(settings));
        assertEquals(0, settings.getIntExtra("SETTING", -1));
    }

    @Test
    public void destroyReleasesTheWindowsObserversReceiverAndTick() {
        startService();
        // The receivers are counted before destroy, so the check is that exactly one goes away,
        // whatever else the app has registered.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        service.onDestroy();
        assertTrue(windows().isEmpty());
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS)).isEmpty());
        assertFalse(FTaskbarService.IS_RUNNING);
        // After ten seconds of idling, Duration.ZERO as the next task time means nothing is left
        // queued, so the tick no longer reschedules itself.
        idle(10000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void settingsChangeTheBar() {
        // A LEFT position turns the bar vertical, which the test sees as a ScrollView instead of a
        // HorizontalScrollView, with CENTER_VERTICAL | LEFT gravity.
        setting("position_taskbar", "LEFT");
        setting("show_home_button_check", false);
        setting("show_date_area_check", false);
        setting("show_time_check", false);
        setting("date_format", "yyyy");
        // Read as height;width: 30 becomes the strip's height and 300 its width, as the asserts
        // below show.
        setting("clear_area_size", "30;300");
        startService();
        View bar = window(R.id.startButton);
        assertTrue(bar.findViewById(R.id.appButtons) instanceof ScrollView);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.LEFT, params(bar).gravity);
        assertEquals(0, params(bar).x);
        assertEquals(View.GONE, bar.findViewById(R.id.homeButton).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.date_area).getVisibility());
        idle(1000);
        // With show_time_check off the time part is empty, so the text starts with the newline and
        // ends with the year from the "yyyy" format.
        assertEquals("\n" + DateFormat.format("yyyy", new Date()), ((TextView) bar.findViewById(R.id.dateView)).getText().toString());
        View strip = strip();
        assertEquals(300, params(strip).width);
        assertEquals(30, params(strip).height);
    }

    @Test
    public void commandsShowAndHideTheBarMenuAndToggles() {
        // Effect ids 0 and 1 are used for showing and hiding; the bar changes need 600 ms of
        // idling, while the menu is checked at once after each command.
        setting("menu_effect_in", "0");
        setting("menu_effect_out", "1");
        startService();
        View bar = window(R.id.startButton);
        command(FTaskbarService.HIDE_TASKBAR);
        idle(600);
        assertEquals(View.GONE, bar.getVisibility());
        command(FTaskbarService.SHOW_TASKBAR);
        idle(600);
        assertEquals(View.VISIBLE, bar.getVisibility());
        command(FTaskbarService.SHOW_MENU);
        assertEquals(View.VISIBLE, window(R.id.appItems).getVisibility());
        command(FTaskbarService.HIDE_MENU);
        assertEquals(View.GONE, window(R.id.appItems).getVisibility());
    }

    @Test
    public void reloadCommandsReadTheTablesAndSettings() {
        install("com.example.clock", "Clock");
        install("com.example.mail", "Mail");
        startService();
        // The rows are written after the start, so only the RELOAD commands below can bring them
        // into the lists.
        rows("menuapps", "com.example.clock");
        rows("sidebuttons", "com.example.mail");
        rows("pins", "com.example.mail");
        command(FTaskbarService.RELOAD_MENU);
        command(FTaskbarService.RELOAD_SIDE);
        command(FTaskbarService.RELOAD_PINS);
        idle(0);
        View menu = window(R.id.appItems);
        ViewGroup pinned = (ViewGroup) menu.findViewById(R.id.pinapps);
        assertEquals("com.example.clock", pinned.getChildAt(0).getTag());
        ViewGroup side = (ViewGroup) menu.findViewById(R.id.sideButtonsList);
        // The side list keeps one built-in entry at index 0, so the mail row from the table lands
        // at index 1.
        assertEquals(2, side.getChildCount());
        assertEquals("com.example.mail", side.getChildAt(1).getTag());
        ViewGroup apps = (ViewGroup) window(R.id.startButton).findViewById(R.id.apps);
        assertEquals("com.example.mail", apps.getChildAt(0).getTag());

        // The all-apps list is filled only by RELOAD_ICONS: two installed apps give two rows, with
        // the clock first.
        command(FTaskbarService.RELOAD_ICONS);
        idle(0);
        ViewGroup all = (ViewGroup) menu.findViewById(R.id.allapps);
        assertEquals(2, all.getChildCount());
        assertEquals("com.example.clock", all.getChildAt(0).getTag());

        ViewGroup toggles = (ViewGroup) window(R.id.togglesLayout).findViewById(R.id.togglesLayout);
        // With the default order, ten toggle views are shown.
        assertEquals(10, toggles.getChildCount());
        // Entries are name#flag separated by ';'. Here gps has 1 and wifi has 0, and only the gps
        // toggle is expected to remain.
        setting("toggles_order", "gps#1;wifi#0;");
        command(FTaskbarService.RELOAD_TOGGLES);
        idle(0);
        assertEquals(1, toggles.getChildCount());
        assertEquals(app.getString(R.string.gps_toggle_text), ((TextView) toggles.getChildAt(0).findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void anUnreadableToggleOrderFallsBackToTheDefault() {
        // An order string without name#flag entries is expected to be replaced: the default is
        // written back to preferences and toggles are still built.
        setting("toggles_order", "garbage");
        startService();
        assertEquals("wifi#1;blue#1;sync#1;airplane#1;gps#1;data#1;rota#1;sound#1;sett#1;lock#1;flash#1;",
                android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("toggles_order", ""));
        assertNotNull(window(R.id.togglesLayout));
        assertFalse(((ViewGroup) window(R.id.togglesLayout).findViewById(R.id.togglesLayout)).getChildCount() == 0);
    }
}
