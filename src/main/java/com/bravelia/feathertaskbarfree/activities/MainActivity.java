/*
 * Acts on the integer extra "A" and does not stay open. Stop and restart both ask the service to
 * hide the taskbar and, one second later, end the process if IS_RUNNING is still set.
 * START_TUTORIAL opens the tutorial. Any other value opens the tutorial or the settings screen,
 * depending on the stored tutorial_alert flag.
 */
package com.bravelia.feathertaskbarfree.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.classes.Framework;

public class MainActivity extends ActionBarActivity {

	/**
	 * Values of the "A" extra. A missing extra reads as -1 and goes to the default branch.
	 */
	static final int STOP_SERVICE=0;
	static final int RESTART_SERVICE=1;
	private final  int DELAYED_MESSAGE=1;
	static final int START_TUTORIAL=2;
	private Framework fmk;
	private Message message;
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() == null)
			return;
		fmk=new Framework(this);
		switch (getIntent().getIntExtra("A", -1)) {
		case STOP_SERVICE:

			handler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					// One second after HIDE_TASKBAR is sent, if IS_RUNNING is still true, it is
					// cleared and the whole process exits.
					if (msg.what == DELAYED_MESSAGE) {
						if (FTaskbarService.IS_RUNNING) {
							FTaskbarService.IS_RUNNING=false;
							finish();
							System.exit(0);
						}
					}
					super.handleMessage(msg);
				};
			};

			// RESULT START_NOT_STICKY is set only on the stop path; restart sends the same action
			// without it.
			FTaskbarService.RESULT = FTaskbarService.START_NOT_STICKY;
			fmk.sendActionToFTaskbarService(FTaskbarService.HIDE_TASKBAR);
			message = handler.obtainMessage(DELAYED_MESSAGE);
			handler.sendMessageDelayed(message, 1000);
			break;
		// This path starts TutorialActivity without the TYPE extra that the default branch sends.
		case START_TUTORIAL:
			startActivity(new Intent(this, TutorialActivity.class));
			finish();
			break;

		case RESTART_SERVICE:

			handler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					if (msg.what == DELAYED_MESSAGE) {
						if (FTaskbarService.IS_RUNNING) {
							FTaskbarService.IS_RUNNING=false;
							finish();
							System.exit(0);
						}
					}
					super.handleMessage(msg);
				};
			};

			fmk.sendActionToFTaskbarService(FTaskbarService.HIDE_TASKBAR);
			message = handler.obtainMessage(DELAYED_MESSAGE);
			handler.sendMessageDelayed(message, 1000);

			break;

		default:
			//check if the configuration was created
			if(!fmk.getIfKeyExists("tutorial_alert"))
				fmk.setBooleanSetting("tutorial_alert",true);
			
			//check advice
			if(fmk.getBooleanSetting("tutorial_alert", true))
			{
			Intent t=new Intent(this, TutorialActivity.class);
			t.putExtra("TYPE",0);
			startActivity(t);	
			finish();
			}
			else
			{
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra("SETTING", 0);
			startActivity(i);
			finish();							
			}
			break;
		}
	}
			  
}
