package com.sybelio.utils;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Stand-in for the host app's context holder: it answers the running application.
 */
public class ContextProvider {

	public static Context getApplicationContext() {
		return ActivityThread.currentApplication();
	}
}
