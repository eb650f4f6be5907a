/*
 * Runs the same service tests once per playlist manager, each given as a parameter row. A row
 * holds the manager's class, the getter and setter for its static playlist, a status reader,
 * whether expanding keeps the tracks already loaded, and the broadcasts expected for a file that
 * is not a playlist. Each test sends intents whose actions carry the service's prefix, along with
 * a FILENAME extra, then pumps until done. It then checks the broadcast list, the status and the
 * in-memory playlist. setUp empties the static playlist and registers one listener list for five
 * broadcast names, and run clears that list before each intent. The cancel test drives the service
 * by hand instead, so it can hold the worker thread.
 */
package com.prinemex.mhlaba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The jobs of the three playlist services, each run through the service's intents and broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All three services share these extra keys, while actions and broadcasts carry each service's
     * hash.
     */
    private static final String EXTRA = "com.prinemex.mhlaba.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // Columns follow the constructor: hash, service class, getter, setter, status reader,
        // keepsStartTracks, and the expected text for a junk file. Only e9cbe5d9f0 keeps the
        // loaded tracks when expanding, and it reports a junk file as ERROR CANCELLED_LOADING
        // rather than PLAYLIST_NOT_LOADED LOADING.
        return Arrays.asList(new Object[][] {
                {"661e5c253b", Audioplayer_1589781679_661e5c253b_PlaylistManager.class,
                        (Supplier<Playlist>) Audioplayer_1589781679_661e5c253b_PlaylistManager::getLoadedPlaylist,
                        (Consumer<Playlist>) Audioplayer_1589781679_661e5c253b_PlaylistManager::setLoadedPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1589781679_661e5c253b_PlaylistManager::readStatus,
                        false, "PLAYLIST_NOT_LOADED LOADING"},
                {"cffed59ae8", Audioplayer_1589781679_cffed59ae8_PlaylistManager.class,
                        (Supplier<Playlist>) Audioplayer_1589781679_cffed59ae8_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1589781679_cffed59ae8_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1589781679_cffed59ae8_PlaylistManager::getStatus,
                        false, "PLAYLIST_NOT_LOADED LOADING"},
                {"e9cbe5d9f0", Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager.class,
                        (Supplier<Playlist>) Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1589781679_e9cbe5d9f0_PlaylistManager::getStatus,
                        true, "ERROR CANCELLED_LOADING"},
        });
    }

    private final Class<? extends IntentService> service;
    private final String prefix;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> status;
    /**
     * True when an expand puts the resource tracks after those already loaded instead of replacing
     * them.
     */
    private final boolean keepsStartTracks;
    /**
     * What received should give after loading a file that is not a playlist.
     */
    private final String notAPlaylist;
    private Application app;
    private List<Intent> broadcasts;

    public PlaylistManagerTest(String hash, Class<? extends IntentService> service, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
            boolean keepsStartTracks, String notAPlaylist) {
        this.service = service;
        // For example, hash e9cbe5d9f0 gives
        // com.prinemex.mhlaba.Audioplayer_1589781679_e9cbe5d9f0.PlaylistManager. as the prefix.
        this.prefix = "com.prinemex.mhlaba.Audioplayer_1589781679_" + hash + ".PlaylistManager.";
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
        this.keepsStartTracks = keepsStartTracks;
        this.notAPlaylist = notAPlaylist;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The static playlist survives between tests and parameter rows, so it is cleared first.
        setCurrent.accept(null);
        // ERROR is heard as well, since the failing jobs report through it.
        broadcasts = AndroidHost.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent intent(String action, String filename) {
        // The action is the prefix, then action., then the name, and the intent targets the
        // service class. A null filename still puts the extra, with a null value.
        Intent intent = new Intent(prefix + "action." + action, null, app, service);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private void run(Intent intent) {
        // Clearing first makes received describe only this intent.
        broadcasts.clear();
        app.startService(intent);
        AndroidHost.pump();
    }

    /** Each broadcast as its last name part and, where it has one, its status. */
    private String received() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // An action ending in PLAYLIST_NOT_LOADED with STATUS NOT_FOUND gives
            // PLAYLIST_NOT_LOADED NOT_FOUND. Several broadcasts are joined by a comma and a space.
            text.append(text.length() > 0 ? ", " : "").append(action.substring(action.lastIndexOf('.') + 1));
            if (intent.hasExtra(EXTRA + "STATUS")) {
                text.append(' ').append(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return text.toString();
    }

    private static Playlist playlist(String... tracks) {
        // Every array has one entry per track: titles equal the paths, descriptions are d, types
        // are audio, and image stays unset.
        Playlist playlist = new Playlist("p1", "Mine");
        playlist.creator = "me";
        playlist.tracks = tracks;
        playlist.titles = tracks.clone();
        playlist.descriptions = new String[tracks.length];
        playlist.types = new String[tracks.length];
        Arrays.fill(playlist.descriptions, "d");
        Arrays.fill(playlist.types, "audio");
        return playlist;
    }

    private void write(String filename, String text) throws Exception {
        // Mode 0 is private. The file goes into the app's files directory, where the LOAD tests
        // expect the service to find it.
        try (FileOutputStream out = app.openFileOutput(filename, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void savesAndLoadsThePlaylist() {
        // SAVE writes the in-memory playlist, so that playlist is set first.
        setCurrent.accept(playlist("/a.mp3", "/b.mp3"));
        run(intent("SAVE", "list.json"));
        assertEquals("PLAYLIST_SAVED", received());
        assertEquals(PlaylistStatus.SAVED, status.apply(app));

        setCurrent.accept(null);
        // With MAX_AGE_MILLISECS 0, the file just saved loads as FRESH.
        run(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED", received());
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        Playlist loaded = current.get();
        assertEquals("Mine", loaded.title);
        assertEquals("me", loaded.creator);
        // image was never set, and after the reload it is still null.
        assertNull(loaded.image);
        assertArrayEquals(new String[] {"/a.mp3", "/b.mp3"}, loaded.tracks);
        assertArrayEquals(new String[] {"audio", "audio"}, loaded.types);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // A missing file gives no ERROR, only not loaded with NOT_FOUND.
        run(intent("LOAD", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", received());

        // A timestamp two days old, loaded with no MAX_AGE_MILLISECS extra, is reported as STALE.
        write("old.json", new JSONObject().put("timestamp", System.currentTimeMillis() - 2 * 86400000L)
                .put("id", "p1").put("title", "Old").put("tracks", new JSONArray()).put("titles", new JSONArray())
                .put("descriptions", new JSONArray()).put("types", new JSONArray()).toString());
        run(intent("LOAD", "old.json"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", received());
        assertEquals(PlaylistStatus.STALE, status.apply(app));

        write("junk.json", "<html>not a playlist</html>");
        run(intent("LOAD", "junk.json"));
        // HTML instead of JSON; the outcome depends on the service row.
        assertEquals(notAPlaylist, received());

        // An empty filename counts as an error rather than a missing file, and it leaves no
        // playlist in memory.
        run(intent("LOAD", ""));
        assertEquals("ERROR ERROR_LOADING", received());
        assertNull(current.get());
    }

    @Test
    public void expandsTheLoadedPlaylistAndSavesIt() {
        // A single start track lets the row's keepsStartTracks show whether expanding kept it.
        setCurrent.accept(playlist("/start.mp3"));
        run(intent("SAVE", "list.json"));
        setCurrent.accept(null);
        run(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));

        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        // Each resource array id is passed as an extra. SAVE_AFTER_EXPANDING makes the service
        // save as well, which gives two broadcasts.
        run(intent("EXPAND", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", received());
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        // The expanded playlist is the same object that AudioService holds in its static playlist
        // field.
        assertSame(current.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        setCurrent.accept(null);
        run(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        // Resource files f1 and f2 give f1, f2, or /start.mp3, f1, f2 when start tracks are kept.
        String[] expected = files;
        if (keepsStartTracks) {
            expected = new String[files.length + 1];
            expected[0] = "/start.mp3";
            System.arraycopy(files, 0, expected, 1, files.length);
        }
        assertArrayEquals(expected, current.get().tracks);
    }

    @Test
    public void expandAndSaveNeedAPlaylist() {
        // With no playlist in memory, expanding fails and records ERROR_EXPANDING as the status.
        run(intent("EXPAND", "list.json").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files));
        assertEquals("ERROR ERROR_EXPANDING", received());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(app));

        // SAVE with nothing in memory fails as well.
        run(intent("SAVE", "list.json"));
        assertEquals("ERROR ERROR_SAVING", received());
    }

    @Test
    public void cancelStopsALoadThatIsUnderWay() {
        setCurrent.accept(playlist("/a.mp3"));
        run(intent("SAVE", "list.json"));
        setCurrent.accept(null);
        // Drops the save's broadcast, so only the cancelled load is checked.
        broadcasts.clear();

        // The worker is held, so the load is under way when CANCEL reaches onStartCommand.
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(service, intent("LOAD", "list.json")).create();
        // IntentService's worker looper. Pausing it leaves the LOAD queued without running it.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        controller.startCommand(0, 1);
        // Start ids 1 and 2 keep the two starts apart; CANCEL arrives while the LOAD is still
        // queued.
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        // Running the worker now executes the LOAD, which ends as cancelled. Idling the main
        // looper then delivers what it posted.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ERROR CANCELLED_LOADING", received());
        // A cancelled load leaves the in-memory playlist empty.
        assertNull(current.get());
        // Destroyed here because this controller was built by hand rather than started through
        // run.
        controller.destroy();
    }
}
