/*
 * Holds an immutable track list with its playback state. PlaylistLoader is the mutable builder: it
 * reads or writes the file format and feeds the Playlist constructor. PlaylistExpander fills such
 * a loader from parallel arrays and builds a Playlist from it. Both helpers keep a volatile state
 * that another thread can set to CANCELLED, which stops their item loops early.
 */
package com.lanmerix.lantern.songs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its playback state.
 */
final class Playlist {

	final String id;
	final String title;
	final int currentIndex;
	final int repeatMode;
	final int shuffleMode;
	final long position;
	final List<AudioItem> items;

	Playlist( PlaylistLoader loader, Context context ) {
		id = loader.id;
		title = loader.title;
		currentIndex = loader.currentIndex;
		repeatMode = loader.repeatMode;
		shuffleMode = loader.shuffleMode;
		position = loader.position;
		// The items are copied and wrapped, so later changes to the loader's list never show in
		// the Playlist.
		items = Collections.unmodifiableList(new ArrayList<>(loader.items));
	}

	/**
	 * Reads a playlist from the app's private files, or writes one there. The file holds a magic
	 * number, the time of the save, the playback state and the items.
	 */
	static final class PlaylistLoader {

		enum LoaderState { LOADING, SAVING, DONE, FAILED, CANCELLED }

		private static final int MAGIC = 0x504c5331;

		/**
		 * Starts as DONE, so an unused loader does not look busy.
		 */
		volatile LoaderState state = LoaderState.DONE;
		long timestamp;
		String id = "";
		String title = "";
		int currentIndex;
		int repeatMode;
		int shuffleMode;
		long position;
		final List<AudioItem> items = new ArrayList<>();

		PlaylistLoader() {
		}

		/**
		 * Copies a Playlist back into a mutable loader, e.g. to write it with write().
		 */
		PlaylistLoader( Playlist list ) {
			id = list.id;
			title = list.title;
			currentIndex = list.currentIndex;
			repeatMode = list.repeatMode;
			shuffleMode = list.shuffleMode;
			position = list.position;
			items.addAll(list.items);
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file is missing, IOException when it can't be read.
		 * Stops, leaving the list incomplete, when the state turns CANCELLED.
		 */
		void load( Context context, String filename ) throws IOException {
			state = LoaderState.LOADING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				if (in.readInt() != MAGIC) throw new IOException(filename + " is not a playlist");
				timestamp = in.readLong();
				id = in.readUTF();
				title = in.readUTF();
				currentIndex = in.readInt();
				repeatMode = in.readInt();
				shuffleMode = in.readInt();
				position = in.readLong();
				// A zero or negative count reads no items.
				for (int count = in.readInt(); count > 0; count--) {
					// Returning here leaves the state CANCELLED and the items partly read;
					// try-with-resources still closes the stream.
					if (isCancelled()) return;
					items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
			}
			if (!isCancelled()) state = LoaderState.DONE;
		}

		void write( DataOutputStream out ) throws IOException {
			// Each write stamps the current time, so timestamp records the last save.
			timestamp = System.currentTimeMillis();
			// The field order must match load exactly, or reading back misaligns every later
			// value.
			out.writeInt(MAGIC);
			out.writeLong(timestamp);
			out.writeUTF(id);
			out.writeUTF(title);
			out.writeInt(currentIndex);
			out.writeInt(repeatMode);
			out.writeInt(shuffleMode);
			out.writeLong(position);
			out.writeInt(items.size());
			for (AudioItem item : items) {
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.trackType);
			}
		}
	}

	/**
	 * Builds a list from parallel arrays of files, titles, descriptions and track types, keeping
	 * the id, title and playback state that it is given.
	 */
	static final class PlaylistExpander {

		enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		int currentIndex;
		int repeatMode;
		int shuffleMode;
		long position;
		/**
		 * The inner loader collects the items; build copies the playback fields into it last.
		 */
		private final PlaylistLoader list = new PlaylistLoader();

		PlaylistExpander( String id, String title ) {
			list.id = id;
			list.title = title;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * The arrays are parallel and are indexed by files.length, so any shorter array throws
		 * ArrayIndexOutOfBoundsException. Returns this, so expand(...).build() can be chained.
		 */
		PlaylistExpander expand( String[] files, String[] titles, String[] descriptions, String[] trackTypes ) {
			if (isCancelled()) return this;
			state = ExpanderState.RUNNING;
			for (int i = 0; i < files.length; i++) {
				// Cancellation is checked before each item; a cancelled run keeps the items
				// already added.
				if (isCancelled()) return this;
				list.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) state = ExpanderState.DONE;
			return this;
		}

		/**
		 * Can be called in any state; after a cancel it builds the partial list.
		 */
		Playlist build() {
			list.currentIndex = currentIndex;
			list.repeatMode = repeatMode;
			list.shuffleMode = shuffleMode;
			list.position = position;
			return new Playlist(list, null);
		}
	}
}
