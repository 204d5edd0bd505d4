/*
 * Covers the settings activity, which shows one of seven preference screens, numbered 0 to 6,
 * chosen by the integer extra "SETTING". Tests open screens directly and tap preferences through
 * the list as a user would. They check started intents, stored preferences, copied image files,
 * the banner view and the action codes sent. Screen 0 is home: its first visit copies default
 * images into the app's temp folder and stores defaults, and back there disables the banner on a
 * background task. Screen 2 hands an image through the preview and explorer activities and back
 * again as results.
 */
package com.bravelia.feathertaskbarfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.Host;
import com.bravelia.feathertaskbarfree.R;
import com.bravelia.feathertaskbarfree.classes.FileManager;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivityTest extends Host {

    /**
     * These preference keys are filled on the first visit with paths to PNG copies in the temp
     * folder, each named after its key plus ".png".
     */
    private static final String[] DEFAULT_IMAGES = {"normal_button_image", "pressed_button_image", "user_image",
            "taskbar_top_image", "taskbar_bottom_image", "taskbar_left_image", "taskbar_right_image"};

    /**
     * The full create-to-resume setup runs here, so any first-visit work done in those callbacks
     * has finished by the time this returns.
     */
    private SettingsActivity open(int screen) {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("SETTING", screen)).setup().get();
    }

    /** Taps the preference with this key as the user would, through the list. */
    private void tap(SettingsActivity settings, String key) {
        // Going through performItemClick on the ListView drives the preference screen's own click
        // handling.
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            // getItem returns Object, so the item is type-checked before the cast and key
            // comparison.
            if (adapter.getItem(position) instanceof Preference && key.equals(((Preference) adapter.getItem(position)).getKey())) {
                list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
                // idle(0) runs work the click posted to the main looper before the caller checks
                // the results.
                idle(0);
                return;
            }
        }
        // A key that no row carries fails the test instead of letting it pass without a tap.
        throw new AssertionError("no preference " + key);
    }

    /**
     * Returns null when the key is unset.
     */
    private String string(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    @Test
    public void firstVisitCopiesTheDefaultImagesAndStartsTheTaskbar() {
        SettingsActivity home = open(0);
        String temp = new FileManager(app).getTempDirectory();
        // The temp folder path is external storage, then the app name, then "temp".
        assertEquals(Environment.getExternalStorageDirectory() + "/" + app.getString(R.string.app_name) + "/temp", temp);
        for (String key : DEFAULT_IMAGES) {
            assertEquals(temp + "/" + key + ".png", string(key));
            // Decoding each copy shows that a real image was written, not only that a path was
            // stored.
            Bitmap copy = BitmapFactory.decodeFile(string(key));
            assertNotNull(key, copy);
        }
        assertEquals(0xd8007a8e, PreferenceManager.getDefaultSharedPreferences(app).getInt("custom_color", 0));
        // With the taskbar enabled, the first visit sends exactly one code, 0.
        assertEquals(Arrays.asList(0), sentActions());
        // The marker "defaut_alert" is read with a fallback of true, so false proves the first
        // visit stored it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("defaut_alert", true));
        assertTrue(((ViewGroup) home.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);

        // A later visit keeps the user's images and hides a running bar instead.
        setting("normal_button_image", "/sdcard/mine.png");
        // With the service marked running and the marker already stored, the second visit keeps
        // the user's path and sends code 2 twice.
        FTaskbarService.IS_RUNNING = true;
        open(0);
        assertEquals("/sdcard/mine.png", string("normal_button_image"));
        assertEquals(Arrays.asList(2, 2), sentActions());
    }

    @Test
    public void aFirstVisitWithTheTaskbarOffCopiesTheDefaultsOnce() {
        // The taskbar is off before the first visit here, yet the second visit must still treat
        // the first as done and must not overwrite the user's image.
        setting("enable_taskbar", false);
        open(0);
        setting("normal_button_image", "/sdcard/mine.png");
        open(0);
        assertEquals("/sdcard/mine.png", string("normal_button_image"));
    }

    @Test
    public void taskbarSwitchStartsOrStopsTheTaskbar() {
        SettingsActivity home = open(0);
        // Discards the code from the first visit so that only the switch taps are counted.
        sentActions();
        tap(home, "enable_taskbar");
        // Turning the switch off starts MainActivity with A=0, the stop command that
        // MainActivityTest covers.
        Intent stop = nextActivity();
        assertEquals(MainActivity.class.getName(), target(stop));
        assertEquals(0, stop.getIntExtra("A", -1));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_taskbar", true));
        tap(home, "enable_taskbar");
        assertEquals(Arrays.asList(0, 4), sentActions());
    }

    @Test
    public void entriesOpenTheirScreens() {
        SettingsActivity home = open(0);
        // Each entry starts another SettingsActivity. The loop records the requested screen number
        // and then opens that screen, so every sub-screen is built once.
        String[] keys = {"button_date_format_settings", "button_customization_settigs", "button_taskbar_settings",
                "button_other_settings", "button_help_and_about_settings"};
        List<Integer> screens = new ArrayList<>();
        for (String key : keys) {
            tap(home, key);
            Intent next = nextActivity();
            assertEquals(SettingsActivity.class.getName(), target(next));
            screens.add(next.getIntExtra("SETTING", -1));
            open(next.getIntExtra("SETTING", -1));
        }
        // Screen 3 is absent from this list because it is reached from the customization screen,
        // which is checked next.
        assertEquals(Arrays.asList(1, 2, 4, 5, 6), screens);

        SettingsActivity customization = open(2);
        tap(customization, "advanced_options");
        assertEquals(3, nextActivity().getIntExtra("SETTING", -1));
        SettingsActivity advanced = open(3);
        assertFalse(advanced.findPreference("power_button_category").isEnabled());
        assertNotNull(advanced.findPreference("wifi_on_image").getIcon());

        SettingsActivity taskbar = open(4);
        List<String> lists = new ArrayList<>();
        // Each reorder entry opens EditItemsActivity, naming the list to edit in the string extra
        // "I".
        for (String key : new String[]{"reorder_menu", "reorder_side", "reorder_pins", "reorder_toggles"}) {
            tap(taskbar, key);
            Intent edit = nextActivity();
            assertEquals(EditItemsActivity.class.getName(), target(edit));
            lists.add(edit.getStringExtra("I"));
        }
        assertEquals(Arrays.asList("MENU", "SIDE", "PINS", "TOGGLES"), lists);

        SettingsActivity help = open(6);
        tap(help, "about_button");
        assertEquals(AboutActivity.class.getName(), target(nextActivity()));
        tap(help, "tutorial_button");
        Intent tutorial = nextActivity();
        assertEquals(TutorialActivity.class.getName(), target(tutorial));
        // The help screen opens the tutorial with TYPE 1, the variant that only closes, as
        // TutorialActivityTest shows.
        assertEquals(1, tutorial.getIntExtra("TYPE", -1));
    }

    @Test
    public void everySettingTheCodeReadsIsOnAScreenWithTheCodesDefault() {
        // Opening screens 0 through 6 lets each store its declared defaults. The reads below then
        // use the opposite fallback, so a key passes only if some screen actually stored the
        // expected value.
        for (int screen = 0; screen <= 6; screen++) {
            open(screen);
        }
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String[] on = {"adjust_with_keyboard_check", "auto_slide_check", "auto_start_check", "enable_taskbar",
                "fade_effect_bar_check", "fade_effect_button_check", "resize_on_rotate_check", "show_date_area_check",
                "show_date_check", "show_home_button_check", "show_icon_app_button_check", "show_on_click_on_check",
                "show_power_button_check", "show_time_check"};
        for (String key : on) {
            assertTrue(key, prefs.getBoolean(key, false));
        }
        for (String key : new String[]{"auto_hide_check", "hide_on_open_app_check"}) {
            assertFalse(key, prefs.getBoolean(key, true));
        }
        // The time and date formats are compared with string resources; the other values are
        // literals.
        String[][] strings = {{"position_taskbar", "BOTTOM"}, {"app_button_size", "40;60"}, {"clear_area_size", "25;200"},
                {"menu_effect_in", "4"}, {"menu_effect_out", "5"}, {"speed_menu_effect_in", "200"}, {"speed_menu_effect_out", "200"},
                {"speed_show", "500"}, {"speed_hide", "500"}, {"speed_button_press", "500"}, {"speed_button_up", "500"},
                {"time_format", app.getString(R.string.time_format)}, {"date_format", app.getString(R.string.date_format)}};
        for (String[] setting : strings) {
            assertEquals(setting[0], setting[1], prefs.getString(setting[0], null));
        }
    }

    @Test
    public void updateOpensTheStoreOrElseTheWebPage() {
        SettingsActivity home = open(0);
        tap(home, "button_update");
        // With no checks on resolution, the update entry starts its store details intent as is.
        assertEquals(Uri.parse("market://details?id=com.bravelia.feathertaskbar"), nextActivity().getData());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bravelia.feathertaskbar"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // checkActivities(true) makes starting an unresolvable intent throw, as on a device. The
        // store intent now fails, and the entry falls back to the web page, which the registered
        // browser can handle.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        tap(home, "button_update");
        assertEquals(web.getData(), nextActivity().getData());
    }

    @Test
    public void backOnASubScreenRemovesTheBannerAndCloses() {
        SettingsActivity other = open(5);
        ViewGroup ad = (ViewGroup) other.findViewById(R.id.adLayout);
        // Sub-screens also hold a single banner view in adLayout.
        assertEquals(1, ad.getChildCount());
        other.onBackPressed();
        // idle(0) runs any posted work before the layout and finishing state are checked.
        idle(0);
        assertEquals(0, ad.getChildCount());
        assertTrue(other.isFinishing());
    }

    // Back on the home screen ends the process once the banner is gone; the test stops before that.
    @Test
    public void backOnHomeDisablesTheBannerBeforeExiting() {
        SettingsActivity home = open(0);
        AdView banner = (AdView) ((ViewGroup) home.findViewById(R.id.adLayout)).getChildAt(0);
        List<Runnable> background = new ArrayList<>();
        // overrideExecutor captures the task that back schedules instead of running it, so the
        // test decides when it runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        home.onBackPressed();
        // Back queues exactly one background task and has not finished the activity at this point.
        assertEquals(1, background.size());
        // Only the background task is run and nothing posted afterwards is idled, so the activity
        // is still not finishing.
        background.get(0).run();
        assertFalse(banner.isEnabled());
        assertFalse(home.isFinishing());
    }

    @Test
    public void anImageIsPickedPreviewedSavedAndReset() throws Exception {
        // Screen 0's first-visit setup runs before the customization screen is used.
        open(0);
        SettingsActivity customization = open(2);
        tap(customization, "user_image");
        // The image entry starts the preview for a result and passes its preference key in the
        // extra "KEY".
        Intent previewIntent = shadowOf(customization).getNextStartedActivityForResult().intent;
        assertEquals(ImagePreviewActivity.class.getName(), target(previewIntent));
        assertEquals("user_image", previewIntent.getStringExtra("KEY"));

        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, previewIntent).setup().get();
        preview.findViewById(R.id.findButton).performClick();
        Intent explorer = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(ExplorerActivity.class.getName(), target(explorer));
        // The explorer is limited to four image extensions and is rooted at external storage.
        assertEquals(Arrays.asList("jpg", "png", "bmp", "gif"), Arrays.asList(explorer.getStringArrayExtra("FILTER")));
        assertEquals(Environment.getExternalStorageDirectory().toString(), explorer.getStringExtra("ROOT"));

        File picked = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 400 by 300 JPEG is written so that the preview has something it can decode.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning the explorer's result puts the chosen path into the preview, which then shows
        // a drawable.
        shadowOf(preview).receiveResult(explorer, Activity.RESULT_OK, new Intent().putExtra("FILE_NAME", picked.getPath()));
        assertNotNull(((android.widget.ImageView) preview.findViewById(R.id.imageView)).getDrawable());
        // Done returns RESULT_OK with the same path under "FILE_NAME".
        preview.findViewById(R.id.doneButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        Intent result = shadowOf(preview).getResultIntent();
        assertEquals(picked.getPath(), result.getStringExtra("FILE_NAME"));

        Preference preference = customization.findPreference("user_image");
        // Handing that result to the settings screen writes the picture into the temp folder as
        // user_image.jpg and stores that path. The decoded header reports PNG bytes, and the
        // preference icon comes out 50 pixels wide.
        shadowOf(customization).receiveResult(previewIntent, Activity.RESULT_OK, result);
        File saved = new File(new FileManager(app).getTempDirectory(), "user_image.jpg");
        assertEquals(saved.getAbsolutePath(), string("user_image"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, which is enough for the MIME type without
        // loading the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), options);
        assertEquals("image/png", options.outMimeType);
        assertEquals(50, preference.getIcon().getIntrinsicWidth());

        preview = Robolectric.buildActivity(ImagePreviewActivity.class, previewIntent).setup().get();
        // Reset followed by done returns a result that sets the preference to an empty string and
        // deletes the saved file.
        preview.findViewById(R.id.resetButton).performClick();
        preview.findViewById(R.id.doneButton).performClick();
        shadowOf(customization).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertEquals("", string("user_image"));
        assertFalse(saved.exists());
    }
}
