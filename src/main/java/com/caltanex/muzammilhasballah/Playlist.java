package com.caltanex.muzammilhasballah;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a podcast with the current track, the track now playing and the repeat and
 * shuffle modes. Its id is the path it was built from, whose folder holds its asset tracks.
 */
public class Playlist {
	private final String id;
	private final String name;
	private final String description;
	private final String author;
	private final String imageUrl;
	private final String episodeActivity;
	private final PlaylistMode playlistMode;
	private final List<AudioItem> tracks;
	private RepeatMode repeatMode;
	private ShuffleMode shuffleMode;
	private int currentIndex;
	/**
	 * -1 means nothing is playing; currentIndex may point at a track that is not playing.
	 */
	private int nowPlayingIndex = -1;
	/**
	 * A new playlist starts Stopped, so no row shows a player status until this is set.
	 */
	private PlayerState playerState = PlayerState.Stopped;

	Playlist(String id, String name, String description, String author, String imageUrl, String episodeActivity,
			PlaylistMode playlistMode, RepeatMode repeatMode, ShuffleMode shuffleMode, int currentIndex, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.author = author;
		this.imageUrl = imageUrl;
		this.episodeActivity = episodeActivity;
		this.playlistMode = playlistMode;
		this.repeatMode = repeatMode;
		this.shuffleMode = shuffleMode;
		this.currentIndex = currentIndex;
		// The caller's list is copied, but getTracks hands out this copy, so callers can still
		// change it.
		this.tracks = new ArrayList<AudioItem>(tracks);
	}

	/** The playlist that playlistFile has read. */
	public Playlist(PlaylistFile playlistFile, Context context) {
		this(playlistFile.id, playlistFile.name, playlistFile.description, playlistFile.author, playlistFile.imageUrl,
				playlistFile.episodeActivity, playlistFile.playlistMode, playlistFile.repeatMode, playlistFile.shuffleMode,
				playlistFile.currentIndex, playlistFile.tracks);
	}

	/** True when the playlist is loaded from a saved file or expanded from the track arrays. */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.Podcast20719_playlist_expandable);
	}

	/** Kept for the list screen; a playlist holds no state that needs refreshing. */
	public static void refreshState() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public List<AudioItem> getTracks() {
		return tracks;
	}

	public int getSize() {
		return tracks.size();
	}

	public String getAssetFolder() {
		// An id of "shows/a/list.json" gives "shows/a"; an id with no slash gives "". id must not
		// be null.
		int slash = id.lastIndexOf('/');
		return slash == -1 ? "" : id.substring(0, slash);
	}

	public String getEpisodeActivity() {
		return episodeActivity;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public AudioItem getItem(int index) {
		// An index out of range, including -1, gives null instead of throwing.
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? tracks.get(index).getUri() : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Not checked against the size; an index out of range makes getCurrentItem return null.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getNowPlayingIndex() {
		return nowPlayingIndex;
	}

	/** -1 when nothing is playing. */
	public void setNowPlayingIndex(int index) {
		nowPlayingIndex = index;
	}

	public AudioItem getNowPlayingItem() {
		return getItem(nowPlayingIndex);
	}

	/**
	 * Moves the current index to the track that follows and returns it, or returns -1 and leaves
	 * the index when none follows. A track that ended by itself is repeated in ONE_TRACK mode;
	 * past the last track only ALL_TRACKS starts again from the first.
	 */
	public int next(AdvanceTrigger trigger) {
		// Only a track that ended by itself is repeated; a skip moves on even in ONE_TRACK.
		if (trigger == AdvanceTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		// With 3 tracks at index 2, ALL_TRACKS gives 0 and the other modes give -1.
		return moveTo(currentIndex + 1);
	}

	/** Moves to the track before; before the first only ALL_TRACKS goes on to the last. */
	public int previous() {
		return moveTo(currentIndex - 1);
	}

	private int moveTo(int index) {
		if (!isValidIndex(index)) {
			// An empty playlist gives -1 even in ALL_TRACKS, since there is no track to wrap to.
			if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty()) {
				return -1;
			}
			// Below 0 wraps to the last track and past the end to the first; -1 in 5 tracks gives
			// 4.
			index = index < 0 ? tracks.size() - 1 : 0;
		}
		currentIndex = index;
		return index;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	public int indexOf(AudioItem item) {
		// The first match wins when a track is in the list twice.
		for (int i = 0; i < tracks.size(); i++) {
			if (AudioItem.isSameItem(tracks.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// A null uri never matches and gives -1.
			if (tracks.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Compares ids only; tracks and modes may differ.
		return other != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean matches(Playlist other) {
		if (other == this) {
			return true;
		}
		if (!isSamePlaylist(other) || other.tracks.size() != tracks.size()) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			// Only uris are compared, so changed titles or durations still match.
			if (!tracks.get(i).getUri().equals(other.tracks.get(i).getUri())) {
				return false;
			}
		}
		return true;
	}
}
