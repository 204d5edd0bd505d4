package com.bravelia.feathertaskbarfree.classes;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * FeatherTaskbar Tile Toggles Class
 * 
 * Provides a convenient class for reading and changing various system settings
 * /parameters / tasks
 * 
 */

public class Toggles {

	/**
	 * Applies a toggle change in the background
	 */
	public class setToggleInBackground extends AsyncTask<Void, Void, Void> {

		/**
		 * Tile ids for setting. An id outside this list matches no case, so the task does nothing.
		 */
		static final int WIFI = 0;
		static final int BLUETOOTH = 1;
		static final int SOUND = 2;
		static final int AIRPLANE = 3;
		static final int MOBILE_DATA = 4;
		static final int FLASHLIGHT = 5;

		/**
		 * For each tile, a value outside its listed options falls through the inner switch and
		 * changes nothing. The flashlight tile still calls setParameters and keeps the camera open
		 * unless the value is 0.
		 */
		private int value;
		private int setting;

		/**
		 * Initialize the class with <i>tile</i> id and and <i>value</i>.<br>
		 * <p>
		 * 
		 * @param setting
		 *            Available Tiles:<br>
		 *            <ul>
		 *            <li>Toggles.setToggleInBackground.WIFI</li>
		 *            <li>Toggles.setToggleInBackground.BLUETOOTH</li>
		 *            <li>Toggles.setToggleInBackground.SOUND</li>
		 *            <li>Toggles.setToggleInBackground.AIRPLANE</li>
		 *            <li>Toggles.setToggleInBackground.MOBILE_DATA</li>
		 *            <li>Toggles.setToggleInBackground.FLASHLIGHT</li>
		 *            </ul>
		 * @param value
		 *            The available options are:
		 *            <ol>
		 *            <li>0 = Off</li>
		 *            <li>1 = On</li>
		 *            <li>2 = Vibrate (Only for Sound Tile)</li>
		 *            </ol>
		 */
		public setToggleInBackground(int setting, int value) {

			this.setting = setting;
			this.value = value;

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Only one toggle per Toggles instance runs at a time. A request made while another is
			// running is cancelled and dropped, not queued. A cancelled task gets onCancelled
			// instead of onPostExecute, so it never clears the flag held by the running task.
			if (!TOGGLE_RUNNING) {

				TOGGLE_RUNNING = true;

			} else {

				cancel(true);

			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Any failure in the block below, such as a null manager, a missing permission or a
			// reflection lookup that fails, is swallowed. The request is then dropped without
			// feedback.
			try {

				switch (setting) {
				case WIFI:

					switch (value) {
					// Turn off
					case 0:

						wifiManager.setWifiEnabled(false);

						break;
					// Turn on
					case 1:

						wifiManager.setWifiEnabled(true);

						break;
					}

					break;
				case BLUETOOTH:

					switch (value) {
					// Turn off
					case 0:

						bluetoothAdapter.disable();

						break;
					// Turn on
					case 1:

						bluetoothAdapter.enable();

						break;
					}

					break;
				case SOUND:

					switch (value) {
					// Silent
					case 0:

						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

						break;
					// Ring
					case 1:

						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

						break;
					// Vibrate
					case 2:

						audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

						break;

					}

					break;

				case AIRPLANE:

					// The setting is written before the broadcast goes out, so a receiver that
					// reads AIRPLANE_MODE_ON on the broadcast already sees the new value.
					Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");

					switch (value) {
					// Turn off
					case 0:

						Settings.System.putInt(context.getContentResolver(),
								Settings.System.AIRPLANE_MODE_ON, 0);

						intent.putExtra("state", false);
						context.sendBroadcast(intent);

						break;
					// Turn on
					case 1:

						Settings.System.putInt(context.getContentResolver(),
								Settings.System.AIRPLANE_MODE_ON, 1);

						intent.putExtra("state", true);
						context.sendBroadcast(intent);

						break;
					}

					break;

				case MOBILE_DATA:

					switch (value) {
					// Turn off
					case 0:

						// No public setter is used here. mService is read out of
						// ConnectivityManager by reflection and its setMobileDataEnabled(boolean)
						// is called. Where that field or method does not exist, the lookup throws
						// and the catch below drops the request.
						Field iConnectivityManagerField2 = Class.forName(
								connectivityManager.getClass().getName())
								.getDeclaredField("mService");
						iConnectivityManagerField2.setAccessible(true);

						Object iConnectivityManager2 = iConnectivityManagerField2
								.get(connectivityManager);
						Class<?> iConnectivityManagerClass2 = Class
								.forName(iConnectivityManager2.getClass()
										.getName());
						Method setMobileDataEnabledMethod = iConnectivityManagerClass2
								.getDeclaredMethod("setMobileDataEnabled",
										Boolean.TYPE);
						setMobileDataEnabledMethod.setAccessible(true);

						setMobileDataEnabledMethod.invoke(iConnectivityManager2,
								false);

						break;
					// Turn on
					case 1:

						Field iConnectivityManagerField3 = Class.forName(
								connectivityManager.getClass().getName())
								.getDeclaredField("mService");
						iConnectivityManagerField3.setAccessible(true);

						Object iConnectivityManager3 = iConnectivityManagerField3
								.get(connectivityManager);
						Class<?> iConnectivityManagerClass3 = Class
								.forName(iConnectivityManager3.getClass()
										.getName());
						Method setMobileDataEnabledMethod2 = iConnectivityManagerClass3
								.getDeclaredMethod("setMobileDataEnabled",
										Boolean.TYPE);
						setMobileDataEnabledMethod2.setAccessible(true);

						setMobileDataEnabledMethod2.invoke(iConnectivityManager3,
								true);

						break;
					}

					break;

				case FLASHLIGHT:

					// The camera is opened lazily and stays open while the torch is on. It is
					// released only when value is 0.
					if (camera == null) {

						camera = Camera.open();

					}

					Camera.Parameters parameters = camera.getParameters();

					switch (value) {
					// Turn off
					case 0:

						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						// FLASH_STATE is set before setParameters. If that call throws, the flag
						// still holds the requested state.
						FLASH_STATE = false;

						break;
					// Turn on
					case 1:

						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						FLASH_STATE = true;

						break;
					}

					camera.setParameters(parameters);

					if (value == 0 && camera != null) {

						camera.release();
						camera = null;

					}

					break;
				}

			} catch (Exception e) {
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			// Clearing the flag lets the next request on this instance run.
			TOGGLE_RUNNING = false;

		}

	}

	private WifiManager wifiManager;
	private BluetoothAdapter bluetoothAdapter;
	private AudioManager audioManager;
	private ConnectivityManager connectivityManager;

	/**
	 * These are static, so every Toggles instance shares them. The flash support probe runs at
	 * most once per process, and getFlashState reflects toggles made through any instance.
	 */
	static boolean SUPPORTS_FLASH_SET, SUPPORTS_FLASH, FLASH_STATE;
	private Camera camera = null;

	private Context context;

	/**
	 * This flag is per instance, so tasks started from different Toggles instances are not kept
	 * apart by it.
	 */
	private boolean TOGGLE_RUNNING = false;

	/**
	 * Initialize the class with <i>context</i>.<br>
	 * <p>
	 * 
	 * @param context
	 *            Initialize the class with application context<br>
	 *            Example:<br>
	 *            <ul>
	 *            <li>Toggles tiles = new Toggles(getApplicationContext());</li>
	 *            <li>Toggles tiles = new Toggles(getApplication());</li>
	 *            </ul>
	 */
	public Toggles(Context context) {

		this.context = context;

		// Managers are looked up once. If a lookup throws, the remaining fields stay null, and the
		// getters then return their defaults from their own catch blocks.
		// BluetoothAdapter.getDefaultAdapter returns null on a device without Bluetooth, so
		// getBluetoothState gives false there.
		try {

			wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

		} catch (Exception e) {
		}

	}

	/**
	 * Returns WIFI state
	 * 
	 * @return <ul>
	 *         <li><b>true</b> - WIFI enabled</li>
	 *         <li><b>false</b> - WIFI disabled</li>
	 *         </ul>
	 */
	public boolean getWifiState() {

		boolean state = false;

		try {

			state = wifiManager.isWifiEnabled();

		} catch (Exception e) {
		}

		return state;

	}

	/**
	 * Sets WIFI state
	 * 
	 * @param value
	 *            The available options are:
	 *            <ol>
	 *            <li>0 = Off</li>
	 *            <li>1 = On</li>
	 *            </ol>
	 */
	public void setWifiState(int value) {

		new setToggleInBackground(setToggleInBackground.WIFI, value).execute();

	}

	/**
	 * Returns BLUETOOTH State
	 * 
	 * @return <ul>
	 *         <li><b>true</b> - BLUETOOTH enabled</li>
	 *         <li><b>false</b> - BLUETOOTH disabled</li>
	 *         </ul>
	 */
	public boolean getBluetoothState() {

		boolean state = false;

		try {

			state = bluetoothAdapter.isEnabled();

		} catch (Exception e) {
		}

		return state;

	}

	/**
	 * Sets BLUETOOTH State
	 * 
	 * @param value
	 *            The available options are:
	 *            <ol>
	 *            <li>0 = Off</li>
	 *            <li>1 = On</li>
	 *            </ol>
	 */
	public void setBluetoothState(int value) {

		new setToggleInBackground(setToggleInBackground.BLUETOOTH, value)
				.execute();

	}

	/**
	 * Returns Sound State
	 * 
	 * @return <b>0</b> - Silent <br>
	 *         <b>1</b> - Ring <br>
	 *         <b>2</b> - Vibrate <br>
	 *         <b>-1</b> - Unknown
	 */
	public int getSoundState() {

		// A ringer mode other than the three known ones leaves 0 (Silent). The getter returns -1
		// only when the lookup throws.
		int state = 0;

		try {

			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {

				state = 0;

			} else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

				state = 1;

			} else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {

				state = 2;

			}

		} catch (Exception e) {

			state = -1;

		}

		return state;

	}

