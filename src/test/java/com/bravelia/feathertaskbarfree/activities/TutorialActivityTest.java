/*
 * Walks through the tutorial activity, whose integer extra "TYPE" decides how it ends. Type 0
 * belongs to first launch: it ends by opening settings home and clearing the "tutorial_alert"
 * flag. Type 1, opened from help, just closes. On the first page of type 0 the back button acts as
 * skip behind a confirmation dialog; on later pages it steps back. Each test sets the flag before
 * opening so that clearing it can be observed.
 */
package com.bravelia.feathertaskbarfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.Host;
import com.bravelia.feathertaskbarfree.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TutorialActivityTest extends Host {

    private TutorialActivity open(int type) {
        setting("tutorial_alert", true);
        return Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class).putExtra("TYPE", type)).setup().get();
    }

    private String text(TutorialActivity tutorial, int id) {
        return ((TextView) tutorial.findViewById(id)).getText().toString();
    }

    @Test
    public void twentyPagesThenSettingsHome() {
        TutorialActivity tutorial = open(0);
        assertEquals(app.getString(R.string.tutorial_title0), text(tutorial, R.id.titleText));
        assertEquals(app.getString(R.string.tutorial_button_left), text(tutorial, R.id.backButton));
        Button next = (Button) tutorial.findViewById(R.id.nextButton);
        // Nineteen taps move from the first page to the twentieth, which is the last; it shows the
        // third title and the final next-button label, and nothing has been started yet.
        for (int page = 1; page <= 19; page++) {
            next.performClick();
        }
        assertEquals(app.getString(R.string.tutorial_title2), text(tutorial, R.id.titleText));
        assertEquals(app.getString(R.string.tutorial_button_right2), text(tutorial, R.id.nextButton));
        assertNull(nextActivity());

        // Back from the last page steps to the previous one, whose next-button label differs; two
        // more taps then go past the last page.
        tutorial.findViewById(R.id.backButton).performClick();
        assertEquals(app.getString(R.string.tutorial_title1), text(tutorial, R.id.titleText));
        assertEquals(app.getString(R.string.tutorial_button_right1), text(tutorial, R.id.nextButton));
        next.performClick();
        next.performClick();

        Intent settings = nextActivity();
        assertEquals(SettingsActivity.class.getName(), target(settings));
        assertEquals(0, settings.getIntExtra("SETTING", -1));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tutorial_alert", true));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void skipAsksFirstAndCancelStays() {
        TutorialActivity tutorial = open(0);
        // On the first page of type 0, back shows a confirmation dialog instead of going back.
        tutorial.findViewById(R.id.backButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button cancels: nothing starts and the tutorial stays open.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertNull(nextActivity());
        assertFalse(tutorial.isFinishing());

        tutorial.findViewById(R.id.backButton).performClick();
        // The positive button skips straight to settings and clears the flag, as finishing the
        // tutorial does.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(SettingsActivity.class.getName(), target(nextActivity()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tutorial_alert", true));
    }

    @Test
    public void fromHelpItOnlyCloses() {
        // Type 1 shows an extra footer, and back closes it without a dialog and leaves the flag
        // set.
        TutorialActivity tutorial = open(1);
        assertEquals(app.getString(R.string.tutorial_footer_extra), text(tutorial, R.id.bottomText));
        tutorial.findViewById(R.id.backButton).performClick();
        assertTrue(tutorial.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextActivity());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tutorial_alert", false));
    }
}
