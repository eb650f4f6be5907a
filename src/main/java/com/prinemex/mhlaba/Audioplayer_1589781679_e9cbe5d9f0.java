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
 * Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager, or else expanded from the app's own tracks
 * and saved.
 */
public class Audioplayer_1589781679_e9cbe5d9f0 extends Activity implements AudioItemAdapter.Listener {

    static final String PLAYLIST_FILE = "playlist";

    /**
     * The location of the last track that could not be resolved.
     */
    String failedLocation;

    /* The fields that dialog 2 shows. */
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogYear;
    String dialogComment;
    String dialogPath;

    /**
     * Set while dialog 2 shows a track's info for editing; its OK then saves the title.
     */
    boolean showingTrackInfo;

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
            if (Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.BROADCAST_ACTION_NOT_LOADED.equals(action)) {
                Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_FILE, getString(R.string.playlist_title)));
                startService(newServiceIntent(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.ACTION_EXPAND)
                        .putExtra(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else if (Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.BROADCAST_ACTION_ERROR.equals(action)) {
                Toast.makeText(context, getString(R.string.playlist_error,
                        intent.getStringExtra(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.EXTRA_STATUS)), Toast.LENGTH_LONG).show();
            } else {
                adapter.setPlaylist(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.getCurrentPlaylist());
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
        filter.addAction(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.BROADCAST_ACTION_LOADED);
        filter.addAction(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.BROADCAST_ACTION_NOT_LOADED);
        filter.addAction(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.BROADCAST_ACTION_EXPANDED);
        filter.addAction(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.BROADCAST_ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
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
        Intent intent = new Intent(action, null, this,
                Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.class);
        intent.putExtra(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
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
            Toast.makeText(this, getString(R.string.media_not_playable, failedLocation), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * New views for dialog 2, so that nothing of an earlier track shows.
     */
    private void newTrackEditor() {
        trackEditor = getLayoutInflater().inflate(R.layout.track_editor, null);
        trackEditor.findViewById(R.id.track_genre).setVisibility(View.GONE);
    }

    /**
     * Puts the fields into dialog 2's views.
     */
    private void fillTrackEditor() {
        setText(R.id.track_title, dialogTitle);
        setText(R.id.track_artist, dialogArtist);
        setText(R.id.track_album, dialogAlbum);
        setText(R.id.track_year, dialogYear);
        setText(R.id.track_comment, dialogComment);
        setText(R.id.track_location, dialogPath);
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
        Playlist playlist = Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.getCurrentPlaylist();
        int index = Arrays.asList(playlist.tracks).indexOf(dialogPath);
        if (index >= 0) {
            playlist.titles[index] = ((TextView) trackEditor.findViewById(R.id.track_title)).getText().toString();
            adapter.setPlaylist(playlist);
            startService(newServiceIntent(Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.ACTION_SAVE));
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
            if (showingTrackInfo) {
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
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Bound to one AudioItem, which is handed to the owner with every result.
     */
    private static final class TrackResolveListener implements MediaResolver.PlaylistItemListener {
        final AudioItem item;
        final Audioplayer_1589781679_e9cbe5d9f0 owner;
        TrackResolveListener(Audioplayer_1589781679_e9cbe5d9f0 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(MediaResult result) {
            owner.play(item, result);
        }

        @Override
        public final void onStateChanged(String location, int state) {
            // Only states ERROR_NOT_FOUND and ERROR_NOT_PLAYABLE record location in
            // owner.failedLocation; every other state is ignored.
            if (state == MediaResolver.ERROR_NOT_FOUND || state == MediaResolver.ERROR_NOT_PLAYABLE) {
                owner.failedLocation = location;
            }
        }
    }

    private static final class TrackInfoListener implements TrackInfoCallback {
        final AudioItem item;
        final Audioplayer_1589781679_e9cbe5d9f0 owner;

        TrackInfoListener(Audioplayer_1589781679_e9cbe5d9f0 owner, AudioItem track) {
            this.owner = owner;
            this.item = track;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the fields for dialog 2 are filled and it is shown.
            owner.removeDialog(3);
            owner.newTrackEditor();
            owner.dialogTitle = item.title;
            // A null trackInfo gives empty artist, album and year, so values from an earlier track are
            // never shown.
            if (trackInfo != null) {
                owner.dialogArtist = trackInfo.artist;
                owner.dialogAlbum = trackInfo.album;
                owner.dialogYear = trackInfo.year;
            } else {
                owner.dialogArtist = "";
                owner.dialogAlbum = "";
                owner.dialogYear = "";
            }
            // Comment and path are set whether or not trackInfo is present.
            owner.dialogComment = "";
            owner.dialogPath = item.location;
            owner.fillTrackEditor();

            owner.showingTrackInfo = true;
            owner.removeTrackEditorDialog();
            owner.showDialog(2);
        }
    }

    private static final class BlankTrackInfoTask implements Runnable {
        final AudioItem item;
        final Audioplayer_1589781679_e9cbe5d9f0 owner;

        BlankTrackInfoTask(Audioplayer_1589781679_e9cbe5d9f0 owner, AudioItem track) {
            this.owner = owner;
            this.item = track;
        }

        @Override
        public final void run() {
            // Fills the same fields as the track-info callback, but always blank. Here
            // removeTrackEditorDialog runs before the fields are set, not after showingTrackInfo.
            owner.removeDialog(3);
            owner.newTrackEditor();
            owner.removeTrackEditorDialog();
            owner.dialogTitle = item.title;
            owner.dialogArtist = "";
            owner.dialogAlbum = "";
            owner.dialogYear = "";
            owner.dialogComment = "";
            owner.dialogPath = item.location;
            owner.fillTrackEditor();

            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    private static final class TrackInfoErrorTask implements Runnable {
        final Audioplayer_1589781679_e9cbe5d9f0 owner;

        TrackInfoErrorTask(Audioplayer_1589781679_e9cbe5d9f0 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Removes dialog 3 and shows a long toast in place of dialog 2; the dialog fields are left
            // unchanged.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }
}