	/**
	 * Sets Sound State
	 * 
	 * @param value
	 *            The available options are:
	 *            <ol>
	 *            <li><b>0</b> - Silent</li>
	 *            <li><b>1</b> - Ring</li>
	 *            <li><b>2</b> - Vibrate</li>
	 *            </ol>
	 */
	public void setSoundState(int value) {

		new setToggleInBackground(setToggleInBackground.SOUND, value).execute();

	}

	/**
	 * Returns Airplane Mode State
	 * 
	 * @return <ul>
	 *         <li><b>true</b> - Airplane Mode enabled</li>
	 *         <li><b>false</b> - Airplane Mode disabled</li>
	 *         </ul>
	 */
	public boolean getAirplaneModeState() {

		boolean state = false;

		try {

			// A missing setting reads as 0, which is off.
			int func = Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);
			if (func == 1) {
				state = true;
			} else {
				state = false;
			}

		} catch (Exception e) {
		}

		return state;

	}

	/**
	 * Sets Airplane Mode State
	 * 
	 * @param value
	 *            The available options are:
	 *            <ol>
	 *            <li>0 = Off</li>
	 *            <li>1 = On</li>
	 *            </ol>
	 */
	public void setAirplaneModeState(int value) {

		new setToggleInBackground(setToggleInBackground.AIRPLANE, value).execute();

	}

