/*
 * Places a banner ad into the view with id adLayout of the Activity passed as context, and removes
 * it again. addAdv runs a task that reads the Wi-Fi link speed off the main thread, then on the
 * main thread builds the AdView, picks one of two ad unit ids by that speed and requests an ad.
 * removeAdv runs a task that detaches the listener, destroys the view, drops the pending runnable
 * and finishes the Activity, optionally ending the process. The LOADING_ADV and REMOVING_ADV flags
 * make a second call made while one is running cancel itself in onPreExecute.
 */
package com.bravelia.feathertaskbarfree.classes;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.bravelia.feathertaskbarfree.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Adversing {
	
	private Context context;
	private AdView adView;
	private View mLayout;
	private Handler adHandler;
	private Runnable adRunnable;
	private boolean LOADING_ADV = false;
	private boolean REMOVING_ADV = false; 
	private WifiManager wifiManager;
	
	/**
	 * Both tasks cast context to Activity, so callers pass an Activity.
	 */
	public Adversing(Context context){
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public void addAdv(){
			
				new loadAdvTask().execute();
	}

	
	public void removeAdv(boolean exit){
			new unloadAdvTask(exit).execute();
	}
			
			private class unloadAdvTask extends AsyncTask<Void, Void, Void> {
			
				private boolean EXIT_ON_UNLOAD;
				
				public unloadAdvTask(boolean exit){
					
					this.EXIT_ON_UNLOAD = exit;
					
				}
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					// A cancelled AsyncTask skips onPostExecute, so a removal started while
					// another is in progress does nothing.
					if(REMOVING_ADV == false){
						REMOVING_ADV = true;
					}
					else{
						this.cancel(true);
					}
				}
				@Override
				protected Void doInBackground(Void... Void) {
					
					try{
						if(adView != null){
							adView.setAdListener(null);
							adView.setEnabled(false);
						}
					}catch(Exception e){
						
					}
					
					return null;
					
				}
				@Override
				protected void onPostExecute(Void aVoid){
					super.onPostExecute(aVoid);
					try{
						if(adView != null){
							((ViewGroup) mLayout).removeAllViews();
							adView.destroyDrawingCache();
							adView.destroy();
							adView = null;
							// Drops the posted runnable if it has not run yet, so it cannot add a
							// new AdView after removal.
							adHandler.removeCallbacks((adRunnable));
						}
					}catch(Exception e){
						
					}
					// With exit true the process ends here, so the flag reset and finish below are
					// not reached.
					if(EXIT_ON_UNLOAD){
						System.exit(0);
					}
					
					REMOVING_ADV = false;
					
					((Activity) context).finish();
				}
			}
	

	 private class loadAdvTask extends AsyncTask<Void, Void, Void> {
			
		 	private int USE_INTERNET_TYPE;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				if(LOADING_ADV == false){
					LOADING_ADV = true;
				}
				else{
					this.cancel(true);
				}
			}
			@Override
			protected Void doInBackground(Void... Void) {
				
				// check which type of connection is in use:
				
				if(wifiManager.isWifiEnabled()){
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					int speed = wifiInfo.getLinkSpeed();
					// getLinkSpeed reports Mbps; 150, for example, picks the fast unit, while 72
					// or a disabled radio picks the slow one.
					if(speed > 100){
						USE_INTERNET_TYPE = 1; // Good wi-fi connection
					}else {
						USE_INTERNET_TYPE = 0; // Slow wi-fi connection
					}
				}else{
					 USE_INTERNET_TYPE = 0; // Wi-fi disabled
				}
				
				
				return null;	
			}
	
			
			@Override
			protected void onPostExecute(Void aVoid){
				super.onPostExecute(aVoid);
				
				adHandler = new Handler();
				adHandler.post(adRunnable = new Runnable(){
					public void run(){
						
						// Skips building the ad when the Activity is already closing.
						if(context instanceof Activity && ((Activity) context).isFinishing()){
							loadAdvTask.this.cancel(true);
							return;
						}
						
		                mLayout = ((Activity) context).findViewById(R.id.adLayout);
		        		
		                adView = new AdView(context);
		        		adView.setAdSize(AdSize.BANNER);
		        		if(USE_INTERNET_TYPE == 0){
		        			adView.setAdUnitId("YOUR_SLOW_CONNECTION_AD_UNIT_ID");
		        		}else{
		        			adView.setAdUnitId("YOUR_FAST_CONNECTION_AD_UNIT_ID");
		        		}
		        		((ViewGroup) mLayout).addView(adView);

		    			AdRequest adRequest = new AdRequest.Builder().build();
		    			
		    			adView.loadAd(adRequest);
	
					}});
				
				// The flag clears as soon as the runnable is posted, not after the ad loads, so a
				// later addAdv runs again and adds another AdView to the layout.
				LOADING_ADV = false;

		
			}
	}
	 
}
