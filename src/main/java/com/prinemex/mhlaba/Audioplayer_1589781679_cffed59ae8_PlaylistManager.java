/*
 * Loads, expands and saves a playlist on the service's worker thread, reports each outcome as a
 * local broadcast, and stores a status name in shared preferences so other components can query
 * progress through the static helpers. onHandleIntent dispatches on the intent action: a load
 * reads a PlaylistStore and checks its age, an expand builds a new playlist from the current one
 * plus four string-array resources and may then save it, and a save writes the current playlist.
 * The current playlist is held in a static field, so it is shared between service instances and
 * with callers outside the service. A cancel request is acted on in onStartCommand on the main
 * thread, and onDestroy also cancels the store or expander that is still working.
 */
package com.prinemex.mhlaba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading,
 * expanding and saving requests in a service on a separate handler thread.
 */
public class Audioplayer_1589781679_cffed59ae8_PlaylistManager extends
		IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * only a cancel request sets it, and nothing shown clears it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives the service instance; load and expand replace it, and a save
	 * writes whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The in-memory copy of the persisted status; the error and not-loaded broadcasts send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can reach the operation in progress;
	 * each load, save or expand replaces them.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;

	private static final String ACTION_LOAD = Audioplayer_1589781679_cffed59ae8_PlaylistManager
			.getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = Audioplayer_1589781679_cffed59ae8_PlaylistManager
			.getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = Audioplayer_1589781679_cffed59ae8_PlaylistManager
			.getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = Audioplayer_1589781679_cffed59ae8_PlaylistManager
			.getActionPrefix() + "action.EXPAND";

	private static final String BROADCAST_PLAYLIST_LOADED = Audioplayer_1589781679_cffed59ae8_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1589781679_cffed59ae8_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = Audioplayer_1589781679_cffed59ae8_PlaylistManager
			.getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = Audioplayer_1589781679_cffed59ae8_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1589781679_cffed59ae8_PlaylistManager
			.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.prinemex.mhlaba.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.prinemex.mhlaba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.prinemex.mhlaba.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.prinemex.mhlaba.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.prinemex.mhlaba.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.prinemex.mhlaba.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinemex.mhlaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinemex.mhlaba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinemex.mhlaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Drops the last character of the prefix, which is its trailing dot.
	 */
	private static final String PREFS_NAME = Audioplayer_1589781679_cffed59ae8_PlaylistManager
			.getActionPrefix().substring(0,
					Audioplayer_1589781679_cffed59ae8_PlaylistManager
							.getActionPrefix().length() - 1);
	private static final String PREF_STATUS = "STATUS";

	public Audioplayer_1589781679_cffed59ae8_PlaylistManager() {
		super(
				"Audioplayer_1589781679_cffed59ae8_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audioplayer_1589781679_cffed59ae8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Overrides the one-day default that onHandleIntent applies when this extra is absent.
		long maxAge = 0; // zero means any age accepted
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}

	/**
	 * Returns null if the load is cancelled or failed, the stored copy is too old, or the file is
	 * missing or unreadable. Status is set for the stale, missing and error cases; a cancel or
	 * failure leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			try {
				// Taken before the load starts, so a timestamp written exactly an hour ago gives
				// an age of 3600000 ms.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() || storage.hasError()) {
					return playlist;
				}
				long age = now - storage.timestamp;
				// Fresh when maxAge is zero or negative, or when the age falls within 0..maxAge;
				// for example, age 3600000 against maxAge 86400000 passes. A timestamp in the
				// future gives a negative age, which counts as stale.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it needs no service instance; returns UNKNOWN when nothing
	 * has been stored yet. Enum.valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.prinemex.mhlaba.Audioplayer_1589781679_cffed59ae8.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A bad argument fails at once with ERROR_SAVING, and no store is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistStore(playlist);
		if (storage != null) {
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made just after this returns sees the
		// new value.
		putStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status tells receivers which operation failed and how, for example
		// CANCELLED_LOADING or ERROR_EXPANDING.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the preference rather than the field, so they reflect the last status
	 * written by any instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running load or save through the store is
		// marked cancelled, and only when the status is not SAVING.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isLoading() || storage.isSaving()) {
				storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked so that isLoadingOrExpanding reports true
				// while the work runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three signals counts as a cancel, including an expander left over
					// from an earlier expand.
					if (cancelled
							|| (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Published before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						return;
					}

					// Reached for stale, missing, unreadable or failed loads; EXTRA_STATUS tells
					// receivers which one.
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// If the store reported an error, loadPlaylist sets no status, so this still
					// sends LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works from the static current playlist, so a load or
				// setCurrentPlaylist must come first.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;

				// Each id defaults to 0 when the extra is absent, and Resources.getStringArray
				// throws NotFoundException for that id.
				int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test; savePlaylist then rejects it with
				// ERROR_SAVING after the expanded broadcast.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);
						if (expander != null) {
							String[] filenames = res
									.getStringArray(filenamesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// Carries the source playlist's metadata over, so the built playlist
							// keeps its location, image, creator and info.
							expander.location = playlist.location;
							expander.image = playlist.image;
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							newPlaylist = expander.expand(filenames, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand discards the result, even if a playlist was
				// built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = newPlaylist;
						// Replacing the current playlist lets a later save or expand act on the
						// expanded version.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					if (saveAfterExpanding) {
						// Ends with status SAVED or ERROR_SAVING, so after a combined request the
						// status is no longer EXPANDED.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With no current playlist this ends as ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy with an earlier intent, so a
		// cancel takes effect immediately instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any expander that is still running or
			// pending.
			stopSelf();
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
