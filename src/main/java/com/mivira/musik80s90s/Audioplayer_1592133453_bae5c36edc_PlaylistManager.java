/*
 * Loads, expands and saves a playlist as a background IntentService, publishing each step both as
 * a status name in private shared preferences and as a local broadcast. ACTION_LOAD, ACTION_EXPAND
 * and ACTION_SAVE intents are handled one by one on the worker thread in onHandleIntent, while
 * ACTION_CANCEL is caught earlier in onStartCommand on the main thread and sets the volatile flags
 * and loader states that the worker checks. A successful load or expand replaces the static
 * currentPlaylist before broadcasting, and a save writes whatever currentPlaylist holds, so expand
 * and save need an earlier load or setCurrentPlaylist call. Other components read progress through
 * getStatus and the isLoading, isSaving and isExpanding checks.
 */
package com.mivira.musik80s90s;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is stored in shared preferences so other components can poll it through the static
 * checks below. Results go out as intents passed to broadcastManager.sendBroadcast.
 */
public class Audioplayer_1592133453_bae5c36edc_PlaylistManager extends IntentService {

    //----- Handled intent actions
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Action strings are built from getActionPrefix in static initializers, so changing that
     * prefix renames every action and broadcast at once.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /*package*/ static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    //----- Intent extra parameters (used by caller/sender)
    public static final String EXTRA_FILENAME = "com.mivira.musik80s90s.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; zero or a negative value disables the age check in loadPlaylist, and a
     * missing extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivira.musik80s90s.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string; a missing file name still lets
     * the flag through, and savePlaylist then reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivira.musik80s90s.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.mivira.musik80s90s.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivira.musik80s90s.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivira.musik80s90s.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivira.musik80s90s.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //----- Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /*package*/ static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /*package*/ static final String EXTRA_STATUS = "com.mivira.musik80s90s.PlaylistManager.extra.STATUS";
    /**
     * Carries Playlist.id, the identifier also passed to AudioService.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivira.musik80s90s.PlaylistManager.extra.PLAYLIST_ID";

    //----- Stored status
    private static final String SHARED_PREFS_NAME = "com.mivira.musik80s90s.Audioplayer_1592133453_bae5c36edc.PlaylistManager";
    /**
     * Holds only the latest status, so each setStatus overwrites the previous step.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast goes through it and stays inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and is shared with any class that
     * calls getCurrentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy on the
     * main thread read it to cancel a running load.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by ACTION_CANCEL and checked by the worker after a load and before an
     * expand.
     */
    private volatile boolean cancelled;

    //----- Constructor
    public Audioplayer_1592133453_bae5c36edc_PlaylistManager() {
        // The name is used only for the IntentService worker thread.
        super("Audioplayer_1592133453_bae5c36edc_PlaylistManager");
    }

    //----- Intent creation helper methods
    /**
     * Creates an intent that loads the playlist stored in the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592133453_bae5c36edc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the age check, so a load started this way accepts a stored playlist
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Load a playlist using the fileName given.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null) {
            try {
                // The time is taken before open so the age is measured from when loading began.
                long currentTimeInMilliSecs = System.currentTimeMillis();
                playlistStorage.open(this, fileName);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    // A negative age means the stored save time is later than now.
                    long playlistAge = currentTimeInMilliSecs - playlistStorage.savedTimeMillis;
                    // Fresh when the check is off or 0 <= age <= maxAge; with one day (86400000
                    // ms) a playlist saved two hours ago has age 7200000 and is read, one saved 25
                    // hours ago is STALE.
                    if ((maxAgeMillis <= 0L) || (!((playlistAge < 0) || (playlistAge > maxAgeMillis)))) {
                        // On success the playlist is also registered with AudioService before
                        // being returned; if open left the loader cancelled or failed, null comes
                        // back and the status stays LOADING.
                        Playlist playlist = playlistStorage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.addPlaylist(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    /**
     * Save the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, which happens when ACTION_SAVE arrives before any load, falls through
        // to ERROR_SAVING.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistFile(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input and after an IOException from write; the error broadcast
        // carries the file name and ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    //----- Stored status
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that saveStatus writes, so any context in the app sees
        // the worker's latest status.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            // Only enum names are ever written under this key, so valueOf maps the stored text
            // back to the same constant.
            thisStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return thisStatus;
    }
    /**
     * Keeps the in-memory copy used by broadcastError and onDestroy in step with the stored one.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREFS_KEY_STATUS, newStatus);
    }
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, newStatus.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it is sent.
                prefsEditor.commit();
            }
        }
    }
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which step failed from this status name, for example ERROR_LOADING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    //----- Get and set the global current Playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //----- Status check methods
    public static String getActionPrefix() {
        return "com.mivira.musik80s90s.Audioplayer_1592133453_bae5c36edc.PlaylistManager.";
    }
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    //----- Service implementation
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, which sends every broadcast through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            // Skipped while SAVING so a file write already under way can finish when the service
            // is torn down.
            if (playlistStorage != null && (playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches a load or expand
        // that the worker is busy with rather than waiting behind it in the queue.
        if ( ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())) ) ) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // a stored playlist older than the max age (one day by default) counts as stale
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name fails at once, with no attempt to open storage.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // A cancel during loading wins over any result: even a loaded playlist is
                    // reported as CANCELLED_LOADING and currentPlaylist is left unchanged.
                    if (cancelled || ((playlistStorage != null) && (playlistStorage.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // Null covers STALE, NOT_FOUND, ERROR_LOADING and a failed open; the
                        // broadcast's status extra tells them apart.
                        if (playlist == null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(localIntent);
                        } else {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers calling
                                // getCurrentPlaylist already see the new playlist.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, fileName);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Copied once so the whole expand works on one playlist even if setCurrentPlaylist
                // is called meanwhile.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = current.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // The saving flag is decided before expanding; the file name is used only
                    // after a successful expand.
                    final boolean saveAfterExpanding = ((!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                expander.author = current.author;
                                expander.link = current.link;
                                // Reads four string arrays from app resources by the ids in the
                                // extras and builds a new playlist that keeps the current one's
                                // id, name, description, image, author and link.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expand gives
                    // CANCELLED_EXPANDING even when a playlist was produced.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // expansion was successful (take the old playlist out of the service)
                        AudioService.removePlaylist(current);
                        // broadcast to all update listeners first
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swapped in before the broadcast, just as after a load, and before
                            // any save, which writes this expanded playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // save the expanded playlist if asked to
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so listeners hear of the expand
                            // before SAVED or an error for the save arrives.
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        // Reached when expansion returned no playlist; an earlier cancel already
                        // sent its own error, so this branch does not broadcast a second one.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist so the stored status reads SAVING even when
                // the save fails at once.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was last loaded, expanded or set; if none is set, the
                // result is ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled immediately in onStartCommand before onHandleIntent
            }

        }

    }
}
