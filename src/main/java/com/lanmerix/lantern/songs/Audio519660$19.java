package com.lanmerix.lantern.songs;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast instead of the info dialog.
 */
final class Audio519660$19 implements Runnable {
	
	final Audio519660 audio;
	
	Audio519660$19( Audio519660 paramDeva519660Audio ) {
		audio = paramDeva519660Audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
