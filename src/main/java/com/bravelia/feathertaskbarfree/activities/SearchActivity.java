/*
 * Runs the app search screen. Each edit to the query field waits 600 ms and then scans launchable
 * apps for labels containing the text. Matches are shown sorted by label, with a web search row
 * added last. A tap opens the app. A long press opens a menu to pin or unpin the app to the
 * taskbar or the menu, add a shortcut, uninstall it or open its settings page. Those pin changes
 * are written to the "savedata" database and followed by a reload action to FTaskbarService. The
 * appAsLaunched and orientationChanged flags, set by those actions and by saved state, decide what
 * onDestroy asks the service to show.
 */
package com.bravelia.feathertaskbarfree.activities;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.R;
import com.bravelia.feathertaskbarfree.classes.Framework;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/* This class represents the main activity for Search function */
public class SearchActivity extends ActionBarActivity 
{
	/**
	 * Package names of the last search's matches in label order, written by the search body and
	 * copied by updateUI before any view is touched.
	 */
	private List<String> searchedApps = new ArrayList<String>();
	private Framework fmk;
	private SQLiteDatabase db;
	private LayoutInflater inflater;
	private LinearLayout list;
	private Thread searcher;
	private EditText text;
	
	// Some flags
	private boolean appAsLaunched = false;
    /**
     * Set by onSaveInstanceState and cleared when an app or a web search is launched. onDestroy
     * reads it together with appAsLaunched.
     */
    private boolean orientationChanged = false;
	
