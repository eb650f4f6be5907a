/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a stored playlist,
 * expanding the current playlist with string-array resources, and saving it. Each job records its
 * progress in the status field and in SharedPreferences through setStatus, so other components can
 * poll it with the static helpers, and it reports the outcome through LocalBroadcastManager
 * broadcasts. The static currentPlaylist links the jobs: a successful load or expansion replaces
 * it, and both expand and save read it. Cancel intents are caught in onStartCommand on the main
 * thread, which flags and stops the running store or expander instead of waiting behind them in
 * the queue.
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
 * Loads, expands and saves the playlist file.
 */
public class Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager extends IntentService {

    /**
     * Every request action and broadcast action string is built from this prefix, and
     * getActionPrefix exposes it to other classes.
     */
    static final String ACTION_PREFIX = "com.prinemex.mhlaba.Audioplayer_1589781679_e9cbe5d9f0.PlaylistManager.";

    static final String EXTRA_PREFIX = "com.prinemex.mhlaba.PlaylistManager.extra.";

    /* Actions that can be requested. */
    // Actions that should be called with FILENAME and optionally MAX_AGE_MILLISECS extras
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Expects currentPlaylist to be set already, takes the four resource id extras, and uses
     * FILENAME with SAVE_AFTER_EXPANDING to save the result optionally.
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Writes whatever currentPlaylist holds to the file named in EXTRA_FILENAME.
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Does its work in onStartCommand, and onHandleIntent ignores it when it is later dequeued.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /* Extras that can be specified. */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Carries playlist.id in the loaded and expanded broadcasts, and the id of the start playlist
     * in expansion error broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * If the extra is absent, onHandleIntent uses 86400000 ms. A value of 0 or less turns off the
     * age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Honoured only when the filename is not the empty string. A null filename still lets autosave
     * run, and savePlaylist then reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Resource id extras default to 0 when absent and go straight to Resources.getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /* Broadcast actions that can be sent. */
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Carries EXTRA_FILENAME of the file written.
     */
    static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID, and is sent only after currentPlaylist has
     * been replaced.
     */
    static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * Carries the status name that explains the failure (for example STALE or NOT_FOUND) and the
     * filename.
     */
    static final String BROADCAST_ACTION_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    // EXTRA_PLAYLIST_ID will be set
    static final String BROADCAST_ACTION_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Carries the status name from the status field, plus the filename and playlist id when they
     * are non-null.
     */
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Shared Preference keys.
    static final String STATUS = "STATUS";

    // The playlist
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate and used by every broadcast, so no job may broadcast before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned by each expand job, so onStartCommand and onDestroy can cancel the one running from
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Last status of the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save so that cancellation reaches the store currently in use.
     */
    private volatile Playlist.PlaylistStore store;

    public Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager");
    }

    /**
     * Puts a max age of 0, so loadPlaylist accepts the stored playlist however old its timestamp
     * is.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the same preferences file that saveStatus writes and returns UNKNOWN when no status is
     * stored. Enum.valueOf throws IllegalArgumentException if the stored string names no
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.prinemex.mhlaba.Audioplayer_1589781679_e9cbe5d9f0.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            playlistStatus  = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING. On a
     * store error or cancellation it returns null without changing the status, and the caller
     * decides how to report that.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            PlaylistStatus status;
            try {
                // The time is taken before the load so that a slow read does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.hasError() || store.isCancelled()) {
                    return playlist; // returns null if failed or cancelled
                }
                long age = now - store.timestamp;
                // Example: with maxAge 86400000 and a stored timestamp 90000000 ms old, age
                // exceeds maxAge, so STALE is set and null is returned. A timestamp in the future
                // gives a negative age and is also treated as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = store.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist before onHandleIntent assigns currentPlaylist
                // and broadcasts LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it is shared by every instance of the service and by any class in the package
     * that calls these accessors.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so callers need no
     * reference to a running service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets SAVED and broadcasts SAVED on success. A null playlist, a null or empty filename, or an
     * IOException from the store sets ERROR_SAVING and broadcasts ERROR instead.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step. broadcastError reads the field,
     * so this must run before any error broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any running load or expansion.
        if (status != PlaylistStatus.SAVING) {
            // Skipped while saving, so that an interrupted save is not cancelled. Otherwise a
            // store that is still loading or saving is marked CANCELLED.
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        // The expander is cancelled whether or not a save is under way.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Broadcast that a playlist has been saved.
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast that an error has occurred.
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, so callers set the failure status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Put the status into the preferences.
    private void saveStatus(final String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(
                "com.prinemex.mhlaba.Audioplayer_1589781679_e9cbe5d9f0.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, which is acceptable here because every caller
                // except onDestroy runs on the worker thread.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Get the action.
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see the job as
                // started even when it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    Playlist playlist;
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the cancel flag, a store error or a cancelled expander reports
                    // CANCELLED_LOADING, even when a playlist was returned. So a store error is
                    // reported as a cancellation here.
                    if (cancelled || (store != null && store.hasError()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load that was not
                            // cancelled.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status comes from loadPlaylist, for example STALE when the stored
                        // copy was older than maxAgeMillis.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion builds on the in-memory playlist, so a load or setCurrentPlaylist must
                // have succeeded earlier in this process.
                Playlist start = getCurrentPlaylist();

                if (start == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // Get the parameters.
                    final String playlistId = start.id;
                    final int filesXmlId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesXmlId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsXmlId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesXmlId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false whatever the extra says, while "list.dat"
                    // with the extra true gives true.
                    final boolean autosave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, start.id);
                        return;
                    }
                    else if (start != null) {

                        // Get the arrays from the resource ids.
                        Resources res = getResources();
                        String[] playlistFilenames = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;

                            // Get the Resources instance.
                            if (res != null) {

                                // Create the expander.
                                expander = new Playlist.PlaylistExpander(start.id, start.title);
                                if (expander != null) {

                                    // Get the XML resources.
                                    playlistFilenames = res.getStringArray(filesXmlId);
                                    titles = res.getStringArray(titlesXmlId);
                                    descriptions = res.getStringArray(descriptionsXmlId);
                                    trackTypes = res.getStringArray(trackTypesXmlId);

                                    // Set the start tracks.
                                    expander.startTracks = start.tracks;
                                    expander.startTitles = start.titles;
                                    expander.startDescriptions = start.descriptions;
                                    expander.startTrackTypes = start.types;

                                    // Expand the tracks.
                                    playlist = expander.expand(playlistFilenames, titles, descriptions, trackTypes).build();
                                }
                            }

                    }if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {

                        // Order matters: the status is set and AudioService is told first, then
                        // currentPlaylist is replaced and EXPANDED is broadcast, and only then is
                        // the save run.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let AudioService know.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast a message that the playlist has been expanded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the playlist if necessary.
                        if (autosave) {
                            // The save sends its own SAVED or ERROR broadcast after EXPANDED has
                            // gone out.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))

            {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist ends in ERROR_SAVING through savePlaylist.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))

            {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before super queues it. A cancel
        // can therefore interrupt the job now running instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set a flag so that onHandleIntent does not continue running.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also triggers onDestroy, which repeats the store and
                // expander cancellation.
                stopSelf();
            }
        }
        // The super call still queues the intent, including a cancel intent, which onHandleIntent
        // then passes over.
        return super.onStartCommand(intent, flags, startId);
    }

}
