package com.lanmerix.lantern.songs;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked.
 */
final class Audio519660$18 implements Runnable {
	
	final Audio519660 audio;
	final AudioItem item;
	
	Audio519660$18( Audio519660 paramAudio519660, AudioItem paramAudioItem ) {
		audio = paramAudio519660;
		item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio519660.access$5300(audio);
		Audio519660.access$5500(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio519660.access$5100(audio);
		audio.hasTrackInfo = true;
		audio.showDialog(2);
	}
}
