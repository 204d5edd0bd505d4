package com.bravelia.feathertaskbarfree.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.R;
import com.bravelia.feathertaskbarfree.classes.Framework;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File picker. The intent brings FILTER, lowercase extensions matched against the end of each file
 * name, and ROOT, the first folder shown. A picked file comes back as FILE_NAME with RESULT_OK.
 */
public class ExplorerActivity extends ActionBarActivity {

	private LayoutInflater inflater;
	private ScrollView fileScroll;
	private ViewGroup fileList;
	private String[] filters;
	private TextView addressView;
	/**
	 * Index into addressHistory of the folder on screen. Back is enabled when it is above 0, and
	 * forward when it is below the last entry.
	 */
	private int currentindex=0;
	private ArrayList<String> addressHistory = new ArrayList<String>();
	private Button back,forward;
	private Framework fmk;
	private LinearLayout advLayoutExplorer;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explorer);
		fmk=new Framework(this);

		//add banner to layout
		advLayoutExplorer=(LinearLayout)findViewById(R.id.advLayoutExplorer);
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		advLayoutExplorer.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		AdRequest adRequest=new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		this.inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//back button
		this.back=(Button)findViewById(R.id.back_button);
		this.back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBackExplorer();				
			}
		});
		this.back.setEnabled(false);		
		
		//forward button
		this.forward=(Button)findViewById(R.id.forward_button);
		this.forward.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goFowardExplorer();				
			}
		});
		this.forward.setEnabled(false);
		//address view
		this.addressView=(TextView)findViewById(R.id.addressView);
		//refresh button
		Button refresh=(Button)findViewById(R.id.refresh_button);
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadList(addressView.getText().toString(),false);				
			}
		});
		
		//close button		
		Button close=(Button)findViewById(R.id.close_button);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//save last directory
				SettingsActivity.LAST_DIR=addressView.getText().toString();
				finish();
			}
		});
		
		//file list
		this.fileList=(LinearLayout)findViewById(R.id.fileList);
		//file scroll
		this.fileScroll=(ScrollView)findViewById(R.id.fileScrollView);
		
		//get intent
		if(getIntent()!=null)
		{
			//get extension filters
			this.filters=getIntent().getStringArrayExtra("FILTER");
			
			// ROOT becomes history entry 0, which matches the starting index of 0.
			addressHistory.add(getIntent().getStringExtra("ROOT"));
			loadList(getIntent().getStringExtra("ROOT"),true);			
		}
		
		// This runs after the intent load, so a restored address, history and index replace what
		// was just built from the intent.
		if(savedInstanceState!=null) 
		{
			try
			{
			addressView.setText(savedInstanceState.getString("MAIN_ADDRESS",""));
			addressHistory=savedInstanceState.getStringArrayList("SAVED_HISTORY");
			currentindex=savedInstanceState.getInt("CURRENT_INDEX",-1);
			loadList(savedInstanceState.getString("MAIN_ADDRESS",""),false);
			}
			catch(Exception e) { } //avoid with bad arguments saved
			//clear saved data
			 savedInstanceState.clear();
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
		    adView.setAdListener(null);
		    adView.setEnabled(false);
		    advLayoutExplorer.removeAllViews();
		    adView.destroyDrawingCache();
		    adView.destroy();
		    adView=null;
		}
		super.onDestroy();
	}
	
	/**
	 * Back goes to the previous folder. Going back from history entry 0 makes get(-1) throw. The
	 * catch then stores the shown folder as LAST_DIR and closes the screen.
	 */
	@Override
	public void onBackPressed() {
		try
		{
		goBackExplorer();
		}
		catch(Exception e)
		{
			//save last directory
			SettingsActivity.LAST_DIR=addressView.getText().toString();
			super.onBackPressed();
			finish();			
		}
	}	
	
	/**
	 * These keys must match the ones read back in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//save all relevant values
		outState.putInt("CURRENT_INDEX", currentindex);
		outState.putStringArrayList("SAVED_HISTORY",addressHistory);
		outState.putString("MAIN_ADDRESS", addressView.getText().toString());
		
	}
	
	/**
	 * Rebuilds the list for path. With scroll set, the view jumps to the top once the rows are in.
	 */
	public void loadList(final String path,final boolean scroll)
	{
		final Thread thr=new Thread()
		{
			public void run() 
			{
				super.run();
				//send the files load to the main handler
				Handler handler=new Handler();
				handler.post(new Runnable()
				{
					public void run() 
					{
						try
						{
						List<String> directorieslist;
						List<String> fileslist;
						
						directorieslist=new ArrayList<String>();
						fileslist=new ArrayList<String>();
						
						fileList.removeAllViews();
						addressView.setText(path); //set the address view
						// This must follow setText, since the "..." row reads the address to
						// decide whether to show itself and which parent to open.
						addSuspensionPointsItem();
						File dir=new File(path); //load files at dir
						// listFiles gives null for an unreadable folder, which is then shown
						// empty, with only the "..." row and the Back and Forward states set.
						File[] files=dir.listFiles();
						if(files==null) files=new File[0];
						
						//separate directories and files
						for(File file : files)
						{
							if(file.isFile())
							{
								boolean correctextension=false;
								for(String extension : filters)	
								{	
									// Only the name is lowercased, so filters must be lowercase.
									// With undotted filters such as "jpg", any name ending in
									// those letters passes.
									if(file.getName().toLowerCase().endsWith(extension))
									{
										correctextension=true;
										break;
									}			
								}
								// Entries are stored as "name\0absolute path" and split on the NUL,
								// which no file name holds, when the rows are added.
								if(correctextension) //add element
								fileslist.add(file.getName()+"\0"+file.getAbsolutePath());
								
							}
							else if(file.isDirectory())
							{
								directorieslist.add(file.getName()+"\0"+file.getAbsolutePath());
							}
						}
						
						//manage back or forward availability
						if(currentindex!=0)					
							back.setEnabled(true);
						else					
							back.setEnabled(false);
						
						if(currentindex!=addressHistory.size()-1)					
							forward.setEnabled(true);
						else					
							forward.setEnabled(false);
						
						// The 100 ms delay lets the new rows be laid out before scrolling to the
						// top.
						if(scroll)
						//scroll to top after files load
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								fileScroll.fullScroll(View.FOCUS_UP);				
							}
						}, 100);

						
						//sort directories names 
						Collections.sort(directorieslist, new Comparator<String>() {

							// Comparing the whole "name\0path" string orders entries by name,
							// ignoring case.
							@Override
							public int compare(String lhs, String rhs) {
							  return lhs.compareToIgnoreCase(rhs);
							}
						  });

						//insert directories in list
						for(String directory : directorieslist)
						{	
							// Folders are added before files, so they sit right under the "..."
							// row.
							addItemExplorer(directory.split("\0")[0],directory.split("\0")[1],"DIR");
						}
						
						//sort files names 
						Collections.sort(fileslist, new Comparator<String>() {

							@Override
							public int compare(String lhs, String rhs) {
							  return lhs.compareToIgnoreCase(rhs);
							}
						  });

						//insert files in list
						for(String file : fileslist)
						{
							addItemExplorer(file.split("\0")[0],file.split("\0")[1],"FILE");
						}
						
						}
						catch(Exception e){}
					}
				});				
			}
		};
		// run() is called directly, so the body executes on the calling thread. From the UI
		// thread, the new Handler binds to its looper and the list work is queued there.
		thr.run();
	}
	
	
	public void goBackExplorer()
	{
		currentindex--; //go back
		loadList(this.addressHistory.get(currentindex),true); //reload list	
	}
	
	public void goFowardExplorer()
	{
		currentindex++; //go forward
		loadList(this.addressHistory.get(currentindex),true); //reload list	
	}
	
	
	
	public void addSuspensionPointsItem()
	{
		// A one-character address such as "/" has no parent, so no "..." row is shown.
		if(addressView.getText().length()==1)    return;
		//get a view from xml
		View itemfile=this.inflater.inflate(R.layout.item_file,null);
		itemfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String absolutepath=new File(addressView.getText().toString()).getParent();
				// Going up is one history step, as opening a folder is: forward entries are trimmed.
				while(addressHistory.size()>currentindex+1)
				addressHistory.remove(currentindex+1);
				addressHistory.add(absolutepath);
				currentindex++;
				loadList(absolutepath,true);
			}
		});
	
		//assign an icon
		ImageView icon=(ImageView)itemfile.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.directory));
		//set the label text
		TextView label=(TextView)itemfile.findViewById(R.id.label);
		label.setText("...");
		//add item to list
		this.fileList.addView(itemfile,LinearLayout.LayoutParams.MATCH_PARENT,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT) );
	}
	
	public void addItemExplorer(final String labeltext,final String absolutepath,String type)
	{
		//get a view from xml
		View itemfile=this.inflater.inflate(R.layout.item_file,null);
		itemfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				File file=new File(absolutepath);
				if(file.isDirectory())
				{	
					// This trims the forward entries. With history [A,B,C], currentindex 0 and D
					// opened, the list becomes [A,B,C,D] and toremove is 3-1=2. Index 1 is removed
					// twice to give [A,D], and currentindex becomes 1.
					addressHistory.add(absolutepath);
					
					//delete elements after index
					int toremove=(addressHistory.size()-1)-(currentindex+1);				
					for(int i=0;i<toremove;i++)
					addressHistory.remove(currentindex+1);
					
					currentindex++;
					
					loadList(absolutepath,true);	
				}
				else
				{
					//input extra
					Intent i=getIntent();
					// The path goes back on the intent that started this activity, so its other
					// extras travel with it.
					i.putExtra("FILE_NAME", absolutepath);
  					setResult(RESULT_OK,i);
  					SettingsActivity.LAST_DIR=SettingsActivity.LAST_DIR=addressView.getText().toString();
					finish();
				}
			}
		});
		
		//assign an icon
		ImageView icon=(ImageView)itemfile.findViewById(R.id.icon);
		switch(type)
		{
		case "FILE":
			//generate bitmap because it is a file
			 final int FILES_WIDTH=10;
			 final int FILES_HEIGHT=10;
			 File file=new File(absolutepath);
				if(file.exists()) //file check
				{
					// The extension runs from the last '.' onward, so the cases below include the
					// dot.
					String extension=file.getName().substring(file.getName().lastIndexOf('.')).toLowerCase();
					
					switch(extension)
					{
						case ".jpg":
						case ".png":
						case ".bmp":
						case ".gif":
				     Bitmap bitmap=fmk.decodeSampledBitmapFromFile(absolutepath,FILES_WIDTH,FILES_HEIGHT);
				     icon.setImageBitmap(bitmap);
						break;
					}
				}
			break;
		// Folder names starting with '.' get the hidden-folder icon.
		case "DIR":
			//assign directory icon
			if(labeltext.startsWith(".")) //check hidden directories
				icon.setImageDrawable(getResources().getDrawable(R.drawable.hidden_directory));
			else
				icon.setImageDrawable(getResources().getDrawable(R.drawable.directory));
			break;
		}
		
		//set the label text
		TextView label=(TextView)itemfile.findViewById(R.id.label);
		label.setText(labeltext);
		//add item to list
		this.fileList.addView(itemfile,LinearLayout.LayoutParams.MATCH_PARENT,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT) );				

	}
	
}
