package com.bravelia.feathertaskbarfree;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelia.feathertaskbarfree.activities.AdminActivity;
import com.bravelia.feathertaskbarfree.activities.BrightnessActivity;
import com.bravelia.feathertaskbarfree.activities.EditItemsActivity;
import com.bravelia.feathertaskbarfree.activities.FlashlightActivity;
import com.bravelia.feathertaskbarfree.activities.SearchActivity;
import com.bravelia.feathertaskbarfree.activities.SettingsActivity;
import com.bravelia.feathertaskbarfree.classes.Framework;
import com.bravelia.feathertaskbarfree.classes.Root;
import com.bravelia.feathertaskbarfree.classes.Toggles;
import com.bravelia.feathertaskbarfree.receivers.ScreenReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FTaskbarService extends Service {

    /**
     * Used only by the power button. isRootedDevice decides whether that button gets its popup at
     * all, and requestRoot followed by accessGranted decides between a confirmation dialog and an
     * error toast.
     */
    private Root root = new Root();
    /**
     * Settings, sizing, drawable and launch helper used throughout the service. Its public
     * menuIsHide flag is read here to tell whether the start menu is open, but no line of this
     * class assigns it.
     */
    private Framework fmk;

    /**
     * Window parameters of four of the overlays. Those of the bar, the menu and the toggles panel
     * are rewritten on every animation frame, so their x or y offsets hold the latest slide
     * position. touchOutsideLayoutParams stays null until the menu is first opened.
     */
    private WindowManager.LayoutParams taskMenuLayoutParams, taskBarLayoutParams, touchOutsideLayoutParams, togglesViewLayoutParams;
    private ViewGroup appsLayout;
    /**
     * Targets of addMenuApp. Type 0 rows go into pinMenuList (the menuapps list), type 1 rows into
     * recentMenuList (recent tasks) and type 2 rows into allMenuList (every launcher activity).
     */
    private ViewGroup pinMenuList, recentMenuList, allMenuList;
    /**
     * appItems is the menu's app column and sideButtonsList the side column. reloadSideButtons
     * keeps only the first child of sideButtonsList and rebuilds the rest from sidebuttons, so
     * side app buttons are always appended after the views inflated with the layout.
     */
    private LinearLayout appItems, sideButtonsList;
    /**
     * scroll is cast to ScrollView or HorizontalScrollView depending on which one the inflated bar
     * layout contains, so every caller checks its class before scrolling.
     */
    private View touchOutsideView, taskBar, taskMenu, scroll, showAll, togglesView;
    private WindowManager windowManager;
    private TextView dateView;
    private ScrollView menuScroll, sideScroll;
    private DevicePolicyManager devicePolicyManager;
    private Button startButton;
    private LinearLayout advLayout;
    /**
     * Created lazily each time the toggles panel finishes sliding in on a horizontal bar, and
     * destroyed and nulled when the panel finishes sliding out, so at most one ad view sits in
     * advLayout.
     */
    private com.google.android.gms.ads.AdView adView;
    private Handler adHandler;
    private Runnable adRunnable;
    private LayoutInflater inflater;
    private SQLiteDatabase db;
    private SeekBar brightnessBar;

    /**
     * Cached from Toggles by updateTogglesAreaTask. Each toggle click flips its cached value
     * instead of reading the system state again, so the icon reflects the click until the next
     * refresh of the panel.
     */
    private boolean WIFI_STATE, BLUETOOTH_STATE, MOBILE_DATA_STATE, AIRPLANE_STATE;
    /**
     * SOUND_STATE cycles through 0, 1 and 2 with clicks on the sound toggle. brightness holds the
     * last seek bar value or the system value read in onCreate, and stays 1 when the system has no
     * brightness setting.
     */
    private int SOUND_STATE, brightness = 1;
    private String timeformat, dateformat;

    /**
     * Re-entry guards. Each is set in its task's onPreExecute and cleared in its onPostExecute, so
     * a task of the same kind started in between cancels itself before doing any work.
     */
    private boolean RUNNING_APP_UPDATE, RUNNING_APPS_MANAGER;
    /**
     * Both counts start at -1 so the first tick treats any running-task count as a change.
     * installedwaittime is a countdown in ticks: a change in the launcher-activity count sets it
     * to 5, each tick lowers it, reaching 0 triggers the uninstall scan and a reload of the full
     * app list, and -1 means idle.
     */
    private int appscount = -1, installedappscount = -1, installedwaittime = -1;

    /**
     * isHide and togglesIsVisible change only when a slide animation reaches its last frame.
     * registers records that the observers and the screen receiver were registered, so onDestroy
     * unregisters them only in that case. destroyed ends the tick chain.
     */
    private boolean isHide, togglesIsVisible, registers, destroyed;
    private ContentObserver rotationObserver, brightnessObserver;
    private ScreenReceiver screenReceiver;
    private View clearLayout;
    /**
     * Tracks whether the full app list is hidden; setAllMenuListVisible flips it and the show-all
     * button reads it to decide which way to toggle.
     */
    private boolean allMenuIsHide = true;
    /**
     * Same guard pattern as above, for updateTogglesAreaTask and loadTaskMenuItemsInBackground.
     */
    private boolean UPDATING_TOGGLES, LOADING_APPS;

    /**
     * In-memory mirrors of the menuapps and sidebuttons tables. They are public and static so
     * other classes can read them, and additions and removals made by this class also run the
     * matching SQL statement.
     */
    public static List<String> menuapps = new ArrayList<>(), sidebuttons = new ArrayList<>();
    /**
     * Package names of the rows in allMenuList, filled by addMenuApp type 2 and cleared together
     * with that list. The uninstall scan walks it to find packages that have disappeared.
     */
    private List<String> allapps = new ArrayList<>();
    /**
     * appsorder lists the taskbar buttons in display order for adjustScroll. openedpackagenames
     * holds the packages found running by the last taskbar update, and the menu's pin action reads
     * it to decide how to insert a new pin.
     */
    private List<String> appsorder = new ArrayList<>(), openedpackagenames = new ArrayList<>();
    // Entries of temppackagenames are "package;o|c;p|n" (opened or closed, pinned or not)
    private List<String> listpackagenames = new ArrayList<>(), temppackagenames = new ArrayList<>();
    /**
     * Mirror of the pins table. Both pin actions refuse a fourth entry, so at most three pins are
     * added through them.
     */
    public static List<String> pins = new ArrayList<>();

    /**
     * Bar offset at which the menu was last positioned. The -1 start makes the first opening place
     * the menu, and later openings move it only when the bar offset has changed since.
     */
    private int lastbarposition = -1, currentbarposition = 0;

    /**
     * Whether startTimeUpdate puts the time and the date into the pattern; both are read from
     * settings once in onCreate.
     */
    private boolean showtime = true, showdate = true;

    /**
     * Created in onCreate and kept static so other classes reach the same instance.
     */
    public static Toggles toggles;
    /**
     * True from the end of onCreate until onDestroy.
     */
    public static boolean IS_RUNNING = false;

    /**
     * Action codes carried in the int extra "A" of start intents. onStartCommand switches on them,
     * and a missing extra reads as -1 and triggers nothing besides the foreground call.
     */
    public static final int HIDE_TASKBAR = 2, SHOW_TASKBAR = 0, HIDE_MENU = 3, SHOW_MENU = 1, HIDE_TOGGLES = 4, RELOAD_PINS = 7, RELOAD_MENU = 5, RELOAD_SIDE = 6, RELOAD_TOGGLES = 10 ,RELOAD_ICONS = 8;

    @Override
    public IBinder onBind(Intent arg0) { return null; }

    /**
     * Returned from every onStartCommand. onCreate sets it to START_STICKY, and being public,
     * static and non-final it can be reassigned by other classes before the next start command.
     */
    public static int RESULT = START_STICKY;

    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky service restarted by the system receives a null intent, so in that case only
        // the foreground step below runs.
        if ( intent != null ) {
            switch ( intent.getIntExtra("A", -1) ) {
                case -1:
                    break;
                case SHOW_TASKBAR:
                    // Each show or hide request acts only when the state differs, so a request for
                    // the state already reached is ignored.
                    if ( isHide ) {
                        show();
                    }
                    break;
                case SHOW_MENU:
                    if ( fmk.menuIsHide ) {
                        setMenuVisible(true);
                    }
                    break;
                case HIDE_TASKBAR:
                    if ( !isHide ) {
                        hide();
                    }
                    break;
                case HIDE_MENU:
                    if ( !fmk.menuIsHide ) {
                        setMenuVisible(false);
                    }
                    break;
                case HIDE_TOGGLES:
                    if ( togglesIsVisible ) {
                        hideToggles();
                    }
                    break;
                // Re-reads the whole menuapps table into the cleared static list. A failing query
                // is swallowed and the menu is rebuilt from whatever rows were read before the
                // failure.
                case RELOAD_MENU:
                    try {
                        String packagename;
                        menuapps.clear();
                        Cursor c = db.rawQuery("SELECT * FROM menuapps", null);
                        while (c.moveToNext()) {
                            packagename = c.getString(0);
                            menuapps.add(packagename);
                        }
                        c.close();
                    } catch ( Exception ignored ) {}
                    reloadMenuApps();
                    break;
                // Same steps for the side buttons; reloadSideButtons then replaces the side views
                // built from the old list.
                case RELOAD_SIDE:
                    try {
                        String packagename;
                        sidebuttons.clear();
                        Cursor c = db.rawQuery("SELECT * FROM sidebuttons", null);
                        while (c.moveToNext()) {
                            packagename = c.getString(0);
                            sidebuttons.add(packagename);
                        }
                        c.close();
                    } catch ( Exception ignored ) {}
                    reloadSideButtons();
                    break;
                // Clears pins and both taskbar lists, then reseeds each stored pin as closed and
                // pinned (";c;p"). Unpinned running apps disappear until the update started below
                // finds them again and appends them as ";o;n", and running pinned ones are
                // switched by it to ";o;p".
                case RELOAD_PINS:
                    try {
                        String packagename;
                        pins.clear();
                        listpackagenames.clear();
                        temppackagenames.clear();
                        Cursor c = db.rawQuery("SELECT * FROM pins", null);
                        while (c.moveToNext()) {
                            packagename = c.getString(0);
                            pins.add(packagename);
                            listpackagenames.add(packagename);
                            temppackagenames.add(packagename+";c;p");
                        }
                        c.close();
                    } catch ( Exception ignored ) {}
                    startAppUpdate(false);
                    break;
                // Rebuilds the toggle buttons from the current toggles_order setting and freshly
                // read states.
                case RELOAD_TOGGLES:
                    updateTogglesArea();
                    break;
                // Rebuilds the full app list, whose rows take icons from fmk.getPackageDrawable,
                // then rebuilds the taskbar buttons.
                case RELOAD_ICONS:
                    new loadTaskMenuItemsInBackground().execute();
                    startAppUpdate(false);
                    break;
            }
        }

        // Runs on every start command, including the null-intent case. Reusing id 1 keeps a single
        // ongoing notification instead of adding one per command.
        startForeground(1, mainNotification());

        return RESULT;

    }

    public void onCreate() {

        super.onCreate();

        // Framework must exist first, because every size, setting and drawable below goes through
        // it.
        fmk = new Framework(this);
        // Private database "savedata" with three one-column tables. The columns carry no unique
        // constraint, so the in-memory contains checks made before each INSERT are what keep rows
        // from repeating.
        db = openOrCreateDatabase("savedata", MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS pins(packagename TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS menuapps(packagename TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS sidebuttons(packagename TEXT)");
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        toggles = new Toggles(this);

        LinearLayout v;

        // position_taskbar picks the layout: LEFT and RIGHT use the vertical one, TOP and BOTTOM
        // the horizontal one, each with its own background preference. Every later switch on this
        // setting handles the same four values.
        switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
            case "LEFT":
                taskBar = inflater.inflate(R.layout.taskbar_layout_vertical, null);
                v = (LinearLayout) taskBar.findViewById(R.id.barLayout);
                v.setBackgroundDrawable(fmk.getPreferenceDrawable("taskbar_left_image", 70, 70));
                break;
            case "RIGHT":
                taskBar = inflater.inflate(R.layout.taskbar_layout_vertical, null);
                v = (LinearLayout) taskBar.findViewById(R.id.barLayout);
                v.setBackgroundDrawable(fmk.getPreferenceDrawable("taskbar_right_image", 70, 70));
                break;
            case "TOP":
                taskBar = inflater.inflate(R.layout.taskbar_layout_horizontal, null);
                v = (LinearLayout) taskBar.findViewById(R.id.barLayout);
                v.setBackgroundDrawable(fmk.getPreferenceDrawable("taskbar_top_image", 70, 70));
                break;
            case "BOTTOM":
                taskBar = inflater.inflate(R.layout.taskbar_layout_horizontal, null);
                v = (LinearLayout) taskBar.findViewById(R.id.barLayout);
                v.setBackgroundDrawable(fmk.getPreferenceDrawable("taskbar_bottom_image", 70, 70));
        }

        // A tap on the bar itself shows it when show_on_click_on_check is on and the bar is marked
        // hidden.
        taskBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( fmk.getBooleanSetting("show_on_click_on_check", true) && isHide ) {
                    show();
                }
            }
        });

        v = (LinearLayout) taskBar.findViewById(R.id.mainLayout);
        // The default is a packed colour int; the same key and default colour the menu and the
        // toggles panel below.
        v.setBackgroundColor(fmk.getIntegerSetting("custom_color", -10724260));

        startButton = (Button) taskBar.findViewById(R.id.startButton);
        startButton.setBackgroundDrawable(fmk.getPreferenceDrawable("normal_button_image", 70, 70));
        startButton.getLayoutParams().height = fmk.dp(37);
        startButton.getLayoutParams().width = fmk.dp(37);
        // Shows the bar first if it is hidden, then opens the menu if fmk.menuIsHide says it is
        // closed, or closes it otherwise.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( isHide ) { show(); }
                if ( fmk.menuIsHide ) { setMenuVisible(true); }
                else { setMenuVisible(false); }
            }
        });

        // Inflated once and kept for the service's lifetime. It is attached hidden below and later
        // shown or hidden only through setMenuVisible.
        taskMenu = inflater.inflate(R.layout.taskmenu_layout, null);

        v = (LinearLayout) taskMenu.findViewById(R.id.mainLayout);
        v.setBackgroundColor(fmk.getIntegerSetting("custom_color", -10724260));

        menuScroll = (ScrollView) taskMenu.findViewById(R.id.menuScroll);

        ViewGroup.MarginLayoutParams menuScrollmargins = (ViewGroup.MarginLayoutParams) menuScroll.getLayoutParams();
        menuScroll.setLayoutParams(menuScrollmargins);

        // v is reused for several containers; here it is the right-hand panel holding the power
        // button placeholder.
        v = (LinearLayout) taskMenu.findViewById(R.id.rightPanel);

        Button oshutDown, osettings, osearchButton, oshowAll;

        sideScroll = (ScrollView) taskMenu.findViewById(R.id.sideButtons);
        sideButtonsList = (LinearLayout) taskMenu.findViewById(R.id.sideButtonsList);

        View shutDown;

        oshutDown = (Button) taskMenu.findViewById(R.id.shutdownButton);

        // The layout's placeholder button is swapped for a ButtonItem at the same child index: the
        // index is read, the placeholder removed, and the new view inserted there, so the order
        // defined in the layout is kept. The show-all, search and settings buttons below follow
        // the same steps.
        int sdbindex = v.indexOfChild(oshutDown);

        v.removeView(oshutDown);

        // With show_power_button_check off, the placeholder is removed and nothing takes its
        // place.
        if ( fmk.getBooleanSetting("show_power_button_check", true) ) {

            shutDown = ButtonItem(getString(R.string.button_power_label), Color.WHITE, fmk.text(10), Gravity.LEFT|Gravity.CENTER_VERTICAL,
                    fmk.getBitmapState(R.drawable.power_button_normal_image, R.drawable.power_button_pressed_image, 0), 0, 0, fmk.dp(10), 0);

            v.addView(shutDown, sdbindex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(20)));

            // Only rooted devices get the power popup. On other devices the inserted button is set
            // to GONE, which also frees its space in the panel.
            if ( root.isRootedDevice() ) {

                shutDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        PopupMenu popup = new PopupMenu(FTaskbarService.this, shutDown);
                        popup.getMenuInflater().inflate(R.menu.item_options, popup.getMenu());
                        // Hides entries 0 through 10 of the shared item_options menu, so only the
                        // entries after them stay visible; the listener reacts to option12 and
                        // option13.
                        for (int i = 0; i <= 10; i++) {
                            popup.getMenu().getItem(i).setVisible(false);
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                final AlertDialog.Builder alert = new AlertDialog.Builder(FTaskbarService.this);
                                switch ( item.getItemId() ) {
                                    case R.id.option12:
                                        // On vertical bars the bar is slid away before the dialog
                                        // appears, and slid back when the dialog is cancelled or
                                        // answered with the neutral button. The positive button
                                        // leaves it hidden.
                                        switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                                            case "LEFT":
                                            case "RIGHT":
                                                if ( !isHide ) {
                                                    hide();
                                                }
                                                break;
                                        }
                                        // Stores root_alert as true before root is requested.
                                        fmk.setBooleanSetting("root_alert", true);
                                        setMenuVisible(false);
                                        // requestRoot runs first, and accessGranted then decides
                                        // between the confirmation dialog and the error toast.
                                        root.requestRoot();
                                        if ( root.accessGranted() ) {
                                            alert.setTitle(getString(R.string.power_off_option));
                                            alert.setMessage(getString(R.string.power_off_msg_warning));
                                            alert.setPositiveButton(getString(R.string.yes_button_msg), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // The boolean result of the action is checked, and
                                                    // false shows the same error toast as a refused root
                                                    // request.
                                                    if ( !root.shutdownDevice() ) {
                                                        Toast.makeText(FTaskbarService.this, getString(R.string.root_access_error), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            alert.setNeutralButton(getString(R.string.cancel_button_msg), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                                                        case "LEFT":
                                                        case "RIGHT":
                                                            if ( isHide ) {
                                                                show();
                                                            }
                                                            break;
                                                    }
                                                }
                                            });
                                            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                                                        case "LEFT":
                                                        case "RIGHT":
                                                            if ( isHide ) {
                                                                show();
                                                            }
                                                            break;
                                                    }
                                                }
                                            });
                                            AlertDialog msg = alert.create();
                                            // A Service has no activity window token, so the
                                            // dialog is given the TYPE_PHONE window type to appear
                                            // as a system window. The other dialogs in this class
                                            // do the same.
                                            msg.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                                            msg.show();
                                        } else {
                                            Toast.makeText(FTaskbarService.this, getString(R.string.root_access_error), Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    // Same sequence as the option above, with the restart strings
                                    // and root.restartDevice.
                                    case R.id.option13:
                                        switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                                            case "LEFT":
                                            case "RIGHT":
                                                if ( !isHide ) {
                                                    hide();
                                                }
                                                break;
                                        }
                                        fmk.setBooleanSetting("root_alert", true);
                                        setMenuVisible(false);
                                        root.requestRoot();
                                        if ( root.accessGranted() ) {
                                            alert.setTitle(getString(R.string.restart_option));
                                            alert.setMessage(getString(R.string.restart_msg_warning));
                                            alert.setPositiveButton(getString(R.string.yes_button_msg), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    if ( !root.restartDevice() ) {
                                                        Toast.makeText(FTaskbarService.this, getString(R.string.root_access_error), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            alert.setNeutralButton(getString(R.string.cancel_button_msg), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                                                        case "LEFT":
                                                        case "RIGHT":
                                                            if ( isHide ) {
                                                                show();
                                                            }
                                                            break;
                                                    }
                                                }
                                            });
                                            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                                                        case "LEFT":
                                                        case "RIGHT":
                                                            if ( isHide ) {
                                                                show();
                                                            }
                                                            break;
                                                    }
                                                }
                                            });
                                            AlertDialog msg = alert.create();
                                            msg.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                                            msg.show();
                                        } else {
                                            Toast.makeText(FTaskbarService.this, getString(R.string.root_access_error), Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });

            } else {
                shutDown.setVisibility(View.GONE);
            }

        }

        // The lower menu strip holds the show-all and search buttons.
        v = (LinearLayout) taskMenu.findViewById(R.id.belowLayout);

        oshowAll = (Button) taskMenu.findViewById(R.id.show_all);

        int saindex = v.indexOfChild(oshowAll);

        // Created with no background. setAllMenuListVisible assigns the all-apps or back image
        // whenever it runs, the first time being either a tap on this button or the first closing
        // of the menu.
        showAll = ButtonItem(getString(R.string.button_show_all_label), Color.BLACK, fmk.text(10), Gravity.CENTER, null, 0, 0, 0, 0);

        v.removeView(oshowAll);

        v.addView(showAll, saindex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(27)));

        showAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between the full app list and the menu and recent lists.
                if ( allMenuIsHide ) { setAllMenuListVisible(true); }
                else { setAllMenuListVisible(false); }
            }
        });

        osearchButton = (Button) taskMenu.findViewById(R.id.search_apps);

        int sindex = v.indexOfChild(osearchButton);

        View searchButton = ButtonItem(getString(R.string.button_search_apps_label), Color.BLACK, fmk.text(7), Gravity.CENTER, null, 0, 0, 0, 0);

        v.removeView(osearchButton);

        v.addView(searchButton, sindex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(17)));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The bar is slid away before the search screen starts.
                Intent i = new Intent(FTaskbarService.this, SearchActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if ( !isHide ) {
                    hide();
                }

                startActivity(i);
            }
        });

        appItems = (LinearLayout) taskMenu.findViewById(R.id.appItems);
        pinMenuList = (ViewGroup) taskMenu.findViewById(R.id.pinapps);
        recentMenuList = (ViewGroup) taskMenu.findViewById(R.id.recentapps);
        allMenuList = (ViewGroup) taskMenu.findViewById(R.id.allapps);

        ImageView userFrame = (ImageView) taskMenu.findViewById(R.id.userFrame);
        // User picture framed at 50 dp with 7 dp padding on every side, leaving a 36 dp image area
        // (50 - 2 × 7).
        userFrame.getLayoutParams().height = fmk.dp(50);
        userFrame.getLayoutParams().width = fmk.dp(50);
        userFrame.setImageDrawable(fmk.getPreferenceDrawable("user_image", 100, 100));
        userFrame.setPadding(fmk.dp(7), fmk.dp(7), fmk.dp(7), fmk.dp(7));

        osettings = (Button) taskMenu.findViewById(R.id.settings_button);

        int stindex = sideButtonsList.indexOfChild(osettings);

        // Settings entry for the side column, with a pressed-state background and a 10 dp left
        // padding passed through ButtonItem's left argument.
        View settings = ButtonItem(getString(R.string.button_settings_label), Color.WHITE, fmk.text(10), Gravity.LEFT|Gravity.CENTER_VERTICAL,
                fmk.getBitmapState(0, R.drawable.taskmenu_side_pressed_image, 0), 0, 0, fmk.dp(10), 0);

        sideButtonsList.removeView(osettings);

        sideButtonsList.addView(settings, stindex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(27)));

        // Opens settings page 0 and closes the menu if it is open.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FTaskbarService.this , SettingsActivity.class);
                i.putExtra("SETTING", 0);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                if ( !fmk.menuIsHide ) {
                    setMenuVisible(false);
                }
            }
        });

        // The menu window starts at 0 × 0 and is sized by the orientation switch below.
        // FLAG_NOT_TOUCH_MODAL lets touches outside its bounds pass to the windows beneath.
        taskMenuLayoutParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

        // The 40 dp offset equals the bar thickness, so the menu starts just beyond the bar on the
        // bar's side of the screen. show and the toggles animations later recompute this offset
        // from the bar's own offset.
        switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
            case "TOP":
                taskMenuLayoutParams.y = fmk.dp(40);
                taskMenuLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
                break;
            case "BOTTOM":
                taskMenuLayoutParams.y = fmk.dp(40);
                taskMenuLayoutParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
                break;
            case "LEFT":
                taskMenuLayoutParams.x = fmk.dp(40);
                taskMenuLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
                break;
            case "RIGHT":
                taskMenuLayoutParams.x = fmk.dp(40);
                taskMenuLayoutParams.gravity = Gravity.TOP|Gravity.RIGHT;
                break;
        }

        // Both branches apply the same sizes: a 225 × 250 dp window with a 142 dp app column, a
        // 195 dp app list and a 160 dp side column. Any other value from getScreenOrientation
        // leaves the window at 0 × 0.
        switch ( fmk.getScreenOrientation() ) {
            case Configuration.ORIENTATION_PORTRAIT:
                appItems.setLayoutParams(new LinearLayout.LayoutParams(fmk.dp(142), ViewGroup.LayoutParams.MATCH_PARENT));
                menuScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(195)));
                sideScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(160)));
                taskMenuLayoutParams.height = fmk.dp(250);
                taskMenuLayoutParams.width = fmk.dp(225);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                appItems.setLayoutParams(new LinearLayout.LayoutParams(fmk.dp(142), ViewGroup.LayoutParams.MATCH_PARENT));
                menuScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(195)));
                sideScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(160)));
                taskMenuLayoutParams.height = fmk.dp(250);
                taskMenuLayoutParams.width = fmk.dp(225);
                break;
        }

        // The loading row stays in the full list until loadTaskMenuItemsInBackground replaces it.
        // That task first runs when the installed-app countdown of runningAppsManager reaches
        // zero, or when RELOAD_ICONS arrives.
        addLoadingApps();
        taskMenu.setVisibility(View.GONE);
        // Attached hidden so later code only changes visibility and parameters; updateViewLayout
        // requires the view to be attached already.
        windowManager.addView(taskMenu, taskMenuLayoutParams);

        scroll = taskBar.findViewById(R.id.appButtons);
        appsLayout = (ViewGroup) taskBar.findViewById(R.id.apps);


        // Restores saved state. Each stored pin enters both taskbar lists as closed and pinned,
        // and any failure leaves the lists holding the rows read so far.
        try {

            String packagename;

            Cursor c = db.rawQuery("SELECT * FROM pins", null);

            while ( c.moveToNext() ) {
                packagename = c.getString(0);
                pins.add(packagename);
                listpackagenames.add(packagename);
                temppackagenames.add(packagename+";c;p");
            }
            c.close();

            c = db.rawQuery("SELECT * FROM menuapps", null);

            while ( c.moveToNext() ) {
                menuapps.add(c.getString(0));
            }
            c.close();

            c = db.rawQuery("SELECT * FROM sidebuttons", null);

            while ( c.moveToNext() ) {
                sidebuttons.add(c.getString(0));
            }
            c.close();

        } catch ( Exception ignored ) {}

        // Side buttons are added here and the menu rows by reloadMenuApps. Recent apps are listed
        // only each time the menu opens.
        for ( String sidebutton : sidebuttons ) {
            addSideButton(sidebutton);
        }
        reloadMenuApps();

        v = (LinearLayout) taskBar.findViewById(R.id.date_area);

        // With show_date_area_check off the area is hidden, but dateView is still written on every
        // tick.
        if ( fmk.getBooleanSetting("show_date_area_check", true) ) {

            switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                case "TOP":
                case "BOTTOM":
                    v.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.date_area_horizontal_image, 70, 70));
                    break;
                case "LEFT":
                case "RIGHT":
                    v.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.date_area_vertical_image, 70, 70));
                    break;
            }

        } else {

            v.setVisibility(View.GONE);

        }

        dateView = (TextView) taskBar.findViewById(R.id.dateView);
        dateView.setTextColor(Color.WHITE);
        dateView.setTextSize(fmk.text(10));

        // The time and date patterns are read once here and reused by startTimeUpdate on each
        // tick.
        showtime = fmk.getBooleanSetting("show_time_check", true);
        timeformat = fmk.getStringSetting("time_format", getString(R.string.time_format));
        showdate = fmk.getBooleanSetting("show_date_check", true);
        dateformat = fmk.getStringSetting("date_format", getString(R.string.date_format));

        final Button homeButton = (Button) taskBar.findViewById(R.id.homeButton);

        // The home button starts the home screen; its normal and pressed images depend on the bar
        // orientation.
        if ( fmk.getBooleanSetting("show_home_button_check", true) ) {

            switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                case "TOP":
                case "BOTTOM":
                    homeButton.setBackgroundDrawable(fmk.getBitmapState(R.drawable.home_button_normal_horizontal_image, R.drawable.home_button_pressed_horizontal_image, 0));
                    break;
                case "LEFT":
                case "RIGHT":
                    homeButton.setBackgroundDrawable(fmk.getBitmapState(R.drawable.home_button_normal_vertical_image, R.drawable.home_button_pressed_vertical_image, 0));
                    break;
            }

            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addCategory(Intent.CATEGORY_HOME);
                    startActivity(i);
                }
            });

        } else {

            homeButton.setVisibility(View.GONE);

        }

        // Fixes the length along the bar's axis: 75 dp for the date area and 15 dp for the home
        // button.
        switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
            case "TOP":
            case "BOTTOM":
                v.getLayoutParams().width = fmk.dp(75);
                homeButton.getLayoutParams().width = fmk.dp(15);
                break;
            case "LEFT":
            case "RIGHT":
                v.getLayoutParams().height = fmk.dp(75);
                homeButton.getLayoutParams().height = fmk.dp(15);
                break;
        }
        
        // Toggles panel window. FLAG_WATCH_OUTSIDE_TOUCH asks for outside-touch events, and
        // FLAG_LAYOUT_NO_LIMITS lets negative offsets push it off-screen during slides.
        togglesViewLayoutParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        // FLAG_LAYOUT_NO_LIMITS lets the bar be placed at negative offsets, which is how it is
        // kept off-screen while hidden and partly visible during slides.
        taskBarLayoutParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        // MATCH_PARENT makes the bar follow the screen edge after rotation. Otherwise its length
        // is fixed from getScreenSize, x in portrait and y in landscape; onConfigurationChanged
        // applies the same rule.
        int resize = 0;

        if ( fmk.getBooleanSetting("resize_on_rotate_check", true) ) {
            resize = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            switch ( fmk.getScreenOrientation() ) {
                case Configuration.ORIENTATION_PORTRAIT:
                    resize = fmk.getScreenSize().x;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    resize = fmk.getScreenSize().y;
                    break;
            }
        }

        // Each side makes the bar 40 dp thick and starts it at minus its thickness, fully
        // off-screen, so show() slides it in from there. If fmk.dp(40) returns 80, the start
        // offset is -80.
        switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {

            case "TOP":
                togglesView = inflater.inflate(R.layout.toggles_layout_horizontal, null);
                // advLayout is looked up only in the horizontal toggles layout. The ad code runs
                // only for TOP and BOTTOM, so on vertical bars it stays null and unused.
                advLayout = (LinearLayout) togglesView.findViewById(R.id.advLayout);
                v = (LinearLayout) togglesView.findViewById(R.id.panelLayout);
                v.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.toggles_area_horizontal_image, 150, 150));
                // Horizontal panels span the width at 155 dp high; vertical ones below span the
                // height at 50 dp wide.
                togglesViewLayoutParams.height = fmk.dp(155);
                togglesViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                togglesViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                taskBarLayoutParams.width = resize;
                taskBarLayoutParams.height = fmk.dp(40);
                taskBarLayoutParams.y = 0 - taskBarLayoutParams.height;
                taskBarLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                break;

            case "BOTTOM":
                togglesView = inflater.inflate(R.layout.toggles_layout_horizontal, null);
                advLayout = (LinearLayout) togglesView.findViewById(R.id.advLayout);
                v = (LinearLayout) togglesView.findViewById(R.id.panelLayout);
                v.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.toggles_area_horizontal_image, 150, 150));
                togglesViewLayoutParams.height = fmk.dp(155);
                togglesViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                togglesViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                taskBarLayoutParams.width = resize;
                taskBarLayoutParams.height = fmk.dp(40);
                taskBarLayoutParams.y = 0 - taskBarLayoutParams.height;
                taskBarLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                break;

            case "LEFT":
                togglesView = inflater.inflate(R.layout.toggles_layout_vertical, null);
                v = (LinearLayout) togglesView.findViewById(R.id.panelLayout);
                v.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.toggles_area_vertical_image, 150, 150));
                togglesViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                togglesViewLayoutParams.width = fmk.dp(50);
                togglesViewLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
                taskBarLayoutParams.width = fmk.dp(40);
                taskBarLayoutParams.height = resize;
                taskBarLayoutParams.x = 0 - taskBarLayoutParams.width;
                taskBarLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
                break;

            case "RIGHT":
                togglesView = inflater.inflate(R.layout.toggles_layout_vertical, null);
                v = (LinearLayout) togglesView.findViewById(R.id.panelLayout);
                v.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.toggles_area_vertical_image, 150, 150));
                togglesViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                togglesViewLayoutParams.width = fmk.dp(50);
                togglesViewLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                taskBarLayoutParams.width = fmk.dp(40);
                taskBarLayoutParams.height = resize;
                taskBarLayoutParams.x = 0 - taskBarLayoutParams.width;
                taskBarLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                break;

        }

        v = (LinearLayout) togglesView.findViewById(R.id.mainLayout);
        v.setBackgroundColor(fmk.getIntegerSetting("custom_color", -10724260));

        // With adjust_with_keyboard_check on, FLAG_ALT_FOCUSABLE_IM is added, which together with
        // FLAG_NOT_FOCUSABLE changes how the bar window relates to the input method.
        if ( fmk.getBooleanSetting("adjust_with_keyboard_check", true) ) {
            taskBarLayoutParams.flags = (taskBarLayoutParams.flags | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // The brightness bar is set up only for horizontal layouts. The | between two booleans
        // evaluates both lookups but gives the same result as ||; the same form recurs below.
        if ( fmk.getStringSetting("position_taskbar", "BOTTOM").equals("TOP")
                | fmk.getStringSetting("position_taskbar", "BOTTOM").equals("BOTTOM") ) {

            brightnessBar = (SeekBar) togglesView.findViewById(R.id.brightnessBar);

            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.toggles_bar_split_image);
            thumb = Bitmap.createScaledBitmap(thumb, fmk.dp(35), fmk.dp(35), true);

            brightnessBar.setThumb(new BitmapDrawable(getResources(), thumb));

            brightnessBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress_seekbar));

            // If the system has no brightness value, brightness keeps its default of 1 and the bar
            // starts there.
            try {
                brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            brightnessBar.setProgress(brightness);

            // Dragging only stores the value. On release the value goes to BrightnessActivity in
            // the extra "B", so one activity start happens per drag rather than per step.
            brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    brightness = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Intent b = new Intent(FTaskbarService.this, BrightnessActivity.class);
                    b.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    b.putExtra("B", brightness);
                    startActivity(b);
                }
            });
            
            // Fixed 45 dp row for the brightness bar.
            LinearLayout blv = (LinearLayout) togglesView.findViewById(R.id.brightnessLayout);
            blv.getLayoutParams().height = fmk.dp(45);

        }

        // The panel is attached hidden, then updateTogglesArea fills it and, on its first
        // completion, registers the observers and the screen receiver.
        togglesView.setVisibility(View.GONE);
        windowManager.addView(togglesView, togglesViewLayoutParams);
        updateTogglesArea();

        // Attached fully transparent and off-screen; show() at the end of onCreate fades it in and
        // slides it into place.
        taskBarLayoutParams.alpha = 0;
        windowManager.addView(taskBar, taskBarLayoutParams);

        // Swipe strip. A gesture counts when the finger travels at least 50 raw pixels between
        // down and up along the bar's axis. Toward the edge where the bar sits, it closes the
        // toggles if open or else hides the bar; away from that edge, it shows a hidden bar or
        // else opens the toggles.
        clearLayout = new View(this);
        clearLayout.setOnTouchListener(new View.OnTouchListener() {
            int lastX = 0, lastY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    // For a BOTTOM bar, down at y 1000 and up at 940 gives 940 <= 950, an upward
                    // swipe that shows the bar or opens the toggles. Up at 980 moves only 20
                    // pixels and matches neither test.
                    case MotionEvent.ACTION_UP:
                        int stopX = (int) event.getRawX();
                        int stopY = (int) event.getRawY();

                        switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                            case "TOP":
                                if ( stopY <= lastY - 50 ) {
                                    if ( togglesIsVisible ) {
                                        hideToggles();
                                    } else {
                                        if ( !isHide ) {
                                            hide();
                                        }
                                    }
                                }
                                if ( stopY >= lastY + 50 ) {
                                    if ( isHide ) {
                                        show();
                                    } else {
                                        if ( !togglesIsVisible ) {
                                            showToggles();
                                        }
                                    }
                                }
                                break;
                            case "BOTTOM":
                                if ( stopY >= lastY + 50 ) {
                                    if ( togglesIsVisible ) {
                                        hideToggles();
                                    } else {
                                        if ( !isHide ) {
                                            hide();
                                        }
                                    }
                                }
                                if ( stopY <= lastY - 50 ) {
                                    if ( isHide ) {
                                        show();
                                    } else {
                                        if ( !togglesIsVisible ) {
                                            showToggles();
                                        }
                                    }
                                }
                                break;
                            case "LEFT":
                                if ( stopX <= lastX - 50 ) {
                                    if ( togglesIsVisible ) {
                                        hideToggles();
                                    } else {
                                        if ( !isHide ) {
                                            hide();
                                        }
                                    }
                                }
                                if ( stopX >= lastX + 50 ) {
                                    if ( isHide ) {
                                        show();
                                    } else {
                                        if ( !togglesIsVisible ) {
                                            showToggles();
                                        }
                                    }
                                }
                                break;
                            case "RIGHT":
                                if ( stopX >= lastX + 50 ) {
                                    if ( togglesIsVisible ) {
                                        hideToggles();
                                    } else {
                                        if ( !isHide ) {
                                            hide();
                                        }
                                    }
                                }
                                if ( stopX <= lastX - 50 ) {
                                    if ( isHide ) {
                                        show();
                                    } else {
                                        if ( !togglesIsVisible ) {
                                            showToggles();
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                }
                // Every touch is consumed, so nothing under the strip receives it.
                return true;
            }
        });

        // The strip uses TYPE_PHONE with FLAG_NOT_TOUCH_MODAL, so touches outside its small
        // rectangle still reach the windows beneath.
        WindowManager.LayoutParams clearLayoutParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        // Sizes come from clear_area_size: value 0 (default 25) is the thickness and value 1
        // (default 200) the length. Horizontal bars get a strip at the vertical middle of the left
        // edge, vertical bars one at the horizontal middle of the bottom edge.
        switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
            case "TOP":
            case "BOTTOM":
                clearLayoutParams.width = fmk.getPreferenceValueWithoutDP("clear_area_size", 0, 25);
                clearLayoutParams.height = fmk.getPreferenceValueWithoutDP("clear_area_size", 1, 200);
                clearLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
                break;
            case "LEFT":
            case "RIGHT":
                clearLayoutParams.width = fmk.getPreferenceValueWithoutDP("clear_area_size", 1, 200);
                clearLayoutParams.height = fmk.getPreferenceValueWithoutDP("clear_area_size", 0, 25);
                clearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        }

        windowManager.addView(clearLayout, clearLayoutParams);

        // Starts the one-second tick; onCreate runs on the main thread, so the tick's handler
        // posts there.
        startRunningAppsManager();

        // Runs last, after every window it updates has been attached.
        show();

        RESULT = START_STICKY;

        // Marks the service as running only after all windows exist.
        IS_RUNNING = true;

    }

    /**
     * Releases what onCreate and the first toggles refresh took: the tick, the observers, the
     * screen receiver, the overlay windows and the database.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so the pending tick returns without re-arming itself.
        destroyed = true;
        IS_RUNNING = false;
        if ( registers ) {
            getContentResolver().unregisterContentObserver(rotationObserver);
            if ( brightnessObserver != null ) { getContentResolver().unregisterContentObserver(brightnessObserver); }
            unregisterReceiver(screenReceiver);
        }
        // touchOutsideView is null if the menu was never opened; each window that exists is
        // removed before the database closes.
        for ( View window : new View[]{ taskMenu, togglesView, taskBar, clearLayout, touchOutsideView } ) {
            if ( window != null ) { windowManager.removeView(window); }
        }
        db.close();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ( touchOutsideLayoutParams != null && touchOutsideView != null ) {
            touchOutsideLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            touchOutsideLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Recomputes the bar length with the same rule as onCreate and applies it along the bar's
        // edge. The thickness and the slide offset are left as they are.
        if (taskBarLayoutParams != null && taskMenu != null) {
            int resize = 0;
            if (fmk.getBooleanSetting("resize_on_rotate_check", true)) {
                resize = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                switch (fmk.getScreenOrientation()) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        resize = fmk.getScreenSize().x;
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        resize = fmk.getScreenSize().y;
                        break;
                }
            }
            switch (fmk.getStringSetting("position_taskbar", "BOTTOM")) {
                case "TOP":
                case "BOTTOM":
                    taskBarLayoutParams.width = resize;
                    break;
                case "LEFT":
                case "RIGHT":
                    taskBarLayoutParams.height = resize;
                    break;
            }
            windowManager.updateViewLayout(taskBar, taskBarLayoutParams);
        }
        // Reapplies the menu sizes, which are the same for both orientations.
        if (taskMenuLayoutParams != null && taskMenu != null) {
            switch (fmk.getScreenOrientation()) {
                case Configuration.ORIENTATION_PORTRAIT:
                    appItems.setLayoutParams(new LinearLayout.LayoutParams(fmk.dp(142), ViewGroup.LayoutParams.MATCH_PARENT));
                    menuScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(195)));
                    sideScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(160)));
                    taskMenuLayoutParams.height = fmk.dp(250);
                    taskMenuLayoutParams.width = fmk.dp(225);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    appItems.setLayoutParams(new LinearLayout.LayoutParams(fmk.dp(142), ViewGroup.LayoutParams.MATCH_PARENT));
                    menuScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(195)));
                    sideScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(160)));
                    taskMenuLayoutParams.height = fmk.dp(250);
                    taskMenuLayoutParams.width = fmk.dp(225);
                    break;
            }
            windowManager.updateViewLayout(taskMenu, taskMenuLayoutParams);
        }
    }

    public void startRunningAppsManager() {
        // run() is invoked directly on this Thread rather than start(), so the body executes on
        // the calling thread. The Handler binds to that thread's looper, which the caller has to
        // provide. Each posted Runnable re-posts itself after 1000 ms until onDestroy. While the
        // bar is hidden, no check and no clock update happen.
        new Thread() {
            public void run() {
                super.run();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ( destroyed ) { return; }
                        if ( !isHide ) {
                            // A new task on each tick; if the previous tick's task is still
                            // running, the new one cancels itself in onPreExecute.
                            new runningAppsManager().execute();
                            startTimeUpdate();
                        }
                        // Re-armed until the service is destroyed, so one tick is always pending.
                        startRunningAppsManager();
                    }
                }, 1000);
            }
        }.run();
    }

    /**
     * One tick's check. In the background it counts running tasks and launcher activities and may
     * run the uninstall scan; onPostExecute, on the main thread, rebuilds the menus and taskbar
     * according to what changed.
     */
    public class runningAppsManager extends AsyncTask<Void, Void, Void> {

        /**
         * Fresh for every tick, because each tick creates a new instance.
         */
        private boolean UPDATE_TASKBAR_APPS = false;
        private boolean UPDATE_INSTALLED_APPS = false;
        private boolean NEW_APP_INSTALLED = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A task cancelled here never reaches onPostExecute, since AsyncTask then calls
            // onCancelled instead, so RUNNING_APPS_MANAGER stays set until the running instance
            // clears it.
            if ( !RUNNING_APPS_MANAGER ) {
                RUNNING_APPS_MANAGER = true;
            } else {
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... a) {

            // A process counts when its first listed package is not this app, has a launch intent,
            // and is the top activity's package in some running task. The task list is queried
            // again for each candidate process.
            int runningapps = 0;

            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

            for ( ActivityManager.RunningAppProcessInfo process : processes ) {

                String packagename = process.pkgList[0];

                if ( !packagename.equals(getPackageName()) && getPackageManager().getLaunchIntentForPackage(packagename) != null ) {

                    boolean isatask = false;

                    for ( ActivityManager.RunningTaskInfo task : am.getRunningTasks(Integer.MAX_VALUE) ) {
                        if ( task.topActivity.getPackageName().equals(packagename) ) {
                            isatask = true;
                            break;
                        }
                    }

                    if ( isatask ) {
                        runningapps++;
                    }

                }

            }

            // Only the count is compared, so a change is noticed when apps start or stop but not
            // when one running app replaces another between two ticks. Going from 2 to 3 tasks
            // sets appscount to 3 and requests a taskbar rebuild.
            if ( appscount != runningapps ) {

                UPDATE_TASKBAR_APPS = true;
                appscount = runningapps;

            }

            // This count and the one in loadTaskMenuItemsInBackground both subtract one from the
            // launcher-activity total, so the two values written to installedappscount compare
            // directly. If the query throws, the count stays 0.
            int installedapps = 0;

            try {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                installedapps = getPackageManager().queryIntentActivities(mainIntent, 0).size()-1;
            } catch ( Exception ignored ) {}

            try {

                // Any change restarts the countdown at 5, so a burst of installs or removals leads
                // to one scan. A change sets 5 and the decrement below lowers it to 4 in the same
                // tick; the next four ticks bring it to 0, and the fifth tick after the change
                // runs the scan.
                if ( installedapps != installedappscount ) {
                    installedwaittime = 5;
                    // A count higher than the previous one marks a new installation for this tick.
                    if ( installedapps > installedappscount ) {
                        NEW_APP_INSTALLED = true;
                    }
                    installedappscount = installedapps;
                }

                if ( installedwaittime == 0 ) {

                    // -1 keeps the scan from repeating until the count changes again.
                    installedwaittime = -1;

                    if ( !NEW_APP_INSTALLED ) {

                        // Any package in allapps that PackageManager no longer resolves is dropped
                        // from the taskbar entries, from the three tables and from the in-memory
                        // pins, menu and side lists.
                        for ( String packagename : allapps ) {

                            boolean packageistalled = false;

                            try {
                                // Only NameNotFoundException marks a package as gone. Any other
                                // exception is caught by the outer try, which ends this tick's
                                // scan without the app list reload; the countdown, already at -1,
                                // does not retry it.
                                getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                                packageistalled = true;
                            } catch ( PackageManager.NameNotFoundException ignored ) {

                            }

                            if ( !packageistalled ) {
                                removePinOfTemp(packagename);
                                db.execSQL("DELETE FROM pins WHERE packagename = ?;", new Object[]{packagename});
                                db.execSQL("DELETE FROM menuapps WHERE packagename = ?;", new Object[]{packagename});
                                db.execSQL("DELETE FROM sidebuttons WHERE packagename = ?;", new Object[]{packagename});
                                menuapps.remove(packagename);
                                sidebuttons.remove(packagename);
                                pins.remove(packagename);
                            }

                        }

                        UPDATE_INSTALLED_APPS = true;

                    } else {

                        // Clears the new-installation mark; the full app list below is still
                        // reloaded.
                        NEW_APP_INSTALLED = false;

                    }

                    // Reloaded after every completed countdown, which also writes a fresh
                    // installedappscount so the next tick sees no change.
                    new loadTaskMenuItemsInBackground().execute();

                }

                // Lowers the countdown by one per tick while it is running.
                if ( installedwaittime > 0 ) {
                    installedwaittime--;
                }

            } catch ( Exception ignored ) {}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A change in installed apps, with or without a running-task change, rebuilds the menu
            // apps, the side buttons and the taskbar. A change in the running-task count alone only
            // rebuilds the taskbar.
            if ( UPDATE_TASKBAR_APPS & UPDATE_INSTALLED_APPS ) {
                reloadMenuApps();
                reloadSideButtons();
                startAppUpdate(false);
            } else {
                if ( UPDATE_INSTALLED_APPS ) {
                    reloadMenuApps();
                    reloadSideButtons();
                    startAppUpdate(false);
                } else {
                    if ( UPDATE_TASKBAR_APPS ) {
                        startAppUpdate(false);
                    }
                }
            }
            UPDATE_TASKBAR_APPS = false;
            UPDATE_INSTALLED_APPS = false;
            // Cleared last, after the rebuilds have been started, so the next tick's task may
            // proceed.
            RUNNING_APPS_MANAGER = false;
        }
    }

    /**
     * newpin true asks the rebuild to scroll the bar to its end once the new buttons are laid out.
     */
    public void startAppUpdate(boolean newpin) {
        new taskBarAppsUpdateInBackground(newpin).execute();
    }

    /**
     * Merges the packages running now into the two parallel lists in the background, then
     * recreates every taskbar button on the main thread in list order.
     */
    public class taskBarAppsUpdateInBackground extends AsyncTask<Void, Void, Void> {

        private boolean newpin;

        public taskBarAppsUpdateInBackground(boolean newpin) {
            this.newpin = newpin;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A call made while an update is pending is dropped, not queued; list changes it would
            // have shown appear with the next update that runs.
            if ( !RUNNING_APP_UPDATE ) {
                RUNNING_APP_UPDATE = true;
            } else {
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... a) {

            // Same running-task test as runningAppsManager, collected here as names instead of a
            // count.
            openedpackagenames.clear();

            boolean isatask;

            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

            for ( ActivityManager.RunningAppProcessInfo process : processes ) {

                String packagename = process.pkgList[0];

                if ( !packagename.equals(getPackageName()) && getPackageManager().getLaunchIntentForPackage(packagename) != null ) {

                    isatask = false;

                    for ( ActivityManager.RunningTaskInfo task : am.getRunningTasks(Integer.MAX_VALUE) ) {
                        if ( task.topActivity.getPackageName().equals(packagename) ) {
                            isatask = true;
                            break;
                        }
                    }

                    if ( isatask ) {

                        for ( ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE) ) {
                            if (service.process.equals(process.processName)) {

                            }
                        }

                        openedpackagenames.add(packagename);

                    }

                }

            }

            // Running apps are merged in. A pinned one has its entry set to ";o;p" in place; an
            // unpinned one not listed yet is appended as ";o;n". With pins [A] seeded as "A;c;p"
            // and both A and B running, the entries become "A;o;p" and "B;o;n".
            for ( String openedpackagename : openedpackagenames ) {

                if ( pins.contains(openedpackagename) ) {

                    setTempValue(openedpackagename, ";o;p");

                } else {

                    if ( !listpackagenames.contains(openedpackagename) ) {

                        listpackagenames.add(openedpackagename);
                        temppackagenames.add(openedpackagename + ";o;n");

                    }

                }

            }

            // Apps no longer running are reverted: a pinned entry goes back to ";c;p" and an
            // unpinned ";o;n" entry is removed. In the example, once B stops "B;o;n" is dropped
            // and "A;o;p" stays. Removals touch only temppackagenames, so iterating
            // listpackagenames meanwhile is allowed.
            for ( String listpackagename : listpackagenames ) {

                if ( !openedpackagenames.contains(listpackagename) ) {

                    if ( pins.contains(listpackagename) ) {

                        setTempValue(listpackagename, ";c;p");

                    } else {

                        temppackagenames.remove(listpackagename + ";o;n");

                    }

                }

            }

            // Rebuilt from temppackagenames so the two lists stay aligned index by index, which
            // removePinOfTemp relies on.
            listpackagenames.clear();

            for ( String temppackagename : temppackagenames ) {
                listpackagenames.add(temppackagename.split(";")[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Every button is recreated, and appsorder with it, from the current list.
            appsLayout.removeAllViews();

            appsorder.clear();

            boolean opened, arepin;

            for ( String temppackagename : temppackagenames ) {
                opened = false;
                arepin = false;
                // Fields of an entry: [0] package name, [1] "o" or "c", [2] "p" or "n".
                if ( temppackagename.split(";")[1].equals("o") ) {
                    opened = true;
                }
                if ( temppackagename.split(";")[2].equals("p") ) {
                    arepin = true;
                }
                addAppButton(temppackagename.split(";")[0], arepin, opened);
            }

            // With auto_slide_check on, the bar scrolls to the foreground app's button.
            if ( fmk.getBooleanSetting("auto_slide_check", true) ) {
                adjustScroll();
            }

            // The scroll is posted 100 ms later so the recreated buttons are laid out before
            // fullScroll measures the content.
            if ( newpin ) {
                if ( scroll instanceof ScrollView ) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrollView) scroll).fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 100);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((HorizontalScrollView) scroll).fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        }
                    }, 100);
                }
            }

            // Cleared only after the buttons are rebuilt, so a call arriving during the rebuild is
            // dropped.
            RUNNING_APP_UPDATE = false;

        }
    }

    /**
     * Brings the foreground app's button into view. appindex is its 1-based position in appsorder,
     * or appsorder.size() + 1 when the foreground package has no button.
     */
    public void adjustScroll() {

        if ( scroll != null ) {

            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

            // With no buttons, appindex stays 1 and differs from the count of 0, so the view
            // scrolls to its start.
            int appcount = appsorder.size();
            int appindex = 1;

            for ( String app : appsorder ) {
                // The top task is queried again on each loop pass.
                if ( am.getRunningTasks(1).get(0).topActivity.getPackageName().equals(app) ) {
                    break;
                }
                appindex++;
            }

            // The first button scrolls to the start and the last to the end, each after 100 ms;
            // any other position scrolls to (index - 1) × the button size preference. On a
            // horizontal bar with five buttons and the foreground app third, x is 2 × 60 = 120
            // with the default. A package with no button takes the offset branch at count × size,
            // and the scroll view clamps it to its farthest reachable position.
            if ( scroll instanceof ScrollView ) {
                if ( appindex != appcount ) {
                    if ( appindex != 1 ) {
                        int y = (appindex -1) * fmk.getPreferenceValue("app_button_size", 0, 40);
                        scroll.scrollTo(0, y);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((ScrollView) scroll).fullScroll(ScrollView.FOCUS_UP);
                            }
                        }, 100);
                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrollView) scroll).fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 100);
                }
            } else {
                if ( appindex != appcount ) {
                    if ( appindex != 1 ) {
                        int x = (appindex - 1) * fmk.getPreferenceValue("app_button_size", 1, 60);
                        scroll.scrollTo(x, 0);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((HorizontalScrollView) scroll).fullScroll(HorizontalScrollView.FOCUS_LEFT);
                            }
                        }, 100);
                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((HorizontalScrollView) scroll).fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Rewrites the state of the first entry whose package matches: "com.a;c;p" with ";o;p" becomes
     * "com.a;o;p". Without a match nothing changes. set() is not a structural change, so the
     * enclosing for-each stays valid.
     */
    public void setTempValue(String matchvalue , String valuewithargs) {
        int index = 0;
        for ( String s : temppackagenames ) {
            if ( s.split(";")[0].equals(matchvalue) ) {
                temppackagenames.set(index, matchvalue + valuewithargs);
                break;
            }
            index++;
        }
    }

    /**
     * Deletes the first matching entry from both lists at the same index, whatever its state. The
     * break right after the removals stops the for-each before it would advance over the modified
     * list and throw ConcurrentModificationException. A removed app that is still running comes
     * back as ";o;n" with the next update.
     */
    public void removePinOfTemp(String packagename) {
        int index = 0;
        for ( String s : temppackagenames ) {
            if ( s.split(";")[0].equals(packagename) ) {
                listpackagenames.remove(index);
                temppackagenames.remove(index);
                break;
            }
            index++;
        }
    }

    /**
     * Builds one taskbar button tagged with its package; closeRunningPackage finds buttons by that
     * tag. The opened image is set first and replaced by the closed image further down when the
     * app is not running.
     */
    public void addAppButton(final String packagename, final boolean arepin, final boolean opened) {

        View appbutton = inflater.inflate(R.layout.app_button, null);
        appbutton.setTag(packagename);
        appsorder.add(packagename);
        final LinearLayout b = (LinearLayout) appbutton.findViewById(R.id.back);
        b.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.opened_app_button_image, 70, 70));
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A false result means the package could not be opened; the dialog then offers to
                // delete it from pins, and the rest of the click handler still runs.
                if ( !fmk.openOrGoBackToPackage(packagename) ) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(FTaskbarService.this);
                    setMenuVisible(false);
                    alert.setTitle(getString(R.string.remove_pinned_app_title_warning));
                    alert.setMessage(getString(R.string.remove_pinned_app_msg_warning));
                    alert.setPositiveButton(getString(R.string.yes_button_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removePinOfTemp(packagename);
                            db.execSQL("DELETE FROM pins WHERE packagename = ?;", new Object[]{packagename});
                            pins.remove(packagename);
                            startAppUpdate(false);
                        }
                    });

                    alert.setNeutralButton(getString(R.string.no_button_msg), null);
                    AlertDialog msg = alert.create();
                    msg.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                    msg.show();
                }
                // A closed button switches to the pressed image right away, and with
                // hide_on_open_app_check on the bar slides away after launching it.
                if ( !opened ) {
                    b.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.pressed_app_button_image, 70, 70));
                    if ( fmk.getBooleanSetting("hide_on_open_app_check", false)
                            && !isHide ) {
                        hide();
                    }
                }
                // Press effect: the left and top padding animate from 3 to 0 pixels over 100 ms.
                ValueAnimator downanim = ValueAnimator.ofInt(3, 0);
                downanim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        b.setPadding((int) animation.getAnimatedValue(), (int) animation.getAnimatedValue(), 0, 0);
                    }
                });
                downanim.setDuration(100);
                downanim.start();
                if (!fmk.menuIsHide) {
                    setMenuVisible(false);
                }
            }
        });
        // Long press opens the shared item_options menu with entries hidden, disabled or retitled
        // by position; the listener then acts on item ids.
        b.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final PopupMenu popup = new PopupMenu(FTaskbarService.this, b);
                popup.getMenuInflater().inflate(R.menu.item_options, popup.getMenu());
                popup.getMenu().getItem(1).setVisible(false);
                // The entry at position 2 is retitled to unpin for pinned buttons. While the edit
                // screen is active or ITEMS equals "PINS", entries 2 and 3 are hidden instead.
                // Both sides of & are evaluated.
                if ( !EditItemsActivity.ACTIVE & !EditItemsActivity.ITEMS.equals("PINS") ) {
                    if ( arepin ) {
                        popup.getMenu().getItem(2).setTitle(getString(R.string.unpin_of_taskbar_option));
                    }
                } else {
                    popup.getMenu().getItem(2).setVisible(false);
                    popup.getMenu().getItem(3).setVisible(false);
                }
                popup.getMenu().getItem(4).setVisible(false);
                popup.getMenu().getItem(5).setVisible(false);
                // System apps, with FLAG_SYSTEM set, get entry 6 disabled.
                if ( checkIfIsSystemApp(packagename) ) {
                    popup.getMenu().getItem(6).setEnabled(false);
                }
                popup.getMenu().getItem(8).setVisible(false);
                popup.getMenu().getItem(9).setVisible(false);
                // Entry 10 stays visible only on buttons of running apps.
                if ( !opened ) {
                    popup.getMenu().getItem(10).setVisible(false);
                }
                popup.getMenu().getItem(11).setVisible(false);
                popup.getMenu().getItem(12).setVisible(false);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent u;
                        switch ( item.getItemId() ) {
                            case R.id.option7:
                                // Asks the platform to uninstall the package, then closes the menu
                                // if it is open.
                                u = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packagename));
                                u.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(u);
                                if ( !fmk.menuIsHide ) {
                                    setMenuVisible(false);
                                }
                                break;
                            case R.id.option8:
                                try {
                                    // Opens the app's details page, falling back to the
                                    // applications list when no activity handles the details
                                    // action.
                                    Intent info = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    info.setData(Uri.parse("package:" + packagename));
                                    info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(info);
                                } catch (ActivityNotFoundException e) {
                                    Intent oinfo = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    oinfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(oinfo);
                                }
                                if ( !fmk.menuIsHide ) {
                                    setMenuVisible(false);
                                }
                                break;
                            case R.id.option1:
                                fmk.installShortcut(packagename);
                                break;
                            case R.id.option11:
                                // The popup is dismissed before closeRunningPackage queues its
                                // work.
                                popup.dismiss();
                                closeRunningPackage(packagename);
                                break;
                            case R.id.option3:
                                // An unpinned button belongs to a running app whose entry is
                                // ";o;n", so pinning switches that entry in place to ";o;p"; a
                                // fourth pin is refused with an alert. Unpinning removes the
                                // entry, and the next update re-adds it as ";o;n" if the app is
                                // still running.
                                if ( !arepin ) {
                                    if ( pins.size() < 3 ) {
                                        setTempValue(packagename, ";o;p");
                                        pins.add(packagename);
                                        db.execSQL("INSERT INTO pins VALUES(?);", new Object[]{packagename});
                                        startAppUpdate(true);
                                    } else {
                                        fmk.openAlert(getString(R.string.limit_pinned_apps_msg_warning));
                                    }
                                } else {
                                    removePinOfTemp(packagename);
                                    db.execSQL("DELETE FROM pins WHERE packagename = ?;", new Object[]{packagename});
                                    pins.remove(packagename);
                                    startAppUpdate(false);
                                }
                                break;
                            case R.id.option4:
                                // Opens the editor for the PINS list and closes the menu if it is
                                // open.
                                Intent i = new Intent(FTaskbarService.this , EditItemsActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("I", "PINS");
                                startActivity(i);
                                if ( !fmk.menuIsHide ) {
                                    setMenuVisible(false);
                                }
                                break;
                        }
                        return true;
                    }
                });

                popup.show();

                return true;
            }

        });

        // Non-running buttons get the closed image, which replaces the opened image set above.
        if ( !opened ) { b.setBackgroundDrawable(fmk.getPreferenceDrawable("closed_app_button_image", 70, 70)); }

        ImageView image = (ImageView) appbutton.findViewById(R.id.icon);
        image.getLayoutParams().height = fmk.dp(35);
        image.getLayoutParams().width = fmk.dp(35);
        // With show_icon_app_button_check off the icon view is hidden and the button shows only
        // its background.
        if ( fmk.getBooleanSetting("show_icon_app_button_check", true) ) {
            image.setImageDrawable(fmk.getPackageDrawable(packagename));
        } else {
            image.setVisibility(View.GONE);
        }

        // MATCH_PARENT equals -1, and addView treats index -1 as appending, so buttons appear in
        // list order; each is 60 × 40 dp.
        appsLayout.addView(appbutton, ViewGroup.LayoutParams.MATCH_PARENT,
                new ViewGroup.LayoutParams(fmk.dp(60), fmk.dp(40)));

    }

    /**
     * Slides the bar from -40 dp to 0 and moves the menu with it, keeping the menu 40 dp beyond
     * the bar. With fade on, alpha = 1 - value / maxvalue: 0 at the start, 0.5 halfway at -20 dp,
     * 1 at the end. isHide turns false only on the final frame.
     */
    public void show() {

        taskBar.setVisibility(View.VISIBLE);
        int maxvalue = 0 - fmk.dp(40);
        ValueAnimator animator = ValueAnimator.ofInt(maxvalue, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if ( (int) animation.getAnimatedValue() == 0 ) {
                    isHide = false;
                }
                switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                    case "LEFT":
                    case "RIGHT":
                        taskBarLayoutParams.x = (int) animation.getAnimatedValue();
                        taskMenuLayoutParams.x = taskBarLayoutParams.x + fmk.dp(40);
                        break;
                    case "TOP":
                    case "BOTTOM":
                        taskBarLayoutParams.y = (int) animation.getAnimatedValue();
                        taskMenuLayoutParams.y = taskBarLayoutParams.y + fmk.dp(40);
                        break;
                }
                if ( fmk.getBooleanSetting("fade_effect_bar_check", true) ) {
                    taskBarLayoutParams.alpha = 1 - (float) (int) animation.getAnimatedValue() / maxvalue;
                } else {
                    taskBarLayoutParams.alpha = 1;
                }
                windowManager.updateViewLayout(taskMenu, taskMenuLayoutParams);
                windowManager.updateViewLayout(taskBar, taskBarLayoutParams);
            }
        });
        // Duration from speed_show, default 500 ms.
        animator.setDuration(fmk.getSinglePreferenceValueWithoutDP("speed_show", 500));
        animator.start();

        // Resets the start button image unless the menu is open.
        if ( fmk.menuIsHide ) {
            startButton.setBackgroundDrawable(fmk.getPreferenceDrawable("normal_button_image", 70, 70));
        }

    }

    /**
     * Two paths. Without the toggles, the bar slides from 0 to -40 dp while fading, and becomes
     * GONE with isHide true on the last frame. With the toggles open, both windows slide together
     * by the bar thickness plus the panel size, the bar riding on the panel's outer side.
     */
    public void hide() {

        if ( !togglesIsVisible ) {

            int maxvalue = 0 - fmk.dp(40);
            ValueAnimator animator = ValueAnimator.ofInt(0, maxvalue);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if ((int) animation.getAnimatedValue() == maxvalue) {
                        taskBar.setVisibility(View.GONE);
                        isHide = true;
                    }
                    switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                        case "LEFT":
                        case "RIGHT":
                            taskBarLayoutParams.x = (int) animation.getAnimatedValue();
                            break;
                        case "TOP":
                        case "BOTTOM":
                            taskBarLayoutParams.y = (int) animation.getAnimatedValue();
                            break;
                    }
                    if ( fmk.getBooleanSetting("fade_effect_bar_check", true) ) {
                        taskBarLayoutParams.alpha = 1 - (float) (int) animation.getAnimatedValue() / maxvalue;
                    } else {
                        taskBarLayoutParams.alpha = 1;
                    }
                    windowManager.updateViewLayout(taskBar, taskBarLayoutParams);
                }
            });
            animator.setDuration(fmk.getSinglePreferenceValueWithoutDP("speed_hide", 500));
            animator.start();
            // hide moves only the bar, so an open menu is closed here instead of being left where
            // the bar was.
            if ( !fmk.menuIsHide ) {
                setMenuVisible(false);
            }

        } else {

            int togglesviewsize = 0;

            switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                case "LEFT":
                case "RIGHT":
                    togglesviewsize = togglesView.getWidth();
                    break;
                case "TOP":
                case "BOTTOM":
                    togglesviewsize = togglesView.getHeight();
                    break;
            }

            // If fmk.dp(40) returns 80 and the panel is 310 px high, maxvalue is -390; on the last
            // frame the panel sits at -390 and the bar at -390 + 310 = -80, both off-screen.
            final int maxvalue = 0 - (fmk.dp(40)+togglesviewsize);
            ValueAnimator animator = ValueAnimator.ofInt(0, maxvalue);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if ((int) animation.getAnimatedValue() == maxvalue) {
                        taskBar.setVisibility(View.GONE);
                        togglesView.setVisibility(View.GONE);
                        isHide = true;
                        togglesIsVisible = false;
                    }
                    switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                        case "LEFT":
                        case "RIGHT":
                            taskBarLayoutParams.x = (int) animation.getAnimatedValue() + togglesView.getWidth();
                            togglesViewLayoutParams.x = (int) animation.getAnimatedValue();
                            break;
                        case "TOP":
                        case "BOTTOM":
                            taskBarLayoutParams.y = (int) animation.getAnimatedValue() + togglesView.getHeight();
                            togglesViewLayoutParams.y = (int) animation.getAnimatedValue();
                            break;
                    }
                    taskBarLayoutParams.alpha = 1 - (float) (int) animation.getAnimatedValue() / maxvalue;
                    windowManager.updateViewLayout(taskBar, taskBarLayoutParams);
                    windowManager.updateViewLayout(togglesView, togglesViewLayoutParams);
                }
            });
            animator.setDuration(fmk.getSinglePreferenceValueWithoutDP("speed_hide", 500));
            animator.start();
            if ( !fmk.menuIsHide ) {
                setMenuVisible(false);
            }

        }

    }

    /**
     * Opening starts the animation, shows the outside catcher, rebuilds recent apps and moves the
     * menu 40 dp beyond the bar's current offset when that offset changed since the last opening.
     * Closing hides the catcher first, then resets the full list and runs the close animation.
     */
    public void setMenuVisible(boolean state) {

        if ( taskMenu != null ) {

            if ( state ) {

                fmk.doTaskmenuAnimation(taskMenu, taskMenuLayoutParams, 1);
                addOutsideTouch();
                reloadRecentApps();
                switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                    case "LEFT":
                    case "RIGHT":
                        // A bar at offset 0 with fmk.dp(40) returning 80 gives 80. With the
                        // toggles open on a BOTTOM bar and a 310 px panel, the bar is at 310 and
                        // the menu goes to 390.
                        currentbarposition = taskBarLayoutParams.x + fmk.dp(40);
                        break;
                    case "TOP":
                    case "BOTTOM":
                        currentbarposition = taskBarLayoutParams.y + fmk.dp(40);
                        break;
                }
                if ( currentbarposition != lastbarposition ) {
                    switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                        case "LEFT":
                        case "RIGHT":
                            taskMenuLayoutParams.x = currentbarposition;
                            lastbarposition = currentbarposition;
                            break;
                        case "TOP":
                        case "BOTTOM":
                            taskMenuLayoutParams.y = currentbarposition;
                            lastbarposition = currentbarposition;
                            break;
                    }
                }
                // Cross-fades from the normal to the pressed image over speed_button_press ms,
                // default 500; without the fade the pressed image is set directly.
                if ( fmk.getBooleanSetting("fade_effect_button_check", true) ) {
                    TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                            fmk.getPreferenceDrawable("normal_button_image", 70, 70),
                            fmk.getPreferenceDrawable("pressed_button_image", 70, 70) });
                    startButton.setBackgroundDrawable(td);
                    td.startTransition(fmk.getSinglePreferenceValueWithoutDP("speed_button_press", 500));
                } else {
                    startButton.setBackgroundDrawable(fmk.getPreferenceDrawable("pressed_button_image", 70, 70));
                }
            } else {

                // removeOutsideTouch acts only while fmk.menuIsHide is false, so it is called
                // before the close animation starts.
                removeOutsideTouch();
                setAllMenuListVisible(false);
                fmk.doTaskmenuAnimation(taskMenu, taskMenuLayoutParams, 0);
                // The start button image is restored only while the bar is visible.
                if ( !isHide ) {
                    if (fmk.getBooleanSetting("fade_effect_button_check", true)) {
                        TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                                fmk.getPreferenceDrawable("pressed_button_image", 70, 70),
                                fmk.getPreferenceDrawable("normal_button_image", 70, 70)});
                        startButton.setBackgroundDrawable(td);
                        td.startTransition(fmk.getSinglePreferenceValueWithoutDP("speed_button_up", 500));
                    } else {
                        startButton.setBackgroundDrawable(fmk.getPreferenceDrawable("normal_button_image", 70, 70));
                    }
                }

            }

        }

    }

    /**
     * Slides the panel from minus its size to 0 and pushes the bar and menu outward with it: bar
     * offset = value + panel size, menu offset = bar offset + 40 dp. With a 310 px panel, the
     * panel moves from -310 to 0 while the bar moves from 0 to 310. Duration is fixed at 500 ms.
     */
    private void showToggles() {

        togglesView.setVisibility(View.VISIBLE);

        int value = 0;
        switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
            case "LEFT":
            case "RIGHT":
                value = 0 - togglesView.getWidth();
                break;
            case "TOP":
            case "BOTTOM":
                value = 0 - togglesView.getHeight();
                break;
        }

        ValueAnimator animator = ValueAnimator.ofInt(value, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // On the last frame the panel is marked visible and, on horizontal bars, an ad
                // banner is created in advLayout if none exists; opening the ad slides the panel
                // away.
                if ( (int) animation.getAnimatedValue() == 0 ) {
                    togglesIsVisible = true;
                    switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                        case "LEFT":
                        case "RIGHT":
                            break;
                        case "TOP":
                        case "BOTTOM":
                            adHandler = new Handler();
                            adHandler.post(adRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (adView == null) {
                                        adView = new com.google.android.gms.ads.AdView(FTaskbarService.this);
                                        adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
                                        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                                        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                                            @Override
                                            public void onAdOpened() {
                                                super.onAdOpened();
                                                hideToggles();
                                            }
                                        });
                                        advLayout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                                                .build();
                                        adView.loadAd(adRequest);
                                    }
                                }
                            });
                            break;
                    }
                }
                switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                    case "LEFT":
                    case "RIGHT":
                        taskBarLayoutParams.x = (int) animation.getAnimatedValue() + togglesView.getWidth();
                        togglesViewLayoutParams.x = (int) animation.getAnimatedValue();
                        taskMenuLayoutParams.x = taskBarLayoutParams.x + fmk.dp(40);
                        break;
                    case "TOP":
                    case "BOTTOM":
                        taskBarLayoutParams.y = (int) animation.getAnimatedValue() + togglesView.getHeight();
                        togglesViewLayoutParams.y = (int) animation.getAnimatedValue();
                        taskMenuLayoutParams.y = taskBarLayoutParams.y + fmk.dp(40);
                        break;
                }
                windowManager.updateViewLayout(taskMenu, taskMenuLayoutParams);
                windowManager.updateViewLayout(taskBar, taskBarLayoutParams);
                windowManager.updateViewLayout(togglesView, togglesViewLayoutParams);
            }
        });
        animator.setDuration(500);
        animator.start();

    }

    /**
     * Reverse slide from 0 to minus the panel size, with the bar and menu following back toward
     * the edge. On the last frame the ad view is detached and destroyed and its runnable removed,
     * then the panel is hidden; errors during the teardown are swallowed so the panel still hides.
     */
    private void hideToggles() {

        int value = 0;
        switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
            case "LEFT":
            case "RIGHT":
                value = 0 - togglesView.getWidth();
                break;
            case "TOP":
            case "BOTTOM":
                value = 0 - togglesView.getHeight();
                break;
        }

        final int maxvalue = value;
        ValueAnimator animator = ValueAnimator.ofInt(0, maxvalue);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if ((int) animation.getAnimatedValue() == maxvalue) {
                    togglesIsVisible = false;
                    try {
                        if ( adView != null ) {
                            adView.setAdListener(null);
                            adView.setEnabled(false);
                            advLayout.removeAllViews();
                            adView.destroyDrawingCache();
                            adView.destroy();
                            adView = null;
                            adHandler.removeCallbacks(adRunnable);
                        }
                    } catch ( Exception ignored ) {}
                    togglesView.setVisibility(View.GONE);
                }
                switch ( fmk.getStringSetting("position_taskbar", "BOTTOM") ) {
                    case "LEFT":
                    case "RIGHT":
                        taskBarLayoutParams.x = (int) animation.getAnimatedValue() + togglesView.getWidth();
                        togglesViewLayoutParams.x = (int) animation.getAnimatedValue();
                        taskMenuLayoutParams.x = taskBarLayoutParams.x + fmk.dp(40);
                        break;
                    case "TOP":
                    case "BOTTOM":
                        taskBarLayoutParams.y = (int) animation.getAnimatedValue() + togglesView.getHeight();
                        togglesViewLayoutParams.y = (int) animation.getAnimatedValue();
                        taskMenuLayoutParams.y = taskBarLayoutParams.y + fmk.dp(40);
                        break;
                }
                windowManager.updateViewLayout(taskMenu, taskMenuLayoutParams);
                windowManager.updateViewLayout(taskBar, taskBarLayoutParams);
                windowManager.updateViewLayout(togglesView, togglesViewLayoutParams);
            }
        });
        animator.setDuration(500);
        animator.start();

    }

    public void updateTogglesArea() {
        new updateTogglesAreaTask().execute();
    }

    /**
     * Reads toggle states in the background, then rebuilds the toggle buttons on the main thread
     * and, on its first completion, registers the observers and the receiver.
     */
    public class updateTogglesAreaTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if ( !UPDATING_TOGGLES ) {
                UPDATING_TOGGLES = true;
            } else {
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... aVoid) {

            // Wi-Fi, Bluetooth, sound, airplane and mobile data are read once here; auto-rotation
            // and flash are read on the main thread when their buttons are built and clicked.
            WIFI_STATE = toggles.getWifiState();
            BLUETOOTH_STATE = toggles.getBluetoothState();
            SOUND_STATE = toggles.getSoundState();
            AIRPLANE_STATE = toggles.getAirplaneModeState();
            MOBILE_DATA_STATE = toggles.getMobileDataState();


            toggles.supportsFlash();

            return null;

        }

        @Override
        public void onPostExecute(Void result) {

            if ( togglesView != null ) {

                LinearLayout togglesarea = (LinearLayout) togglesView.findViewById(R.id.togglesLayout);
                togglesarea.removeAllViews();

                // toggles_order lists "name#flag" entries separated by ';', shown in that order,
                // and only flag "1" is shown. "wifi#1;blue#0;" gives a Wi-Fi button and no
                // Bluetooth one; the trailing ';' yields no empty entry because String.split drops
                // trailing empty strings.
                String togglesorder = fmk.getStringSetting("toggles_order", "");

                // A saved order that cannot be parsed is replaced by the default one
                try {
                    String s = togglesorder.split(";")[0].split("#")[0];
                    String visible = togglesorder.split(";")[0].split("#")[1];
                } catch ( Exception ignored ) {
                    fmk.setStringSetting("toggles_order", "wifi#1;blue#1;sync#1;airplane#1;gps#1;data#1;rota#1;sound#1;sett#1;lock#1;flash#1;");
                    togglesorder = "wifi#1;blue#1;sync#1;airplane#1;gps#1;data#1;rota#1;sound#1;sett#1;lock#1;flash#1;";
                }

                for ( String toggle : togglesorder.split(";") ) {
                    if ( toggle.split("#")[1].equals("1") ) {
                        // insert stays false for unknown names and for flash on devices without
                        // it, so those entries add no view.
                        boolean insert = false;
                        View toggleview = inflater.inflate(R.layout.toggle_item, null);
                        toggleview.setBackgroundDrawable(fmk.getBitmapState(0, R.drawable.toggle_pressed_background_image, 0));
                        final ImageView toggleimage = (ImageView) toggleview.findViewById(R.id.image);
                        toggleimage.getLayoutParams().height = fmk.dp(35);
                        toggleimage.getLayoutParams().width = fmk.dp(35);
                        final TextView togglelabel = (TextView) toggleview.findViewById(R.id.label);
                        togglelabel.setTextSize(fmk.text(10));
                        switch ( toggle.split("#")[0] ) {
                            case "wifi":
                                if ( WIFI_STATE ) {
                                    toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.wifi_on_image, 50, 50));
                                } else {
                                    toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.wifi_off_image, 50, 50));
                                }
                                toggleview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Flips the cached WIFI_STATE and sets the icon directly,
                                        // without waiting for the system to report the new state.
                                        if ( WIFI_STATE ) {
                                            toggles.setWifiState(0);
                                            toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.wifi_off_image, 50, 50));
                                        } else {
                                            toggles.setWifiState(1);
                                            toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.wifi_on_image, 50, 50));
                                        }
                                        WIFI_STATE = !WIFI_STATE;
                                    }
                                });
                                toggleview.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        // Long press opens the system Wi-Fi screen by explicit
                                        // component and slides the panel away; Bluetooth below
                                        // does the same with its own screen.
                                        Intent wifi = new Intent();
                                        wifi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        wifi.setComponent(new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings"));
                                        startActivity(wifi);
                                        hideToggles();
                                        return true;
                                    }
                                });
                                togglelabel.setText(getString(R.string.wifi_toggle_text));
                                insert = true;
                                break;
                            case "blue":
                                if ( BLUETOOTH_STATE ) {
                                    toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.bluetooth_on_image, 50, 50));
                                } else {
                                    toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.bluetooth_off_image, 50, 50));
                                }
                                toggleview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same flip-and-cache pattern as Wi-Fi, applied to
                                        // BLUETOOTH_STATE.
                                        if ( BLUETOOTH_STATE ) {
                                            toggles.setBluetoothState(0);
                                            toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.bluetooth_off_image, 50, 50));
                                        } else {
                                            toggles.setBluetoothState(1);
                                            toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.bluetooth_on_image, 50, 50));
                                        }
                                        BLUETOOTH_STATE = !BLUETOOTH_STATE;
                                    }
                                });
                                toggleview.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        Intent bluetooth = new Intent();
                                        bluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        bluetooth.setComponent(new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings"));
                                        startActivity(bluetooth);
                                        hideToggles();
                                        return true;
                                    }
                                });
                                togglelabel.setText(getString(R.string.bluetooth_toggle_text));
                                insert = true;
                                break;
                            case "sync":
                                // Sync, GPS and settings toggles hold no state; their clicks only
                                // open screens through Toggles.
                                toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.sync_image, 50, 50));
                                toggleview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        toggles.openSyncSettings();
                                    }
                                });
                                togglelabel.setText(getString(R.string.sync_toggle_text));
                                insert = true;
                                break;
                            case "airplane":
                                if ( AIRPLANE_STATE ) {
                                    toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.airplane_on_image, 50, 50));
                                } else {
                                    toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.airplane_off_image, 50, 50));
                                }
                                toggleview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same flip-and-cache pattern, applied to AIRPLANE_STATE.
                                        if ( AIRPLANE_STATE ) {
                                            toggles.setAirplaneModeState(0);
                                            toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.airplane_off_image, 50, 50));
                                        } else {
                                            toggles.setAirplaneModeState(1);
                                            toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.airplane_on_image, 50, 50));
                                        }
                                        AIRPLANE_STATE = !AIRPLANE_STATE;
                                    }
                                });
                                togglelabel.setText(getString(R.string.airplane_toggle_text));
                                insert = true;
                                break;
                            case "gps":
                                toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.gps_image, 50, 50));
                                toggleview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        toggles.openGPSSettings();
                                    }
                                });
                                togglelabel.setText(getString(R.string.gps_toggle_text));
                                insert = true;
                                break;
                            case "data":
                                if ( MOBILE_DATA_STATE ) {
                                    toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.mobile_data_on_image, 50, 50));
                                } else {
                                    toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.mobile_data_off_image, 50, 50));
                                }
                                toggleview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same flip-and-cache pattern, applied to
                                        // MOBILE_DATA_STATE.
                                        if ( MOBILE_DATA_STATE ) {
                                            toggles.setMobileDataState(0);
                                            toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.mobile_data_off_image, 50, 50));
                                        } else {
                                            toggles.setMobileDataState(1);
                                            toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.mobile_data_on_image, 50, 50));
                                        }
                                        MOBILE_DATA_STATE = !MOBILE_DATA_STATE;
                                    }
                                });
                                togglelabel.setText(getString(R.string.mobile_data_toggle_text));
                                insert = true;
                                break;
                            case "rota":
                                // Rotation reads the live state on build and on each click; the
                                // rotation observer also rebuilds the whole panel when the system
                                // value changes.
                                if ( toggles.getAutoRotationState() ) {
                                    toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.auto_rotation_on_image, 50, 50));
                                } else {
                                    toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.auto_rotation_off_image, 50, 50));
                                }
                                toggleview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if ( toggles.getAutoRotationState() ) {
                                            toggles.setAutoRotationState(0);
                                            toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.auto_rotation_off_image, 50, 50));
                                        } else {
                                            toggles.setAutoRotationState(1);
                                            toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.auto_rotation_on_image, 50, 50));
                                        }
                                    }
                                });
                                togglelabel.setText(getString(R.string.auto_rotation_toggle_text));
                                insert = true;
                                break;
                            case "sound":
                                // Image and label by SOUND_STATE: 0 sound off, 1 sound on, 2
                                // vibrate.
                                switch ( SOUND_STATE ) {
                                    case 0:
                                        toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.sound_off_image, 50, 50));
                                        togglelabel.setText(getString(R.string.no_sound_toggle_text));
                                        break;
                                    case 1:
                                        toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.sound_on_image, 50, 50));
                                        togglelabel.setText(getString(R.string.sound_toggle_text));
                                        break;
                                    case 2:
                                        toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.vibrate_image, 50, 50));
                                        togglelabel.setText(getString(R.string.vibrate_toggle_text));
                                        break;
                                }
                                toggleview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A click moves to the next state in the cycle 0 → 1 → 2 →
                                        // 0, and (SOUND_STATE + 1) % 3 keeps the cached value in
                                        // step: 2 becomes (2 + 1) % 3 = 0.
                                        switch ( SOUND_STATE ) {
                                            case 0:
                                                toggles.setSoundState(1);
                                                toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.sound_on_image, 50, 50));
                                                togglelabel.setText(getString(R.string.sound_toggle_text));
                                                break;
                                            case 1:
                                                toggles.setSoundState(2);
                                                toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.vibrate_image, 50, 50));
                                                togglelabel.setText(getString(R.string.vibrate_toggle_text));
                                                break;
                                            case 2:
                                                toggles.setSoundState(0);
                                                toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.sound_off_image, 50, 50));
                                                togglelabel.setText(getString(R.string.no_sound_toggle_text));
                                                break;
                                        }
                                        SOUND_STATE = (SOUND_STATE + 1) % 3;
                                    }
                                });
                                insert = true;
                                break;
                            case "sett":
                                toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.all_settings_image, 50, 50));
                                toggleview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        toggles.openSettings();
                                    }
                                });
                                togglelabel.setText(getString(R.string.all_settings_toggle_text));
                                insert = true;
                                break;
                            case "lock":
                                toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.lock_image, 50, 50));
                                toggleview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Without the admin_lock setting, AdminActivity opens
                                        // first. With it, lockNow runs, and if that call throws
                                        // the device-admin settings screen opens instead.
                                        if ( !fmk.getBooleanSetting("admin_lock", false) ) {
                                            Intent i = new Intent(FTaskbarService.this, AdminActivity.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(i);
                                        } else {
                                            try {
                                                devicePolicyManager.lockNow();
                                            } catch (Exception ignored) {
                                                Intent admin = new Intent();
                                                admin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                admin.setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings"));
                                                startActivity(admin);
                                            }
                                        }
                                    }
                                });
                                togglelabel.setText(getString(R.string.lock_toggle_text));
                                insert = true;
                                break;
                            case "flash":
                                // Only devices where supportsFlash is true get the button. Turning
                                // off finishes the activity held in FlashlightActivity.main,
                                // turning on starts FlashlightActivity, and the icon changes at
                                // once.
                                if ( toggles.supportsFlash() ) {
                                    if ( toggles.getFlashState() ) {
                                        toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.flashlight_on_image, 50, 50));
                                    } else {
                                        toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.flashlight_off_image, 50, 50));
                                    }
                                    toggleview.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if ( toggles.getFlashState() ) {
                                                FlashlightActivity.main.finish();
                                                toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.flashlight_off_image, 50, 50));
                                            } else {
                                                Intent f = new Intent(FTaskbarService.this, FlashlightActivity.class);
                                                f.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(f);
                                                toggleimage.setBackgroundDrawable(fmk.getCompressedDrawable(R.drawable.flashlight_on_image, 50, 50));
                                            }
                                        }
                                    });
                                    togglelabel.setText(getString(R.string.flashlight_toggle_text));
                                    insert = true;
                                }
                                break;
                        }
                        if ( insert ) {
                            // Each toggle gets a 50 × 60 dp cell.
                            togglesarea.addView(toggleview, new ViewGroup.LayoutParams(fmk.dp(50), fmk.dp(60)));
                        }
                    }
                }

                if ( fmk.getStringSetting("position_taskbar", "BOTTOM").equals("TOP")
                        | fmk.getStringSetting("position_taskbar", "BOTTOM").equals("BOTTOM") ) {

                    // On horizontal bars the toggle row's scroll view spans the panel width and
                    // wraps its height.
                    HorizontalScrollView togglesScroll = (HorizontalScrollView) togglesView.findViewById(R.id.ScrollView);
                    togglesScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                }

                // Registration happens once per service instance, guarded by registers: a rotation
                // observer that rebuilds the panel, on horizontal bars a brightness observer that
                // moves the seek bar, and a receiver for screen on and off.
                if ( !registers ) {
                    getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver = new ContentObserver(new Handler()) {
                        @Override
                        public void onChange(boolean selfChange) {
                            super.onChange(selfChange);
                            updateTogglesArea();
                        }
                    });
                    if ( fmk.getStringSetting("position_taskbar", "BOTTOM").equals("TOP") |
                            fmk.getStringSetting("position_taskbar", "BOTTOM").equals("BOTTOM") ) {
                        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, brightnessObserver = new ContentObserver(new Handler()) {
                            @Override
                            public void onChange(boolean selfChange) {
                                super.onChange(selfChange);
                                int brightness = 1;
                                try {
                                    brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                } catch (Settings.SettingNotFoundException e) {
                                    e.printStackTrace();
                                }
                                brightnessBar.setProgress(brightness);
                            }
                        });
                    }
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_SCREEN_ON);
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                    registerReceiver(screenReceiver = new ScreenReceiver(), filter);
                    registers = true;
                }
            }
            // Cleared at the end so the next refresh request can run.
            UPDATING_TOGGLES = false;
        }
    }

    /**
     * True when any running process lists the package first in its pkgList; closeRunningPackage
     * polls it between kill attempts.
     */
    public boolean checkIfProcessPackageAsOpened(String packagename) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for ( ActivityManager.RunningAppProcessInfo process : processes ) {
            if ( process.pkgList[0].equals(packagename) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the recent rows from every recent task whose base package is launchable, is not
     * this app and is not already a menu app; a package with several recent tasks gets one row per
     * task. With no row added the list is hidden, and setAllMenuListVisible(false) is what makes
     * it visible again.
     */
    public void reloadRecentApps() {
        if ( taskMenu != null ) {
            recentMenuList.removeAllViews();
            int count = 0;
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(Integer.MAX_VALUE, 0);
            for (ActivityManager.RecentTaskInfo recentTaskInfo : recentTasks){
                String recentpackagename = recentTaskInfo.baseIntent.getComponent().getPackageName();
                if (!recentpackagename.equals(getPackageName())
                        && getPackageManager().getLaunchIntentForPackage(recentpackagename) != null
                        && !menuapps.contains(recentpackagename)) {
                    addMenuApp(recentpackagename, fmk.getPackageLabel(recentpackagename), 1);
                    count++;
                }
            }
            if ( count == 0 ) {
                recentMenuList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Recreates one row per menu app in list order; an empty list hides the section until
     * setAllMenuListVisible(false) shows it again.
     */
    public void reloadMenuApps() {
        if ( taskMenu != null ) {
            pinMenuList.removeAllViews();
            int count = 0;
            for ( String packagename : menuapps ) {
                addMenuApp(packagename, fmk.getPackageLabel(packagename), 0);
                count++;
            }
            if ( count == 0 ) {
                pinMenuList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes every child but the first by deleting index 1 repeatedly: with four children, count
     * is 3 and three removals leave one. It then re-adds one button per side app.
     */
    public void reloadSideButtons() {
        if ( taskMenu != null ) {
            int count = (sideButtonsList.getChildCount()-1);
            for ( int i = 0 ; i < count ; i++ ) {
                sideButtonsList.removeViewAt(1);
            }
            for ( String packagename : sidebuttons ) {
                addSideButton(packagename);
            }
        }
    }

    /**
     * Builds one menu row with the given label. Type 0 goes to the menu-app list, 1 to the recent
     * list, and 2 to the full list and allapps. A click opens the app, offers removal from
     * menuapps if it cannot be opened, and closes the menu.
     */
    public void addMenuApp(final String packagename, String labeltext, int type) {
        final View app = inflater.inflate(R.layout.item_taskmenu, null);
        LinearLayout mainLayout = (LinearLayout) app.findViewById(R.id.mainLayout);
        mainLayout.setBackgroundDrawable(fmk.getBitmapState(0, R.drawable.app_menu_pressed_image, 0));
        app.setTag(packagename);
        app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( !fmk.openOrGoBackToPackage(packagename) ) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(FTaskbarService.this);
                    alert.setTitle(getString(R.string.remove_menu_app_title_warning));
                    alert.setMessage(getString(R.string.remove_menu_app_msg_warning));
                    alert.setPositiveButton(getString(R.string.yes_button_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            db.execSQL("DELETE FROM menuapps WHERE packagename = ?;", new Object[]{packagename});
                            menuapps.remove(packagename);
                            reloadMenuApps();
                            reloadRecentApps();
                        }
                    });
                    alert.setNeutralButton(getString(R.string.no_button_msg), null);
                    AlertDialog msg = alert.create();
                    msg.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                    msg.show();
               }

                // With hide_on_open_app_check on, the bar slides away after the launch.
                if ( fmk.getBooleanSetting("hide_on_open_app_check", false)
                        && !isHide ) {
                    hide();
                }

                setMenuVisible(false);

            }
        });
        app.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final PopupMenu popup = new PopupMenu(FTaskbarService.this, app);
                popup.getMenuInflater().inflate(R.menu.item_options, popup.getMenu());
                // Entry 1 is the side-button action, retitled to remove for packages already on
                // the side; the edit screen being active or editing "SIDE" hides it.
                if ( !EditItemsActivity.ACTIVE & !EditItemsActivity.ITEMS.equals("SIDE") ) {
                    if ( sidebuttons.contains(packagename) ) {
                        popup.getMenu().getItem(1).setTitle(getString(R.string.remove_of_side_menu_option));
                    }
                } else {
                    popup.getMenu().getItem(1).setVisible(false);
                }
                // Entry 2 is the pin action, retitled to unpin for pinned packages and hidden
                // while the edit screen is active or editing "PINS".
                if ( !EditItemsActivity.ACTIVE & !EditItemsActivity.ITEMS.equals("PINS") ) {
                    if ( pins.contains(packagename) ) {
                        popup.getMenu().getItem(2).setTitle(getString(R.string.unpin_of_taskbar_option));
                    }
                } else {
                    popup.getMenu().getItem(2).setVisible(false);
                }
                popup.getMenu().getItem(3).setVisible(false);
                // Entry 4 is retitled for packages already in the menu, and entry 5 is disabled
                // while menuapps is empty.
                if ( menuapps.contains(packagename) ) {
                    popup.getMenu().getItem(4).setTitle(getString(R.string.unpin_of_menu_option));
                }
                if ( !EditItemsActivity.ACTIVE & !EditItemsActivity.ITEMS.equals("MENU") ) {
                    if ( menuapps.size() < 1 ) {
                        popup.getMenu().getItem(5).setEnabled(false);
                    }
                }
                if ( checkIfIsSystemApp(packagename) ) {
                    popup.getMenu().getItem(6).setEnabled(false);
                }
                popup.getMenu().getItem(8).setVisible(false);
                popup.getMenu().getItem(9).setVisible(false);
                popup.getMenu().getItem(10).setVisible(false);
                popup.getMenu().getItem(11).setVisible(false);
                popup.getMenu().getItem(12).setVisible(false);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch ( item.getItemId() ) {
                            case R.id.option1:
                                fmk.installShortcut(packagename);
                                break;
                            case R.id.option2:
                                // Adds a side button up to a limit of three, or removes it: the
                                // tagged view, the table row and the list entry all go.
                                if ( !sidebuttons.contains(packagename) ) {
                                    if ( sidebuttons.size() < 3 ) {
                                        sidebuttons.add(packagename);
                                        db.execSQL("INSERT INTO sidebuttons VALUES(?)", new Object[]{packagename});
                                        addSideButton(packagename);
                                    } else {
                                        fmk.openAlert(getString(R.string.limit_side_apps_msg_warning));
                                    }
                                } else {
                                    for ( int i = 0 ; i < sideButtonsList.getChildCount() ; i++ ) {
                                        if ( sideButtonsList.getChildAt(i).getTag() != null ) {
                                            if ( sideButtonsList.getChildAt(i).getTag().equals(packagename) ) {
                                                sideButtonsList.removeViewAt(i);
                                            }
                                        }
                                    }
                                    db.execSQL("DELETE FROM sidebuttons WHERE packagename = ?", new Object[]{packagename});
                                    sidebuttons.remove(packagename);
                                }
                                break;
                            case R.id.option3:
                                // Pins up to three. A package the last update found running
                                // already has a ";o;n" entry, which is switched in place;
                                // otherwise a closed pinned entry is appended to both lists
                                // together, keeping them aligned. Unpinning goes through
                                // removePinOfTemp.
                                if ( !pins.contains(packagename) ) {
                                    if ( pins.size() < 3 ) {
                                        if (openedpackagenames.contains(packagename)) {
                                            setTempValue(packagename, ";o;p");
                                        } else {
                                            listpackagenames.add(packagename);
                                            temppackagenames.add(packagename + ";c;p");
                                        }
                                        pins.add(packagename);
                                        db.execSQL("INSERT INTO pins VALUES(?);", new Object[]{packagename});
                                        startAppUpdate(true);
                                    } else {
                                        fmk.openAlert(getString(R.string.limit_pinned_apps_msg_warning));
                                    }
                                } else {
                                    removePinOfTemp(packagename);
                                    db.execSQL("DELETE FROM pins WHERE packagename = ?;", new Object[]{packagename});
                                    pins.remove(packagename);
                                    startAppUpdate(false);
                                }
                                break;
                            case R.id.option5:
                                // Adds or removes a menu app up to a limit of three. Both the menu
                                // and the recent lists are rebuilt, because recent rows exclude
                                // menu apps.
                                if ( !menuapps.contains(packagename) ) {
                                    if ( menuapps.size() < 3 ) {
                                        db.execSQL("INSERT INTO menuapps VALUES(?);", new Object[]{packagename});
                                        menuapps.add(packagename);
                                        reloadMenuApps();
                                        reloadRecentApps();
                                    } else {
                                        fmk.openAlert(getString(R.string.limit_menu_apps_msg_warning));
                                    }
                                } else {
                                    db.execSQL("DELETE FROM menuapps WHERE packagename = ?;", new Object[]{packagename});
                                    menuapps.remove(packagename);
                                    reloadMenuApps();
                                    reloadRecentApps();
                                }
                                break;
                            case R.id.option7:
                                Intent u = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packagename));
                                u.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(u);
                                setMenuVisible(false);
                                break;
                            case R.id.option8:
                                try {
                                    Intent info = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    info.setData(Uri.parse("package:" + packagename));
                                    info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(info);
                                } catch (ActivityNotFoundException e) {
                                    Intent oinfo = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    oinfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(oinfo);
                                }
                                setMenuVisible(false);
                                break;
                            case R.id.option6:
                                Intent i = new Intent(FTaskbarService.this , EditItemsActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("I", "MENU");
                                startActivity(i);
                                setMenuVisible(false);
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
                return true;
            }
        });
        ImageView iconview = (ImageView) app.findViewById(R.id.icon);
        iconview.getLayoutParams().height = fmk.dp(30);
        iconview.getLayoutParams().width = fmk.dp(30);
        iconview.setImageDrawable(fmk.getPackageDrawable(packagename));
        TextView label = (TextView) app.findViewById(R.id.label);
        label.setTextSize(fmk.text(10));
        label.setText(labeltext);
        // The index argument is -1 (MATCH_PARENT), which appends the row; only type 2 rows are
        // recorded in allapps.
        switch ( type ) {
            case 0:
                pinMenuList.addView(app, ViewGroup.LayoutParams.MATCH_PARENT, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(35)));
                break;
            case 1:
                recentMenuList.addView(app, ViewGroup.LayoutParams.MATCH_PARENT, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(35)));
                break;
            case 2:
                allMenuList.addView(app, ViewGroup.LayoutParams.MATCH_PARENT, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(35)));
                allapps.add(packagename);
                break;
        }
    }

    /**
     * Switches between the full list and the menu and recent lists, changing the button image and
     * label. Going back sets the menu and recent lists visible, undoing the GONE left by the
     * reload methods when they were empty.
     */
    public void setAllMenuListVisible(boolean state) {
        if ( taskMenu != null ) {
            if ( state ) {
                showAll.setBackgroundDrawable(fmk.getPreferenceDrawable("taskmenu_back_image", 70, 70));
                setButtonItemText(getString(R.string.button_back_label), showAll);
                pinMenuList.setVisibility(View.GONE);
                recentMenuList.setVisibility(View.GONE);
                allMenuList.setVisibility(View.VISIBLE);
                allMenuIsHide = false;
            } else {
                showAll.setBackgroundDrawable(fmk.getPreferenceDrawable("taskmenu_allapps_image", 70, 70));
                setButtonItemText(getString(R.string.button_show_all_label), showAll);
                pinMenuList.setVisibility(View.VISIBLE);
                recentMenuList.setVisibility(View.VISIBLE);
                allMenuList.setVisibility(View.GONE);
                allMenuIsHide = true;
            }
        }
    }

    /**
     * Collects every launcher activity outside this app as a "label;package" string, so sorting
     * them case-insensitively orders them by label. A package with several launcher activities
     * gets one row per activity.
     */
    public class loadTaskMenuItemsInBackground extends AsyncTask<Void, Void, Void> {

        List<String> packages = new ArrayList<>();
        List<Drawable> icons = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same guard pattern as the other tasks: a load started while one is pending cancels
            // itself.
            if ( !LOADING_APPS ) {
                LOADING_APPS = true;
            } else {
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... a) {

            Intent i = new Intent(android.content.Intent.ACTION_MAIN,null);
            i.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> availableActivities = getPackageManager().queryIntentActivities(i, 0);

            for ( ResolveInfo resolveInfo : availableActivities ) {
                if ( !resolveInfo.activityInfo.packageName.equals(getPackageName()) ) {
                    String packagename = resolveInfo.activityInfo.packageName;
                    packages.add(resolveInfo.loadLabel(getPackageManager()) + ";" + packagename);
                    icons.add(resolveInfo.loadIcon(getPackageManager()));
                }
            }

            Collections.sort(packages, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            // Writes installedappscount with the same minus-one rule as runningAppsManager, so the
            // next tick does not count this reload as a change; 0 on failure.
            try {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                installedappscount = getPackageManager().queryIntentActivities(mainIntent, 0).size()-1;
            } catch ( Exception ignored ) {
                installedappscount = 0;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Clearing the list also removes the loading row added in onCreate.
            allMenuList.removeAllViews();
            allapps.clear();

            for ( String packagename : packages ) {
                // Split at the last ';', so a label holding ';' survives: "My;App;com.x" gives
                // package "com.x" and label "My;App".
                addMenuApp(packagename.substring(packagename.lastIndexOf(";") + 1), packagename.substring(0, packagename.lastIndexOf(";")), 2);
            }

            LOADING_APPS = false;

        }
    }

    /**
     * Adds a single placeholder row to the full list; the first completed app load clears it.
     */
    public void addLoadingApps() {

        View loading = inflater.inflate(R.layout.item_taskmenu, null);

        TextView label = (TextView) loading.findViewById(R.id.label);
        label.setTextColor(Color.BLACK);
        label.setTextSize(fmk.text(10));
        label.setText(getString(R.string.loading_apps_text));

        allMenuList.addView(loading, ViewGroup.LayoutParams.MATCH_PARENT, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(35)));

    }

    /**
     * Full-screen catcher created on the first menu opening and only made visible afterwards; a
     * tap on it closes the menu. It uses TYPE_PHONE, while the menu and bar use TYPE_SYSTEM_ALERT,
     * which the platform layers above TYPE_PHONE, so taps on those windows still reach them.
     */
    public void addOutsideTouch() {

        if ( touchOutsideView == null ) {
            touchOutsideView = new View(this);
            touchOutsideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( taskMenu != null ) {
                        setMenuVisible(false);
                    }
                }
            });
            touchOutsideLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            windowManager.addView(touchOutsideView, touchOutsideLayoutParams);
        } else {
            touchOutsideView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hides the catcher only while fmk.menuIsHide is false; it is hidden, not removed, so
     * addOutsideTouch can show it again.
     */
    public void removeOutsideTouch() {

        if ( !fmk.menuIsHide ) {
            if ( touchOutsideView != null ) {
                touchOutsideView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Tests the FLAG_SYSTEM bit of the installed application; an unknown package yields false.
     */
    public boolean checkIfIsSystemApp(String packagename) {
        boolean appIsSystem = false;
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packagename, 0);
            appIsSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIsSystem;
    }

    /**
     * The label is empty when the package is not found. The button is tagged with the package,
     * which the removal loops match on.
     */
    public void addSideButton(final String packagename) {
        String labeltext = "";
        try {
            labeltext = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final View b = ButtonItem(labeltext, Color.WHITE, fmk.text(10), Gravity.LEFT|Gravity.CENTER_VERTICAL,
                fmk.getBitmapState(0, R.drawable.taskmenu_side_pressed_image, 0), 0, 0, fmk.dp(10), 0);
        b.setTag(packagename);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the package cannot be opened, a dialog offers to remove the side button. The
                // menu closes in both cases.
                if ( !fmk.openOrGoBackToPackage(packagename) ) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(FTaskbarService.this);
                    alert.setTitle(getString(R.string.remove_side_button_title_warning));
                    alert.setMessage(getString(R.string.remove_side_button_msg_warning));
                    alert.setPositiveButton(getString(R.string.yes_button_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            for ( int i = 0 ; i < sideButtonsList.getChildCount() ; i++ ) {
                                if ( sideButtonsList.getChildAt(i).getTag() != null ) {
                                    if ( sideButtonsList.getChildAt(i).getTag().equals(packagename) ) {
                                        sideButtonsList.removeViewAt(i);
                                    }
                                }
                            }
                            db.execSQL("DELETE FROM sidebuttons WHERE packagename = ?", new Object[]{packagename});
                            sidebuttons.remove(packagename);
                        }
                    });
                    alert.setNeutralButton(getString(R.string.no_button_msg), null);
                    AlertDialog msg = alert.create();
                    msg.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                    msg.show();
                }

                setMenuVisible(false);

                if ( fmk.getBooleanSetting("hide_on_open_app_check", false)
                        && !isHide ) {
                    hide();
                }

            }
        });
        b.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final PopupMenu popup = new PopupMenu(FTaskbarService.this, b);
                popup.getMenuInflater().inflate(R.menu.item_options, popup.getMenu());
                popup.getMenu().getItem(1).setVisible(false);
                popup.getMenu().getItem(2).setVisible(false);
                popup.getMenu().getItem(3).setVisible(false);
                popup.getMenu().getItem(4).setVisible(false);
                popup.getMenu().getItem(5).setVisible(false);
                // Entry 9 is disabled while sidebuttons is empty; while the edit screen is active
                // on "SIDE", entries 8 and 9 are hidden.
                if ( sidebuttons.size() < 1 ) {
                    popup.getMenu().getItem(9).setEnabled(false);
                }
                if ( EditItemsActivity.ACTIVE & EditItemsActivity.ITEMS.equals("SIDE") ) {
                    popup.getMenu().getItem(8).setVisible(false);
                    popup.getMenu().getItem(9).setVisible(false);
                }
                popup.getMenu().getItem(10).setVisible(false);
                popup.getMenu().getItem(11).setVisible(false);
                popup.getMenu().getItem(12).setVisible(false);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent u;
                        switch ( item.getItemId() ) {
                            case R.id.option1:
                                fmk.installShortcut(packagename);
                                break;
                            case R.id.option7:
                                u = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packagename));
                                u.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(u);
                                setMenuVisible(false);
                                break;
                            case R.id.option8:
                                try {
                                    Intent info = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    info.setData(Uri.parse("package:" + packagename));
                                    info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(info);
                                } catch (ActivityNotFoundException e) {
                                    Intent oinfo = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    oinfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(oinfo);
                                }
                                setMenuVisible(false);
                                break;
                            case R.id.option9:
                                // Removes the tagged view, the table row and the list entry for
                                // this package.
                                for ( int i = 0 ; i < sideButtonsList.getChildCount() ; i++ ) {
                                    if ( sideButtonsList.getChildAt(i).getTag() != null ) {
                                        if ( sideButtonsList.getChildAt(i).getTag().equals(packagename) ) {
                                            sideButtonsList.removeViewAt(i);
                                        }
                                    }
                                }
                                db.execSQL("DELETE FROM sidebuttons WHERE packagename = ?", new Object[]{packagename});
                                sidebuttons.remove(packagename);
                                break;
                            case R.id.option10:
                                Intent i = new Intent(FTaskbarService.this , EditItemsActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("I", "SIDE");
                                startActivity(i);
                                setMenuVisible(false);
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
                return true;
            }
        });

        sideButtonsList.addView(b, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(27)));
        // Scrolls the side column to its bottom 100 ms later, after the new button is laid out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sideScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 100);

    }

    /**
     * Inflates a generic button with background, gravity and label text, colour and size. The
     * arguments come as top, bottom, left, right while setPadding takes left, top, right, bottom,
     * so the call maps them: ButtonItem(..., 0, 0, fmk.dp(10), 0) gives only a left padding.
     */
    public View ButtonItem(String text, int textColor, int textSize, int gravity, Drawable background, int top, int bottom, int left, int right) {

        View button = inflater.inflate(R.layout.button_item, null);
        button.setBackgroundDrawable(background);
        LinearLayout mainLayout = (LinearLayout) button.findViewById(R.id.mainLayout);
        mainLayout.setGravity(gravity);
        mainLayout.setPadding(left, top, right, bottom);
        TextView label = (TextView) button.findViewById(R.id.label);
        label.setText(text);
        label.setTextColor(textColor);
        label.setTextSize(textSize);

        return button;

    }

    /**
     * Changes the label of a view built by ButtonItem.
     */
    public void setButtonItemText(String text, View view) {
        TextView label = (TextView) view.findViewById(R.id.label);
        label.setText(text);
    }

    /**
     * Builds one DateFormat pattern from the cached formats: the time alone, a line break plus the
     * date alone, or both with the time above the date. With both off the pattern is empty and the
     * view shows nothing; with only the date on, the text starts with a line break.
     */
    public void startTimeUpdate() {

        String result ="";

        if ( showtime ) { result += timeformat; }

        if ( showdate ) {
            result +="\n" + dateformat;
        }

        CharSequence dt = DateFormat.format(result, new Date());
        String output = dt.toString();
        dateView.setText(output);

    }

    /**
     * Ongoing notification whose tap opens settings page 0; setOngoing keeps it from being swiped
     * away while the service runs in the foreground.
     */
    private Notification mainNotification() {

        Intent startIntent = new Intent(this, SettingsActivity.class);
        startIntent.putExtra("SETTING", 0);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, startIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_noty)
                .setTicker(getString(R.string.app_name_long))
                .setContentTitle(getString(R.string.app_name_long))
                .setContentText(getString(R.string.notification_touch_button))
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setWhen(0);

        Notification notification = builder.build();

        return notification;

    }

    /**
     * run() is called directly, so the Handler is created on the calling thread and the work runs
     * there after the current event. For each process listing the package first, it goes home if
     * the app is in front, waits 1000 ms, then repeats a kill attempt while the package still
     * shows as running, at most 10 times. Each attempt sends signal 9 (SIGKILL) to the process,
     * then calls restartPackage and killBackgroundProcesses.
     */
    public void closeRunningPackage(final String packagename) {

        new Thread() {
            public void run() {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                        for ( ActivityManager.RunningAppProcessInfo process : processes ) {
                            if ( process.pkgList[0].equals(packagename) ) {
                                if ( am.getRunningTasks(1).get(0).topActivity.getPackageName().equals(packagename) ) {
                                    Intent i = new Intent(Intent.ACTION_MAIN);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch ( InterruptedException e ) {
                                    e.printStackTrace();
                                }
                                // times drops by one per attempt; a check that finds the package
                                // gone sets it to 0 and ends the loop.
                                int times = 10;
                                do {
                                    if ( checkIfProcessPackageAsOpened(packagename) ) {
                                        android.os.Process.sendSignal(process.pid, 9);
                                        am.restartPackage(process.pkgList[0]);
                                        am.killBackgroundProcesses(process.pkgList[0]);
                                        times--;
                                    } else {
                                        times = 0;
                                    }
                                } while ( times != 0 );
                                // A taskbar update is requested, and the buttons are patched at
                                // once: a pinned app's button switches to the closed image, an
                                // unpinned app's button is removed. Errors in this pass are
                                // swallowed.
                                startAppUpdate(false);
                                try {
                                    LinearLayout b;
                                    int count = appsLayout.getChildCount();
                                    for (int a = 0; a < count; a++) {
                                        if ( appsLayout.getChildAt(a).getTag().equals(packagename) ) {
                                            if ( pins.contains(packagename) ) {
                                                b = (LinearLayout) appsLayout.getChildAt(a).findViewById(R.id.back);
                                                b.setBackgroundDrawable(fmk.getPreferenceDrawable("closed_app_button_image", 70, 70));
                                            } else {
                                                appsLayout.removeViewAt(a);
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                });
            }
        }.run();

    }

}
