/*
 * Gives tests the system's part. start routes an explicit intent to one ServiceController per
 * service class and calls onStartCommand with a rising start id. settle keeps starting the
 * services the app queued and idling the main looper until a condition holds. listen registers one
 * receiver with LocalBroadcastManager that appends every matching broadcast to heard, and await
 * takes from that list. Each test must call close to unregister the receiver and destroy the
 * services.
 */
package com.lanmerix.lantern.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part, as Android would: each service that the app starts is created once and
 * handed the intent, and the main thread runs what is posted to it. Tests also hear the app's
 * local broadcasts through it.
 */
final class Host {

	/**
	 * One controller per service class, so a second start of the same class reuses the instance
	 * already created.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Every broadcast heard, in arrival order; await removes what it returns, while heard(String)
	 * only looks.
	 */
	final List<Intent> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			heard.add(intent);
		}
	};
	/**
	 * Incremented before each start, so ids begin at 1 and never repeat within one Host.
	 */
	private int startId;

	void listen( String... actions ) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// With the DEFAULT category in the filter, broadcasts that carry that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Calling listen again registers the same receiver with another filter; all the filters
		// feed heard, and one unregister removes them all.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
	}

	boolean heard( String action ) {
		return heard.stream().anyMatch(intent -> action.equals(intent.getAction()));
	}

	/** The first broadcast heard with the action, taken off the list; null after 10 s. */
	Intent await( String action ) {
		if (!settle(() -> heard(action))) return null;
		// get cannot fail because settle has just seen a match, and only the first match is
		// removed, so duplicates stay for later awaits.
		Intent intent = heard.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
		heard.remove(intent);
		return intent;
	}

	/** Stops listening and destroys the services, as Android would when the app ends. */
	void close() {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
		// The controllers stay in the map after being destroyed, so a closed Host is not reused;
		// the tests make a new one instead.
		for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T start( Intent intent ) {
		try {
			// The intent must be explicit: with no component this line throws a
			// NullPointerException.
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = services.get(type);
			if (controller == null) {
				controller = Robolectric.buildService(type, intent).create();
				services.put(type, controller);
			}
			// Calls onStartCommand with no flags; get returns the service, cast to whatever type
			// the caller assigns it to.
			return (T) controller.withIntent(intent).startCommand(0, ++startId).get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs started services and the main looper until the condition holds; false after 10 s. */
	boolean settle( BooleanSupplier condition ) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Intent intent;
			// The queue is drained before the looper idles, so services that the app or another
			// service started are run before the condition is checked.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				start(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try {
				// The short pause lets background threads, such as a download, make progress
				// between checks.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}
}
