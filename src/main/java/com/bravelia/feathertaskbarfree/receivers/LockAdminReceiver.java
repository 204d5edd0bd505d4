package com.bravelia.feathertaskbarfree.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravelia.feathertaskbarfree.classes.Framework;

/**
 * FeatherTaskbar Lock Device Administrator Receiver
 */

public class LockAdminReceiver extends DeviceAdminReceiver {

	/**
	 * admin_lock is rewritten on every enable and disable callback, so it follows the latest grant
	 * or revocation.
	 */
	@Override
	public void onEnabled(Context context, Intent intent) {

		// Set that Screen Lock is available as Device Administrator has been enabled
		new Framework(context).setBooleanSetting("admin_lock", true);

	}

	@Override
	public void onDisabled(Context context, Intent intent) {

		// Set that Screen Lock is unavailable as Device Administrator has been disabled
		new Framework(context).setBooleanSetting("admin_lock", false);

	}

}