	/**
	 * Returns Auto-Rotation State
	 * 
	 * @return <ul>
	 *         <li><b>true</b> - Auto-Rotation enabled</li>
	 *         <li><b>false</b> - Auto-Rotation disabled</li>
	 *         </ul>
	 */
	public boolean getAutoRotationState() {

		boolean state = false;

		try {

			int func = Settings.System.getInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0);
			if (func == 1) {
				state = true;
			} else {
				state = false;
			}

		} catch (Exception e) {
		}

		return state;

	}

	/**
	 * Sets Auto-Rotation State
	 * 
	 * @param value
	 *            The available options are:
	 *            <ol>
	 *            <li>0 = Off</li>
	 *            <li>1 = On</li>
	 *            </ol>
	 */
	public void setAutoRotationState(int value) {

		try {

			// Unlike the other setters, this one writes on the caller's thread. value is written
			// as given, with 0 and 1 as the documented options. A failed write is ignored.
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, value);

		} catch (Exception e) {
		}

	}

	/**
	 * Returns Mobile Data State
	 * 
	 * @return <ul>
	 *         <li><b>true</b> - Mobile Data Enabled</li>
	 *         <li><b>false</b> - Mobile Data Disabled</li>
	 *         </ul>
	 */
	public boolean getMobileDataState() {

		boolean state = false;

		try {

			// This calls the getMobileDataEnabled getter by reflection. Any failure returns false.
			Method method = Class.forName(
					connectivityManager.getClass().getName()).getDeclaredMethod(
					"getMobileDataEnabled");
			method.setAccessible(true);

			state = (Boolean) method.invoke(connectivityManager);

		} catch (Exception e) {
		}

		return state;

	}

	/**
	 * Sets Mobile Data State
	 * 
	 * @param value
	 *            The available options are:
	 *            <ol>
	 *            <li>0 = Off</li>
	 *            <li>1 = On</li>
	 *            </ol>
	 */
	public void setMobileDataState(int value) {

		new setToggleInBackground(setToggleInBackground.MOBILE_DATA, value)
				.execute();

	}

	/**
	 * Returns true if device supports Flash
	 * 
	 * 
	 * @return <ul>
	 *         <li><b>true</b> - Flash supported</li>
	 *         <li><b>false</b> - Flash not supported</li>
	 *         </ul>
	 */
	public boolean supportsFlash() {

		boolean state = false;
		boolean probed = false;

		try {

			// The result is cached in the statics only after a full probe. If the probe throws
			// before SUPPORTS_FLASH_SET is set, for example getParameters on a camera that could
			// not be opened, nothing is cached. That call returns false and the next call probes
			// again.
			if (!SUPPORTS_FLASH_SET) {

				// The probe starts from true, and each failed check below can only clear it.
				SUPPORTS_FLASH = true;

				try {

					if (camera == null) {

						camera = Camera.open();
						probed = true;

					}

				} catch (Exception e) {

				}

				if (camera == null) {

					SUPPORTS_FLASH = false;

				}

				PackageManager pm = context.getPackageManager();

				if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

					SUPPORTS_FLASH = false;

				}

				// check if flash is supported
				if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

					SUPPORTS_FLASH = false;

				}

				Camera.Parameters parameters = camera.getParameters();

				if (parameters.getFlashMode() == null) {

					// there is no flash
					SUPPORTS_FLASH = false;

				}

				List<String> supportedFlashModes = parameters
						.getSupportedFlashModes();

				// && binds tighter than ||, so the last two tests form one term. A device whose
				// only mode is "off" counts as having no flash.
				if (supportedFlashModes == null || supportedFlashModes.isEmpty()
						|| supportedFlashModes.size() == 1
						&& supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {

					// there is no flash
					SUPPORTS_FLASH = false;

				}

				SUPPORTS_FLASH_SET = true;

			}

			// release the camera only if the probe opened it; one holding the torch stays open
			if (probed && camera != null) {

				camera.release();
				camera = null;

			}

			state = SUPPORTS_FLASH;

		} catch (Exception e) {
		}

		return state;

	}

	/**
	 * Returns Flashlight State
	 * 
	 * @return <ul>
	 *         <li><b>true</b> - Flashlight is ON</li>
	 *         <li><b>false</b> - Flashlight is OFF</li>
	 *         </ul>
	 */
	public boolean getFlashState() {

		// This is the last value set by a flashlight toggle, not a hardware query. It is false
		// until one has run in this process.
		return FLASH_STATE;

	}

	/**
	 * Sets Flashlight State
	 * 
	 * @param value
	 *            The available options are:
	 *            <ol>
	 *            <li>0 = Off</li>
	 *            <li>1 = On</li>
	 *            </ol>
	 */
	public void setFlashState(int value) {

		new setToggleInBackground(setToggleInBackground.FLASHLIGHT, value)
				.execute();

	}

	/**
	 * Open GPS Settings
	 */
	public void openGPSSettings() {

		try {

			Intent it = new Intent(
					new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			// The context may be an application context, and starting an activity from a
			// non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);

		} catch (Exception e) {
		}

	}

	/**
	 * Open Sync Settings
	 */
	public void openSyncSettings() {

		try {

			Intent it = new Intent(new Intent(
					android.provider.Settings.ACTION_SYNC_SETTINGS));
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);

		} catch (Exception e) {
		}

	}

	/**
	 * Open Android Settings
	 */
	public void openSettings() {

		try {

			Intent it = new Intent(new Intent(
					android.provider.Settings.ACTION_SETTINGS));
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);

		} catch (Exception e) {
		}

	}

}
