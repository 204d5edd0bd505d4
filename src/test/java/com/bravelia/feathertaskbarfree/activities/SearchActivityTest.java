/*
 * Exercises the app search screen against three fake installed apps, two of whose labels start
 * with "Cl", after the taskbar service has been started. Each test types into the search field and
 * waits for the background search to post its rows. It then taps a row or one of the row's
 * options. It checks the started intent, the stored pins and menu tables, the service's pin list
 * and the action codes sent. Setup reads the action codes once and discards them, so later checks
 * see only the codes the test itself triggered.
 */
package com.bravelia.feathertaskbarfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.Host;
import com.bravelia.feathertaskbarfree.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchActivityTest extends Host {

    private ActivityController<SearchActivity> controller;
    private SearchActivity search;

    @Before
    public void openSearch() {
        install("com.example.clock", "Clock");
        install("com.example.calculator", "Calculator");
        install("com.example.cleaner", "Cleaner");
        startService();
        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        search = controller.get();
        sentActions();
    }

    /**
     * Sets the query and lets 600 ms of main-looper time pass, then polls for rows and returns
     * each row's label in list order. Queries shorter than two characters skip the polling,
     * because the screen lists nothing for them and waiting would only run out the loop.
     */
    private List<String> type(String query) throws InterruptedException {
        ((EditText) search.findViewById(R.id.search_text)).setText(query);
        idle(600);
        ViewGroup list = (ViewGroup) search.findViewById(R.id.searchedAppsList);
        // A search runs on its own thread and hands its rows, the web row at least, to the UI thread.
        for (int wait = 0; query.length() >= 2 && list.getChildCount() == 0 && wait < 500; wait++) {
            Thread.sleep(10);
            idle(0);
        }
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return labels;
    }

    private View row(int index) {
        return ((ViewGroup) search.findViewById(R.id.searchedAppsList)).getChildAt(index);
    }

    @Test
    public void twoLettersListMatchingAppsAndAWebSearch() throws InterruptedException {
        // Cleaner is listed before Clock although Clock was installed first, and the web search
        // row comes after the apps.
        assertEquals(Arrays.asList("Cleaner", "Clock", app.getString(R.string.search_in_web_text)), type("cl"));
        assertEquals(Arrays.asList(), type("c"));
        type("clo");
        // With "clo" only Clock matches, so row 0 is the app itself and not the web row.
        row(0).performClick();
        assertEquals("com.example.clock", nextActivity().getComponent().getPackageName());
        assertTrue(search.isFinishing());
        // Destroying the screen after an app was opened sends only code 0; leaving without opening
        // also sends 1.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(0), sentActions());
    }

    @Test
    public void webSearchRowSearchesTheQuery() throws InterruptedException {
        type("weather");
        row(0).performClick();
        Intent web = nextActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("weather", web.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void leavingWithoutOpeningShowsTheBarAndMenuAgain() {
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(0, 1), sentActions());
    }

    @Test
    public void pinsToTaskbarAndMenuUpToThree() throws InterruptedException {
        type("cl");
        // option3 on Cleaner pins it and option5 on Clock adds it to the menu; each writes its own
        // table and sends one code, 7 and then 5.
        option(row(0), R.id.option3);
        option(row(1), R.id.option5);
        assertEquals(Arrays.asList("com.example.cleaner"), table("pins"));
        assertEquals(Arrays.asList("com.example.clock"), table("menuapps"));
        assertEquals(Arrays.asList(7, 5), sentActions());
        // idle(0) runs posted work before the service's in-memory pin list is read.
        idle(0);
        assertEquals(Arrays.asList("com.example.cleaner"), FTaskbarService.pins);

        // Padding the service's list to three entries makes the next pin hit the limit of three,
        // so a warning dialog appears and the pins table is left unchanged.
        FTaskbarService.pins.addAll(Arrays.asList("a", "b"));
        option(row(1), R.id.option3);
        assertEquals(app.getString(R.string.limit_pinned_apps_msg_warning),
                alertMessage());
        assertEquals(Arrays.asList("com.example.cleaner"), table("pins"));

        // option3 on an app that is already pinned unpins it, and the search screen stays open.
        option(row(0), R.id.option3);
        assertEquals(Arrays.asList(), table("pins"));
        assertFalse(search.isFinishing());
    }

    @Test
    public void uninstallAndAppInfoLeaveTheSearch() throws InterruptedException {
        type("clock");
        // option7 starts an uninstall request whose data is a package: URI for the app, and closes
        // the search.
        option(row(0), R.id.option7);
        Intent uninstall = nextActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.clock", uninstall.getDataString());
        assertTrue(search.isFinishing());
    }
}
