/*
 * Keeps per-url cache entries in insertion order. Setters create an entry on first use through
 * item(), while getters only look entries up and answer with an empty item for unknown urls. Only
 * setStatus notifies the listener, and only on a real change. write and read give the map one
 * binary form, which the cache file and the parcel both use.
 */
package com.caltanex.muzammilhasballah;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: url to CacheItem, with the files in a folder of the app on external storage.
 * It travels in intents as a parcelable, and AudioCacheSaver/AudioCacheLoader write and read it.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps urls in the order they were first added, so write() saves them in that
     * order and read() restores it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    /**
     * Get-or-create: every setter goes through here, so setting anything for an unknown url adds
     * an entry, and contains() then returns true for it.
     */
    private CacheItem item(String url) {

        CacheItem item = items.get(url);
        if (item == null) {

            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getCacheItem(String url) {

        // Unlike item(), this never adds an entry; an unknown url gets a fresh empty item that is
        // not stored.
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {

        // Built anew on each call from the external storage root, e.g.
        // <root>/Android/data/com.caltanex.muzammilhasballah/cache.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.caltanex.muzammilhasballah/cache").getPath();
    }

    @Override
    public void setListener(CacheListener l) {

        listener = l;
    }

    @Override
    public void setProgress(String url, int progress) {

        item(url).progress = progress;
    }

    @Override
    public void updateItem(String url, int p, CacheStatus s) {

        // Progress is set before status, so a listener that setStatus calls and that reads the
        // item back already sees the new progress.
        setProgress(url, p);
        setStatus(url, s);
    }

    @Override
    public void setStatus(String url, CacheStatus s) {

        CacheItem item = item(url);
        // Setting the status an item already has changes nothing and notifies no one, so repeated
        // calls produce only one onStatusChanged.
        if (item.status != s) {

            item.status = s;
            if (listener != null) {

                listener.onStatusChanged(url, s);
            }
        }
    }

    @Override
    public void setPath(String url, String path) {

        item(url).path = path;
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {

        item(url).downloaded = downloaded;
    }

    @Override
    public boolean contains(String url) {

        return items.containsKey(url);
    }

    @Override
    public boolean hasFile(String url) {

        CacheItem item = items.get(url);
        // A url has a file only when its entry exists, is flagged downloaded and has a non-empty
        // path; a path alone is not enough.
        return item != null && item.downloaded && item.path.length() > 0;
    }

    @Override
    public int getProgress(String url) {

        return getCacheItem(url).progress;
    }

    @Override
    public CacheStatus getStatus(String url) {

        return getCacheItem(url).status;
    }

    @Override
    public String getPath(String url) {

        return getCacheItem(url).path;
    }

    @Override
    public String getFileName(String url) {

        String path = getPath(url);
        // Takes the last path component, e.g. ".../cache/1f2e_ep1.mp3" gives "1f2e_ep1.mp3"; with
        // no path it gives "".
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * A file in the cache directory named after the url's last segment, behind the url's hash so
     * that equal names from different urls do not meet.
     */
    @Override
    public String createPath(String url) {

        String name = Uri.parse(url).getLastPathSegment();
        // Characters other than letters, digits, "_", "." and "-" become "_": for a url ending in
        // "ep%201.mp3" the decoded segment "ep 1.mp3" gives "<hex hash>_ep_1.mp3". A url without a
        // path segment gives the hex hash alone.
        name = Integer.toHexString(url.hashCode()) + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * Overwrites all four fields at once without calling the listener; read() fills a new map
     * through it.
     */
    private void put(String url, CacheStatus status, String path, int progress, boolean downloaded) {

        CacheItem item = item(url);
        item.status = status;
        item.path = path;
        item.progress = progress;
        item.downloaded = downloaded;
    }

    void write(DataOutputStream out) throws IOException {

        // Format: entry count, then for each entry the url, the status name, the path, the
        // progress and the downloaded flag, in exactly the order read() expects.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {

            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {

        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map. An unknown status name makes
        // CacheStatus.valueOf throw, and a loaded map has no listener until one is set.
        for (int n = in.readInt(); n > 0; n--) {

            map.put(in.readUTF(), CacheStatus.valueOf(in.readUTF()), in.readUTF(), in.readInt(), in.readBoolean());
        }
        return map;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    /**
     * The parcel carries the map in the same form as the cache file.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {

            // The stream writes only to memory, so the IOException is not expected here; it is
            // rethrown unchecked because writeToParcel cannot throw it.
            throw new IllegalStateException(e);
        }
        // Written as one byte array so that createFromParcel can take it back whole with
        // createByteArray.
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in) {

            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {

                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {

            return new AudioCacheMap[size];
        }
    };
}
