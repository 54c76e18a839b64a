package com.lanmerix.lantern.songs;

/**
 * Dialog 3 is removed first. Artist, album and genre are blanked when trackInfo is null.
 * hasTrackInfo is set before dialog 2 is shown.
 */
final class Audio519660$17 implements TrackInfoCallback {
	
	final Audio519660 audio;
	final AudioItem item;
	
	Audio519660$17( Audio519660 paramAudio519660, AudioItem paramAudioItem ) {
		audio = paramAudio519660;
		item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		audio.removeDialog(3);
		Audio519660.access$5300(audio);
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio519660.access$5100(audio);
		audio.hasTrackInfo = true;
		Audio519660.access$5500(audio);
		audio.showDialog(2);
	}
}
