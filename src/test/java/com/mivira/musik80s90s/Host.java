package com.mivira.musik80s90s;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part under Robolectric, which runs no started service by itself: hands each
 * started intent to a new instance of its service, and records local broadcasts.
 */
final class Host {
    private Host() {
    }

    /** Hands every intent started so far, and those they start in turn, to their services. */
    static void handOnStarted() throws Exception {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            handOn(intent);
    }

    /** Creates the intent's service and hands it the intent, as its worker thread would. */
    @SuppressWarnings("unchecked")
    static IntentService handOn(Intent intent) throws Exception {
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        return handOn(Robolectric.buildIntentService(type, intent).create().get(), intent);
    }

    /** Hands the intent to this instance of its service, as its worker thread would. */
    static IntentService handOn(IntentService service, Intent intent) throws Exception {
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle();
        return service;
    }

    /**
     * Clears what outlives a test in static fields: the local broadcast receivers and the current
     * playlists and cache maps.
     */
    static void reset() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        Audioplayer_1592133452_6ef2563c03_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1592133453_bae5c36edc_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1592133453_eb91088993_PlaylistManager.setCurrentPlaylist(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on a worker thread. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The latest of the recorded broadcasts with this action. */
    static Intent last(List<Intent> broadcasts, String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action))
                return broadcasts.get(i);
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** Records the local broadcasts whose action starts with prefix. */
    static List<Intent> record(String prefix, String... names) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names)
            filter.addAction(prefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
        return received;
    }
}
