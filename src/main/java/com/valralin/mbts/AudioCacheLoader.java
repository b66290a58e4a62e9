/*
 * Runs on the IntentService worker thread. It reads the named private file whole, decodes it as
 * UTF-8 and parses it with AudioCacheMap.fromJson. It then broadcasts LOADED with the map, or
 * ERROR when reading or parsing fails. Both answers carry the filename.
 */
package com.valralin.mbts;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads an audio cache map saved by AudioCacheSaver and hands it back in a broadcast. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.valralin.mbts.extra.FILENAME");
        final Intent result = new Intent("com.valralin.mbts.AudioCacheLoader.broadcast.LOADED");
        // A missing file makes openFileInput throw FileNotFoundException, an IOException, so an
        // absent cache is reported as ERROR.
        try (InputStream in = openFileInput(filename)) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            result.putExtra("com.valralin.mbts.extra.AUDIO_CACHE", AudioCacheMap.fromJson(bytes.toString("UTF-8")));
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            // The same intent is reused with its action changed; it has no AUDIO_CACHE extra
            // because the putExtra above never ran.
            result.setAction("com.valralin.mbts.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.valralin.mbts.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
