/*
 * Drives one player screen end to end under Robolectric. Each subclass supplies the screen class,
 * its playlist file, its manager's action prefix, accessors for the manager's static current
 * playlist, the dialog field that shows the fourth tag, and the missing-file message. setUp clears
 * the static playlist and creates two real files while leaving a third absent, so a saved playlist
 * can mix a playable, a missing, a stream and an unreadable track. start builds the activity and
 * pumps the host so that queued work and broadcasts finish before the asserts run. tearDown
 * destroys whatever controller start left, so every test must call start.
 */
package com.prinemex.mhlaba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A new user's way through a player screen, with its playlist service and AudioService run by
 * AndroidHost. Each screen's test names its classes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerScreenTest {

    private final Class<? extends Activity> screen;
    private final String file;
    /**
     * Full prefix of the manager's broadcast actions. received strips it, leaving names such as
     * PLAYLIST_SAVED.
     */
    private final String broadcast;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    /**
     * Id of the TextView checked as the fourth dialog field. The long-press test expects the genre
     * text when this is track_genre and the year text otherwise.
     */
    private final int tagField;
    /**
     * String resource that is formatted with the missing file's path to give the toast text.
     */
    private final int missingMessage;

    private Context app;
    private ActivityController<? extends Activity> controller;
    /**
     * song and broken are created as empty files. gone is never created, so it stands for a
     * missing track.
     */
    private File song;
    private File gone;
    private File broken;

    PlayerScreenTest(Class<? extends Activity> screen, String file, String actionPrefix,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent, int tagField, int missingMessage) {
        this.screen = screen;
        this.file = file;
        this.broadcast = actionPrefix + "broadcast.";
        this.current = current;
        this.setCurrent = setCurrent;
        this.tagField = tagField;
        this.missingMessage = missingMessage;
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The manager's playlist lives in a static field that outlives earlier tests, so it is
        // cleared to give each test no playlist in memory.
        setCurrent.accept(null);
        song = new File(app.getFilesDir(), "song.mp3");
        gone = new File(app.getFilesDir(), "gone.mp3");
        broken = new File(app.getFilesDir(), "broken.mp3");
        // Both files must be newly created. A leftover file would make createNewFile return false
        // and fail setup.
        assertTrue(song.createNewFile() && broken.createNewFile());
    }

    @After
    public void tearDown() {
        // Every test must call start, or controller is still null here.
        controller.destroy();
    }

    private Activity start() {
        // setup takes the activity through its lifecycle to resumed. pump then lets the service
        // work and broadcasts it queued run before the caller inspects the screen.
        controller = Robolectric.buildActivity(screen).setup();
        AndroidHost.pump();
        return controller.get();
    }

    /** A second start, of a playlist file with a file, a missing file, a stream and a broken file. */
    private Activity startSaved() throws IOException {
        // Saving a playlist file before start makes the screen load that file instead of expanding
        // the app's resource tracks.
        Playlist playlist = new Playlist("mine", "Mine");
        // Cell order matters: taps and long presses address tracks by index, with 0 song, 1 gone,
        // 2 the stream and 3 broken.
        playlist.tracks = new String[] {song.getPath(), gone.getPath(), "https://example.com/live", broken.getPath()};
        playlist.titles = new String[] {"Song", "Gone", "Live", "Broken"};
        playlist.descriptions = new String[] {"", "", "", ""};
        // types shares the descriptions array, so both hold four empty strings.
        playlist.types = playlist.descriptions;
        new Playlist.PlaylistStore(playlist).save(app, file);
        return start();
    }

    private static RecyclerView grid(Activity activity) {
        // Relies on the grid being the first child of the content frame. A layout that wraps it
        // would break this cast.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> cells(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(activity).getChildCount(); i++) {
            // Each cell must be a TextView holding a title. Only the children currently attached
            // to the grid are counted.
            titles.add(((TextView) grid(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static int columns(Activity activity) {
        return ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount();
    }

    private Playlist stored() throws IOException {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // Reads the playlist back from disk, apart from the manager's static copy, to show that a
        // save reached the file.
        store.load(app, file);
        return store.getPlaylist(app);
    }

    private String received(List<Intent> intents) {
        StringBuilder actions = new StringBuilder();
        for (Intent intent : intents) {
            // With action prefix x., broadcast is x.broadcast., so x.broadcast.PLAYLIST_SAVED
            // gives PLAYLIST_SAVED. Names are joined by spaces and the trailing space is trimmed.
            actions.append(intent.getAction().substring(broadcast.length())).append(' ');
        }
        return actions.toString().trim();
    }

    @Test
    public void firstStartExpandsAndSavesTheAppsTracksAndSecondStartLoadsThem() throws IOException {
        // Listening begins before start so the broadcasts sent during the first create are caught,
        // in order.
        List<Intent> got = AndroidHost.listen(broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED");
        Activity activity = start();
        assertEquals("PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED", received(got));
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(titles, cells(activity));
        // Three columns on the default test screen, against four on the wide configuration of the
        // last test.
        assertEquals(3, columns(activity));
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_files), stored().tracks);

        // The first screen is destroyed and the static playlist cleared, so the second start has
        // to read the saved file. got keeps listening but is emptied to isolate that start's
        // broadcasts.
        controller.destroy();
        setCurrent.accept(null);
        got.clear();
        assertEquals(titles, cells(start()));
        assertEquals("PLAYLIST_LOADED", received(got));
    }

    @Test
    public void tapPlaysATrackOrTellsThatItsFileIsMissing() throws IOException {
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer the app creates, in order, so the test can count them and check
        // the first is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Only song's data source is registered with the shadow player; gone is not.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo());
        Activity activity = startSaved();

        grid(activity).getChildAt(0).performClick();
        AndroidHost.pump();
        assertTrue(players.get(0).isPlaying());
        // The service's foreground notification carries the playlist title as its title and the
        // track title as its text.
        Notification playing = shadowOf(AndroidHost.service(AudioService.class)).getLastForegroundNotification();
        assertEquals("Mine", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        grid(activity).getChildAt(1).performClick();
        AndroidHost.pump();
        // The tap on the missing file creates no second player. Its toast carries the file path as
        // the format argument.
        assertEquals(1, players.size());
        assertEquals(app.getString(missingMessage, gone.getPath()), ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses a cell; the track info dialog, or null when none came after the progress. */
    private static Dialog trackInfo(Activity activity, int cell) {
        // Toasts are counted first, so a new toast can be told apart from older ones when no info
        // dialog follows.
        int toasts = ShadowToast.shownToastCount();
        grid(activity).getChildAt(cell).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Robolectric's removeDialog forgets a dialog without dismissing it: wait for what follows.
        assertTrue(AndroidHost.pumpUntil(
                () -> ShadowDialog.getLatestDialog() != progress || ShadowToast.shownToastCount() > toasts));
        Dialog info = ShadowDialog.getLatestDialog();
        // Null when only a toast followed the progress dialog, as for the unreadable track.
        return info == progress ? null : info;
    }

    private String fields(Dialog info) {
        String text = "";
        // Field order is title, artist, album, the screen's tag field, then location. Each is
        // followed by a bar, so an empty field shows as two adjacent bars.
        for (int id : new int[] {R.id.track_title, R.id.track_artist, R.id.track_album, tagField, R.id.track_location}) {
            text += ((TextView) info.findViewById(id)).getText() + "|";
        }
        return text;
    }

    @Test
    public void longPressShowsTheTrackInfoAndSavesAnEditedTitle() throws IOException {
        DataSource tagged = DataSource.toDataSource(app, Uri.fromFile(song));
        // Tags are attached to song's data source only. Reading broken's source throws, and the
        // stream has no metadata.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kind of Blue");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Miles Davis");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1959");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.fromFile(broken)),
                new IllegalArgumentException("unreadable"));
        Activity activity = startSaved();

        Dialog info = trackInfo(activity, 2);
        // The stream cell shows only its title and location; its three tag fields are empty.
        assertEquals("Live||||https://example.com/live|", fields(info));
        info.dismiss();

        assertNull(trackInfo(activity, 3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        info = trackInfo(activity, 0);
        // Chooses the expected fourth field by the tag field the subclass passed.
        String tag = tagField == R.id.track_genre ? "Jazz" : "1959";
        assertEquals("Song|Miles Davis|Kind of Blue|" + tag + "|" + song.getPath() + "|", fields(info));
        // Listening starts only after the dialogs, so the single save counted is the one triggered
        // by the positive button.
        List<Intent> saved = AndroidHost.listen(broadcast + "PLAYLIST_SAVED");
        ((TextView) info.findViewById(R.id.track_title)).setText("So What");
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.pump();
        assertEquals(1, saved.size());
        // The edit must reach the grid, the stored file and the manager's in-memory playlist
        // alike.
        assertEquals(Arrays.asList("So What", "Gone", "Live", "Broken"), cells(activity));
        assertEquals("So What", stored().titles[0]);
        assertEquals("So What", current.get().titles[0]);
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp")
    public void wideScreenInLandscapeGetsColumnsAsWideAsUpright() {
        // A 1600 by 1200 dp screen gives four columns, against three by default.
        assertEquals(4, columns(start()));
    }
}
