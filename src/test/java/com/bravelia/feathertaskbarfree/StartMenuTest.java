/*
 * Covers the start menu window: its open and close effects, the pinned, recent and all-apps lists,
 * search and side buttons, and the long-press options for pinning and shortcuts. It also covers
 * the power entry, which is shown only when su is found. Tests open the menu with the bar's start
 * button, waiting 600 ms for effects, and choose popup options through Host.option. Pin limits are
 * checked by filling the static lists directly, and root commands are checked through the log that
 * the copied su writes.
 */
package com.bravelia.feathertaskbarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.activities.SearchActivity;
import com.bravelia.feathertaskbarfree.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The start menu and its power entry. */
public class StartMenuTest extends Host {

    private View menu() {
        return window(R.id.appItems);
    }

    /**
     * Looks up a child layout of the menu window by id.
     */
    private ViewGroup list(int id) {
        return (ViewGroup) menu().findViewById(id);
    }

    /**
     * A tap on the bar's start button toggles the menu; the 600 ms wait covers the effect.
     */
    private void startButton() {
        window(R.id.startButton).findViewById(R.id.startButton).performClick();
        idle(600);
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.label)).getText().toString();
    }

    @Test
    public void opensAndClosesWithEachEffect() {
        startService();
        // The first child of mainLayout is the content the effects animate.
        View content = ((ViewGroup) menu().findViewById(R.id.mainLayout)).getChildAt(0);
        // The last pair opens with no effect after a ripple close.
        for (String[] effect : new String[][]{{"0", "1"}, {"2", "3"}, {"4", "5"}, {"0", "1"}}) {
            setting("menu_effect_in", effect[0]);
            setting("menu_effect_out", effect[1]);
            startButton();
            assertEquals(effect[0], View.VISIBLE, menu().getVisibility());
            assertEquals(effect[0], View.VISIBLE, content.getVisibility());
            startButton();
            assertEquals(effect[1], View.GONE, menu().getVisibility());
        }
        // Effect speeds are milliseconds at any density.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        setting("menu_effect_in", "2");
        setting("speed_menu_effect_in", "300");
        // No idling happens before the check, so the animation just set on the content is the one
        // being read.
        window(R.id.startButton).findViewById(R.id.startButton).performClick();
        assertEquals(300, content.getAnimation().getDuration());
    }

    @Test
    public void showsPinnedRecentAndAllAppsAndAnItemOpensItsApp() {
        install("com.example.clock", "Clock");
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        rows("menuapps", "com.example.maps");
        // Mail and Maps are both recent, but Maps is pinned, so the recent list is expected to
        // show only Mail.
        ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
        recent.baseIntent = new Intent().setComponent(new ComponentName("com.example.mail", "com.example.mail.Main"));
        ActivityManager.RecentTaskInfo pinnedRecent = new ActivityManager.RecentTaskInfo();
        pinnedRecent.baseIntent = new Intent().setComponent(new ComponentName("com.example.maps", "com.example.maps.Main"));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Arrays.asList(recent, pinnedRecent));
        startService();
        startButton();
        assertEquals("Maps", label(list(R.id.pinapps).getChildAt(0)));
        assertEquals(1, list(R.id.recentapps).getChildCount());
        assertEquals("Mail", label(list(R.id.recentapps).getChildAt(0)));

        // The all-apps list is filled only after RELOAD_ICONS.
        command(FTaskbarService.RELOAD_ICONS);
        idle(0);
        // The first child of belowLayout switches between the pinned and all-apps lists, and its
        // label swaps between show-all and back.
        View showAll = list(R.id.belowLayout).getChildAt(0);
        showAll.performClick();
        assertEquals(View.VISIBLE, list(R.id.allapps).getVisibility());
        assertEquals(View.GONE, list(R.id.pinapps).getVisibility());
        assertEquals(app.getString(R.string.button_back_label), label(showAll));
        List<String> all = new ArrayList<>();
        for (int i = 0; i < list(R.id.allapps).getChildCount(); i++) all.add(label(list(R.id.allapps).getChildAt(i)));
        assertEquals(Arrays.asList("Clock", "Mail", "Maps"), all);
        showAll.performClick();
        assertEquals(View.GONE, list(R.id.allapps).getVisibility());
        assertEquals(app.getString(R.string.button_show_all_label), label(showAll));

        // Opening a pinned item starts its app, and after the effect time the menu is closed.
        list(R.id.pinapps).getChildAt(0).performClick();
        idle(600);
        assertEquals("com.example.maps", nextActivity().getComponent().getPackageName());
        assertEquals(View.GONE, menu().getVisibility());
    }

    @Test
    public void searchSettingsAndSideButtons() {
        install("com.example.mail", "Mail");
        rows("sidebuttons", "com.example.mail");
        startService();
        startButton();
        // The second child of belowLayout opens SearchActivity, and the bar is hidden afterwards.
        list(R.id.belowLayout).getChildAt(1).performClick();
        assertEquals(SearchActivity.class.getName(), target(nextActivity()));
        idle(600);
        assertEquals(View.GONE, window(R.id.startButton).getVisibility());

        // The bar has to be shown again before the start button can be pressed.
        command(FTaskbarService.SHOW_TASKBAR);
        idle(600);
        startButton();
        // Side entry 0 is the built-in settings button, which opens SettingsActivity with SETTING
        // 0.
        list(R.id.sideButtonsList).getChildAt(0).performClick();
        Intent settings = nextActivity();
        assertEquals(SettingsActivity.class.getName(), target(settings));
        assertEquals(0, settings.getIntExtra("SETTING", -1));
        idle(600);
        assertEquals(View.GONE, menu().getVisibility());

        startButton();
        assertEquals("Mail", label(list(R.id.sideButtonsList).getChildAt(1)));
        list(R.id.sideButtonsList).getChildAt(1).performClick();
        assertEquals("com.example.mail", nextActivity().getComponent().getPackageName());
    }

    @Test
    public void aSideButtonOffersItsAppsShortcut() {
        install("com.example.mail", "Mail");
        rows("sidebuttons", "com.example.mail");
        startService();
        startButton();
        // Option 1 of a side button sends the launcher's INSTALL_SHORTCUT broadcast for that app,
        // and the first item of its popup is visible.
        PopupMenu popup = option(list(R.id.sideButtonsList).getChildAt(1), R.id.option1);
        assertTrue(popup.getMenu().getItem(0).isVisible());
        Intent shortcut = lastBroadcast();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Mail", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("com.example.mail", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getPackageName());
    }

    @Test
    public void aTouchOutsideClosesTheMenu() {
        startService();
        startButton();
        View outside = null;
        for (View window : windows()) {
            // The outside catcher is a bare, non-ViewGroup window as wide as the screen; the loop
            // keeps the last such window it finds.
            if (!(window instanceof ViewGroup) && window.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
                outside = window;
            }
        }
        outside.performClick();
        idle(600);
        assertEquals(View.GONE, menu().getVisibility());
        assertEquals(View.GONE, outside.getVisibility());
    }

    @Test
    public void longPressPinsToMenuSideAndTaskbarUpToThree() {
        install("com.example.clock", "Clock");
        startService();
        command(FTaskbarService.RELOAD_ICONS);
        startButton();
        View clock = list(R.id.allapps).getChildAt(0);
        // Option 5 pins to the menu, option 2 to the side buttons and option 3 to the bar; each
        // adds the package to its own table.
        option(clock, R.id.option5);
        option(clock, R.id.option2);
        option(clock, R.id.option3);
        assertEquals(Arrays.asList("com.example.clock"), table("menuapps"));
        assertEquals(Arrays.asList("com.example.clock"), table("sidebuttons"));
        assertEquals(Arrays.asList("com.example.clock"), table("pins"));
        assertEquals("Clock", label(list(R.id.pinapps).getChildAt(0)));
        assertEquals("com.example.clock", list(R.id.sideButtonsList).getChildAt(1).getTag());
        // The bar's apps row is updated only after idling.
        idle(0);
        assertEquals("com.example.clock", ((ViewGroup) window(R.id.startButton).findViewById(R.id.apps)).getChildAt(0).getTag());

        // The first shortcut shows an explanatory alert and sets shortcut_alert to false, so the
        // alert is not shown again.
        option(clock, R.id.option1);
        assertEquals(app.getString(R.string.shortcut_msg_alert), alertMessage());
        Intent shortcut = lastBroadcast();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Clock", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("shortcut_alert", true));

        // Once the app is pinned, option 5's title reads as unpin, and choosing it removes the
        // row.
        PopupMenu popup = option(clock, R.id.option5);
        assertEquals(app.getString(R.string.unpin_of_menu_option), popup.getMenu().getItem(4).getTitle().toString());
        assertEquals(Collections.emptyList(), table("menuapps"));

        option(clock, R.id.option2);
        assertEquals(Collections.emptyList(), table("sidebuttons"));
        // Only the built-in settings entry is left in the side list.
        assertEquals(1, list(R.id.sideButtonsList).getChildCount());

        // With three names already in the list, the next pin is refused with a warning and no row
        // is written.
        FTaskbarService.menuapps.addAll(Arrays.asList("a", "b", "c"));
        option(clock, R.id.option5);
        assertEquals(app.getString(R.string.limit_menu_apps_msg_warning), alertMessage());
        FTaskbarService.sidebuttons.addAll(Arrays.asList("a", "b", "c"));
        option(clock, R.id.option2);
        assertEquals(app.getString(R.string.limit_side_apps_msg_warning), alertMessage());
        assertEquals(Collections.emptyList(), table("menuapps"));
        assertEquals(Collections.emptyList(), table("sidebuttons"));
    }

    private void power(int option) {
        // The third child of rightPanel is the power entry; its popup is expected to hide item 10
        // and show item 11.
        list(R.id.rightPanel).getChildAt(2).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(popup.getMenu().getItem(10).isVisible());
        assertTrue(popup.getMenu().getItem(11).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(option));
        idle(0);
    }

    @Test
    public void powerEntryIsHiddenWithoutRoot() {
        startService();
        // Without an su that can execute, the power entry stays hidden.
        assertEquals(View.GONE, list(R.id.rightPanel).getChildAt(2).getVisibility());
    }

    @Test
    public void powerOffAndRestartGoThroughSuAfterConfirmation() throws Exception {
        // su has to be in place before the start, so the service finds it when it builds the menu.
        File device = rootedDevice();
        startService();
        startButton();
        assertEquals(View.VISIBLE, list(R.id.rightPanel).getChildAt(2).getVisibility());
        File log = new File(device, "su.log");

        power(R.id.option12);
        assertEquals(app.getString(R.string.power_off_msg_warning), alertMessage());
        // The neutral answer runs no command, since the log file never appears, and it stores
        // root_alert as true.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(log.exists());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("root_alert", false));

        startButton();
        power(R.id.option12);
        answer(DialogInterface.BUTTON_POSITIVE);
        startButton();
        power(R.id.option13);
        assertEquals(app.getString(R.string.restart_msg_warning), alertMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The copied su logs each command it is given, so this checks that power off and restart
        // each ran once, in that order.
        assertEquals(Arrays.asList("reboot -p", "reboot"), Files.readAllLines(log.toPath()));
    }
}
