/*
 * Robolectric tests that start the taskbar service and read the bar's app buttons back by their
 * view tags. They check that a pinned package keeps a button whether or not it runs, while a
 * package that only runs has a button just while it runs. Each test first seeds installed
 * packages, the stored "pins", "menuapps" or "sidebuttons" rows and the running set, then calls
 * startService. It then moves the clock with idle so the service's timed refresh can rebuild the
 * buttons. Clicks and long-press options on a button's back view are checked against the launched
 * intent, the stored rows, the static lists on FTaskbarService and the activity manager.
 */
package com.bravelia.feathertaskbarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.bravelia.feathertaskbarfree.activities.EditItemsActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app buttons on the bar: pinned and running apps. */
public class TaskbarAppsTest extends Host {

    /**
     * The group is looked up again on every call, so the helpers always see the buttons as they
     * stand after the latest refresh.
     */
    private ViewGroup apps() {
        return (ViewGroup) window(R.id.startButton).findViewById(R.id.apps);
    }

    /**
     * Each tag is a package name, so comparing this list to, say, [clock, mail] checks both which
     * buttons exist and their left-to-right order.
     */
    private List<Object> buttons() {
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < apps().getChildCount(); i++) tags.add(apps().getChildAt(i).getTag());
        return tags;
    }

    /**
     * The back view is the part that carries the open or closed image and takes clicks and long
     * presses; for a package with no button findViewWithTag gives null, so this call throws.
     */
    private View back(String packagename) {
        return apps().findViewWithTag(packagename).findViewById(R.id.back);
    }

    /** An open app's button shows the open-app image; a closed one the closed-app setting, unset here. */
    private boolean showsOpen(String packagename) {
        return ((BitmapDrawable) back(packagename).getBackground()).getBitmap() != null;
    }

    @Test
    public void pinnedAppsShowClosedOrOpenAndRunningAppsComeAndGo() {
        install("com.example.clock", "Clock");
        install("com.example.mail", "Mail");
        rows("pins", "com.example.clock");
        running("com.example.mail");
        startService();
        // One second of scheduled work lets the refresh pick up the seeded pins and running set;
        // every later change to the running set is followed by the same wait.
        idle(1000);
        assertEquals(Arrays.asList("com.example.clock", "com.example.mail"), buttons());
        assertTrue(!showsOpen("com.example.clock") && showsOpen("com.example.mail"));

        running("com.example.clock", "com.example.mail");
        idle(1000);
        assertEquals(Arrays.asList("com.example.clock", "com.example.mail"), buttons());
        assertTrue(showsOpen("com.example.clock") && showsOpen("com.example.mail"));

        // With nothing running, mail, which is not pinned, loses its button, and the pinned clock
        // stays but goes back to the closed image.
        running();
        idle(1000);
        assertEquals(Arrays.asList("com.example.clock"), buttons());
        assertTrue(!showsOpen("com.example.clock"));
    }

    @Test
    public void clickOpensTheAppOrOffersToUnpinIt() {
        install("com.example.clock", "Clock");
        // The second pin is never installed, so clicking it takes the unpin path instead of
        // launching an app.
        rows("pins", "com.example.clock", "com.example.gone");
        startService();
        idle(1000);
        back("com.example.clock").performClick();
        Intent open = nextActivity();
        assertEquals("com.example.clock", open.getComponent().getPackageName());
        // The flag is tested by masking, so other launch flags may also be set; only
        // reorder-to-front is required.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        back("com.example.gone").performClick();
        assertEquals(app.getString(R.string.remove_pinned_app_msg_warning), alertMessage());
        // Confirming the warning drops the missing package from the stored table and from the bar,
        // and leaves the installed pin untouched.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("com.example.clock"), table("pins"));
        assertEquals(Arrays.asList("com.example.clock"), buttons());
    }

    @Test
    public void longPressPinsUpToThreeUnpinsClosesAndEdits() {
        install("com.example.mail", "Mail");
        running("com.example.mail");
        startService();
        idle(1000);
        // option3 toggles the pin: the first press adds mail to both the stored table and the
        // static FTaskbarService.pins, and idle(200) lets the queued work run before the table is
        // read.
        option(back("com.example.mail"), R.id.option3);
        idle(200);
        assertEquals(Arrays.asList("com.example.mail"), table("pins"));
        assertEquals(Arrays.asList("com.example.mail"), FTaskbarService.pins);

        option(back("com.example.mail"), R.id.option3);
        assertEquals(Collections.emptyList(), table("pins"));
        // Three other names in the static list put pins at the limit of three, so a fourth pin
        // shows a warning instead; the list is cleared at once so the later options don't see
        // those names.
        FTaskbarService.pins.addAll(Arrays.asList("a", "b", "c"));
        option(back("com.example.mail"), R.id.option3);
        assertEquals(app.getString(R.string.limit_pinned_apps_msg_warning), alertMessage());
        FTaskbarService.pins.clear();

        // option4 opens the editor with extra "I" set to "PINS", the same value the editor tests
        // use for the pins list.
        option(back("com.example.mail"), R.id.option4);
        Intent edit = nextActivity();
        assertEquals(EditItemsActivity.class.getName(), target(edit));
        assertEquals("PINS", edit.getStringExtra("I"));

        // option11 asks the activity manager to kill mail's background processes; the button goes
        // only after the next refresh finds mail no longer running.
        option(back("com.example.mail"), R.id.option11);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
        running();
        idle(1000);
        assertNull(apps().findViewWithTag("com.example.mail"));
    }

    @Test
    public void uninstalledAppsArePrunedFromPinsMenuAndSide() {
        install("com.example.clock", "Clock");
        install("com.example.mail", "Mail");
        rows("pins", "com.example.clock", "com.example.mail");
        rows("menuapps", "com.example.clock");
        rows("sidebuttons", "com.example.clock");
        startService();
        // Seven seconds covers the first load, which includes the installed-package check, before
        // any package is removed.
        idle(7000);
        assertEquals(Arrays.asList("com.example.clock", "com.example.mail"), buttons());

        shadowOf(app.getPackageManager()).deletePackage("com.example.clock");
        // Removal is not immediate: five seconds after the package goes its button is still there,
        // and two seconds later it has been pruned from the stored pins, the bar and the static
        // menu and side lists.
        idle(5000);
        assertNotNull(apps().findViewWithTag("com.example.clock"));
        idle(2000);
        assertEquals(Arrays.asList("com.example.mail"), table("pins"));
        assertEquals(Arrays.asList("com.example.mail"), buttons());
        assertEquals(Collections.emptyList(), FTaskbarService.menuapps);
        assertEquals(Collections.emptyList(), FTaskbarService.sidebuttons);
    }
}
