package com.seldetor.ad;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.seldetor.util.AppPreferences;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mbr.camellia.R;

import java.util.Date;

public class AdManager {
	
    /**
     * All periods are in milliseconds, for example 1000 * 2 * 60 = 120000 ms.
     */
    static  int AD_PERRIOD = 1000 *  2 * 60; // 2 mins between two ads
    static  int AD_PERRIOD_DEBUG = 1000 * 15; //15 secs 
    static  int AD_FIRSTAD_DELAY =  1000 *  30; // 30 secs
    static  int AD_DISPLAY_DEFFERRED_HOURS =  2; // The First 2 hours, no ads shown
	
	Activity parentActivity;
	boolean firstAd = true;
	
	InterstitialAd mInterstitialAd;
	
	  private Handler handler = new Handler();
        /**
         * Reschedules itself every AD_PERRIOD, including runs where nothing is shown.
         */
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
            	displayAvailableAd();
                handler.postDelayed(this,  AD_PERRIOD);
            }
        };

	public AdManager(Activity parentActivity) {
		this.parentActivity = parentActivity;
		boolean toDisplay = false;
		long firstRunDate = AppPreferences.INSTANCE.getAppFirstRunDate(); 
		// Zero means no date is stored yet. The first run records one and shows no ads for that
		// session.
		if(firstRunDate == 0) {
			// The App is newly run, store the time for now
			Log.i("AdManager", "App is running the first time");
			AppPreferences.INSTANCE.saveAppFirstRunDate(new Date());
		} else {
			// Calculate the time elapsed since the first run of the app
			Date now = new Date();
			long diff = (now.getTime() - firstRunDate);
			// For example, 2 * 60 * 60 * 1000 = 7200000 ms.
			long deferring = AD_DISPLAY_DEFFERRED_HOURS * 60 * 60 * 1000;
			if (diff > deferring) {
				toDisplay = true;
			} else {
				toDisplay = false;
			}
			
			// Negative once the deferral has passed, but it is only logged in the waiting message.
			long t= (deferring - diff) / 1000;
			long hours = t / 3600;
			long minutes = (t / 60) % 60;
			Log.i("AdManager", toDisplay?"Ads are on their way":"Ads will be shown in ~ " + hours +" hours " + minutes +" minutes");

		}
		// Without init the interstitial stays null and no runnable is posted.
		if(toDisplay)
			init();
	}
	
	private void init() {
		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(parentActivity);
		mInterstitialAd.setAdUnitId(parentActivity.getString(R.string.interstitialAd_unit_id));
		
	    // Create ad listener
	    mInterstitialAd.setAdListener(new AdListener() {
	      @Override
	      public void onAdClosed() {
	        // Request for another interstitial ad.
	    	  requestNewInterstitial();
	      }
			@Override              
			public void onAdLoaded() {          
			}
	    });
	    
	    // begin loading the ad.
	    requestNewInterstitial();
		
	    // Create the repeated ads
	    handler.postDelayed(runnable, AD_FIRSTAD_DELAY); // show first ad after AD_FIRSTAD_DELAY
	}

	
	    private void requestNewInterstitial() {
	    	// For test 
	        AdRequest adRequest = new AdRequest.Builder()
	    		.addTestDevice("2118471AEF20B7F22FBD7C154C2CE1BE")
	    		.build();          
	  
	        mInterstitialAd.loadAd(adRequest);
	    }
	
	    private void displayAvailableAd() {
	    	// do not show ads when app run in background. It does not make sense !
	    	if (Foreground.get().isBackground()) {
	    		Log.i("AdManager", "Ad available but the app is in background, skip...");
	    		return;
	    	}
	        // If no ad has finished loading, this tick shows nothing.
	        if (mInterstitialAd.isLoaded()) {
	        	firstAd=false;
	            mInterstitialAd.show();
	        }
		}
	    
	public void stop() {
	}
}
