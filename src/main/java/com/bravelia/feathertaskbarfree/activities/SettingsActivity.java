/*
 * Builds one of seven preference screens, chosen by the integer extra SETTING: 0 home, 1 date and
 * time format, 2 customization, 3 advanced customization, 4 taskbar, 5 other, 6 help and about.
 * Each sub-screen is a new instance of this same activity, started by a click listener on the home
 * or customization screen. While a screen is open, a running taskbar is told to hide and an ad is
 * added. Image preferences launch a child activity for a result; onActivityResult reads the action
 * and settingkey fields, set before that launch, to save a PNG copy of the picked file and store
 * its path under the key.
 */
package com.bravelia.feathertaskbarfree.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.R;
import com.bravelia.feathertaskbarfree.classes.Adversing;
import com.bravelia.feathertaskbarfree.classes.FileManager;
import com.bravelia.feathertaskbarfree.classes.Framework;
import com.bravelia.feathertaskbarfree.classes.Root;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsActivity extends PreferenceActivity {

    //Action code
    private final int REQUEST_OPEN = 1;
    //Last opened directory
    static String LAST_DIR = "";
    //User defined classes
    private Framework fmk;
    /**
     * Created in onCreate only when the intent is non-null. onBackPressed relies on it.
     */
    private Adversing adv;
    /**
     * Built in the field initializer with this activity as its argument, so it exists before
     * onCreate runs.
     */
    private FileManager fileManager = new FileManager(this);
    private Root root = new Root();
    //Action strings
    private String action, settingkey;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Framework is created before the saved state is read, because every branch below uses it.
        super.onCreate(savedInstanceState);

        fmk = new Framework(this);
        // Restoring action and settingkey lets a result that arrives after the screen was
        // recreated still be routed to the right setting.
        if (savedInstanceState != null) {
            action = savedInstanceState.getString("ACTION");
            settingkey = savedInstanceState.getString("SETTING_KEY");
        }

        /** Horrible hack to keep the list and root paddings after setContentView */
        ListView list = (ListView) findViewById(android.R.id.list);
        // The list and its parent exist here because PreferenceActivity sets its own layout in
        // super.onCreate. Their paddings are read now, because setContentView below replaces both
        // views.
        View rootview = (View) list.getParent();
        int ltop = list.getPaddingTop();
        int lbottom = list.getPaddingBottom();
        int lleft = list.getPaddingLeft();
        int lright = list.getPaddingRight();
        int rtop = rootview.getPaddingTop();
        int rbottom = rootview.getPaddingBottom();
        int rleft = rootview.getPaddingLeft();
        int rright = rootview.getPaddingRight();
        // ad_layout must contain a ListView with the id android.R.id.list, or the lookup on the
        // next line returns null and the padding copy fails.
        setContentView(R.layout.ad_layout);
        // The new list and its parent get the eight padding values read before the swap, so the
        // preference list keeps the spacing of the default layout.
        ListView contentList = (ListView) findViewById(android.R.id.list);
        contentList.setPadding(lleft, ltop, lright, lbottom); 
        View contentRootView = (View) contentList.getParent();
        contentRootView.setPadding(rleft, rtop, rright, rbottom);
        /** End horrible hack */

        if (getIntent() != null) {

            // The taskbar is hidden only when the service reports it is running, so no message is
            // sent to a stopped service.
            if (FTaskbarService.IS_RUNNING) {
                fmk.sendActionToFTaskbarService(FTaskbarService.HIDE_TASKBAR);
            }

            adv = new Adversing(this);
            adv.addAdv();

            // Without a SETTING extra, only the layout and the ad are set up and the screen shows
            // no preferences. A value outside 0 to 6 does the same.
            if (getIntent().hasExtra("SETTING")) {
                switch (getIntent().getIntExtra("SETTING", 0)) {
                    case 0:
                        addPreferencesFromResource(R.xml.home_settings);

                        // Both directories are created before the default images are copied into
                        // the temp directory below.
                        fileManager.createMainAppDirectoryIfNotExists();
                        fileManager.createTempDirectoryIfNotExists();

                        // The flag is written only when absent, so it is true on the very first
                        // visit and later holds whatever the block below leaves in it.
                        if (!fmk.getIfKeyExists("defaut_alert")) {
                            fmk.setBooleanSetting("defaut_alert", true);
                        }

                        // On a first visit this overwrites custom_color and all seven image settings
                        // with the bundled defaults in the temp directory.
                        if (fmk.getBooleanSetting("defaut_alert", true)) {

                            // Stored as the default for custom_color together with the image
                            // defaults.
                            fmk.setIntegerSetting("custom_color", 0xd8007a8e);

                            String assetkey [] = {"normal_button_image",
                                    "pressed_button_image",
                                    "user_image",
                                    "taskbar_top_image",
                                    "taskbar_bottom_image",
                                    "taskbar_left_image",
                                    "taskbar_right_image"};

                            // Each of the seven keys gets its bundled drawable copied into the
                            // temp directory. The file name stored for a key is read straight
                            // after its own copy, so these two calls must stay in this order and
                            // inside the same loop pass.
                            for(String key : assetkey) {
                                fileManager.copyDrawable(key, fileManager.getTempDirectory());
                                fmk.setStringSetting(key, fileManager.getLastDrawableFileName());
                            }
                        }

                        // enable_taskbar must exist in home_settings, or the cast and the listener
                        // setup fail with a null preference.
                        final SwitchPreference enabletaskbar = (SwitchPreference) findPreference("enable_taskbar");
                        enabletaskbar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // Returning true on the next lines lets the switch keep its new
                                // checked state. Turning it on shows the taskbar together with the
                                // HIDE_TOGGLES action.
                                if ((Boolean) newValue) {
                                    fmk.sendActionToFTaskbarService(FTaskbarService.SHOW_TASKBAR, FTaskbarService.HIDE_TOGGLES);
                                }
                                else {
                                    // Turning the switch off does not message the service. It
                                    // opens MainActivity with A set to STOP_SERVICE instead.
                                    Intent i = new Intent(SettingsActivity.this, MainActivity.class);
                                    i.putExtra("A", MainActivity.STOP_SERVICE);
                                    startActivity(i);
                                }
                                return true;
                            }
                        });

                        // The first visit clears defaut_alert, so the block above copies the defaults
                        // once, whether the taskbar switch is on or off.
                        if (enabletaskbar.isChecked()) {
                            // Trace: on a first visit with the switch on, the flag is still true,
                            // so the taskbar hidden earlier in onCreate is shown again and the
                            // flag is cleared. On every later visit with the switch on, the flag
                            // is false, so HIDE_TASKBAR is sent a second time.
                            if (fmk.getBooleanSetting("defaut_alert", false)) {
                                fmk.sendActionToFTaskbarService(FTaskbarService.SHOW_TASKBAR);
                                fmk.setBooleanSetting("defaut_alert", false);
                            }
                            else {
                                fmk.sendActionToFTaskbarService(FTaskbarService.HIDE_TASKBAR);
                            }
                        }
                        else {
                            // With the switch off, the flag is cleared without any message to the
                            // service.
                            fmk.setBooleanSetting("defaut_alert", false);
                        }

                        Preference update = findPreference("button_update");
                        update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // The market scheme opens the store app. If no activity handles
                                // it, the same page is opened as a web URL; that second start has
                                // no catch of its own.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bravelia.feathertaskbar")));
                                }
                                catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bravelia.feathertaskbar")));
                                }

                                return true;
                            }
                        });

                        Preference dateandtimeformat = findPreference("button_date_format_settings");
                        dateandtimeformat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // Each navigation button opens a fresh instance of this activity
                                // with the number of its screen. Screen 3 is reached only from the
                                // customization screen.
                                Intent i = new Intent(SettingsActivity.this, SettingsActivity.class);
                                i.putExtra("SETTING", 1);
                                startActivity(i);
                                return true;
                            }
                        });

                        Preference customization = findPreference("button_customization_settigs");
                        customization.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent i = new Intent(SettingsActivity.this, SettingsActivity.class);
                                i.putExtra("SETTING", 2);
                                startActivity(i);
                                return true;
                            }
                        });

                        Preference taskbar = findPreference("button_taskbar_settings");
                        taskbar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent i = new Intent(SettingsActivity.this, SettingsActivity.class);
                                i.putExtra("SETTING", 4);
                                startActivity(i);
                                return true;
                            }
                        });

                        Preference othersettings = findPreference("button_other_settings");
                        othersettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent i = new Intent(SettingsActivity.this, SettingsActivity.class);
                                i.putExtra("SETTING", 5);
                                startActivity(i);
                                return true;
                            }
                        });

                        Preference helpandaboutsettings = findPreference("button_help_and_about_settings");
                        helpandaboutsettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent i = new Intent(SettingsActivity.this, SettingsActivity.class);
                                i.putExtra("SETTING", 6);
                                startActivity(i);
                                return true;
                            }
                        });

                        // Root is requested only on a rooted device and only when root_alert is
                        // true; the default is false, so an unset flag never triggers a request.
                        if (root.isRootedDevice() && fmk.getBooleanSetting("root_alert", false)) {
                            root.requestRoot();
                        }

                        break;
                    case 1:
                        addPreferencesFromResource(R.xml.date_and_time_format_settings);
                        break;
                    case 2:
                        addPreferencesFromResource(R.xml.customization_settings);

                        // Images the user can replace get a click listener and an icon read from
                        // the stored path. The others only show their bundled drawable as a
                        // preview icon.
                        setToBitmapPreferenceSetter("normal_button_image");
                        setToBitmapPreferenceSetter("pressed_button_image");
                        setDefaultImage("closed_app_button_image");
                        setDefaultImage("pressed_app_button_image");
                        setDefaultImage("opened_app_button_image");
                        setToBitmapPreferenceSetter("user_image");
                        setDefaultImage("user_frame_image");

                        Preference advancedoptions = findPreference("advanced_options");
                        advancedoptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent i = new Intent(SettingsActivity.this, SettingsActivity.class);
                                i.putExtra("SETTING", 3);
                                startActivity(i);
                                return true;
                            }
                        });

                        break;
                    case 3:
                        addPreferencesFromResource(R.xml.customization_advanced_settings);

                        // The four taskbar edge images use the same pick-and-store path as the
                        // keys copied on the home screen's first visit. Every key after them only
                        // shows a resource preview.
                        setToBitmapPreferenceSetter("taskbar_top_image");
                        setToBitmapPreferenceSetter("taskbar_bottom_image");
                        setToBitmapPreferenceSetter("taskbar_left_image");
                        setToBitmapPreferenceSetter("taskbar_right_image");
                        setDefaultImage("taskmenu_main_image");
                        setDefaultImage("taskmenu_allapps_image");
                        setDefaultImage("taskmenu_back_image");
                        setDefaultImage("taskmenu_search_image");
                        setDefaultImage("taskmenu_side_normal_image");
                        setDefaultImage("taskmenu_side_pressed_image");
                        setDefaultImage("power_button_normal_image");
                        setDefaultImage("power_button_pressed_image");
                        setDefaultImage("app_menu_pressed_image");
                        setDefaultImage("toggles_area_top_image");
                        setDefaultImage("toggles_area_bottom_image");
                        setDefaultImage("toggles_area_left_image");
                        setDefaultImage("toggles_area_right_image");
                        setDefaultImage("toggle_pressed_background_image");
                        setDefaultImage("wifi_on_image");
                        setDefaultImage("wifi_off_image");
                        setDefaultImage("bluetooth_on_image");
                        setDefaultImage("bluetooth_off_image");
                        setDefaultImage("sync_image");
                        setDefaultImage("airplane_on_image");
                        setDefaultImage("airplane_off_image");
                        setDefaultImage("gps_image");
                        setDefaultImage("mobile_data_on_image");
                        setDefaultImage("mobile_data_off_image");
                        setDefaultImage("auto_rotation_on_image");
                        setDefaultImage("auto_rotation_off_image");
                        setDefaultImage("sound_on_image");
                        setDefaultImage("vibrate_image");
                        setDefaultImage("sound_off_image");
                        setDefaultImage("all_settings_image");
                        setDefaultImage("flashlight_off_image");
                        setDefaultImage("flashlight_on_image");
                        setDefaultImage("lock_image");
                        setDefaultImage("toggles_bar_split_image");
                        setDefaultImage("toggles_bar_active_image");
                        setDefaultImage("toggles_bar_background_image");
                        setDefaultImage("date_area_horizontal_image");
                        setDefaultImage("date_area_vertical_image");
                        setDefaultImage("home_button_normal_horizontal_image");
                        setDefaultImage("home_button_pressed_horizontal_image");
                        setDefaultImage("home_button_normal_vertical_image");
                        setDefaultImage("home_button_pressed_vertical_image");

                        // On a device without root, the whole power button category is disabled.
                        // It is still shown, and it must exist in the XML for the cast to work.
                        if (!root.isRootedDevice()) {
                            PreferenceCategory powerbuttoncat = (PreferenceCategory) findPreference("power_button_category");
                            powerbuttoncat.setEnabled(false);
                        }

                        break;
                    case 4:
                        addPreferencesFromResource(R.xml.taskbar_settings);

                        Preference reordermenu = findPreference("reorder_menu");
                        reordermenu.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent i = new Intent(SettingsActivity.this, EditItemsActivity.class);
                                i.putExtra("I", "MENU");
                                startActivity(i);
                                return true;
                            }
                        });

                        Preference reorderside = findPreference("reorder_side");
                        reorderside.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent i = new Intent(SettingsActivity.this, EditItemsActivity.class);
                                i.putExtra("I", "SIDE");
                                startActivity(i);
                                return true;
                            }
                        });

                        Preference reorderpins = findPreference("reorder_pins");
                        reorderpins.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent i = new Intent(SettingsActivity.this, EditItemsActivity.class);
                                i.putExtra("I", "PINS");
                                startActivity(i);
                                return true;
                            }
                        });

                        Preference reordertoggles = findPreference("reorder_toggles");
                        reordertoggles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent i = new Intent(SettingsActivity.this, EditItemsActivity.class);
                                i.putExtra("I", "TOGGLES");
                                startActivity(i);
                                return true;
                            }
                        });

                        break;
                    case 5:
                        addPreferencesFromResource(R.xml.other_settings);
                        break;
                    case 6:
                        addPreferencesFromResource(R.xml.help_and_about_settings);

                        Preference about = findPreference("about_button");
                        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
                                return true;
                            }
                        });

                        Preference tutorial = findPreference("tutorial_button");
                        tutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // TYPE is passed as 1 to TutorialActivity.
                                Intent t = new Intent(SettingsActivity.this, TutorialActivity.class);
                                t.putExtra("TYPE", 1);
                                startActivity(t);
                                return true;
                            }
                        });
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The ad is removed with true on the home screen and with false on every sub-screen.
        // Screens started without a SETTING extra skip this step.
        if (getIntent().hasExtra("SETTING")) {
            if (getIntent().getIntExtra("SETTING", 0) == 0) {
                adv.removeAdv(true);
            }
            else {
                adv.removeAdv(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both strings may be null here, before any picker was opened; putString accepts null and
        // onCreate then reads null back.
        outState.putString("ACTION", action);
        outState.putString("SETTING_KEY", settingkey);
    }

    /**
     * Starts ExplorerActivity for a file pick. The variadic filter reaches the explorer as a
     * String array extra named FILTER.
     */
    public void openFileDialog(String key, String actionstring, String... filter) {
        // The result intent carries neither the key nor the action, so both are kept in fields for
        // onActivityResult, and in the saved state when the screen is recreated meanwhile.
        settingkey = key;
        action = actionstring;

        Intent i = new Intent(this, ExplorerActivity.class);
        i.putExtra("OPEN_FILE", 0);
        i.putExtra("FILTER", filter);

        // The trim makes a blank or whitespace-only value count as unset, so the explorer then
        // starts at the external storage root.
        if(LAST_DIR.trim().equals("")) {
            LAST_DIR = Environment.getExternalStorageDirectory().toString();            
        }

        i.putExtra("ROOT", LAST_DIR);
        startActivityForResult(i, REQUEST_OPEN);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception in this handler ends it silently. That includes a missing extra.
        try {
            // Canceled or failed results are ignored, and action and settingkey keep the values
            // set before the launch.
            if (requestCode == REQUEST_OPEN && resultCode == RESULT_OK) {

                // An empty FILE_NAME is the signal to clear the image, as handled in the else
                // branch below.
                File file = new File(data.getExtras().getString("FILE_NAME"));

                // SET_BITMAP_AND_VALUE is the only action handled here. Any other action string
                // ends the handler with no change.
                switch(action) {
                    case "SET_BITMAP_AND_VALUE":

                        fileManager.createTempDirectoryIfNotExists();

                        if (!data.getExtras().getString("FILE_NAME").equals("")) {
                            // The picked file is decoded with a requested size of 300 by 300
                            // before being saved, so the stored copy is not the original file.
                            Bitmap bitmap = fmk.decodeSampledBitmapFromFile(data.getExtras().getString("FILE_NAME"), 300, 300);
                            // The stored name is the setting key plus the extension of the picked
                            // file, for example "user_image" + ".jpg" gives "user_image.jpg". The
                            // content is written as PNG whatever that extension says. A name with
                            // no dot gives the key alone.
                            int dot = file.getName().lastIndexOf(".");
                            File newfile = new File(fileManager.getTempDirectory(), settingkey + (dot < 0 ? "" : file.getName().substring(dot)));

                            // Any copy left from an earlier pick with the same name is deleted
                            // before the new PNG is written. For PNG, the quality value of 100 is
                            // ignored because the format is lossless.
                            if (newfile.exists ()) newfile.delete ();
                            try {
                                FileOutputStream out = new FileOutputStream(newfile);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                // The setting keeps its old value when the copy cannot be written.
                                return;
                            }

                            // The absolute path is stored first, because setPreferenceBitmap reads
                            // the setting back to refresh the icon.
                            fmk.setStringSetting(settingkey, newfile.getAbsolutePath());
                            setPreferenceBitmap(settingkey);
                        }
                        else {
                            // Clearing deletes the key's file from the temp directory and stores
                            // an empty path, then refreshes the icon from that empty setting.
                            fileManager.deleteFromTempDirectory(settingkey);
                            fmk.setStringSetting(settingkey, "");
                            setPreferenceBitmap(settingkey);
                        }

                        break;
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Reads the stored path for the key, decodes it at a requested 50 by 50 and crops it square to
     * 50 by 50 for the icon. The key must name a preference on the current screen, or the final
     * setIcon call fails on null.
     */
    public void setPreferenceBitmap(String key) {
        Preference preference = findPreference(key);

        Bitmap bm = fmk.cropSquareBitmap(fmk.decodeSampledBitmapFromFile(fmk.getStringSetting(key, ""), 50, 50), 50, 50);
        Drawable d = new BitmapDrawable(getResources(), bm);

        preference.setIcon(d);
    }
    /**
     * Shows the current stored image as the icon, then makes a click open ImagePreviewActivity for
     * this key under the same request code that onActivityResult checks.
     */
    public void setToBitmapPreferenceSetter(final String key) {

        final Preference preference = findPreference(key);

        setPreferenceBitmap(key);

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                Intent i = new Intent(SettingsActivity.this, ImagePreviewActivity.class);
                i.putExtra("KEY", key);
                // Both fields are set before the launch because the result intent does not name
                // the setting; onSaveInstanceState keeps them across recreation.
                settingkey = key;
                action = "SET_BITMAP_AND_VALUE";
                startActivityForResult(i, REQUEST_OPEN);
                return true;
            }
        });
    }

    /**
     * Uses a drawable resource whose name equals the setting key as the icon. getIdentifier
     * returns 0 when no such drawable exists, and then the preference keeps its icon from the XML.
     */
    public void setDefaultImage(String key) {
        Preference preference = findPreference(key);

        int rid = getResources().getIdentifier(key, "drawable", getPackageName());

        if (rid != 0) {
            // The full resource is decoded, then cropped square to 50 by 50 so it matches the size
            // used by setPreferenceBitmap.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), rid);
            Drawable d = new BitmapDrawable(getResources(), fmk.cropSquareBitmap(bm, 50, 50));
            preference.setIcon(d);
        }
    }
}
