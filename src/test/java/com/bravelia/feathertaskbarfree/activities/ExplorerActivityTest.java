/*
 * Robolectric tests for ExplorerActivity, a file picker started with "FILTER" extensions and a
 * "ROOT" path. Before each test a fixed tree is built under the app's files dir, with four
 * folders, files whose extensions differ in case, and one file that doesn't match the filter. The
 * tests read row labels and the address view, tap rows and the back, forward, refresh and close
 * buttons, and check the result intent and the static SettingsActivity.LAST_DIR. History is
 * checked through each button's enabled state, including after the activity is rebuilt from saved
 * state.
 */
package com.bravelia.feathertaskbarfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.Host;
import com.bravelia.feathertaskbarfree.R;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExplorerActivityTest extends Host {

    private File root;

    @Before
    public void folders() throws Exception {
        root = new File(app.getFilesDir(), "pictures");
        // Folders are made first because createNewFile needs the parent to exist, as it must for
        // A_dir/c.png; mkdirs also creates any missing parents.
        for (String dir : new String[]{"b_dir", "A_dir", ".hidden", "A_dir/inner"}) {
            new File(root, dir).mkdirs();
        }
        for (String file : new String[]{"z.PNG", "a.jpg", "notes.txt", "A_dir/c.png"}) {
            new File(root, file).createNewFile();
        }
    }

    private ActivityController<ExplorerActivity> open() {
        // The filter is given in lower case, yet z.PNG is listed, so extensions match regardless
        // of case; idle(0) lets the posted folder load fill the list.
        Intent intent = new Intent(app, ExplorerActivity.class).putExtra("FILTER", new String[]{"jpg", "png"}).putExtra("ROOT", root.getPath());
        ActivityController<ExplorerActivity> controller = Robolectric.buildActivity(ExplorerActivity.class, intent).setup();
        idle(0);
        return controller;
    }

    private static List<String> rows(ExplorerActivity explorer) {
        ViewGroup list = (ViewGroup) explorer.findViewById(R.id.fileList);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return labels;
    }

    private static void tapRow(ExplorerActivity explorer, String label) {
        ViewGroup list = (ViewGroup) explorer.findViewById(R.id.fileList);
        // The label must be on screen: otherwise indexOf gives -1 and getChildAt returns no row to
        // click.
        list.getChildAt(rows(explorer).indexOf(label)).performClick();
    }

    private static String address(ExplorerActivity explorer) {
        return ((TextView) explorer.findViewById(R.id.addressView)).getText().toString();
    }

    @Test
    public void listsSortedFoldersThenMatchingFilesAndReturnsThePick() {
        ExplorerActivity explorer = open().get();
        // Worked: the "..." parent row comes first, then all folders sorted ignoring case,
        // including the hidden one, then only the matching files; notes.txt is left out.
        assertEquals(Arrays.asList("...", ".hidden", "A_dir", "b_dir", "a.jpg", "z.PNG"), rows(explorer));
        assertTrue(((ViewGroup) explorer.findViewById(R.id.advLayoutExplorer)).getChildAt(0) instanceof AdView);
        tapRow(explorer, "a.jpg");
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        // A pick returns the absolute path under FILE_NAME with RESULT_OK and records the folder
        // it came from in LAST_DIR.
        assertEquals(new File(root, "a.jpg").getAbsolutePath(), shadowOf(explorer).getResultIntent().getStringExtra("FILE_NAME"));
        assertEquals(root.getAbsolutePath(), SettingsActivity.LAST_DIR);
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void historyGoesBackAndForwardAndANewFolderDropsTheForwardPart() {
        ExplorerActivity explorer = open().get();
        // At the first folder there is no history yet, so back starts disabled.
        assertFalse(explorer.findViewById(R.id.back_button).isEnabled());
        tapRow(explorer, "A_dir");
        idle(0);
        assertEquals(new File(root, "A_dir").getAbsolutePath(), address(explorer));
        assertEquals(Arrays.asList("...", "inner", "c.png"), rows(explorer));
        tapRow(explorer, "inner");
        idle(0);
        // Two back presses from inner return to root, leaving A_dir and inner ahead in the forward
        // history.
        explorer.findViewById(R.id.back_button).performClick();
        explorer.findViewById(R.id.back_button).performClick();
        idle(0);
        assertEquals(root.getPath(), address(explorer));
        assertTrue(explorer.findViewById(R.id.forward_button).isEnabled());
        explorer.findViewById(R.id.forward_button).performClick();
        idle(0);
        assertEquals(new File(root, "A_dir").getAbsolutePath(), address(explorer));

        explorer.findViewById(R.id.back_button).performClick();
        idle(0);
        // Opening a new folder after going back drops the forward part, so forward is disabled
        // while back stays enabled.
        tapRow(explorer, "b_dir");
        idle(0);
        assertTrue(explorer.findViewById(R.id.back_button).isEnabled());
        assertFalse(explorer.findViewById(R.id.forward_button).isEnabled());
        explorer.findViewById(R.id.back_button).performClick();
        idle(0);
        assertEquals(root.getPath(), address(explorer));

        // The "..." row counts as navigation too, so back returns from the parent and forward goes
        // to it again.
        tapRow(explorer, "...");
        idle(0);
        assertEquals(root.getParent(), address(explorer));
        assertTrue(explorer.findViewById(R.id.back_button).isEnabled());
        assertFalse(explorer.findViewById(R.id.forward_button).isEnabled());
        explorer.findViewById(R.id.back_button).performClick();
        idle(0);
        assertEquals(root.getPath(), address(explorer));
        explorer.findViewById(R.id.forward_button).performClick();
        idle(0);
        assertEquals(root.getParent(), address(explorer));
    }

    @Test
    public void theBackKeyGoesToThePreviousFolderThenCloses() {
        ExplorerActivity explorer = open().get();
        tapRow(explorer, "A_dir");
        idle(0);
        // The back key moves back through history while there is history; from the first folder it
        // finishes and stores that folder in LAST_DIR.
        explorer.onBackPressed();
        idle(0);
        assertFalse(explorer.isFinishing());
        assertEquals(root.getPath(), address(explorer));
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());
        assertEquals(root.getPath(), SettingsActivity.LAST_DIR);
    }

    @Test
    public void refreshShowsNewFilesAndCloseKeepsTheFolder() throws Exception {
        ActivityController<ExplorerActivity> controller = open();
        ExplorerActivity explorer = controller.get();
        new File(root, "new.png").createNewFile();
        // Refresh reads the folder again, so a file created after opening now appears.
        explorer.findViewById(R.id.refresh_button).performClick();
        idle(0);
        assertTrue(rows(explorer).contains("new.png"));

        tapRow(explorer, "b_dir");
        idle(0);
        Bundle saved = new Bundle();
        // The saved bundle carries the current folder and the history, so the rebuilt activity
        // opens on b_dir with back enabled.
        controller.saveInstanceState(saved);
        ExplorerActivity rotated = Robolectric.buildActivity(ExplorerActivity.class, explorer.getIntent()).setup(saved).get();
        idle(0);
        assertEquals(new File(root, "b_dir").getAbsolutePath(), address(rotated));
        assertTrue(rotated.findViewById(R.id.back_button).isEnabled());

        // Close returns RESULT_CANCELED with no pick but still stores the folder being shown in
        // LAST_DIR.
        rotated.findViewById(R.id.close_button).performClick();
        assertEquals(new File(root, "b_dir").getAbsolutePath(), SettingsActivity.LAST_DIR);
        assertTrue(rotated.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rotated).getResultCode());
    }
}
