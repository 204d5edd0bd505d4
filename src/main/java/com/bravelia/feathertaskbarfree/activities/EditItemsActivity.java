/*
 * Lets the user reorder, remove and, for toggles, check or uncheck the entries of one list chosen
 * by the intent extra "I": menu apps, side buttons and pins come from tables in the "savedata"
 * database, toggles from the "toggles_order" setting. The working copy lives in templist, and
 * droplist shows it as thin spacer views between item views, ending with a taller spacer tagged 0.
 * A drop on a spacer gives that spacer the dragged item's tag, and reloadDropList rebuilds
 * templist from the children's tags and redraws. Save writes templist back and sends
 * FTaskbarService a reload action.
 */
package com.bravelia.feathertaskbarfree.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.R;
import com.bravelia.feathertaskbarfree.classes.Framework;

import java.util.ArrayList;

/**
 * ACTIVE and ITEMS are static, so they describe whichever instance last ran onCreate, onRestart or
 * onStop; every list and view helper below branches on ITEMS.
 */
public class EditItemsActivity extends ActionBarActivity {

    /**
     * Check if EditItemsActivity is active
     */
    public static boolean ACTIVE;

    /**
     * Contains list id to change
     */
    public static String ITEMS = "";

    /**
     * Database object
     */
    private SQLiteDatabase db;

    /**
     * List of package names
     */
    private ArrayList<String> templist = new ArrayList<>();

    /**
     * Layout to recognize child drops
     */
    private LinearLayout droplist;

    /**
     * Layout List
     */
    private ScrollView scrollList;

    /**
     * Drag view object
     */
    private View tempview;

    /**
     * Tag of view selected
     */
    private Object tag;

    /**
     * Framework for doing actions
     */
    private Framework fmk;

    /**
     * Layout inflater to inflate child drop views
     */
    private LayoutInflater inflater;

    /**
     * Bar holding the trash icon; a drag makes it visible only for database lists, and it turns
     * red while a drag hovers over the icon.
     */
    private LinearLayout trashDrag;

    /**
     * Drop target that removes the dragged item after a confirmation dialog.
     */
    private ImageView trashIcon;

    /**
     * Hotspots above and below the list, shown during a drag only when the list is taller than its
     * scroll view; any drag event they receive scrolls the list by 35 dp.
     */
    private FrameLayout scrollUp;

