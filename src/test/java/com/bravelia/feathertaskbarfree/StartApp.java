/*
 * Runs the app the way a device would instead of asserting anything. start() launches the launcher
 * activity, then for eight simulated seconds hands on every activity and service start the app
 * makes. Activity starts go to new Robolectric activities; service starts go to one
 * FTaskbarService created on the first of them. At the end it renders the last unfinished activity
 * and the bar, menu and toggles windows to PNG files, replacing whatever target/screens/ held
 * before.
 */
package com.bravelia.feathertaskbarfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays Android's part for the app under Robolectric. It launches MainActivity as the
 * launcher does, starts every activity the app starts, creates FTaskbarService once and hands it
 * every start intent, then saves the screen in front and each window the service added to
 * target/screens/. Run with -Dtutorial_alert=false to start as a user who has done the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParcelledStarts.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Activity> screens = new ArrayList<>();
    private ServiceController<FTaskbarService> service;
    private int startId;

    @Test
    public void start() throws Exception {
        // Background work runs in line, so a fault in it stops the start as it would stop the app.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The stored preference is changed only when the property is given; otherwise it keeps
        // whatever value it already had.
        if (System.getProperty("tutorial_alert") != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("tutorial_alert", Boolean.parseBoolean(System.getProperty("tutorial_alert"))).commit();
        }
        // The launch intent comes from the app's launcher entry; if there were none, getComponent
        // below would throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launch.getComponent().getClassName());
        startActivity(launch);
        // Eight rounds, each delivering pending starts and then idling one second.
        for (int second = 0; second < 8; second++) {
            deliverStarts();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // One last pass picks up starts made during the final second.
        deliverStarts();

        File dir = new File("target/screens");
        dir.mkdirs();
        // Old screenshots are removed, so the folder holds only this run's files.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        Activity front = null;
        // The front screen is the last started activity that is not finishing.
        for (Activity activity : screens) {
            if (!activity.isFinishing()) {
                front = activity;
            }
        }
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        if (front != null) {
            save(front.getWindow().getDecorView(), display.widthPixels, display.heightPixels,
                    new File(dir, "screen-" + front.getClass().getSimpleName() + ".png"));
        }
        WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Each window is named by a view id it contains; windows holding none of them are not
            // saved.
            String name = window.findViewById(R.id.startButton) != null ? "bar"
                    : window.findViewById(R.id.appItems) != null ? "menu"
                    : window.findViewById(R.id.togglesLayout) != null ? "toggles" : null;
            if (name != null) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
                // Non-positive sizes such as MATCH_PARENT or WRAP_CONTENT fall back to the full
                // display size.
                save(window, lp.width > 0 ? lp.width : display.widthPixels, lp.height > 0 ? lp.height : display.heightPixels,
                        new File(dir, "window-" + name + ".png"));
            }
        }
    }

    private void startActivity(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Started activity " + type.getSimpleName());
        // setup takes the activity through create, start and resume, so it is ready to draw.
        screens.add(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Hands on what the app started since the last call, as Android would. */
    private void deliverStarts() throws ClassNotFoundException {
        while (true) {
            // Activity starts are drained first; a queued service start waits until no activity
            // start is left.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedService();
            }
            if (next == null) {
                return;
            }
            // Implicit intents and intents for other packages are only printed, not delivered.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("Outside the app: " + next);
            } else if (next.getComponent().getClassName().equals(FTaskbarService.class.getName())) {
                // The service is created once, from the first start intent; later starts go to the
                // same instance.
                if (service == null) {
                    System.out.println("Created FTaskbarService");
                    service = Robolectric.buildService(FTaskbarService.class, next).create();
                }
                System.out.println("FTaskbarService command A=" + next.getIntExtra("A", -1));
                service.get().onStartCommand(next, 0, ++startId);
            } else {
                startActivity(next);
            }
        }
    }

    private static void save(View view, int width, int height, File file) throws Exception {
        // EXACTLY specs force the view to the given size, whatever its own layout asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A dark gray background keeps transparent areas visible in the image.
        canvas.drawColor(Color.DKGRAY);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getPath());
    }
}
