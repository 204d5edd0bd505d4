/*
 * Checks three small activities under Robolectric. The brightness screen writes both the system
 * brightness and the window brightness from the integer extra "B", then closes itself shortly
 * after. The flashlight screen turns the flash on through the Toggles instance held in a static
 * field of the taskbar service, and turns it off when tapped or left. The about screen shows its
 * name and version texts.
 */
package com.bravelia.feathertaskbarfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.Host;
import com.bravelia.feathertaskbarfree.R;
import com.bravelia.feathertaskbarfree.classes.Toggles;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class SmallScreensTest extends Host {

    @Test
    public void brightnessIsAppliedThenTheScreenCloses() throws Exception {
        BrightnessActivity screen = Robolectric.buildActivity(BrightnessActivity.class,
                new Intent(app, BrightnessActivity.class).putExtra("B", 128)).setup().get();
        // The system setting takes the 0 to 255 value as given, while the window attribute takes
        // it scaled to 0..1, here 128/255, about 0.502.
        assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(128f / 255, screen.getWindow().getAttributes().screenBrightness, 0.001f);
        assertFalse(screen.isFinishing());
        // The screen closes after a delay of at most 200 ms; before the clock moves it is still
        // open.
        idle(200);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void brightnessBelowOneIsRaisedToOne() throws Exception {
        // An extra of 0 is stored as 1.
        Robolectric.buildActivity(BrightnessActivity.class, new Intent(app, BrightnessActivity.class).putExtra("B", 0)).setup();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void flashlightIsOnWhileOpenAndATapTurnsItOff() {
        // The activity works through the static toggles field, so each test installs a fresh
        // Toggles first.
        FTaskbarService.toggles = new Toggles(app);
        ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
        // idle(0) lets the posted step that turns the flash on run.
        idle(0);
        assertTrue(FTaskbarService.toggles.getFlashState());
        controller.get().findViewById(R.id.mainLayout).performClick();
        idle(0);
        assertFalse(FTaskbarService.toggles.getFlashState());
        assertTrue(controller.get().isFinishing());
        // The first code sent after the tap is 10.
        assertEquals(10, (int) sentActions().get(0));
    }

    @Test
    public void leavingTheFlashlightTurnsItOff() {
        FTaskbarService.toggles = new Toggles(app);
        ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
        idle(0);
        // Pausing and stopping without a tap also turns the flash off and finishes the screen,
        // sending only 10.
        controller.pause().stop();
        idle(0);
        assertFalse(FTaskbarService.toggles.getFlashState());
        assertTrue(controller.get().isFinishing());
        assertEquals(Arrays.asList(10), sentActions());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_name_long), ((TextView) about.findViewById(R.id.nameText)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
    }
}
