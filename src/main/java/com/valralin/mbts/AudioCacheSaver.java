/*
 * Runs on the IntentService worker thread: it serializes the AUDIO_CACHE extra with toJson, writes
 * it as UTF-8 to the named private file, and broadcasts SAVED, or ERROR when writing or
 * serializing fails, each with the filename.
 */
package com.valralin.mbts;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the audio cache map handed to it to a file in the app's private files. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.valralin.mbts.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.valralin.mbts.extra.AUDIO_CACHE");
        String action = "com.valralin.mbts.AudioCacheSaver.broadcast.SAVED";
        // MODE_PRIVATE replaces any existing file of that name, so each save overwrites the
        // previous one.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            action = "com.valralin.mbts.AudioCacheSaver.broadcast.ERROR";
        }
        // Built after the try, so exactly one broadcast goes out whichever way the write ended.
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.valralin.mbts.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
