package com.prinemex.mhlaba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * A player screen: the tracks of its playlist in a grid. A tap plays a track; a long press opens
 * its track info (dialog 2, after the progress dialog 3 while the tags are read), where its title
 * can be edited. The playlist is the app's playlist file, loaded by
 * Audioplayer_1589781679_cffed59ae8_PlaylistManager, or else expanded from the app's own tracks
 * and saved.
 */
public class Audioplayer_1589781679_cffed59ae8 extends Activity implements AudioItemAdapter.Listener {

    static final String PLAYLIST_FILE = "playlist";

    /**
     * The service keeps its action and extra names private, so they are built here the same way.
     */
    private static final String PREFIX = Audioplayer_1589781679_cffed59ae8_PlaylistManager.getActionPrefix();
    private static final String EXTRA_PREFIX = "com.prinemex.mhlaba.PlaylistManager.extra.";

    /**
     * The message of the last track that could not be resolved.
     */
    String errorMessage;

    /* The fields that dialog 2 shows. */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackGenre;
    String trackComment;
    String trackLocation;

    /**
     * Set while dialog 2 edits a track; its OK then saves the title.
     */
    boolean editingTrackInfo;

    private AudioItemAdapter adapter;
    private View trackEditor;

    /**
     * Shows a loaded or expanded playlist. With no playlist file, the service is handed a new
     * playlist to expand from the app's tracks and to save.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                Audioplayer_1589781679_cffed59ae8_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_FILE, getString(R.string.playlist_title)));
                startService(newServiceIntent("action.EXPAND")
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                Toast.makeText(context, getString(R.string.playlist_error,
                        intent.getStringExtra(EXTRA_PREFIX + "STATUS")), Toast.LENGTH_LONG).show();
            } else {
                adapter.setPlaylist(Audioplayer_1589781679_cffed59ae8_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        adapter = new AudioItemAdapter(this);
        grid.setAdapter(adapter);
        setContentView(grid);

        IntentFilter filter = new IntentFilter();
        filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1589781679_cffed59ae8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * An intent for the playlist service with the playlist file's name.
     */
    private Intent newServiceIntent(String action) {
        Intent intent = new Intent(PREFIX + action, null, this,
                Audioplayer_1589781679_cffed59ae8_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        return intent;
    }

    @Override
    public void onTrackClick(AudioItem item) {
        new MediaResolver(this).resolve(item.location, new TrackResolveListener(this, item));
    }

    /**
     * Reads the track's tags off the main thread while dialog 3 shows; a stream has none to read.
     */
    @Override
    public void onTrackLongClick(AudioItem item) {
        showDialog(3);
        TrackInfo.readInBackground(this, item.location, new TrackInfoListener(this, item),
                new BlankTrackInfoTask(this, item), new TrackInfoErrorTask(this));
    }

    /**
     * Hands a resolved track to AudioService, or tells the user why it cannot be played.
     */
    private void play(AudioItem item, MediaResult result) {
        if (result.uri != null) {
            ContextCompat.startForegroundService(this, AudioService.newPlayIntent(this, item.title, result.uri));
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * New views for dialog 2, so that nothing of an earlier track shows.
     */
    private void newTrackEditor() {
        trackEditor = getLayoutInflater().inflate(R.layout.track_editor, null);
        trackEditor.findViewById(R.id.track_year).setVisibility(View.GONE);
    }

    /**
     * Puts the fields into dialog 2's views.
     */
    private void fillTrackEditor() {
        setText(R.id.track_title, trackTitle);
        setText(R.id.track_album, trackAlbum);
        setText(R.id.track_artist, trackArtist);
        setText(R.id.track_genre, trackGenre);
        setText(R.id.track_comment, trackComment);
        setText(R.id.track_location, trackLocation);
    }

    private void setText(int id, String text) {
        ((TextView) trackEditor.findViewById(id)).setText(text);
    }

    /**
     * The activity keeps a dialog once made; removing dialog 2 has it made anew around the new
     * views.
     */
    private void removeTrackEditorDialog() {
        removeDialog(2);
    }

    /**
     * Writes the edited title into the playlist, shows it and saves the playlist.
     */
    private void saveTrackTitle() {
        Playlist playlist = Audioplayer_1589781679_cffed59ae8_PlaylistManager.getCurrentPlaylist();
        int index = Arrays.asList(playlist.tracks).indexOf(trackLocation);
        if (index >= 0) {
            playlist.titles[index] = ((TextView) trackEditor.findViewById(R.id.track_title)).getText().toString();
            adapter.setPlaylist(playlist);
            startService(newServiceIntent("action.SAVE"));
        }
    }

    /**
     * Dialog 2 is the track info, dialog 3 the progress while it is read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            return progress;
        }
        if (id == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackEditor)
                    .setNegativeButton(android.R.string.cancel, null);
            if (editingTrackInfo) {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveTrackTitle();
                    }
                });
            }
            Dialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    editingTrackInfo = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Listener bound to one AudioItem; every result is handed to the owner together with that item.
     */
    private static final class TrackResolveListener implements MediaResolver.PlaylistItemListener {
        final AudioItem item;
        final Audioplayer_1589781679_cffed59ae8 owner;
        TrackResolveListener(final Audioplayer_1589781679_cffed59ae8 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onError(String errorMsg, int diagnosticCode) {
            // Only codes ERROR_NOT_FOUND and ERROR_NOT_PLAYABLE store the message on the owner. All
            // other codes are ignored here.
            if (diagnosticCode == MediaResolver.ERROR_NOT_FOUND || diagnosticCode == MediaResolver.ERROR_NOT_PLAYABLE) {
                owner.errorMessage = errorMsg;
            }
        }

        @Override
        public final void onResult(MediaResult result) {
            owner.play(this.item, result);
        }
    }

    /**
     * Fills the owner's track-edit fields from the info returned for item, then shows dialog 2.
     */
    private static final class TrackInfoListener implements TrackInfoCallback {
        final AudioItem item;
        final Audioplayer_1589781679_cffed59ae8 owner;
        TrackInfoListener(final Audioplayer_1589781679_cffed59ae8 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo track) {
            owner.removeDialog(3);
            owner.newTrackEditor();
            owner.trackTitle = this.item.title;
            // Null info leaves album, artist and genre as empty strings, not null. The comment always
            // starts empty.
            if (track != null) {
                owner.trackAlbum = track.album;
                owner.trackArtist = track.artist;
                owner.trackGenre = track.genre;
            }
            else {
                owner.trackAlbum = "";
                owner.trackArtist = "";
                owner.trackGenre = "";
            }
            owner.trackComment = "";
            owner.trackLocation = this.item.location;
            owner.fillTrackEditor();
            // Set before showDialog so the dialog setup sees edit mode.
            owner.editingTrackInfo = true;
            owner.removeTrackEditorDialog();
            owner.showDialog(2);
        }
    }

    /**
     * Opens the track editor for item with only title and location filled. Album, artist, genre and
     * comment start empty.
     */
    private static final class BlankTrackInfoTask implements Runnable {
        final AudioItem item;
        final Audioplayer_1589781679_cffed59ae8 owner;
        BlankTrackInfoTask(final Audioplayer_1589781679_cffed59ae8 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.newTrackEditor();
            owner.removeTrackEditorDialog();
            owner.trackTitle = this.item.title;
            owner.trackAlbum = "";
            owner.trackArtist = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackLocation = this.item.location;
            owner.fillTrackEditor();
            // Edit mode must be set before showDialog, as in the path that has track info.
            owner.editingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and tells the user that track info could not be fetched.
     */
    private static final class TrackInfoErrorTask implements Runnable {
        final Audioplayer_1589781679_cffed59ae8 owner;
        TrackInfoErrorTask(final Audioplayer_1589781679_cffed59ae8 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // Toast.makeText needs a thread with a Looper, so this Runnable must run on one, such as
            // the main thread.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
