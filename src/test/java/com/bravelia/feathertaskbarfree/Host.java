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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.bravelia.feathertaskbarfree.activities.EditItemsActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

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

    protected final Application app = RuntimeEnvironment.getApplication();
    protected FTaskbarService service;
    private int startId;

    @Before
    public void newProcess() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FTaskbarService.pins.clear();
        FTaskbarService.menuapps.clear();
        FTaskbarService.sidebuttons.clear();
        FTaskbarService.IS_RUNNING = false;
        FTaskbarService.RESULT = Service.START_STICKY;
        FTaskbarService.toggles = null;
        EditItemsActivity.ACTIVE = false;
        EditItemsActivity.ITEMS = "";
        running();
    }

    protected void setting(String key, Object value) {
        android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) edit.putInt(key, (Integer) value);
        else edit.putString(key, (String) value);
        edit.commit();
    }

    /** Installs an app with a launcher activity and a bitmap icon. */
    protected void install(String packagename, String label) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packagename;
        info.nonLocalizedLabel = label;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packagename;
        pkg.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ComponentName main = new ComponentName(packagename, packagename + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).applicationInfo = info;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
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
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packagename, 100 + processes.size(), new String[]{packagename});
            processes.add(process);
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(packagename, packagename + ".Main");
            tasks.add(task);
        }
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
        service = Robolectric.buildService(FTaskbarService.class).create().get();
        service.onStartCommand(new Intent(app, FTaskbarService.class), 0, ++startId);
        idle(600);
        return service;
    }

    protected void command(int action) {
        service.onStartCommand(new Intent(app, FTaskbarService.class).putExtra("A", action), 0, ++startId);
    }

    protected void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The service window that holds a view with this id. */
    protected View window(int id) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The A extras of the service starts sent since the last call, in order; a running service
     * gets each of them, as Android hands them on.
     */
    protected List<Integer> sentActions() {
        List<Integer> actions = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            actions.add(next.getIntExtra("A", -1));
            if (service != null) {
                service.onStartCommand(next, 0, ++startId);
            }
        }
        return actions;
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String target(Intent intent) {
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }
}
