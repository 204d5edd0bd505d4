/*
 * Starts FTaskbarService when a non-null broadcast arrives, but only if the "enable_taskbar" and
 * "auto_start_check" settings are both true; any exception is logged instead of thrown.
 */
package com.bravelia.feathertaskbarfree.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.classes.Framework;

/**
 * Receiver to get BOOT_COMPLETE
 */

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {

			try {

				Framework fmk = new Framework(context);

				// Both settings default to true, so a device with no saved values still starts the
				// service.
				if (fmk.getBooleanSetting("enable_taskbar", true)) {

					if (fmk.getBooleanSetting("auto_start_check", true)) {

						Intent i = new Intent(context, FTaskbarService.class);
						context.startService(i);

					}

				}

			} catch (Exception e) {
				Log.e("Boot completed", e.toString());
			}

		}

	}

}
