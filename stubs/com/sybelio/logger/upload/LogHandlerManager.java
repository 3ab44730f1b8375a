package com.sybelio.logger.upload;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the host app's event uploader: the event goes to the Android log.
 */
public class LogHandlerManager {

	public static void onEventRealTime(String module, String operation, Map<String, Object> params) {
		Log.i(module, operation + " " + params);
	}
}
