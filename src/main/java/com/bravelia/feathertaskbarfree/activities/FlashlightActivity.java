/*
 * Keeps the flash state at 1 while this screen is open and publishes the instance in the static
 * main field. A tap on the layout, onStop and onDestroy each set the state back to 0 and ask the
 * service to reload its toggles, and the first two also finish the screen.
 */
package com.bravelia.feathertaskbarfree.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.R;
import com.bravelia.feathertaskbarfree.classes.Framework;

public class FlashlightActivity extends ActionBarActivity {

	public static Activity main;
	private Framework fmk;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flashlight);
		
		fmk=new Framework(this);
		
		main=this;
		RelativeLayout mainLayout=(RelativeLayout)findViewById(R.id.mainLayout);
		mainLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				FTaskbarService.toggles.setFlashState(0);
				fmk.sendActionToFTaskbarService(FTaskbarService.RELOAD_TOGGLES);
				finish();				
			}
		});
		
		FTaskbarService.toggles.setFlashState(1);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears main only while it still points at this instance, so a newer instance stored
		// there is kept.
		if (main == this) main = null;
		FTaskbarService.toggles.setFlashState(0);
		fmk.sendActionToFTaskbarService(FTaskbarService.RELOAD_TOGGLES);
	}
	
    @Override
    public void onStop()
    {
    	super.onStop();
		FTaskbarService.toggles.setFlashState(0);
		fmk.sendActionToFTaskbarService(FTaskbarService.RELOAD_TOGGLES);
		finish();
    }
}
