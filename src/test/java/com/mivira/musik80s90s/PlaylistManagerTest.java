/*
 * Drives the three playlist manager IntentServices through save, load, expand and cancel, checking
 * the status each records and the local broadcast each sends. Because the managers differ in
 * method names, static helpers are located by reflection through call(), which accepts a list of
 * alternative names. Service intents are either delivered to fresh instances by Host, or, for the
 * cancel case, several are sent to a single instance. setUp resets the static state before
 * registering the broadcast recorder, and each test then reads the recorded intents in the order
 * they arrived.
 */
package com.mivira.musik80s90s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Load, expand, save and cancel in the three playlist managers, run as the host runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra key. Actions use the manager's own prefix instead.
     */
    private static final String EXTRA = "com.mivira.musik80s90s.PlaylistManager.";

    /**
     * One run per manager class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1592133452_6ef2563c03_PlaylistManager.class},
                {Audioplayer_1592133453_bae5c36edc_PlaylistManager.class},
                {Audioplayer_1592133453_eb91088993_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> manager;
    private ContextWrapper app;
    private String prefix;
    private List<Intent> broadcasts;

    public PlaylistManagerTest(Class<? extends IntentService> manager) {
        this.manager = manager;
    }

    /**
     * reset() discards the LocalBroadcastManager instance, so the recorder has to be registered
     * afterwards; if registered earlier, it would sit on the discarded instance and record
     * nothing.
     */
    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        prefix = prefix();
        broadcasts = Host.record(prefix, "broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_NOT_LOADED",
                "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED", "broadcast.ERROR");
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /**
     * Calls the first static method whose name is in names and whose parameter count equals
     * args.length, passing a null receiver. This lets one call cover managers that name the method
     * differently, for example readStatus versus getStatus. The thrown exception names only the
     * first alternative.
     */
    private Object call(String[] names, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (Arrays.asList(names).contains(method.getName()) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names[0]);
    }

    private String prefix() throws Exception {
        return (String) call(new String[] {"getActionPrefix"});
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call(new String[] {"readStatus", "getStatus"}, app);
    }

    private Playlist current() throws Exception {
        return (Playlist) call(new String[] {"currentPlaylist", "getCurrentPlaylist"});
    }

    private void setCurrent(Playlist playlist) throws Exception {
        call(new String[] {"setCurrentPlaylist"}, playlist);
    }

    /**
     * An explicit intent to the manager class, with an action such as prefix + "action.SAVE".
     */
    private Intent intent(String action) throws Exception {
        return new Intent(prefix() + "action." + action, null, app, manager);
    }

    private Intent load(String filename) throws Exception {
        return (Intent) call(new String[] {"createLoadIntent"}, app, filename);
    }

    /**
     * Every manager is fed the bae5c36edc arrays, so the expected tracks are the same for all
     * three.
     */
    private Intent expand() throws Exception {
        return intent("EXPAND")
                .putExtra(EXTRA + "extra.FILES_RES_ID", R.array.bae5c36edc_files)
                .putExtra(EXTRA + "extra.TITLES_RES_ID", R.array.bae5c36edc_titles)
                .putExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", R.array.bae5c36edc_descriptions)
                .putExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", R.array.bae5c36edc_track_types);
    }

    private void handle(Intent intent) throws Exception {
        Host.handOn(intent);
    }

    /**
     * Gives the latest action with the manager prefix removed, such as "broadcast.ERROR". It
     * throws when nothing has been recorded.
     */
    private String lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(prefix.length());
    }

    /**
     * Each field gets a value other than its default, so a save/load round trip or an expansion
     * that drops a field fails a check. For example, currentTrack is 2 and trackPosition is 1234.
     */
    private Playlist playlist() {
        Playlist playlist = new Playlist("list-1", "Hits");
        playlist.currentTrack = 2;
        playlist.shuffle = true;
        playlist.trackPosition = 1234L;
        playlist.repeat = true;
        playlist.description = "description";
        playlist.imageUrl = "http://localhost/image.png";
        playlist.author = "author";
        playlist.link = "http://localhost/link";
        playlist.title = "title";
        playlist.category = "category";
        playlist.tracks.add(new AudioItem("http://localhost/a.mp3", "A", "first", "mp3"));
        return playlist;
    }

    @Test
    public void savedPlaylistLoadsBackFreshAndReachesAudioService() throws Exception {
        setCurrent(playlist());
        handle(intent("SAVE").putExtra(EXTRA + "extra.FILENAME", "hits"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());
        // Clearing the current playlist forces the checks below to see what the load read from the
        // file.
        setCurrent(null);

        handle(load("hits"));

        assertEquals(PlaylistStatus.FRESH, status());
        Intent loaded = broadcasts.get(broadcasts.size() - 1);
        assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
        assertEquals("hits", loaded.getStringExtra(EXTRA + "extra.FILENAME"));
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "extra.PLAYLIST_ID"));
        Playlist back = current();
        // Loading must register the very same playlist object with AudioService under its id
        // "list-1".
        assertSame(back, AudioService.getPlaylist("list-1"));
        assertEquals(1234L, back.trackPosition);
        assertEquals("http://localhost/image.png", back.imageUrl);
        assertEquals("category", back.category);
        assertEquals("first", back.tracks.get(0).description);
    }

    @Test
    public void loadReportsMissingStaleAndNamelessFiles() throws Exception {
        handle(load("missing"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
        // A missing file gives PLAYLIST_NOT_LOADED with the status in an extra, not the ERROR
        // broadcast.
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "extra.STATUS"));

        setCurrent(playlist());
        handle(intent("SAVE").putExtra(EXTRA + "extra.FILENAME", "old"));
        // After 20 ms the file is older than the 5 ms maximum age, so the load reports STALE
        // rather than FRESH.
        Thread.sleep(20);
        handle(load("old").putExtra(EXTRA + "extra.MAX_AGE_MILLISECS", 5L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());

        // An empty filename counts as a load error, not as NOT_FOUND.
        handle(load(""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("broadcast.ERROR", lastBroadcast());
    }

    @Test
    public void expandMakesOneTrackPerFileKeepsFieldsAndSaves() throws Exception {
        setCurrent(playlist());

        handle(expand().putExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "extra.FILENAME", "expanded"));

        // Expansion broadcasts first and the save broadcasts last, so the expanded playlist is
        // what ends up saved.
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(prefix.length()));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());
        Playlist expanded = current();
        String[] files = app.getResources().getStringArray(R.array.bae5c36edc_files);
        String[] types = app.getResources().getStringArray(R.array.bae5c36edc_track_types);
        assertEquals(files.length, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.fileName);
        assertEquals(app.getResources().getStringArray(R.array.bae5c36edc_titles)[files.length - 1], last.title);
        assertEquals(app.getResources().getStringArray(R.array.bae5c36edc_descriptions)[files.length - 1],
                last.description);
        assertEquals(types[files.length - 1], last.trackType);
        assertEquals("list-1", expanded.id);
        assertTrue(app.getFileStreamPath("expanded").exists());
        // Each manager copies a different set of fields from the old playlist into the expanded
        // one, so each one checks only its own.
        if (manager == Audioplayer_1592133452_6ef2563c03_PlaylistManager.class) {
            assertEquals(2, expanded.currentTrack);
            assertTrue(expanded.shuffle && expanded.repeat);
            assertEquals(1234L, expanded.trackPosition);
        } else if (manager == Audioplayer_1592133453_bae5c36edc_PlaylistManager.class) {
            assertEquals("author", expanded.author);
            assertEquals("http://localhost/link", expanded.link);
            assertEquals("http://localhost/image.png", expanded.imageUrl);
        } else {
            assertEquals("title", expanded.title);
            assertEquals("category", expanded.category);
            assertEquals("http://localhost/image.png", expanded.imageUrl);
        }

        // With no current playlist there is nothing to expand into, so expansion fails with
        // ERROR_EXPANDING.
        setCurrent(null);
        handle(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("broadcast.ERROR", lastBroadcast());
    }

    @Test
    public void saveWithoutNameFails() throws Exception {
        setCurrent(playlist());
        // No FILENAME extra is given.
        handle(intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("broadcast.ERROR", lastBroadcast());
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        setCurrent(playlist());
        // A single instance receives every intent, because the cancel flag lives on the instance.
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        Host.handOn(service, expand());
        // CANCEL goes through onStartCommand, which reaches the service directly instead of
        // waiting in its work queue.
        service.onStartCommand(intent("CANCEL"), 0, 1);

        // No "hits" file exists, yet the status is CANCELLED_LOADING rather than NOT_FOUND: the
        // cancellation takes precedence, and it still applies to intents handled later.
        Host.handOn(service, load("hits"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("broadcast.ERROR", lastBroadcast());

        Host.handOn(service, expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "extra.STATUS"));
    }
}
