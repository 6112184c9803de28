/*
 * Runs each of the two audioplayer screens through the same Robolectric checks: the track list is
 * built from resource arrays, saved to the screen's playlist file and loaded back from it, tapping
 * a track shows its details or a toast, and the grid's column count depends on the device
 * qualifiers. The parameters supply each screen class with its playlist filename. launch() starts
 * the activity, then hands the services it started to Host so the playlist work completes
 * synchronously. Host.reset() before and after each test clears static playlist and broadcast
 * state, so one case never sees another's playlist.
 */
package com.mivira.musik80s90s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Both audioplayer screens, launched as the host launches them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerScreenTest {
    /**
     * Each row is a screen class and its PLAYLIST_FILENAME; the class name doubles as the test
     * name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1592133453_bae5c36edc.class, Audioplayer_1592133453_bae5c36edc.PLAYLIST_FILENAME},
                {Audioplayer_1592133453_eb91088993.class, Audioplayer_1592133453_eb91088993.PLAYLIST_FILENAME}});
    }

    private final Class<? extends AudioplayerScreen> screen;
    private final String playlistFile;

    public AudioplayerScreenTest(Class<? extends AudioplayerScreen> screen, String playlistFile) {
        this.screen = screen;
        this.playlistFile = playlistFile;
    }

    /**
     * Runs both before and after each test, so static state left by a failing test or by the other
     * parameter cannot leak in.
     */
    @Before
    @After
    public void reset() throws Exception {
        Host.reset();
    }

    /**
     * setup() drives create through visible; the activity's started intents are then run by Host,
     * and 100 ms of looper time lets the resulting broadcasts reach the screen before it is
     * returned.
     */
    private AudioplayerScreen launch() throws Exception {
        AudioplayerScreen activity = Robolectric.buildActivity(screen).setup().get();
        Host.handOnStarted();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static RecyclerView trackList(AudioplayerScreen activity) {
        return activity.findViewById(R.id.tracks);
    }

    /** Saves the screen's playlist file with one track, so the screen loads it. */
    private void savePlaylist(AudioItem track) throws Exception {
        // Only the track matters here; the loaded screen shows this single track first.
        Playlist playlist = new Playlist(playlistFile, "saved");
        playlist.tracks.add(track);
        new Playlist.PlaylistFile(playlist).write(RuntimeEnvironment.getApplication(), playlistFile);
    }

    /**
     * Builds an ID3v1 tag: 128 bytes at the end of the file, "TAG" followed by title at 3, artist
     * at 33, album at 63 and year at 93. Each value must fit its slot (30, 30, 30 and 4 bytes), or
     * it runs into the next field. Unused bytes stay zero.
     */
    private static String tagged(String title, String artist, String album, String year) throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[300]);
            byte[] tag = new byte[128];
            System.arraycopy("TAG".getBytes("ISO-8859-1"), 0, tag, 0, 3);
            String[] fields = {title, artist, album, year};
            int[] offsets = {3, 33, 63, 93};
            for (int i = 0; i < fields.length; i++) {
                byte[] field = fields[i].getBytes("ISO-8859-1");
                System.arraycopy(field, 0, tag, offsets[i], field.length);
            }
            out.write(tag);
        }
        return file.toURI().toString();
    }

    private AlertDialog tapFirstTrack(AudioplayerScreen activity) throws Exception {
        // Clears earlier dialogs, so any dialog found afterwards comes from this tap.
        ShadowDialog.reset();
        trackList(activity).getChildAt(0).performClick();
        // Track details are read off the main thread, so the test polls until either the dialog
        // shows or a toast appears. On the toast path the returned dialog is null.
        Host.await(() -> activity.detailsDialog != null && activity.detailsDialog.isShowing()
                || ShadowToast.getLatestToast() != null);
        return activity.detailsDialog;
    }

    @Test
    public void expandsSavesAndListsTheTracksThenLoadsThemBack() throws Exception {
        // Each screen expands its own resource arrays, so the expected count and first title come
        // from the matching array.
        String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(
                screen == Audioplayer_1592133453_bae5c36edc.class
                        ? R.array.bae5c36edc_titles : R.array.eb91088993_titles);

        AudioplayerScreen first = launch();
        assertEquals(titles.length, trackList(first).getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) trackList(first).getChildAt(0).findViewById(R.id.track_title)).getText());
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(playlistFile).exists());

        // The saved file now exists, so the second launch loads the tracks from it instead of
        // expanding them again.
        AudioplayerScreen second = launch();
        assertEquals(titles.length, trackList(second).getAdapter().getItemCount());
    }

    @Test
    public void tapOnATaggedTrackShowsItsDetails() throws Exception {
        savePlaylist(new AudioItem(tagged("Tagged Song", "Some Artist", "Some Album", "1987"),
                "Tagged Song", "a description", "mp3"));
        AudioplayerScreen activity = launch();

        AlertDialog details = tapFirstTrack(activity);

        assertNotNull(details);
        String message = shadowOf(details).getMessage().toString();
        assertTrue(message, message.contains("Tagged Song") && message.contains("Some Artist")
                && message.contains("Some Album") && message.contains("a description"));
        // Only the bae5c36edc screen includes the year in its message.
        if (screen == Audioplayer_1592133453_bae5c36edc.class)
            assertTrue(message, message.contains("1987"));
        details.dismiss();
        Host.idle();
        assertFalse(screen == Audioplayer_1592133453_bae5c36edc.class
                ? ((Audioplayer_1592133453_bae5c36edc) activity).showDetails
                : ((Audioplayer_1592133453_eb91088993) activity).editingTrack);
    }

    @Test
    public void missingFileGivesTheToastAndNoFileGivesBlankDetails() throws Exception {
        // A file URI that cannot be opened produces the unable_to_get_track_info toast and no
        // dialog.
        savePlaylist(new AudioItem(new File("/nonexistent/track.mp3").toURI().toString(), "Gone", "", "mp3"));
        AudioplayerScreen activity = launch();
        tapFirstTrack(activity);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(activity.detailsDialog);

        // Clears the in-memory current playlist so the next launch reads the newly saved file.
        Host.reset();
        // An empty file name skips tag reading, and the dialog still shows the stored description.
        savePlaylist(new AudioItem("", "No File", "only a description", "mp3"));
        activity = launch();
        String message = shadowOf(tapFirstTrack(activity)).getMessage().toString();
        assertTrue(message, message.contains("only a description"));
    }

    private int spanCountWithTrackListTwiceTheScreenWide() {
        // Only create() runs here, so the list width can be set before start, resume and layout
        // compute the span count.
        ActivityController<? extends AudioplayerScreen> controller = Robolectric.buildActivity(screen).create();
        RecyclerView trackList = trackList(controller.get());
        trackList.getLayoutParams().width = 2 * ScreenUtils.getScreenWidth(controller.get());
        controller.start().resume().visible();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneFillsTheTrackListWithColumnsOfTheScreensWidth() {
        // With the list twice the screen wide, the phone qualifier yields 4 columns.
        assertEquals(4, spanCountWithTrackListTwiceTheScreenWide());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void tabletKeepsTheRequestedColumns() {
        // With the same list width, the tablet qualifier keeps 2 columns.
        assertEquals(2, spanCountWithTrackListTwiceTheScreenWide());
    }
}
