/*
 * Drives two IntentService classes with the same playlist behaviour by building EXPAND, SAVE, LOAD
 * and CANCEL intents and calling their onHandleIntent directly. Each test loops over both classes
 * and seeds or clears their static current playlist through a reflected setCurrentPlaylist. Each
 * step is checked against one string: the broadcast action tails with any STATUS extra, then the
 * status read back from getStatus. Playlists are compared through a flat pipe-joined description,
 * so field order and track order both count.
 */
package com.valralin.mbts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Both PlaylistManager services, driven by intent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus a name, such as X + "FILENAME".
     */
    private static final String X = "com.valralin.mbts.PlaylistManager.extra.";
    /**
     * Both classes get identical intents; only the action, broadcast and preference names differ,
     * each derived from the class's simple name by prefix.
     */
    private static final List<Class<? extends IntentService>> SERVICES =
            Arrays.asList(Audio268494_PlaylistManager.class, Audio268505_PlaylistManager.class);
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The current playlist lives on the class, not on a service instance, so it is cleared before
     * each test to keep state from leaking between tests.
     */
    @Before
    public void reset() {
        for (Class<?> cls : SERVICES) {
            set(cls, null);
        }
    }

    @Test
    public void expandThenLoadKeepsTemplateAndTracks() {
        // The template's own fields come first and stay unchanged, followed by the two file tracks
        // from the resource arrays and a stream track whose URL is read from a string resource.
        final String expected = describe(template()) + "|Audio268505/track_1.mp3,Track 1,The first track.,file"
                + "|Audio268505/track_2.mp3,Track 2,The second track.,file|"
                + app.getString(R.string.Audio268505_stream_url) + ",BTS Radio,The live stream.,stream";
        for (Class<? extends IntentService> cls : SERVICES) {
            set(cls, template());
            // With SAVE_AFTER_EXPANDING set, one intent yields two broadcasts, expansion then
            // save, and leaves the status at SAVED.
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED / SAVED", run(cls, expand(cls)
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "e.json")));
            assertEquals(expected, describe(current(cls)));
            set(cls, null);
            assertEquals("PLAYLIST_LOADED / FRESH", run(cls, named(cls, "LOAD", "e.json")));
            assertEquals(expected, describe(current(cls)));
        }
    }

    @Test
    public void saveThenLoadRoundTrip() {
        for (Class<? extends IntentService> cls : SERVICES) {
            final Playlist playlist = template();
            // One stream and one file track, so trackType is checked to survive the round trip.
            playlist.tracks.add(new AudioItem("http://h/s", "Live", "On air", "stream"));
            playlist.tracks.add(new AudioItem("a/1.mp3", "One", "First", "file"));
            set(cls, playlist);
            assertEquals("PLAYLIST_SAVED / SAVED", run(cls, named(cls, "SAVE", "s.json")));
            set(cls, null);
            assertEquals("PLAYLIST_LOADED / FRESH", run(cls, named(cls, "LOAD", "s.json")));
            assertEquals(describe(playlist), describe(current(cls)));
        }
    }

    @Test
    public void cancelEndsLoadAndExpansion() {
        for (Class<? extends IntentService> cls : SERVICES) {
            set(cls, template());
            // The file is written first, so a failed load can only come from the cancel, not from
            // a missing file.
            run(cls, named(cls, "SAVE", "c.json"));
            set(cls, null);
            // cancelled(cls) returns an instance that has already taken CANCEL; the load it then
            // handles reports CANCELLED_LOADING and leaves no playlist.
            assertEquals("ERROR:CANCELLED_LOADING / CANCELLED_LOADING",
                    run(cancelled(cls), named(cls, "LOAD", "c.json")));
            assertNull(current(cls));
            set(cls, template());
            assertEquals("ERROR:CANCELLED_EXPANDING / CANCELLED_EXPANDING", run(cancelled(cls), expand(cls)));
            // A cancelled expansion leaves the template as it was, with no tracks added.
            assertEquals(describe(template()), describe(current(cls)));
        }
    }

    @Test
    public void statusIsReadBackAtEachStep() {
        for (Class<? extends IntentService> cls : SERVICES) {
            final List<String> seen = new ArrayList<>();
            // Fires on each preference write and records the status plus one letter per flag, or a
            // dash when false; "SAVING -S-" means only isSaving was true.
            final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> seen.add(
                    call(cls, null, "getStatus", app) + " " + flag(cls, "isLoading", "L")
                    + flag(cls, "isSaving", "S") + flag(cls, "isExpanding", "E"));
            // The preference file is named by prefix, e.g.
            // "com.valralin.mbts.Audio268494.PlaylistManager" for the first class.
            final SharedPreferences prefs = app.getSharedPreferences(prefix(cls), Context.MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(listener);
            set(cls, template());
            run(cls, expand(cls));
            run(cls, named(cls, "SAVE", "r.json"));
            run(cls, named(cls, "LOAD", "r.json"));
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
            // Each action is expected to write two statuses, one on start and one on finish with
            // every flag clear, so three actions give six entries in this order.
            assertEquals("[EXPANDING LSE, EXPANDED ---, SAVING -S-, SAVED ---, LOADING L--, FRESH ---]",
                    seen.toString());
        }
    }

    @Test
    public void missingStaleOrUnnamedFileIsNotLoaded() {
        for (Class<? extends IntentService> cls : SERVICES) {
            // A named file that does not exist is reported as PLAYLIST_NOT_LOADED with NOT_FOUND,
            // not as an ERROR.
            assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND / NOT_FOUND",
                    run(cls, named(cls, "LOAD", "missing.json")));
            // LOAD without a FILENAME extra is an error.
            assertEquals("ERROR:ERROR_LOADING / ERROR_LOADING", run(cls, intent(cls, "LOAD")));
            set(cls, template());
            run(cls, named(cls, "SAVE", "old.json"));
            set(cls, null);
            // Waits until more than 50 ms have passed since the save, so the file is older than
            // the 20 ms MAX_AGE_MILLISECS limit and must come back STALE.
            final long saved = System.currentTimeMillis();
            while (System.currentTimeMillis() <= saved + 50) {
                Thread.yield();
            }
            assertEquals("PLAYLIST_NOT_LOADED:STALE / STALE", run(cls, named(cls, "LOAD", "old.json")
                    .putExtra(X + "MAX_AGE_MILLISECS", 20L)));
            // A stale file is not loaded into the current playlist.
            assertNull(current(cls));
        }
    }

    @Test
    public void noTemplateOrNothingToSaveIsAnError() {
        for (Class<? extends IntentService> cls : SERVICES) {
            // After reset there is no template, so expanding fails, and saving fails because there
            // is nothing to save.
            assertEquals("ERROR:ERROR_EXPANDING / ERROR_EXPANDING", run(cls, expand(cls)));
            assertEquals("ERROR:ERROR_SAVING / ERROR_SAVING",
                    run(cls, named(cls, "SAVE", "n.json")));
            set(cls, template());
            // Even with a playlist, SAVE without a FILENAME extra is an error.
            assertEquals("ERROR:ERROR_SAVING / ERROR_SAVING", run(cls, intent(cls, "SAVE")));
        }
    }

    private static Playlist template() {
        final Playlist playlist = new Playlist("pl-7", "Best of");
        playlist.description = "All hits";
        playlist.creator = "Valralin";
        playlist.category = "Pop";
        playlist.artwork = "art.png";
        return playlist;
    }

    /**
     * Header fields are joined by '|', then each track adds '|' and
     * url,title,description,trackType joined by commas; a null field shows as "null".
     */
    private static String describe(Playlist p) {
        final StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.description, p.creator,
                p.category, p.artwork));
        for (AudioItem t : p.tracks) {
            s.append('|').append(String.join(",", t.url, t.title, t.description, t.trackType));
        }
        return s.toString();
    }

    private static String prefix(Class<?> cls) {
        // Maps Audio268505_PlaylistManager to "com.valralin.mbts.Audio268505.PlaylistManager".
        return "com.valralin.mbts." + cls.getSimpleName().replace('_', '.');
    }

    private static Intent intent(Class<?> cls, String action) {
        // E.g. "com.valralin.mbts.Audio268505.PlaylistManager.action.LOAD".
        return new Intent(prefix(cls) + ".action." + action);
    }

    private static Intent named(Class<?> cls, String action, String filename) {
        return intent(cls, action).putExtra(X + "FILENAME", filename);
    }

    private static Intent expand(Class<?> cls) {
        // Both classes expand from the same Audio268505 resource arrays.
        return intent(cls, "EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio268505_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio268505_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio268505_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio268505_track_types);
    }

    /**
     * CANCEL goes through onStartCommand rather than onHandleIntent, and the same instance is
     * returned so run hands it the next intent.
     */
    private static IntentService cancelled(Class<? extends IntentService> cls) {
        final Intent cancel = intent(cls, "CANCEL");
        final IntentService service = Robolectric.buildIntentService(cls, cancel).create().get();
        service.onStartCommand(cancel, 0, 1);
        return service;
    }

    private String run(Class<? extends IntentService> cls, Intent intent) {
        // A new service instance per intent, so no instance state carries over between steps.
        return run(Robolectric.buildIntentService(cls, intent).create().get(), intent);
    }

    // The broadcasts (action tail and STATUS), then the status read back.
    private String run(IntentService service, Intent intent) {
        // Clears earlier broadcasts so only this intent's broadcasts are reported.
        shadowOf(app).clearBroadcastIntents();
        call(service.getClass(), service, "onHandleIntent", intent);
        // Lets work posted to the main looper run before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        final StringBuilder s = new StringBuilder();
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            final String status = b.getStringExtra(X + "STATUS");
            // Strips the broadcast prefix, so ".broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED", and adds ":STATUS" only when that extra is present.
            s.append(b.getAction().replace(prefix(service.getClass()) + ".broadcast.", ""))
                    .append(status == null ? "" : ":" + status).append(' ');
        }
        // E.g. "PLAYLIST_SAVED / SAVED" for one save broadcast with no STATUS extra.
        return s + "/ " + call(service.getClass(), null, "getStatus", app);
    }

    private static void set(Class<?> cls, Playlist playlist) {
        call(cls, null, "setCurrentPlaylist", playlist);
    }

    private static Playlist current(Class<?> cls) {
        return (Playlist) call(cls, null, "getCurrentPlaylist");
    }

    private String flag(Class<?> cls, String method, String letter) {
        // The result is unboxed, so a null return would throw.
        return (Boolean) call(cls, null, method, app) ? letter : "-";
    }

    /**
     * Takes the first declared method with a matching name and argument count, so inherited
     * methods are not found and overloads of equal arity are not told apart. A target of null
     * invokes a static method. An exception thrown inside the method is rethrown as its cause, so
     * the test shows the service's own failure.
     */
    private static Object call(Class<?> cls, Object target, String name, Object... args) {
        try {
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
