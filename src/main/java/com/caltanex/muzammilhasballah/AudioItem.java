/*
 * Describes a playlist track as immutable data and sends it through parcels. TrackType decides
 * where the uri points and which operations apply: remote and live tracks count as remote, but
 * only REMOTE ones can be downloaded. Two items match when both uri and title match.
 */
package com.caltanex.muzammilhasballah;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset track's uri is its file name inside the playlist's asset
 * folder, a local track's uri is a file path, a remote or live track's uri is its url.
 */
public class AudioItem implements Parcelable {
	/**
	 * LIVE marks a stream with no end; AudioService gives it a player that refuses seeking.
	 */
	public enum TrackType {
		ASSET, LOCAL, REMOTE, LIVE;

		public boolean isLiveStream() {
			return this == LIVE;
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read in the same order writeToParcel writes them; changing one order
			// without the other mixes the fields up.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readInt(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private final String uri;
	private final String title;
	private final String description;
	private final String author;
	private final String artist;
	private final String date;
	private final int duration;
	private final TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		// Author, artist and date are left null and the duration is 0, meaning unknown.
		this(uri, title, description, null, null, null, 0, trackType);
	}

	AudioItem(String uri, String title, String description, String author, String artist, String date, int duration, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.author = author;
		this.artist = artist;
		this.date = date;
		this.duration = duration;
		this.trackType = trackType;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// TextUtils.equals treats two nulls as equal, so items with null uri and title still
		// match, but a null item never matches anything, not even another null.
		return a != null && b != null && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
	}

	public boolean isSameItem(AudioItem other) {
		return isSameItem(this, other);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getArtist() {
		return artist;
	}

	public String getDate() {
		return date;
	}

	/** In seconds, 0 when unknown. */
	public int getDuration() {
		return duration;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isLocalFile() {
		return trackType == TrackType.LOCAL;
	}

	public boolean isRemote() {
		// LIVE also counts as remote, so a live track can be found in the cache and played from
		// there like a REMOTE one.
		return trackType == TrackType.REMOTE || trackType == TrackType.LIVE;
	}

	public boolean isDownloadable() {
		// Only REMOTE tracks can be downloaded; a LIVE stream has no end to save.
		return trackType == TrackType.REMOTE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(author);
		out.writeString(artist);
		out.writeString(date);
		out.writeInt(duration);
		// Sent by name and read back with valueOf, so both sides need the same constant names.
		out.writeString(trackType.name());
	}
}
