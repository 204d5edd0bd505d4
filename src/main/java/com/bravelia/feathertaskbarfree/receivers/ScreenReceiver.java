package com.bravelia.feathertaskbarfree.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.classes.Framework;

/**
 * Receiver to get Screen_ON and Screen_OFF states
 */

public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			// Any other action is ignored.
			if (intent != null) {

				Framework fmk = new Framework(context);

				//SCREEN_ON
				if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {

					//If Auto-Hide is not enabled, unhide taskbar
					if (!fmk.getBooleanSetting("auto_hide_check", false)) {

						//Taskbar Show
						fmk.sendActionToFTaskbarService(FTaskbarService.SHOW_TASKBAR);

					}

					//SCREEN_OFF
				} else if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {

					//Taskbar Hide
					fmk.sendActionToFTaskbarService(FTaskbarService.HIDE_TASKBAR);

				}
			}

		} catch (Exception e) {
		}

	}

}
