/*
 * Application class that installs multidex before anything else runs, then in onCreate stores the
 * resources and application context in static fields and initializes AdManager. initTracking turns
 * tracking on or off through AppSettings using the stored context, so it depends on onCreate
 * having run first.
 */
package com.tordenor.kitkatsukhmansong;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
	private static Context appContext;
	private static Resources resources;
	private a squareCore;

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * True disables tracking; false enables it with appContext, which stays null until onCreate
	 * assigns it.
	 */
	static void initTracking(boolean forceOptOut) {
		if (forceOptOut) {
			AppSettings.disableTracking();
		} else {
			AppSettings.enableTracking(appContext);
		}
	}

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Installed in attachBaseContext so that secondary dex classes can load before onCreate runs.
    android.support.multidex.MultiDex.install(this);
  }

	@Override
    public void onCreate() {
        super.onCreate();

        // Keep the shared library instance
        squareCore = a.a;

        // Make resources available at class level
        resources = getResources();

        // Make application context available at class level
        appContext = getApplicationContext();

        AdManager.initialize(this);
    }
}
