/*
 * Loads, expands or saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Every step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static helpers can read progress from other components even
 * when no instance is running. The current playlist sits in a static field: a successful load or
 * expand replaces it, and expand and save read it. Cancel intents are acted on in onStartCommand
 * on the main thread, which flags the running store or expander so the worker notices mid-request.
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
 * Loads and/or expands a playlist asynchronously. 
 * 
 * <p>
 * Provides feedback via broadcasts.
 * </p>
 * 
 */
public class Audioplayer_1589781679_661e5c253b_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix; extras and the preference file use
     * their own literal keys.
     */
    public static String getPrefix() {
        return "com.prinemex.mhlaba.Audioplayer_1589781679_661e5c253b.PlaylistManager.";
    }
    
    /**
     * Load, expand and save are routed in onHandleIntent; ACTION_CANCEL takes effect in
     * onStartCommand instead.
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";    
    
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Carries EXTRA_STATUS with the failing status name, plus the filename and playlist id when
     * the caller has them.
     */
    static final String ERROR = getPrefix() + "broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.prinemex.mhlaba.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinemex.mhlaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_FILES_RES_ID = "com.prinemex.mhlaba.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = "com.prinemex.mhlaba.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinemex.mhlaba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinemex.mhlaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_PLAYLIST_ID = "com.prinemex.mhlaba.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.prinemex.mhlaba.PlaylistManager.extra.STATUS";

    /**
     * A value of zero or less accepts a cached playlist of any age; when the extra is absent the
     * load uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.prinemex.mhlaba.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = "com.prinemex.mhlaba.Audioplayer_1589781679_661e5c253b.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Static, so it outlives each service instance; callers reach it through getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist; 
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the persisted status; broadcast extras read this copy rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Holds the store for the current load or save, so cancel and onDestroy can flag it.
     */
    private volatile Playlist.PlaylistStore loader;
    
    private volatile Playlist.PlaylistExpander expander;
    	
    private LocalBroadcastManager broadcastManager;
    
    public Audioplayer_1589781679_661e5c253b_PlaylistManager() {
        super("Audioplayer_1589781679_661e5c253b_PlaylistManager");
    }
    
    /**
     * Reads the persisted value, so the answer reflects the last status any instance wrote, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }

    /**
     * Returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException for a name
     * that is not a PlaylistStatus constant, but setStatus only ever writes constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if  (preferences.contains(PREF_STATUS)) {
                status  = PlaylistStatus.valueOf(
                        preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589781679_661e5c253b_PlaylistManager.class);
        serviceIntent.putExtra(Audioplayer_1589781679_661e5c253b_PlaylistManager.EXTRA_FILENAME, filename);
        serviceIntent.putExtra(Audioplayer_1589781679_661e5c253b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1589781679_661e5c253b_PlaylistManager.loadedPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a request already
     * running on the worker. After stopSelf the cancel intent is still queued by super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running store is left alone while saving so the write is not cut short; loads are
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * IntentService delivers intents one at a time on a single worker thread, so load, expand and
     * save never overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or null name fails at once with ERROR_LOADING; the error broadcast then
                // carries no filename when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any one of the three cancel signals wins over the load result, even when a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) 
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                expandPlaylist(intent);
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // No action
            }
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when it loaded cleanly and is young enough, otherwise null with
     * the reason left in status.
     */
    private Playlist loadPlaylist(String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The clock is read before load, so time spent loading does not add to the age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: maxAge 86400000 and a timestamp two hours old give 7200000, within
                    // the limit, so FRESH. A timestamp in the future gives a negative age, which
                    // is STALE unless maxAge is zero or less.
                    final long playlistAge = currentTimeMillis - loader.timestamp;
                    if ((maxAge <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAge))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before any receiver is told.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // Playlist cache is out of date.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before the broadcast so receivers calling getLoadedPlaylist
            // see the new playlist.
            Audioplayer_1589781679_661e5c253b_PlaylistManager.loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Builds a new playlist from four string-array resources, keeping the current playlist's id,
     * title and metadata, then optionally saves it.
     */
    private void expandPlaylist(Intent intent) {
        final Playlist currentPlaylist = loadedPlaylist;
        final String loadedPlaylistId = currentPlaylist != null ? currentPlaylist.id : null;
        // All four resource ids must be supplied; a missing extra reads as 0, which getStringArray
        // cannot resolve and answers with Resources.NotFoundException.
        final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test, but savePlaylist then rejects it and broadcasts
        // ERROR_SAVING.
        final boolean saveAfterExpanding = ! "".equals(filename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expandedPlaylist = null;
        if (currentPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
        else {
            // A cancel that arrived before expansion began stops here, before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null) {
                        String[] paths = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        // Carry the playlist's properties over to the expanded playlist.
                        expander.creator = currentPlaylist.creator;
                        expander.info = currentPlaylist.info;
                        expander.annotation = currentPlaylist.annotation;
                        expander.image = currentPlaylist.image;
                        expandedPlaylist = expander.expand(paths, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation during expand wins even if a playlist was built, and the error names
            // the id the playlist had when expansion started.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }
            else if (expandedPlaylist != null){
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, the broadcast then replaces the static playlist, and
                // only then is the save attempted, so a failed save does not undo the expansion.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1589781679_661e5c253b_PlaylistManager.loadedPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Every failure path, whether null playlist, null or empty name, or IOException, falls through
     * to ERROR_SAVING and an error broadcast. Status is set to SAVING again because expandPlaylist
     * also calls this.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onStartCommand and onDestroy see the store now saving;
            // onDestroy leaves it running because status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so setStatus must run before this is called, as every
     * caller does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory field first, then persists it for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }
}
