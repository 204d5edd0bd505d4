package com.bravelia.feathertaskbarfree.receivers;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.bravelia.feathertaskbarfree.FTaskbarService;

/**
 * BroadcastReceiver for FeatherTaskbar when connections change from OFF to ON & vice versa
 */

public class TogglesReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// This receiver reads no state itself. It only decides whether to notify the service.
		boolean statechanged = false;

		if (intent != null) {

			// When WIFI state changes
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
					| intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				statechanged = true;
			}

			// When BLUETOOTH state changes
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				statechanged = true;
			}

			// When AIRPLANE MODE state changes
			if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				statechanged = true;
			}

			// When INTERNET is connected/ disconnected manually or due to loss of signal
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				statechanged = true;
			}

			// When SOUND/ SILENT/ VIBRATE changed
			if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
				statechanged = true;
			}

		}

		// Only an FTaskbarService that is already running is notified. startService on a running
		// service delivers the intent to that service rather than starting another one. If it is
		// not running, nothing is started.
		if (statechanged) {

			//First make sure that we do have a TaskbarService running, if not return without any action
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			for (RunningServiceInfo service : am
					.getRunningServices(Integer.MAX_VALUE)) {

				if (FTaskbarService.class.getName().equals(
						service.service.getClassName())) {

					Intent i = new Intent(context, FTaskbarService.class);
					i.putExtra("A", FTaskbarService.RELOAD_TOGGLES);
					context.startService(i);

				}

			}

		}

	}

}
