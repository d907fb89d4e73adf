package com.seldetor.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in the foreground, by counting the activities that are resumed. Set up
 * once with init from the Application; get returns that same instance.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

	private static Foreground instance;

	private int resumed;

	/**
	 * Registers the tracker with the application the first time; later calls return it as is.
	 */
	public static Foreground init(Application application) {
		if (instance == null) {
			instance = new Foreground();
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	/**
	 * Throws when init has not run, since nothing would have been counted.
	 */
	public static Foreground get() {
		if (instance == null) {
			throw new IllegalStateException("Foreground is not initialised, call init(Application) first");
		}
		return instance;
	}

	/**
	 * True while no activity of the app is resumed.
	 */
	public boolean isBackground() {
		return resumed == 0;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumed++;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (resumed > 0) {
			resumed--;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
