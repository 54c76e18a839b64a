package com.lanmerix.lantern.songs;

/**
 * Bound to one item; forwards track results to Audio519660 through access$3300.
 */
final class Audio519660$16 implements TrackLookup.AudioListener {
	
	final Audio519660 audio;
	final AudioItem item;
	
	Audio519660$16( Audio519660 paramAudio519660, AudioItem paramAudioItem ) {
		audio = paramAudio519660;
		item = paramAudioItem;
	}
	
	@Override
	public final void onTrackResult( TrackResult trackResult ) {
		Audio519660.access$3300(audio, item, trackResult);
	}
	
	@Override
	public final void onError( String errorMessage, int resultCode ) {
		// Only codes -3 and -1 store the message. Other codes are ignored.
		switch(resultCode) {
			case 0xFFFFFFFD:
				audio.trackErrorMessage = errorMessage;
				break;
			case 0xFFFFFFFF:
				audio.trackErrorMessage = errorMessage;
				break;
		}
	}
}
