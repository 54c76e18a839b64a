/*
 * Builds the launcher activity through its full setup, waits for its track list to fill, then
 * prints each listed item on standard output.
 */
package com.lanmerix.lantern.songs;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android launches it, and prints the titles its screen lists.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() {
		Audio519660 screen = Robolectric.buildActivity(Audio519660.class).setup().get();
		ListView tracks = screen.findViewById(R.id.tracks);
		// settle starts the services the activity queued and idles the main looper, so the list
		// can fill; its false result after ten seconds is ignored, and an empty list then prints
		// nothing.
		new Host().settle(() -> tracks.getCount() > 0);
		for (int i = 0; i < tracks.getCount(); i++) {
			System.out.println(tracks.getItemAtPosition(i));
		}
	}
}
