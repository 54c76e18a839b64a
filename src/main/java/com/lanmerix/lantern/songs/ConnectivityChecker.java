/*
 * Answers whether an active network is connected, through a ConnectivityManager cached in a static
 * field by init.
 */
package com.lanmerix.lantern.songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network now. AudioCacheService hands it its context.
 */
final class ConnectivityChecker {

	private static ConnectivityManager connectivityManager;

	static void init( Context context ) {
		// Uses the application context, so the static field holds no activity or service.
		connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static boolean isConnected() {
		// Before init, the manager is null and the answer is false.
		NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
