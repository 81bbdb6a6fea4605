/*
 * Carries a track's URI, type and display fields between components as a Parcelable. The Type enum
 * parses the words of the track types arrays, and two items are the same track when both URI and
 * type match.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track entry, each with the word that names it in a screen's track types array.
	 */
	public enum Type {
		ASSET("asset"), REMOTE("remote"), LIVE_STREAM("live"), PLAYLIST("playlist");

		final String word;

		Type(String word) {
			this.word = word;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static Type fromWord(String word) {
			for (Type type : values()) {
				// Matching ignores case and surrounding spaces, so " Remote " gives REMOTE; an
				// unknown word throws.
				if (type.word.equalsIgnoreCase(word.trim())) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown track type: " + word);
		}
	}

	/**
	 * Its null uri makes isSameTrack false against any item, including itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.REMOTE);

	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	/** The asset path within the playlist's folder, or the URL of a remote file or stream. */
	public String uri;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The shared item that stands for none: no track is the same track as it.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	public boolean isRemote() {
		// Live streams count as remote but are not downloadable, since isDownloadable holds only
		// for REMOTE.
		return type == Type.REMOTE || type == Type.LIVE_STREAM;
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSameTrack(AudioItem first, AudioItem second) {
		return first != null && first.isSameTrack(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in CREATOR: uri, title, description, type
		// name, album, artist, year.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three strings and the type name are
			// read back in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