    private FrameLayout scrollDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_items);
        fmk = new Framework(this);
        // Assign boolean for active state
        ACTIVE = true;
        inflater = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
        // Initialize database
        db = openOrCreateDatabase("savedata", MODE_PRIVATE, null);
        // Change title name and get specific items to show
        if (getIntent() != null) {
            // Counts rows read from the database; it stays 0 for toggles, which is why the
            // empty-list dialog below leaves that type out.
            int count = 0;
            ITEMS = getIntent().getStringExtra("I");
            switch (ITEMS) {
                case "MENU":
                    setTitle(getString(R.string.edit_menu_apps_text));
                    // Only column 0 of each row is read, in cursor order; Save inserts one value
                    // per row, so that column holds the identifier later used as each view's tag.
                    Cursor c = db.rawQuery("SELECT * FROM menuapps", null);
                    while (c.moveToNext()) {
                        templist.add(c.getString(0));
                        count++;
                    }
                    c.close();
                    break;
                case "SIDE":
                    setTitle(getString(R.string.edit_side_buttons_text));
                    Cursor d = db.rawQuery("SELECT * FROM sidebuttons", null);
                    while (d.moveToNext()) {
                        templist.add(d.getString(0));
                        count++;
                    }
                    d.close();
                    break;
                case "PINS":
                    setTitle(getString(R.string.edit_pin_apps_text));
                    Cursor e = db.rawQuery("SELECT * FROM pins", null);
                    while (e.moveToNext()) {
                        templist.add(e.getString(0));
                        count++;
                    }
                    e.close();
                    break;
                case "TOGGLES":
                    setTitle(getString(R.string.edit_toggles_text));
                    String togglesorder = fmk.getStringSetting("toggles_order", "");
                    // Stored entries look like "name#1;" for checked or "name#0;" for unchecked.
                    // Anything that does not split into exactly 11 pieces falls back to all 11
                    // toggles checked: "" splits into one empty piece, while the default string
                    // gives 11 because split drops the trailing empty piece.
                    if (togglesorder.split(";").length != 11) {
                        togglesorder = "wifi#1;blue#1;sync#1;airplane#1;gps#1;data#1;rota#1;sound#1;sett#1;lock#1;flash#1;";
                    }
                    // Each entry is rewritten to the "name;flag" form templist uses for toggles,
                    // for example "gps#0" becomes "gps;0".
                    for (String toggle : togglesorder.split(";")) {
                        if (toggle.split("#")[1].equals("1"))
                            templist.add(toggle.split("#")[0] + ";1");
                        else
                            templist.add(toggle.split("#")[0] + ";0");
                    }
                    break;
            }
            // Show info message if the list is empty
            if (count == 0 && !ITEMS.equals("TOGGLES")) {
                AlertDialog.Builder msg = new AlertDialog.Builder(this);
                msg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                msg.setTitle(getString(R.string.info_msg_title));
                msg.setMessage(getString(R.string.no_items_msg_info)).show();
            }
        }

        trashDrag = (LinearLayout) findViewById(R.id.trashDrag);
        trashIcon = (ImageView) findViewById(R.id.trashIcon);
        trashIcon.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        trashDrag.setBackgroundColor(0xFFFF6464);
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        trashDrag.setBackgroundColor(0);
                        break;
                    // The dialog only confirms. The dragged row stays hidden in droplist with its
                    // tag, so the rebuild posted when the drag ends lists it again, and choosing
                    // No needs no restore step.
                    case DragEvent.ACTION_DROP:
                        final AlertDialog.Builder ask = new AlertDialog.Builder(EditItemsActivity.this);
                        ask.setTitle(getString(R.string.warning_msg_title));
                        ask.setMessage(getString(R.string.remove_item_msg_warning));
                        ask.setPositiveButton(getString(R.string.yes_button_msg), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Removes the first templist entry equal to the tag captured
                                    // when the drag began, then redraws spacers and items from
                                    // what is left; any exception in this block is ignored.
                                    templist.remove(tag.toString());
                                    droplist.removeAllViews();
                                    for (String item : templist) {
                                        addDrag(false);
                                        if (!ITEMS.equals("TOGGLES")) {
                                            addAppDropItem(item, false);
                                        } else {
                                            if (item.split(";")[1].equals("1")) addAppDropItem(item.split(";")[0], true);
                                            else addAppDropItem(item.split(";")[0], false);
                                        }
                                    }
                                    addDrag(true);
                                    scrollList.fullScroll(ScrollView.FOCUS_UP);
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        ask.setNeutralButton(getString(R.string.no_button_msg), null).show();
                        trashDrag.setBackgroundColor(0);
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        trashDrag.setBackgroundColor(0);
                        break;
                }
                return true;
            }
        });

        // Get layout to handle list
        scrollList = (ScrollView) findViewById(R.id.scrollView2);

        // Get layout to handle drop child
        droplist = (LinearLayout) findViewById(R.id.droplist);

        // Initial layout: each item is preceded by a 15 dp spacer and the list ends with a 30 dp
        // spacer, so items A and B give five children: spacer, A, spacer, B, last spacer.
        for (String item : templist) {
            addDrag(false);
            if (!ITEMS.equals("TOGGLES"))
                addAppDropItem(item, false);
            else {
                if (item.split(";")[1].equals("1"))
                    addAppDropItem(item.split(";")[0], true);
                else addAppDropItem(item.split(";")[0], false);
            }
        }
        addDrag(true);

        scrollUp = (FrameLayout) findViewById(R.id.scrollUp);
        scrollUp.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Every drag event delivered here scrolls by 35 dp. Location events keep arriving
                // while the drag stays over the hotspot, so holding it there keeps scrolling.
                scrollList.scrollTo(0, scrollList.getScrollY() - fmk.dp(35));
                return true;
            }
        });
        scrollDown = (FrameLayout) findViewById(R.id.scrollDown);
        scrollDown.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                scrollList.scrollTo(0, scrollList.getScrollY() + fmk.dp(35));
                return true;
            }
        });

        //// Set up all buttons
        // Save new order
        Button save = (Button) findViewById(R.id.saveButton);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each database list is replaced in full: the table is emptied, templist is
                // inserted one row at a time in its current order, and the service is told to
                // reload.
                if (getIntent() != null) {
                    switch (ITEMS) {
                        case "MENU":
                            db.execSQL("DELETE FROM menuapps");
                            for (String packagename : templist) {
                                db.execSQL("INSERT INTO menuapps VALUES(?)", new Object[]{packagename});
                            }
                            fmk.sendActionToFTaskbarService(FTaskbarService.RELOAD_MENU);
                            finish();
                            break;
                        case "SIDE":
                            db.execSQL("DELETE FROM sidebuttons");
                            for (String packagename : templist) {
                                db.execSQL("INSERT INTO sidebuttons VALUES(?)", new Object[]{packagename});
                            }
                            Intent restart = new Intent(EditItemsActivity.this, FTaskbarService.class);
                            fmk.sendActionToFTaskbarService(FTaskbarService.RELOAD_SIDE);
                            startService(restart);
                            finish();
                            break;
                        case "PINS":
                            db.execSQL("DELETE FROM pins");
                            for (String packagename : templist) {
                                db.execSQL("INSERT INTO pins VALUES(?)", new Object[]{packagename});
                            }
                            fmk.sendActionToFTaskbarService(FTaskbarService.RELOAD_PINS);
                            finish();
                            break;
                        case "TOGGLES":
                            // Turns templist back into the stored form, so ["wifi;1", "gps;0"]
                            // becomes "wifi#1;gps#0;". A hidden flash toggle stays in templist, so
                            // the saved string keeps all 11 entries and passes the length check on
                            // the next load.
                            int togglecount = templist.size();
                            String togglesorder = "";
                            for (int t = 0; t < togglecount; t++) {
                                if (templist.get(t).split(";")[1].equals("1"))
                                    togglesorder += templist.get(t).split(";")[0] + "#1;";
                                else togglesorder += templist.get(t).split(";")[0] + "#0;";
                            }
                            fmk.setStringSetting("toggles_order", togglesorder);
                            fmk.sendActionToFTaskbarService(FTaskbarService.RELOAD_TOGGLES);
                            finish();
                            break;
                    }
                }
            }
        });
        // Empty list
        final Button removeAll = (Button) findViewById(R.id.removeAll);
        // Remove-all is offered only for database lists. Its Yes clears templist and every child,
        // the trailing spacer included, so a following Save empties the table.
        if (!ITEMS.equals("TOGGLES")) {
            removeAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder ask = new AlertDialog.Builder(EditItemsActivity.this);
                    ask.setTitle(getString(R.string.warning_msg_title));
                    ask.setMessage(getString(R.string.remove_all_items_msg_warning));
                    ask.setPositiveButton(getString(R.string.yes_button_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            templist.clear();
                            droplist.removeAllViews();
                        }
                    });
                    ask.setNeutralButton(getString(R.string.no_button_msg), null).show();
                }
            });
        } else removeAll.setVisibility(View.GONE);
        // Restore list if activity has been interrupted (screen rotated for example)
        if (savedInstanceState != null) {
            // Runs after the list was built from the database or setting, so the saved working
            // copy replaces it and the views are rebuilt from that copy.
            templist = savedInstanceState.getStringArrayList("TEMP_LIST");
            droplist.removeAllViews();
            for (String item : templist) {
                addDrag(false);
                if (!ITEMS.equals("TOGGLES")) {
                    addAppDropItem(item, false);
                } else {
                    if (item.split(";")[1].equals("1")) addAppDropItem(item.split(";")[0], true);
                    else addAppDropItem(item.split(";")[0], false);
                }
            }
            addDrag(true);
            savedInstanceState.clear();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save list before losing data
        outState.putStringArrayList("TEMP_LIST", templist);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Change activity state and reset list type
        ACTIVE = false;
        // ITEMS is static and read by every helper below, so it is cleared once this screen stops
        // and set again when it comes back.
        ITEMS = "";
    }

    @Override
    public void onRestart() {
        super.onRestart();
        ACTIVE = true;
        ITEMS = getIntent().getStringExtra("I");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; it stays open for the whole life of the activity
        // so Save can write to it.
        db.close();
    }

    // Method to add view into droplist
    public void addAppDropItem(String packagename, boolean checked) {
        // Appends one 55 dp item row to droplist. Its tag is the identifier that reloadDropList,
        // the trash handler and Save rely on. The label and icon are display only, taken from fmk
        // for database lists and from fixed resources for toggles.
        if (!ITEMS.equals("TOGGLES")) {
            // Inflate the item layout
            View drop = inflater.inflate(R.layout.drop_item, null);

            // Set app name
            TextView label = (TextView) drop.findViewById(R.id.label);
            label.setText(fmk.getPackageLabel(packagename));

            // Set app icon
            ImageView icon = (ImageView) drop.findViewById(R.id.icon);
            icon.setImageDrawable(fmk.getPackageDrawable(packagename));

            // Set up the drop button
            ImageButton dropButton = (ImageButton) drop.findViewById(R.id.dropButton);
            // Touching the handle starts dragging this whole row.
            dropButton.setOnTouchListener(new ItemTouchListener());

            // Set the package name to the view tag to recognize it
            drop.setTag(packagename);

            // Add the item to the layout
            LinearLayout droplist = (LinearLayout) findViewById(R.id.droplist);
            droplist.addView(drop, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(55)));
        } else {
            // Inflate the item layout
            View drop = inflater.inflate(R.layout.drop_check_item, null);

            CheckBox check = (CheckBox) drop.findViewById(R.id.checkBox);
            check.setChecked(checked);
            // A check change rebuilds templist from the views, because templist stores the flag
            // and Save reads only templist.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    reloadDropList();
                }
            });

            TextView label = (TextView) drop.findViewById(R.id.label);
            ImageView icon = (ImageView) drop.findViewById(R.id.icon);

            // Names not listed keep the layout's default label and icon but still get their tag.
            switch (packagename) {
                case "wifi":
                    label.setText(getString(R.string.wifi_toggle_text));
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_off_image));
                    break;
                case "blue":
                    label.setText(getString(R.string.bluetooth_toggle_text));
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off_image));
                    break;
                case "sync":
                    label.setText(getString(R.string.sync_toggle_text));
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.sync_image));
                    break;
                case "airplane":
                    label.setText(getString(R.string.airplane_toggle_text));
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.airplane_off_image));
                    break;
                case "gps":
                    label.setText(getString(R.string.gps_toggle_text));
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.gps_image));
                    break;
                case "data":
                    label.setText(getString(R.string.mobile_data_toggle_text));
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.mobile_data_off_image));
                    break;
                case "rota":
                    label.setText(getString(R.string.auto_rotation_toggle_text));
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.auto_rotation_on_image));
                    break;
                case "sound":
                    label.setText(getString(R.string.sound_toggle_text));
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.sound_on_image));
                    break;
                case "sett":
                    label.setText(getString(R.string.all_settings_toggle_text));
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.all_settings_image));
                    break;
                case "lock":
                    label.setText(getString(R.string.lock_toggle_text));
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.lock_image));
                    break;
                case "flash":
                    label.setText(getString(R.string.flashlight_toggle_text));
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.flashlight_off_image));
                    break;
            }

            // Set up the drop button
            ImageButton dropButton = (ImageButton) drop.findViewById(R.id.dropButton);
            dropButton.setOnTouchListener(new ItemTouchListener());

            // Set the package name to the view tag to recognize it
            drop.setTag(packagename);

            // Add the item to the layout
            LinearLayout droplist = (LinearLayout) findViewById(R.id.droplist);
            // The flash toggle is only shown when the service reports flash support. Hidden, it
            // keeps its place, so the saved order still holds all 11 toggles.
            if (packagename.equals("flash") && !FTaskbarService.toggles.supportsFlash()) {
                drop.setVisibility(View.GONE);
            }
            droplist.addView(drop, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(55)));
        }
    }

    // Method to add space drop into droplist
    public void addDrag(boolean last) {
        // Spacers are inflated from the same layout as items of the current type, with the info
        // part hidden, so a drop can turn one into an item in place.
        View drag;
        if (!ITEMS.equals("TOGGLES"))
            drag = inflater.inflate(R.layout.drop_item, null);
        else
            drag = inflater.inflate(R.layout.drop_check_item, null);

        // Hide application info layout
        ((LinearLayout) drag.findViewById(R.id.hideLayout)).setVisibility(View.GONE);
        // Set drag listener for this item
        drag.setOnDragListener(new SpaceDragListener());
        // Add the item to the layout
        LinearLayout droplist = (LinearLayout) findViewById(R.id.droplist);
        // Normal spacers are 15 dp and untagged. The last one is 30 dp and tagged 0, which lets
        // reloadDropList skip it and SpaceDragListener restore its height.
        if (!last)
            droplist.addView(drag, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(15)));
        else {
            drag.setTag(0);
            droplist.addView(drag, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fmk.dp(30)));
        }
    }

    /**
     * Rebuilds templist from tagged children in screen order, then redraws. Take A, B, C and drop
     * C on the spacer before A: children become spacer(C), A, spacer, B, spacer, last spacer. C's
     * old row was removed, so templist becomes C, A, B.
     */
    public void reloadDropList() {
        templist.clear();
        for (int i = 0; i < droplist.getChildCount(); i++) {
            // The identity comparison works because setTag(0) boxes through Integer.valueOf, which
            // returns a cached instance for 0.
            if (droplist.getChildAt(i).getTag() != null && droplist.getChildAt(i).getTag() != Integer.valueOf(0)) {
                if (!ITEMS.equals("TOGGLES")) {
                    templist.add(droplist.getChildAt(i).getTag().toString());
                } else {
                    // For toggles the flag is read from each row's checkbox, so moved rows keep
                    // their checked state.
                    CheckBox check = (CheckBox) droplist.getChildAt(i).findViewById(R.id.checkBox);
                    if (check.isChecked())
                        templist.add(droplist.getChildAt(i).getTag().toString() + ";1");
                    else templist.add(droplist.getChildAt(i).getTag().toString() + ";0");
                }
            }
        }
        droplist.removeAllViews();
        for (String item : templist) {
            addDrag(false);
            if (!ITEMS.equals("TOGGLES")) {
                addAppDropItem(item, false);
            } else {
                if (item.split(";")[1].equals("1")) addAppDropItem(item.split(";")[0], true);
                else addAppDropItem(item.split(";")[0], false);
            }
        }
        addDrag(true);
    }

    // Touch listener used in childs drop buttons
    private final class ItemTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // The handle sits two levels inside its row, so the grandparent is the row; its
                // tag is kept for the trash handler.
                tempview = (View) view.getParent().getParent();
                tag = tempview.getTag();
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(tempview);
                if (!ITEMS.equals("TOGGLES"))
                    trashDrag.setVisibility(View.VISIBLE);
                // The row is hidden, not removed, so it keeps its place and tag until a drop or
                // rebuild.
                tempview.setVisibility(View.GONE);
                // The row itself is passed as local state, which the drop handler reads back to
                // copy its label, check state and tag.
                tempview.startDrag(data, shadowBuilder, tempview, 524288);
                // Scroll hotspots are only needed when the list content is taller than the visible
                // area.
                if (droplist.getHeight() > scrollList.getHeight()) {
                    scrollUp.setVisibility(View.VISIBLE);
                    scrollDown.setVisibility(View.VISIBLE);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    private class SpaceDragListener implements View.OnDragListener {
        /**
         * Per-spacer flag so the resize on enter and on exit is applied once each.
         */
        boolean expanded = false;

        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (!expanded) {
                        try {
                            // Grows the spacer to 85 dp and darkens it as a visible drop target;
                            // on exit it returns to 30 dp if it is the last spacer, otherwise 15
                            // dp.
                            v.getLayoutParams().height = fmk.dp(85);
                            v.setBackgroundColor(0xFF7C7C7C);
                            v.invalidate();
                            v.requestLayout();
                            expanded = true;
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (expanded) {
                        try {
                            v.setBackgroundColor(0);
                            if (v.getTag() == Integer.valueOf(0)) v.getLayoutParams().height = fmk.dp(30);
                            else v.getLayoutParams().height = fmk.dp(15);
                            v.invalidate();
                            v.requestLayout();
                            expanded = false;
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    trashDrag.setVisibility(View.GONE);
                    scrollUp.setVisibility(View.GONE);
                    scrollDown.setVisibility(View.GONE);
                    // The local state is the dragged row. Its label text and check state are
                    // copied into this spacer, which shows its info part and takes the row's tag.
                    // The original row is removed, and the rebuild then redraws everything from
                    // tags, so only the tag decides what is kept.
                    View view = (View) event.getLocalState();
                    TextView text = (TextView) view.findViewById(R.id.label);
                    String packagename = text.getText().toString();
                    boolean ischeked = false;
                    if (ITEMS.equals("TOGGLES")) {
                        CheckBox check = (CheckBox) view.findViewById(R.id.checkBox);
                        ischeked = check.isChecked();
                    }
                    droplist.removeView(view);
                    ((LinearLayout) v.findViewById(R.id.hideLayout)).setVisibility(View.VISIBLE);
                    TextView newtext = (TextView) v.findViewById(R.id.label);
                    newtext.setText(packagename);
                    if (ITEMS.equals("TOGGLES")) {
                        CheckBox newcheck = (CheckBox) v.findViewById(R.id.checkBox);
                        newcheck.setChecked(ischeked);
                    }
                    v.setTag(view.getTag());
                    reloadDropList();
                    break;
                // Every spacer receives this event, so one rebuild per spacer is posted when a drag
                // ends. Each runs after Android has handed the event to every view, because adding
                // spacers while it does so breaks its walk over them.
                case DragEvent.ACTION_DRAG_ENDED:
                    // Hides the trash and scroll hotspots also when the drag ended without a drop
                    // on a spacer, such as on the trash icon.
                    trashDrag.setVisibility(View.GONE);
                    scrollUp.setVisibility(View.GONE);
                    scrollDown.setVisibility(View.GONE);
                    droplist.post(new Runnable() {
                        public void run() {
                            reloadDropList();
                        }
                    });
                    break;
            }
            // Returning true, including for the drag-started event, keeps the system delivering
            // this drag's later events to the spacer.
            return true;
        }
    }
}
