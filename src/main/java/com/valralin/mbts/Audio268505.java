/*
 * Lists a playlist's track titles and, when one is tapped, shows what can be learned about that
 * track in a dialog. onCreate registers PlaylistReceiver and then starts
 * Audio268505_PlaylistManager with a LOAD action. A "not loaded" answer makes the receiver set a
 * fresh template playlist and ask the same service to expand it from resource arrays and save it.
 * Every other answer shows the manager's current playlist. A tap shows progress dialog 3, arms a
 * timeout on the shared handler and fetches stream, file or blank info. showStreamTrackInfo then
 * swaps dialog 3 for dialog 2, built from the trackInfo* fields.
 */
package com.valralin.mbts;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class Audio268505 extends AndromoActivity {

	/**
	 * The LOAD and EXPAND requests both name this file, so the expanded playlist is saved where
	 * the next LOAD reads it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio268505_playlist.json";
	/**
	 * 15000 ms, so the timeout runnable fires 15 s after a tap unless cancelTrackInfoTimeout
	 * removes it first.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLISECS = 15000;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * showStreamTrackInfo writes these fields and buildTrackInfoText joins them into
	 * trackInfoText, which dialog 2 shows.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	String trackInfoText = "";
	String lastBadHtml;
	boolean showingTrackInfo;

	ListView playlistView;
	/**
	 * Kept in the same order as the adapter's titles, so a clicked row's position indexes this
	 * list directly.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	/**
	 * Created while the activity is built on the main thread, so everything posted to it runs on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds the timeout armed by the latest requestTrackInfo; cancelTrackInfoTimeout removes that
	 * one from the handler.
	 */
	private Audio268505TrackInfoTimeout trackInfoTimeout;
	private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

	// Shows a stream's song title and figures, as Audio268505FileInfoListener shows a file's tags.
	@SuppressWarnings("deprecation")
	static void showStreamTrackInfo(Audio268505 activity, AudioItem item, StreamTrackInfo trackInfo) {
		// removeDialog both dismisses the progress dialog and forgets it, so the next
		// showDialog(3) builds a new one.
		activity.removeDialog(3);
		cancelTrackInfoTimeout(activity);
		activity.trackInfoTitle = item.title;
		// A stream carries no tags, so artist, album and year are blanked, and buildTrackInfoText
		// then skips them.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// The song title and five listener and bitrate figures fill the format arguments of
		// shoutcast_info in this order.
		activity.trackInfoShoutcast = activity.getString(R.string.shoutcast_info, trackInfo.songTitle,
				trackInfo.currentListeners, trackInfo.maxListeners, trackInfo.peakListeners,
				trackInfo.uniqueListeners, trackInfo.bitrate);
		activity.trackInfoDescription = item.description;
		buildTrackInfoText(activity);
		activity.showingTrackInfo = true;
		// onCreateDialog runs only the first time an id is shown, so dialog 2 is removed first to
		// rebuild it with the new trackInfoText.
		removeTrackInfoDialog(activity);
		activity.showDialog(2);
	}

	// Builds the text of dialog 2 from the track info strings, leaving out the blank ones.
	static void buildTrackInfoText(Audio268505 activity) {
		// Joins the kept lines with "\n"; for example, title "Song", blank artist, album and year,
		// no stream text and description "Live" give "Song\nLive".
		final StringBuilder text = new StringBuilder();
		for (String line : new String[] {activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
				activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription}) {
			// Null or whitespace-only values are dropped, and the separator is added only once
			// text exists, so there is never a leading newline.
			if (line != null && line.trim().length() > 0) {
				text.append(text.length() > 0 ? "\n" : "").append(line);
			}
		}
		activity.trackInfoText = text.toString();
	}

	// An answer came: the pending Audio268505TrackInfoTimeout is not needed.
	static void cancelTrackInfoTimeout(Audio268505 activity) {
		activity.handler.removeCallbacks(activity.trackInfoTimeout);
	}

	@SuppressWarnings("deprecation")
	static void removeTrackInfoDialog(Audio268505 activity) {
		activity.removeDialog(2);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio268505_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// The base onCreate calls this before this class's onCreate body runs, so playlistView
		// exists by the time its click listener is set.
		playlistView = new ListView(this);
		setContentView(playlistView);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio268505_activity_title);

		// LOADED and EXPANDED both lead to showPlaylist; NOT_LOADED starts the expansion.
		final IntentFilter filter = new IntentFilter("com.valralin.mbts.Audio268505.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.valralin.mbts.Audio268505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.valralin.mbts.Audio268505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the LOAD request is sent, so the service's answer cannot arrive with
		// no receiver listening.
		registerReceiver(playlistReceiver, filter);

		playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				requestTrackInfo(tracks.get(position));
			}
		});

		final Intent intent = new Intent(this, Audio268505_PlaylistManager.class);
		intent.setAction("com.valralin.mbts.Audio268505.PlaylistManager.action.LOAD");
		intent.putExtra("com.valralin.mbts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		startService(intent);
	}

	@Override
	public void onDestroy() {
		// Drops a pending timeout so it cannot run after destruction, and pairs registerReceiver
		// from onCreate.
		cancelTrackInfoTimeout(this);
		unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2 :
				// The message is read once, when the dialog is built; this is why
				// removeTrackInfoDialog must run before each showDialog(2).
				return new AlertDialog.Builder(this).setMessage(trackInfoText)
						.setPositiveButton(android.R.string.ok, null).create();
			case 3 :
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setIndeterminate(true);
				return progressDialog;
			default :
				return super.onCreateDialog(id);
		}
	}

	@SuppressWarnings("deprecation")
	private void requestTrackInfo(final AudioItem item) {
		// The progress dialog is shown and the timeout armed before any fetch starts, so even a
		// quick answer finds both to remove.
		showDialog(3);
		trackInfoTimeout = new Audio268505TrackInfoTimeout(this);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
		// The track type picks the source: "stream" reads the SHOUTcast status page, "file" reads
		// the asset's tags on a new thread, and any other type posts blank info.
		if ("stream".equals(item.trackType)) {
			new MetadataTask(new Audio268505StreamInfoListener(this, item)).execute(item.url);
		} else if ("file".equals(item.trackType)) {
			final TrackInfoListener listener = new Audio268505FileInfoListener(this, item);
			final Context context = getApplicationContext();
			// The asset is read off the main thread, and handler.post hands the result back so the
			// listener runs on the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final TrackInfo trackInfo = TrackInfo.fromAsset(context, item.url);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfoLoaded(trackInfo);
						}
					});
				}
			}).start();
		} else {
			// Posted rather than run at once, so it runs on a later pass of the main loop, after
			// dialog 3 is shown.
			handler.post(new Audio268505BlankTrackInfo(this, item));
		}
	}

	private void showPlaylist(Playlist playlist) {
		// Cleared first, so a null playlist shows an empty list instead of the previous tracks.
		tracks.clear();
		final List<String> titles = new ArrayList<>();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
			for (AudioItem item : tracks) {
				titles.add(item.title);
			}
		}
		// A new adapter on each call, whose rows match the indexes of tracks.
		playlistView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.valralin.mbts.Audio268505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
				// No fresh playlist was saved: expand the template from the track arrays, and save it.
				Audio268505_PlaylistManager.setCurrentPlaylist(
						new Playlist("Audio268505", getString(R.string.Audio268505_activity_title)));
				// The four resource array ids give each track's file, title, description and type.
				final Intent expand = new Intent(Audio268505.this, Audio268505_PlaylistManager.class);
				expand.setAction("com.valralin.mbts.Audio268505.PlaylistManager.action.EXPAND");
				expand.putExtra("com.valralin.mbts.PlaylistManager.extra.FILES_RES_ID", R.array.Audio268505_files);
				expand.putExtra("com.valralin.mbts.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio268505_titles);
				expand.putExtra("com.valralin.mbts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio268505_descriptions);
				expand.putExtra("com.valralin.mbts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio268505_track_types);
				expand.putExtra("com.valralin.mbts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				// Asks the service to write the expanded playlist to PLAYLIST_FILENAME, so a later
				// LOAD can find it.
				expand.putExtra("com.valralin.mbts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				// LOADED or EXPANDED: shows whatever the manager holds now, and an empty list when
				// that is null.
				showPlaylist(Audio268505_PlaylistManager.getCurrentPlaylist());
			}
		}
	}
}
