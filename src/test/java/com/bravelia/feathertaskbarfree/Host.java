/*
 * Base class for the Robolectric tests. Before each test, newProcess clears the app's statics as a
 * fresh process would have them. The helpers then set up preferences, savedata tables, installed
 * packages and running tasks, start the service and send it A commands. They also advance the main
 * looper and locate service windows by a view id they contain. startService must come before
 * command, option or any other helper that uses service, which is null until then. startId keeps
 * counting up across every start in a test.
 */
package com.bravelia.feathertaskbarfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.bravelia.feathertaskbarfree.activities.EditItemsActivity;
import com.bravelia.feathertaskbarfree.activities.FlashlightActivity;
import com.bravelia.feathertaskbarfree.activities.SettingsActivity;
import com.bravelia.feathertaskbarfree.classes.Root;
import com.bravelia.feathertaskbarfree.classes.Toggles;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the tests: installed and running apps, the service's life and its
 * windows. The app's static state is reset before each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParcelledStarts.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Host {

    /**
     * Root's list is copied once when the class loads, so each test can restore it after
     * rootedDevice has swapped it out.
     */
    private static final String[] SU_LOCATIONS = Root.SU_LOCATIONS.clone();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected FTaskbarService service;
    private int startId;

    @Before
    public void newProcess() {
        // AsyncTasks run on the calling thread, so background loads finish before the next line of
        // a test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics outlive a single test in the shared JVM; clearing them here gives each
        // test the state of a new process.
        FTaskbarService.pins.clear();
        FTaskbarService.menuapps.clear();
        FTaskbarService.sidebuttons.clear();
        FTaskbarService.IS_RUNNING = false;
        FTaskbarService.RESULT = Service.START_STICKY;
        FTaskbarService.toggles = null;
        EditItemsActivity.ACTIVE = false;
        EditItemsActivity.ITEMS = "";
        FlashlightActivity.main = null;
        // LAST_DIR is not reachable directly, hence the reflection.
        ReflectionHelpers.setStaticField(SettingsActivity.class, "LAST_DIR", "");
        for (String flag : new String[]{"SUPPORTS_FLASH_SET", "SUPPORTS_FLASH", "FLASH_STATE"}) {
            ReflectionHelpers.setStaticField(Toggles.class, flag, false);
        }
        // A clone goes back into Root each time, so a test that edits the live array never changes
        // the saved copy.
        Root.SU_LOCATIONS = SU_LOCATIONS.clone();
        // With no packages, only the app's own process and the home task are running.
        running();
    }

    protected void setting(String key, Object value) {
        android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // The value's type chooses the setter; anything that is not a Boolean or an Integer is
        // cast to String, so a Long, for example, throws ClassCastException.
        if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) edit.putInt(key, (Integer) value);
        else edit.putString(key, (String) value);
        // commit writes synchronously, so a service started next reads the new value.
        edit.commit();
    }

    /** Gives the device the stand-in su (stubs/su); returns the folder where it records commands. */
    protected File rootedDevice() throws IOException {
        File device = Files.createTempDirectory("rooted").toFile();
        File su = new File(device, "su");
        // stubs/su is resolved against the working directory of the test run.
        Files.copy(new File("stubs/su").toPath(), su.toPath());
        su.setExecutable(true);
        // The first entry is a path that does not exist, so Root's search has to pass over a
        // location that cannot execute before it reaches the copied su.
        Root.SU_LOCATIONS = new String[]{device + "/missing/su", su.getPath()};
        return device;
    }

    /** Adds these package names to one of the app's tables. */
    protected void rows(String table, String... packagenames) {
        SQLiteDatabase db = app.openOrCreateDatabase("savedata", 0, null);
        // The table is created if missing, so rows can be written before the app has made it; it
        // has a single packagename column.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + "(packagename TEXT)");
        for (String packagename : packagenames) {
            // Package names are bound through '?', while the table name is concatenated into the
            // SQL, so it must be a plain identifier.
            db.execSQL("INSERT INTO " + table + " VALUES(?)", new Object[]{packagename});
        }
    }

    protected List<String> table(String table) {
        List<String> rows = new ArrayList<>();
        Cursor c = app.openOrCreateDatabase("savedata", 0, null).rawQuery("SELECT * FROM " + table, null);
        while (c.moveToNext()) rows.add(c.getString(0));
        c.close();
        return rows;
    }

    /** Installs an app with a launcher activity and a bitmap icon. */
    protected void install(String packagename, String label) {
        // nonLocalizedLabel gives the app its label without needing resources.
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packagename;
        info.nonLocalizedLabel = label;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packagename;
        pkg.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        // A <package>.Main activity with a MAIN/LAUNCHER filter makes the package show up in
        // launcher queries.
        ComponentName main = new ComponentName(packagename, packagename + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).applicationInfo = info;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // An 8x8 ARGB bitmap gives icon code a real bitmap to work with.
        shadowOf(app.getPackageManager()).setApplicationIcon(packagename,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Makes these packages run, each with a task on top; the first is in front. The app's own
     * process and the home screen's task are always there, as on a device.
     */
    protected void running(String... packagenames) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (String packagename : packagenames) {
            // Pids are 100 plus the position, so the second package gets 101.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packagename, 100 + processes.size(), new String[]{packagename});
            processes.add(process);
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(packagename, packagename + ".Main");
            tasks.add(task);
        }
        // The app's own process (pid 99) and the home task are appended after the given packages,
        // so the first package given stays in front.
        processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 99, new String[]{app.getPackageName()}));
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.example.home", "com.example.home.Launcher");
        tasks.add(home);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(processes);
        shadowOf(am).setTasks(tasks);
    }

    /** Creates the service and gives it its first start, then lets the bar slide in. */
    protected FTaskbarService startService() {
        // create only; the first start comes next.
        service = Robolectric.buildService(FTaskbarService.class).create().get();
        // The first start carries no A extra.
        service.onStartCommand(new Intent(app, FTaskbarService.class), 0, ++startId);
        // The 600 ms wait covers the bar's slide-in.
        idle(600);
        return service;
    }

    protected void command(int action) {
        // No idling happens here, so each caller decides how far to advance the looper after a
        // command.
        service.onStartCommand(new Intent(app, FTaskbarService.class).putExtra("A", action), 0, ++startId);
    }

    protected Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    protected void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due within
        // that span.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The service window that holds a view with this id. */
    protected View window(int id) {
        // Windows are searched in the order they were added, and the first one holding the id
        // wins; the result is null when none does.
        for (View view : windows()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /** The swipe strip: the first bare view the service added as a window. */
    protected View strip() {
        for (View view : windows()) {
            if (!(view instanceof android.view.ViewGroup)) {
                return view;
            }
        }
        return null;
    }

    protected List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Returns the views currently added to the window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * The A extras of the service starts sent since the last call, in order; a running service
     * gets each of them, as Android hands them on.
     */
    protected List<Integer> sentActions() {
        List<Integer> actions = new ArrayList<>();
        Intent next;
        // Drains the queue of started services; while service is null the actions are only
        // recorded.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            actions.add(next.getIntExtra("A", -1));
            if (service != null) {
                service.onStartCommand(next, 0, ++startId);
            }
        }
        return actions;
    }

    /** Long-presses the view and picks the option with this id from the popup it shows. */
    protected PopupMenu option(View view, int id) {
        view.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item found by id, then idling runs whatever
        // work the choice posted.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle(0);
        return popup;
    }

    /** Presses this button of the dialog in front. */
    protected void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(0);
    }

    protected String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String target(Intent intent) {
        // An explicit intent yields its class name, an implicit one its action, so either kind can
        // be compared with one string.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }
}
