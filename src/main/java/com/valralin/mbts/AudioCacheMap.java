package com.valralin.mbts;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map of URIs to CacheItems. It travels between the services as a
 * Parcelable and is stored as JSON.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps URIs in first-set order, which toJson preserves.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StateListener listener;

    // Adds an entry for a URI that the map doesn't hold yet.
    private synchronized CacheItem itemFor(String uri) {
        // Every setter goes through here, so setting any field of an unknown URI creates its entry
        // and makes contains() true.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // An unknown URI gets a fresh default item: path "", status NONE, not downloaded. It is
        // never null, and changes to it aren't stored.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        // For a URI with no entry the path is "" and so is the name.
        return new File(getPath(uri)).getName();
    }

    // A file in the cache folder named by the SHA-1 of the URI.
    @Override
    public String generatePath(String uri) {
        try {
            final StringBuilder name = new StringBuilder();
            // SHA-1 gives 20 bytes, written as 40 lowercase hex digits. The same URI always maps
            // to the same file name.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(getCachePath(), name.toString()).getAbsolutePath();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String getCachePath() {
        // The shared Music/BTS folder on external storage, not the app's private storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "BTS").getAbsolutePath();
    }

    @Override
    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // progress is not written to JSON, so it is lost on save, load and parcelling.
        itemFor(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        // Progress is set before status, so a listener called by setStatus can read the new
        // progress through getItem.
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        itemFor(uri).status = status;
        // The listener is read once, so a setListener(null) between the check and the call can't
        // cause a NullPointerException.
        final StateListener stateListener = listener;
        if (stateListener != null) {
            stateListener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    synchronized String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // Only path, status and downloaded are stored.
            json.put(entry.getKey(), new JSONObject().put("path", item.path)
                    .put("status", item.status.name()).put("downloaded", item.downloaded));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap();
        final JSONObject json = new JSONObject(text);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            final String uri = uris.next();
            final JSONObject entry = json.getJSONObject(uri);
            final CacheItem item = map.itemFor(uri);
            item.path = entry.getString("path");
            // An unknown status name throws IllegalArgumentException, not JSONException. A missing
            // key throws JSONException.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // Parcelled as JSON, so progress and the listener don't travel.
            dest.writeString(toJson());
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return fromJson(source.readString());
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
