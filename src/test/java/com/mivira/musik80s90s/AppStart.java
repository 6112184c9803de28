package com.mivira.musik80s90s;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: launches each audioplayer screen, hands each
 * intent it started to its service, and prints the tracks the screen then lists. Not a test: run
 * it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.reset();
        for (Class<? extends AudioplayerScreen> screen : java.util.Arrays.asList(
                Audioplayer_1592133453_bae5c36edc.class, Audioplayer_1592133453_eb91088993.class)) {
            AudioplayerScreen activity = Robolectric.buildActivity(screen).setup().get();
            Host.handOnStarted();
            System.out.println(screen.getSimpleName() + ":");
            RecyclerView tracks = activity.findViewById(R.id.tracks);
            for (int i = 0; i < tracks.getChildCount(); i++) {
                System.out.println("  " + ((TextView) tracks.getChildAt(i).findViewById(R.id.track_title)).getText()
                        + " - " + ((TextView) tracks.getChildAt(i).findViewById(R.id.track_description)).getText());
            }
        }
    }
}
