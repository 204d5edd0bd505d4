/*
 * Drives MainActivity through Robolectric with different launch intents and checks where it sends
 * the user. On first launch it opens tutorial type 0, stores the "tutorial_alert" flag and
 * finishes. Once that flag is cleared, a plain launch opens settings screen 0 instead. An integer
 * extra "A" of 0, 1 or 2 selects stop, restart or the tutorial. Stop and restart are judged by the
 * action codes sent and by the start result the taskbar service records.
 */
package com.bravelia.feathertaskbarfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class MainActivityTest extends Host {

    /**
     * setup() runs create, start and resume, so any redirect and finish() done in those callbacks
     * can be seen once this returns.
     */
    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void firstLaunchOpensTutorialThenSettingsOnceItIsOff() {
        MainActivity main = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent tutorial = nextActivity();
        assertEquals(TutorialActivity.class.getName(), target(tutorial));
        assertEquals(0, tutorial.getIntExtra("TYPE", -1));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tutorial_alert", false));
        assertTrue(main.isFinishing());

        // The flag is cleared here as the tutorial does when it completes; with it off, the next
        // launch goes to settings instead.
        setting("tutorial_alert", false);
        launch(new Intent(app, MainActivity.class));
        Intent settings = nextActivity();
        assertEquals(SettingsActivity.class.getName(), target(settings));
        assertEquals(0, settings.getIntExtra("SETTING", -1));
    }

    @Test
    public void commandTwoOpensTutorial() {
        launch(new Intent(app, MainActivity.class).putExtra("A", 2));
        assertEquals(TutorialActivity.class.getName(), target(nextActivity()));
    }

    // The process exit one second later is never reached: the service is not running here.
    @Test
    public void stopHidesTheBarAndEndsStickiness() {
        launch(new Intent(app, MainActivity.class).putExtra("A", 0));
        assertEquals(Arrays.asList(2), sentActions());
        assertEquals(Service.START_NOT_STICKY, FTaskbarService.RESULT);
    }

    @Test
    public void restartHidesTheBarAndStaysSticky() {
        launch(new Intent(app, MainActivity.class).putExtra("A", 1));
        assertEquals(Arrays.asList(2), sentActions());
        assertEquals(Service.START_STICKY, FTaskbarService.RESULT);
        // idle(1500) moves the clock past the one-second delay, so the restart's delayed step has
        // run before the running flag is checked.
        idle(1500);
        assertFalse(FTaskbarService.IS_RUNNING);
    }
}
