/*
 * Lets the user pick an image for a preference key and returns its absolute path as FILE_NAME. The
 * screen shows the image stored under the KEY extra, sized to the screen. Find opens
 * ExplorerActivity for a result, and a chosen file replaces the preview and fills filename. Reset
 * empties the preview and filename, and Done sends the current filename back.
 */
package com.bravelia.feathertaskbarfree.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravelia.feathertaskbarfree.R;
import com.bravelia.feathertaskbarfree.classes.Framework;

public class ImagePreviewActivity extends ActionBarActivity {

	
	private ImageButton doneButton;
	private ImageView image;
	private String key;
	private String filename="";
	private Framework fmk;
	/**
	 * Request code for the explorer, checked in onActivityResult to recognise its reply.
	 */
	private final int REQUEST_OPEN=1; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		key=getIntent().getStringExtra("KEY");
		setContentView(R.layout.activity_image_preview);
		
		fmk=new Framework(this);
		RelativeLayout mainLayout=(RelativeLayout)findViewById(R.id.mainLayout);

		int height = 0;
		int width = 0;
		
		// Only portrait and landscape set a size; any other value leaves both at 0. Example: if
		// getScreenSize gives 1080x1920 in portrait, the box is 1070 wide and 1920-960=960 tall; a
		// landscape report of 1920x1080 yields the same 1070 by 960.
		switch(fmk.getScreenOrientation())
		{
		case Configuration.ORIENTATION_PORTRAIT:
			height=fmk.getScreenSize().y-(fmk.getScreenSize().y/2);
			width=fmk.getScreenSize().x-10;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:	
			height=fmk.getScreenSize().x-(fmk.getScreenSize().x/2);
			width=fmk.getScreenSize().y-10;
			break;
		}
		
		mainLayout.setLayoutParams(new FrameLayout.LayoutParams(width,height));	
		this.image=(ImageView)findViewById(R.id.imageView);
		// Keeps 100 pixels of the box below the image; at 960 the image gets 860.
		image.getLayoutParams().height=height-100;
		image.setImageDrawable(fmk.getPreferenceDrawable(key,300,300));
		// convert color
		try{
		// The background is the grayscale of the negative of the image's dominant colour. A
		// drawable that is not a BitmapDrawable, or a null one, throws here, and the catch leaves
		// the background unchanged.
		image.setBackgroundColor(fmk.getGrayScale(fmk.getNegativeColor(fmk.getDominantColor(((BitmapDrawable)fmk.getPreferenceDrawable(key,300,300)).getBitmap()))));
		}
		catch(Exception e){}
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.doneButton=(ImageButton)findViewById(R.id.doneButton);
		this.doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				//input extra
				Intent i=getIntent();
				// After Reset, or with no file picked, this returns an empty string.
				i.putExtra("FILE_NAME", filename);
	  			setResult(RESULT_OK,i);
				finish();
			}
		});
		
		Button find=(Button)findViewById(R.id.findButton);

		find.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openFileDialog();				
			}
		});
		
		Button reset=(Button)findViewById(R.id.resetButton);

		reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				image.setImageDrawable(null);
				// A colour of 0 is fully transparent, so the tinted background is removed.
				image.setBackgroundColor(0);
				filename="";
				doneButton.setVisibility(View.VISIBLE);
			}
		});
		
	}
	public void openFileDialog()
	{			
		//open the file explorer
		Intent i=new Intent(this,ExplorerActivity.class);
		//set filters and root
		i.putExtra("FILTER", new String[]{"jpg","png","bmp","gif"});
		// Remembers the folder across calls; a blank value falls back to external storage root.
		// Filters have no dot and are matched with endsWith on the lowercased name, so "photo.JPG"
		// passes.
		if(SettingsActivity.LAST_DIR.trim().equals("")) //check if is empty
			SettingsActivity.LAST_DIR=Environment.getExternalStorageDirectory().toString(); //set root			
		i.putExtra("ROOT", SettingsActivity.LAST_DIR);
		
			
		startActivityForResult(i,REQUEST_OPEN); //wait for the chosen file
	}	
		
	
	//handle requests from other activities
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    if(requestCode == REQUEST_OPEN)
	        if(resultCode==RESULT_OK)
	        {
	        	try
	        	{
	        	//get the absolute filename	        	
	        	filename=data.getExtras().getString("FILE_NAME");
		        //show preview
				image.setImageDrawable(fmk.getLocalDrawable(filename,300,300));
	        	image.setBackgroundColor(fmk.getGrayScale(fmk.getNegativeColor(fmk.getDominantColor(((BitmapDrawable)fmk.getLocalDrawable(filename,300,300)).getBitmap()))));
				//change visibility for done button
				doneButton.setVisibility(View.VISIBLE);	
				
	        	}
	        	catch(Exception e)
	        	{
	        		Log.e("Explorer Request", e.toString());
	        		e.printStackTrace();
	        	}
	        }	    
	}	
	
	@Override
  	public void onBackPressed() {
			// Back also reports RESULT_OK, but with the original intent and no FILE_NAME added
			// here.
			Intent i=getIntent();
			setResult(RESULT_OK,i);
			super.onBackPressed();
	}	
}
