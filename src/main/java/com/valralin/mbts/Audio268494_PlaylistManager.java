/*
 * Runs playlist load, template expansion and save requests one at a time on the IntentService
 * worker thread, reports each outcome by broadcast, and records the latest PlaylistStatus in a
 * private SharedPreferences file so other components can poll it through the static helpers. A
 * LOAD intent reads a file through Playlist.PlaylistFile and accepts it only when it is young
 * enough. EXPAND builds a new playlist from the static current playlist plus four string-array
 * resources, and SAVE writes the current playlist. Successful loads and expansions replace the
 * static current playlist, which later EXPAND and SAVE requests read. A CANCEL intent is acted on
 * in onStartCommand on the main thread, which flags the volatile fields that the worker checks
 * after each step.
 */
package com.valralin.mbts;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio268494_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances of this service and by callers through the static accessors; LOAD
	 * and EXPAND replace it on success, while EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them and set cancellation.
	 */
	private volatile Playlist.PlaylistFile fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast put its name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when the preference file has no
	 * STATUS entry; PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences playlistManagerPreferences = contextWrapper
				.getSharedPreferences("com.valralin.mbts.Audio268494.PlaylistManager",
						MODE_PRIVATE);
		if (playlistManagerPreferences != null) {
			if (playlistManagerPreferences.contains("STATUS")) {
				retrievedStatus = PlaylistStatus.valueOf(
						playlistManagerPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retrievedStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding, so a caller polling for loading sees an expansion as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving here, as an expansion can end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio268494_PlaylistManager() {
		super(Audio268494_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Puts the current status name in the ERROR broadcast, so callers set the failing status
	 * first; the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playListId) {
		final Intent intentError = new Intent();
		intentError.setAction("com.valralin.mbts.Audio268494.PlaylistManager.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra("com.valralin.mbts.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intentError.putExtra("com.valralin.mbts.PlaylistManager.extra.FILENAME", filename);
		}
		if (playListId != null) {
			intentError.putExtra("com.valralin.mbts.PlaylistManager.extra.PLAYLIST_ID", playListId);
		}
		sendBroadcast(intentError);
	}

	/**
	 * Returns the playlist only when the file loads and is young enough, setting FRESH. Otherwise
	 * it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING, or the caller's LOADING when
	 * the file store reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist retrievedPlaylist = null;

		// Create a PlaylistFile and load a playlist into memory from a file.
		fileStore = new Playlist.PlaylistFile();

		if (fileStore != null) {
			// The field is set before load so that onStartCommand or onDestroy can mark this load
			// cancelled while it runs.
			try {
				// Capture the current date.
				final long currentElapsedMilliseconds = System.currentTimeMillis();

				// Attempt to load a playlist from a file.
				fileStore.load(this, filename);

				if (!fileStore.isCancelled()) {
					if (!fileStore.isFailed()) {
						// Make sure that the file loaded is not stale.
						final long ageOfPlaylist = currentElapsedMilliseconds - fileStore.timestamp;
						// A maximum age of zero or less disables the check. With the default one
						// day (86,400,000 ms), a file stamped 90,000,000 ms before the captured
						// time is STALE, and a timestamp later than that time gives a negative
						// age, which is also STALE.
						if (maxAgeMilliseconds <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeMilliseconds)) {
							retrievedPlaylist = fileStore.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retrievedPlaylist;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException sets ERROR_SAVING and sends the error broadcast
	 * instead.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {

		// Save the current playlist to a file.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field lets a CANCEL reach this save, while onDestroy leaves it alone
			// because status is SAVING.
			fileStore = new Playlist.PlaylistFile(playlistToSave);

			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent intentSavedPlaylist = new Intent();
					intentSavedPlaylist
							.setAction("com.valralin.mbts.Audio268494.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentSavedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
					intentSavedPlaylist.putExtra("com.valralin.mbts.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intentSavedPlaylist);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the worker thread one intent at a time, so requests queued behind a long load or
	 * expansion wait for it to finish.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valralin.mbts.Audio268494.PlaylistManager.action.LOAD".equals(action)) {
				// Set before any work, so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.valralin.mbts.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to one day; zero or a negative value accepts a file of
				// any age.
				final long maximumAgeMilliseconds = intent.getLongExtra(
						"com.valralin.mbts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					// Load a playlist from a file.
					final Playlist loadedPlaylist = loadPlaylist(filename, maximumAgeMilliseconds);
					// The load counts as cancelled if the CANCEL flag, the file store, or an
					// expander left from an earlier EXPAND request has been cancelled.
					if (!cancelled && (fileStore == null || !fileStore.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// On success the status stays FRESH from loadPlaylist; on null the
						// not-loaded broadcast carries whichever of NOT_FOUND, STALE,
						// ERROR_LOADING or LOADING loadPlaylist left.
						if (loadedPlaylist != null) {
							// Notify clients about playlist load
							if (loadedPlaylist != null) {
								final Intent intentLoadedPlaylist = new Intent();
								intentLoadedPlaylist
										.setAction("com.valralin.mbts.Audio268494.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentLoadedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = loadedPlaylist;
								intentLoadedPlaylist
										.putExtra("com.valralin.mbts.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(intentLoadedPlaylist);
							}
						} else {
							// Notify clients about playlist not loaded.
							final Intent intentLoadedPlaylist = new Intent();
							intentLoadedPlaylist
									.setAction("com.valralin.mbts.Audio268494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentLoadedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
							intentLoadedPlaylist
									.putExtra("com.valralin.mbts.PlaylistManager.extra.STATUS", status.name());
							intentLoadedPlaylist
									.putExtra("com.valralin.mbts.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentLoadedPlaylist);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.valralin.mbts.Audio268494.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Use a playlist to generate a playlist based on a template.
				final Playlist templatePlaylist = currentPlaylist;
				// The template is a snapshot of the static playlist, so a setCurrentPlaylist call
				// during expansion does not change the input.
				String expandedPlaylistId = null;
				if (templatePlaylist != null) {
					// Save this playlist id in case there is an error.
					expandedPlaylistId = templatePlaylist.id;
					// A template playlist is available.
					final int filesArrayId = intent.getIntExtra(
							"com.valralin.mbts.PlaylistManager.extra.FILES_RES_ID", 0);
					// These four ids must each name a string-array resource; a missing extra
					// yields 0, which is not a valid resource id, and getStringArray then throws
					// Resources.NotFoundException.
					final int titlesArrayId = intent.getIntExtra(
							"com.valralin.mbts.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra(
							"com.valralin.mbts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra(
							"com.valralin.mbts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.valralin.mbts.PlaylistManager.extra.FILENAME");
					// A save after expansion needs both a non-empty filename and
					// SAVE_AFTER_EXPANDING set to true; the flag defaults to false.
					final boolean saveExpandedPlaylist = filename != null && !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.valralin.mbts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					// Generate a playlist through substitution using arrays and
					// descriptons
					// in a template playlist.
					Playlist expandedPlaylist = null;
					// A CANCEL already received reports CANCELLED_EXPANDING with the template id
					// and skips building the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
					} else if (templatePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs; it takes the id and title here and the other
							// template fields below.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesArrayId);
								final String[] titles = resources.getStringArray(titlesArrayId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								expander.description = templatePlaylist.description;
								expander.creator = templatePlaylist.creator;
								expander.category = templatePlaylist.category;
								expander.artwork = templatePlaylist.artwork;
								expandedPlaylist = expander.expand(files,
										titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					if (cancelled) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander == null || !expander.isCancelled()) {
						// A null result, for instance when resources were unavailable, is reported
						// as ERROR_EXPANDING with the template id.
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Notify clients about playlist expansion
							if (expandedPlaylist != null) {
								final Intent intentExpandedPlaylist = new Intent();
								intentExpandedPlaylist
										.setAction("com.valralin.mbts.Audio268494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intentExpandedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the optional save, so the later savePlaylist
								// moves the status from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING.
								currentPlaylist = expandedPlaylist;
								intentExpandedPlaylist.putExtra(
										"com.valralin.mbts.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
								sendBroadcast(intentExpandedPlaylist);
							}

							if (saveExpandedPlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					} else {
						// The expander itself was cancelled, by a CANCEL intent or by onDestroy.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					// There is no current playlist to use as a template, so the error broadcast
					// carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.valralin.mbts.Audio268494.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the static current playlist holds; savePlaylist turns a null
				// playlist or an empty filename into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.valralin.mbts.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.valralin.mbts.Audio268494.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL was already acted on in onStartCommand when the intent arrived, so
				// nothing is left to do here.
				return;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Any other load or save still running is marked
		// cancelled, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isLoading() || fileStore.isSaving())) {
				fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
	 * load, save or expansion already running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valralin.mbts.Audio268494.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is set first so the worker's checks after loading or expanding see the
				// cancellation even when no file store or expander exists yet.
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the field and stores the name under STATUS; commit writes synchronously, so the
	 * stored value is current before the worker moves on.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Save the current playlist manager state to persistent memory.
		final SharedPreferences playlistManagerPreferences = getSharedPreferences(
				"com.valralin.mbts.Audio268494.PlaylistManager", MODE_PRIVATE);
		if (playlistManagerPreferences != null) {
			SharedPreferences.Editor editor = playlistManagerPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
}