	// This runs when the search activity is opened
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		fmk = new Framework(this);
		// Mode 0 opens the database privately to this app. The pins, menuapps and icons tables
		// used below live here, and onDestroy closes it.
		db = openOrCreateDatabase("savedata", 0, null);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		list = (LinearLayout) findViewById(R.id.searchedAppsList);
		text = (EditText) findViewById(R.id.search_text);
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				// Earlier posts are never removed, so each edit leads to its own check 600 ms
				// later, and each check reads the text as it is at that moment rather than when it
				// was typed.
				Handler handler = new Handler();
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						// A trimmed query needs at least two characters: "ab" starts a search,
						// while "a " clears the list. The search runs on a fresh thread that wraps
						// searcher, so searcher itself is only ever used as the Runnable.
						if (text.getText().toString().trim().length() >= 2 && !text.getText().toString().trim().equals(""))
							new Thread(searcher).start();
						else
						{
							if (list != null)
								list.removeAllViews();
						}
					}
				}, 600);
			}
		});
		// Each search runs this body on a new thread, one search at a time. updateUI hands the
		// results to the UI thread as a copy, and skips the redraw once searcher has been
		// interrupted or the screen is finishing.
		searcher = new Thread(new Runnable() {
			public void updateUI()
			{
				final List<String> found = new ArrayList<String>(searchedApps);
				if (searcher.isInterrupted() == false && !isFinishing())
				{
					// Rebuilding from scratch on the UI thread keeps the web search row at the
					// bottom, after every result row.
					runOnUiThread(new Runnable() {
						@Override
						public void run() 
						{
							if (list != null)
								list.removeAllViews();
							
							for (String packagename : found)
								addApp(packagename);
							
							addSearchButton();
						}
					});
				}
			}
			
			@Override
			public synchronized void run() 
			{
				// searchedApps is shared with updateUI, which copies it for the rebuild.
				searchedApps.clear();
				
				// Entries are "label;package", so sorting the whole string orders by label first.
				// For example, "Maps;com.a" sorts before "notes;com.b", and equal labels fall back
				// to package name.
				List<String> packages = new ArrayList<String>();
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> availableActivities = getPackageManager().queryIntentActivities(mainIntent, 0);
				
				for (ResolveInfo app : availableActivities)
				{
					// Skips this app's own launcher entries. A package with two matching launcher
					// activities gets two rows.
					if (!app.activityInfo.packageName.equals(getPackageName()))
					{
						// Case-insensitive substring test of the trimmed label against the trimmed
						// query, which is read from the field on this worker thread.
						if (app.loadLabel(getPackageManager()).toString().trim().toLowerCase().contains(text.getText().toString().trim().toLowerCase()))
							packages.add(app.loadLabel(getPackageManager()) + ";" + app.activityInfo.packageName);
					}
				}
				
				Collections.sort(packages, new Comparator<String>() {
					@Override
					public int compare(String first, String other) 
					{
						return first.compareToIgnoreCase(other);
					}			
				});
				
				// The package name follows the last ';', since a label may hold one too.
				for (String packagename : packages)
					searchedApps.add(packagename.substring(packagename.lastIndexOf(";") + 1));
				
				updateUI();
			}
		});
		
		if (savedInstanceState != null)
		{
			try {
				// setText fires the text watcher, so the restored query starts a new search after
				// the usual delay. The selection then puts the cursor at the end.
				text.setText(savedInstanceState.getString("QUERY_VALUE", ""));
				text.setSelection(text.getText().length());
			} catch (Exception e) {
				// Nothing to restore
			}
			
			savedInstanceState.clear();
		}
	}
	
	// saving some values among orientation changes
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Both flags are set whenever state is saved. A destroy that follows sends no action to
        // the service, whatever the hide_on_open_app_check setting says.
        appAsLaunched = true;
        orientationChanged = true;
        outState.putString("QUERY_VALUE", text.getText().toString());
    }
    
    // Override what I need when the activity is destroyed
  	@Override
  	protected void onDestroy() {
  		// Sends SHOW_TASKBAR and SHOW_MENU only when no result, menu action or rotation has set
  		// appAsLaunched. When appAsLaunched is set, SHOW_TASKBAR is sent only if
  		// orientationChanged and hide_on_open_app_check are both false.
  		super.onDestroy();
  		
  		// Checking if I need to launch the service when the app entry in recent apps is closed or the app is moved from foreground to background
  		if (appAsLaunched == false)
  			fmk.sendActionToFTaskbarService(FTaskbarService.SHOW_TASKBAR, FTaskbarService.SHOW_MENU);
    	else
    	{
            if (orientationChanged || fmk.getBooleanSetting("hide_on_open_app_check", false)) 
            {
                // do nothing
            }
            else fmk.sendActionToFTaskbarService(FTaskbarService.SHOW_TASKBAR);
    	}
  		// Sets the interrupt flag on searcher, the object updateUI checks before posting a redraw.
  		searcher.interrupt();
  		db.close();
  	}
	
	
	/**
	 * Builds one result row for a package and appends it to the list. Tapping it opens the package
	 * and closes the screen. A long press builds the options popup on each press, so its titles
	 * reflect the current pins and menu apps.
	 */
	public void addApp(final String packagename)
	{
		final View app = inflater.inflate(R.layout.item_taskmenu, null);
		
		LinearLayout mainLayout = (LinearLayout) app.findViewById(R.id.mainLayout);
		mainLayout.setBackgroundDrawable(fmk.getBitmapState(0, R.drawable.app_menu_pressed_image, 0));

		app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{ 
				fmk.openOrGoBackToPackage(packagename);
				
				// With appAsLaunched set and orientationChanged cleared, onDestroy sends
				// SHOW_TASKBAR unless hide_on_open_app_check is true.
				appAsLaunched = true;
                orientationChanged = false;
				finish();
			}
		});
		app.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) 
			{
				PopupMenu popup = new PopupMenu(SearchActivity.this, app);
	    		popup.getMenuInflater().inflate(R.menu.item_options, popup.getMenu());
	    		// Menu items are addressed by position in item_options, so reordering that menu
	    		// resource shifts which entries indexes 1 to 12 hide, retitle or disable.
	    		popup.getMenu().getItem(1).setVisible(false);
	    		
	    		// Checking 'pin to taskbar' button
	    		if (EditItemsActivity.ACTIVE == true | EditItemsActivity.ITEMS.equals("PINS"))
	    		{
	    			popup.getMenu().getItem(2).setVisible(false);
	    		}
	    		else
	    		{
	    			// Only the title changes here. The click handler checks pins again to choose
	    			// between insert and delete.
	    			if (FTaskbarService.pins.contains(packagename))
	    				popup.getMenu().getItem(2).setTitle(getString(R.string.unpin_of_taskbar_option));
	    		}
	    		
	    		popup.getMenu().getItem(3).setVisible(false);
	    		// Checking 'pin to menu' button
	    		if (FTaskbarService.menuapps.contains(packagename))
	    			popup.getMenu().getItem(4).setTitle(getString(R.string.unpin_of_menu_option));
	    		popup.getMenu().getItem(5).setVisible(false);
	    		
	    		// disabling uninstall button for system apps
	    		if (checkIfIsSystemApp(packagename))
	    			popup.getMenu().getItem(6).setEnabled(false);
	    		
	    		// Hiding options not used in search results
	    		popup.getMenu().getItem(8).setVisible(false);
	    		popup.getMenu().getItem(9).setVisible(false);
	    		popup.getMenu().getItem(10).setVisible(false);
	    		popup.getMenu().getItem(11).setVisible(false);
	    		popup.getMenu().getItem(12).setVisible(false);
	    		
	    		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) 
					{
						// Cases match on item ids, unlike the setup above, which uses positions.
						switch (item.getItemId())
						{
							case R.id.option1: // Shortcut
								
							fmk.installShortcut(packagename);
							
							break;
							
							case R.id.option3: // Pin to taskbar | Unpin
								
							if (!FTaskbarService.pins.contains(packagename))
							{
								// The three-pin limit is checked against the service's in-memory
								// list, which changes only after RELOAD_PINS reaches the service.
								if (FTaskbarService.pins.size() < 3)
								{
									// The package is bound as a parameter, and RELOAD_PINS then
									// makes the service re-read the table.
									db.execSQL("INSERT INTO pins VALUES(?);", new Object[] { packagename });
									fmk.sendActionToFTaskbarService(FTaskbarService.RELOAD_PINS);
								}
								else
									fmk.openAlert(getString(R.string.limit_pinned_apps_msg_warning));
							}
							else
							{
								// Removes every pins row for this package, so a duplicate entry
								// goes as well.
								db.execSQL("DELETE FROM pins WHERE packagename = ?;", new Object[] { packagename });
								fmk.sendActionToFTaskbarService(FTaskbarService.RELOAD_PINS);
							}
							
							break;
							
							case R.id.option5: // Pin to menu | Unpin
							
							if (!FTaskbarService.menuapps.contains(packagename))
							{
								// Menu apps have the same limit of three, checked against the
								// service's list and refreshed with RELOAD_MENU.
								if (FTaskbarService.menuapps.size() < 3)
								{
									db.execSQL("INSERT INTO menuapps VALUES(?);", new Object[] { packagename });
									fmk.sendActionToFTaskbarService(FTaskbarService.RELOAD_MENU);
								}
								else
									fmk.openAlert(getString(R.string.limit_menu_apps_msg_warning));
							}
							else
							{
								db.execSQL("DELETE FROM menuapps WHERE packagename = ?;", new Object[] { packagename });
								fmk.sendActionToFTaskbarService(FTaskbarService.RELOAD_MENU);
							}
							
							break;
							
							case R.id.option7: // Uninstall
							
							// orientationChanged is left as it was, so if state was saved earlier,
							// onDestroy sends nothing after an uninstall.
							Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packagename));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							
							appAsLaunched = true;
							finish();
							
							break;
							
							case R.id.option8: // App info
							
							try
							{
								Intent intent1 = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent1.setData(Uri.parse("package:" + packagename));
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent1);
							}
							catch (ActivityNotFoundException e)
							{
								// Used when no activity handles the per-app details screen. It
								// opens the general app list instead.
								Intent intent1 = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent1);
							}
							
							appAsLaunched = true;
							finish();
							
							break;
						}
						
						// Any item counts as handled, including those with no case above.
						return true;
					}
					
				});
				popup.show();
				
				return true;
			}
		});
		
		ImageView icon = (ImageView) app.findViewById(R.id.icon);
		// Icon and label come from fmk for each row, not from the search results, which hold only
		// package names.
		icon.setImageDrawable(fmk.getPackageDrawable(packagename));
		
		TextView label = (TextView) app.findViewById(R.id.label);
		label.setText(fmk.getPackageLabel(packagename));
		
		list.addView(app, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Appends the row that hands the untrimmed query to a web search activity and then closes the
	 * screen, setting the same flags as an app launch.
	 */
	public void addSearchButton()
	{
		final View app = inflater.inflate(R.layout.item_taskmenu, null);
		
		LinearLayout mainLayout = (LinearLayout) app.findViewById(R.id.mainLayout);
		mainLayout.setBackgroundDrawable(fmk.getBitmapState(0, R.drawable.app_menu_pressed_image, 0));

		app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				Intent webIntent = new Intent(Intent.ACTION_WEB_SEARCH);
				webIntent.putExtra(SearchManager.QUERY, text.getText().toString());
				startActivity(webIntent);
				
				appAsLaunched = true;
				orientationChanged = false;
				finish();
			}
		});
		
		ImageView icon = (ImageView) app.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.search_button));
		
		TextView label = (TextView) app.findViewById(R.id.label);
		label.setText(getString(R.string.search_in_web_text));
		
		list.addView(app, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	// Checks if is a system app
	public boolean checkIfIsSystemApp(String packagename)
	{
		// Defaults to false. A package that is not found is treated as a user app, so its
		// uninstall entry stays enabled.
		boolean isSystemApp = false;
		
		try 
		{
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packagename, 0);
			if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) 
				isSystemApp = true;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		return isSystemApp;
	}
	
	/**
	 * Scans icons rows in order, with column 0 as package name and column 1 as file path, and
	 * stops at the first match. If that file exists, it is loaded at 50 by 50. If not, every row
	 * with that path is deleted and null is returned. Null is also returned when no row matches.
	 */
	public Drawable getIconInDataBase(String packagename) 
	{
		Drawable drawable = null;
		Cursor cursor = db.rawQuery("SELECT * FROM icons", null);
		
		while (cursor.moveToNext())
		{
			if (cursor.getString(0).equals(packagename))
			{
				if (new File(cursor.getString(1)).exists() == true) drawable = fmk.getLocalDrawable(cursor.getString(1), 50, 50);
				else db.execSQL("DELETE FROM icons WHERE iconlocation = ?;", new Object[] { cursor.getString(1) });
				
				break;
			}
		}
		cursor.close();
		return drawable;
	}
	
}
