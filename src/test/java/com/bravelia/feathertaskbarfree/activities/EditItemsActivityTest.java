/*
 * Robolectric tests for EditItemsActivity, which is started with extra "I" naming the list to
 * edit: PINS, MENU, SIDE or TOGGLES. Its droplist puts a null-tagged spacer before each item row
 * and ends with a last spacer tagged 0. Items therefore sit at odd indices and spacers at even
 * ones, and a drag moves an item from its handle onto a spacer index. Edits change only the
 * on-screen list until save, which writes the stored rows or the toggles_order preference, sends
 * an action number per list and finishes the activity. The tests also cover the trash target,
 * remove-all, the empty-list alert and edits kept across recreation.
 */
package com.bravelia.feathertaskbarfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.Host;
import com.bravelia.feathertaskbarfree.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditItemsActivityTest extends Host {

    private ActivityController<EditItemsActivity> edit(String items) {
        // setup() takes the activity through create, start and resume; the controller is returned
        // so a test can drive later lifecycle steps.
        return Robolectric.buildActivity(EditItemsActivity.class, new Intent(app, EditItemsActivity.class).putExtra("I", items)).setup();
    }

    private static ViewGroup droplist(EditItemsActivity editor) {
        return (ViewGroup) editor.findViewById(R.id.droplist);
    }

    /** Presses the handle of the item with this tag, which starts its drag; returns the item. */
    private View pickUp(EditItemsActivity editor, String tag) {
        View row = droplist(editor).findViewWithTag(tag);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent to the handle at (5,5), with no up event, so the drag stays in
        // progress for the events that follow.
        row.findViewById(R.id.dropButton).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        return row;
    }

    /**
     * Drags the item tagged from by its handle, drops it on the spacer at index and ends the drag,
     * as Android does: start and end go through the window, enter and drop to the spacer.
     */
    private void drag(EditItemsActivity editor, String from, int spacer) {
        View row = pickUp(editor, from);
        View decor = editor.getWindow().getDecorView();
        decor.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(row).build());
        View target = droplist(editor).getChildAt(spacer);
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENTERED).setLocalState(row).build());
        // The drop and end events carry a true result, marking the drop on the spacer as accepted.
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(row).setResult(true).build());
        decor.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(row).setResult(true).build());
        idle(0);
    }

    private static List<Object> tags(EditItemsActivity editor) {
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < droplist(editor).getChildCount(); i++) {
            tags.add(droplist(editor).getChildAt(i).getTag());
        }
        return tags;
    }

    @Test
    public void dragReordersAndSaveRewritesThePins() {
        rows("pins", "a", "b", "c");
        EditItemsActivity editor = edit("PINS").get();
        assertEquals(app.getString(R.string.edit_pin_apps_text), editor.getTitle().toString());
        // Worked: [null,a,null,b,null,c,0] with c dropped on spacer 0 becomes
        // [null,c,null,a,null,b,0], while the stored table keeps a,b,c until save.
        assertEquals(Arrays.asList(null, "a", null, "b", null, "c", 0), tags(editor));
        drag(editor, "c", 0);
        assertEquals(Arrays.asList(null, "c", null, "a", null, "b", 0), tags(editor));
        assertEquals(Arrays.asList("a", "b", "c"), table("pins"));
        editor.findViewById(R.id.saveButton).performClick();
        assertEquals(Arrays.asList("c", "a", "b"), table("pins"));
        // Saving pins sends action 7; the menu list sends 5, the side list 6 then -1, and toggles
        // 10.
        assertEquals(Arrays.asList(7), sentActions());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void dropOnTheLastSpacerMovesToTheEnd() {
        rows("menuapps", "a", "b");
        EditItemsActivity editor = edit("MENU").get();
        // Index 4 is the trailing 0-tagged spacer, so dropping a there moves it after b.
        drag(editor, "a", 4);
        assertEquals(Arrays.asList(null, "b", null, "a", 0), tags(editor));
        editor.findViewById(R.id.saveButton).performClick();
        assertEquals(Arrays.asList("b", "a"), table("menuapps"));
        assertEquals(Arrays.asList(5), sentActions());
    }

    @Test
    public void trashAsksThenRemovesAndSideSaveRestartsTheService() {
        rows("sidebuttons", "a", "b");
        EditItemsActivity editor = edit("SIDE").get();
        View row = pickUp(editor, "a");
        // Picking up an item shows the trash area, which takes the same drag local state as the
        // spacers.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.trashDrag).getVisibility());
        editor.findViewById(R.id.trashIcon).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(row).build());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes both a and the spacer before it, leaving one spacer, b and the
        // trailing spacer.
        assertEquals(Arrays.asList(null, "b", 0), tags(editor));
        editor.findViewById(R.id.saveButton).performClick();
        assertEquals(Arrays.asList("b"), table("sidebuttons"));
        assertEquals(Arrays.asList(6, -1), sentActions());
    }

    @Test
    public void removeAllEmptiesTheListOnSave() {
        rows("pins", "a", "b");
        EditItemsActivity editor = edit("PINS").get();
        editor.findViewById(R.id.removeAll).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // After remove-all not even the trailing spacer is left in the list.
        assertEquals(0, droplist(editor).getChildCount());
        editor.findViewById(R.id.saveButton).performClick();
        assertEquals(Arrays.asList(), table("pins"));
    }

    @Test
    public void anEmptyListShowsTheInfoAlertAndClosesOnCancel() {
        // Seeding the table with no rows makes the editor open on the info alert.
        rows("menuapps");
        EditItemsActivity editor = edit("MENU").get();
        assertEquals(app.getString(R.string.no_items_msg_info), alertMessage());
        // Cancelling the dialog, rather than pressing one of its buttons, is what finishes the
        // editor.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(0);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void togglesAreCheckedAndSavedAsTheOrder() {
        // The toggle editor reads FTaskbarService.toggles, so a fresh instance is set up before
        // the editor is built.
        FTaskbarService.toggles = new com.bravelia.feathertaskbarfree.classes.Toggles(app);
        // An order without the 11 toggles falls back to all of them, enabled.
        setting("toggles_order", "gps#0;wifi#1;");
        EditItemsActivity editor = edit("TOGGLES").get();
        // Remove-all is hidden for toggles, since each toggle is switched off by its check box
        // instead.
        assertEquals(View.GONE, editor.findViewById(R.id.removeAll).getVisibility());
        // The stored gps#0 is not kept: the fallback order starts with wifi and then blue.
        assertEquals(Arrays.asList(null, "wifi", null, "blue"), tags(editor).subList(0, 4));
        ((CheckBox) droplist(editor).findViewWithTag("gps").findViewById(R.id.checkBox)).setChecked(false);
        drag(editor, "lock", 0);
        // Without a flash the flash row is hidden but keeps its place in the saved order.
        assertEquals(View.GONE, droplist(editor).findViewWithTag("flash").getVisibility());
        editor.findViewById(R.id.saveButton).performClick();
        // Each entry is name#flag, where 1 is checked and 0 unchecked, and each ends with ';';
        // lock comes first from the drag and gps is 0 from the unchecked box.
        assertEquals("lock#1;wifi#1;blue#1;sync#1;airplane#1;gps#0;data#1;rota#1;sound#1;sett#1;flash#1;",
                PreferenceManager.getDefaultSharedPreferences(app).getString("toggles_order", ""));
        assertEquals(Arrays.asList(10), sentActions());
    }

    @Test
    public void rotationKeepsUnsavedEdits() {
        rows("pins", "a", "b");
        ActivityController<EditItemsActivity> controller = edit("PINS");
        drag(controller.get(), "b", 0);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The rebuilt activity gets the saved bundle and shows the dragged order, though nothing
        // was written to the table yet.
        EditItemsActivity rotated = Robolectric.buildActivity(EditItemsActivity.class, controller.get().getIntent()).setup(saved).get();
        assertEquals(Arrays.asList(null, "b", null, "a", 0), tags(rotated));
        // Leaving briefly and coming back without recreation still saves the edits.
        controller.pause().stop().restart().start().resume();
        controller.get().findViewById(R.id.saveButton).performClick();
        assertEquals(Arrays.asList("b", "a"), table("pins"));
    }
}
