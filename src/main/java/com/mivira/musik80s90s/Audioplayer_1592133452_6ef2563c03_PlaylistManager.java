/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. Every step records its
 * progress with setStatus, which keeps the status both in a field (copied into broadcasts) and in
 * SharedPreferences (read by the static helpers, so clients can tell whether work is under way).
 * The static currentPlaylist links the actions: a successful load or expansion sets it just before
 * broadcasting, and expand and save work on whatever it holds. Cancel intents are caught in
 * onStartCommand on the main thread, where they raise flags on the shared loader and expander that
 * the worker checks after its calls return.
 */
package com.mivira.musik80s90s;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1592133452_6ef2563c03_PlaylistManager extends IntentService {
	/**
	 * File object of the latest load or save; each one replaces it. It is volatile because the
	 * main thread cancels it while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Latest expansion; kept after it finishes, so later cancel checks still see it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	// For use building filters and observing status
	private static final String ACTION_PREFIX = "com.mivira.musik80s90s.Audioplayer_1592133452_6ef2563c03" + ".PlaylistManager.";
	/**
	 * Clients match broadcasts and actions by this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Prefix of the keys of all extras, sent and received
	private static final String EXTRA_PREFIX = "com.mivira.musik80s90s.PlaylistManager.";

	// Name of the SharedPreferences holding the status
	private static final String PREFERENCES_NAME = "com.mivira.musik80s90s.Audioplayer_1592133452_6ef2563c03.PlaylistManager";

	// Most recently loaded or expanded playlist
	private static Playlist currentPlaylist = null;

	// actions this service understands
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// extras for ACTION_LOAD
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * If this extra is missing, a load uses a maximum age of one day (24*60*60*1000 = 86,400,000
	 * ms).
	 */
	private static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// extras for ACTION_EXPAND
	// ACTION_EXPAND will always expand currentPlaylist
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * The four resource ids default to 0 when absent, and each is passed straight to
	 * Resources.getStringArray, so a caller must supply all of them.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// note ACTION_EXPAND uses EXTRA_FILENAME if EXTRA_SAVE_AFTER_EXPANDING is true

	// extras for ACTION_SAVE
	// note ACTION_SAVE saves currentPlaylist under EXTRA_FILENAME declared above

	/** Sent when a playlist has been loaded.
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID identify the loaded playlist.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Sent if could not load playlist. EXTRA_STATUS will have error details.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Sent when a playlist has been expanded.
	 * EXTRA_PLAYLIST_ID will identify the new playlist.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Sent just after a playlist has been saved successfully.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Same key string as EXTRA_FILENAME, so clients read the filename of a reply under the key
	 * they sent it with.
	 */
	private static final String EXTRA_FILENAME_OUT = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/** Sent when there is an error or a cancellation loading/expanding/saving playlist.
	 * EXTRA_STATUS will have the details; EXTRA_FILENAME and EXTRA_PLAYLIST_ID
	 * are added when they are known.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// This status is maintained in SharedPreferences, so that clients can determine
	// if the service is busy and can find out what error occurred after an error broadcast.
	// status of the most recent operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a cancel intent and never cleared in this class, so later loads and expansions
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;

	// Static method to read status
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			context.getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		if (settings != null) {
			// An absent key gives UNKNOWN; a stored name that is no PlaylistStatus constant makes
			// valueOf throw IllegalArgumentException.
			if (settings.contains("STATUS"))
				readStatus =
					PlaylistStatus.valueOf(
						settings.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}
	
	// Convenience methods to read status
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding (ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Audioplayer_1592133452_6ef2563c03_PlaylistManager() {
		super(Audioplayer_1592133452_6ef2563c03_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels the loader only when it is not writing, so a save in progress runs to the end, but
	 * always cancels a pending or running expansion.
	 */
	@Override
	public void onDestroy() {
		// stop pending or running loads, unless saving, and expansions
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending()
			|| loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here in order, one at a time, on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISEC, 24 * 60 * 60 * 1000);
				// A null or empty filename is rejected with ERROR_LOADING before any file is
				// opened.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist =
						loadPlaylist(
							filename, maxAgeMilliseconds);
					// Cancellation from any of three sources wins over the result, even when a
					// playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// broadcast
						broadcastError(filename, null);
						return; // from onHandleIntent
					}
					// A null result without cancellation carries whatever status loadPlaylist
					// left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
					// reported failure.
					if (loadedPlaylist != null) {
						// broadcast
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					} else {
						// broadcast
						Intent returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						returnIntent.putExtra(EXTRA_STATUS, status.name());
						returnIntent.putExtra(EXTRA_FILENAME_OUT, filename);
						broadcastManager.sendBroadcast(returnIntent);
						return; // from onHandleIntent
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; // from onHandleIntent
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so a setCurrentPlaylist call made during the expansion cannot
				// swap the playlist being expanded.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return; // from onHandleIntent
				}
				String originalPlaylistId = oldPlaylist.id;
				Playlist newPlaylist = null;
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Save the expanded playlist only if asked to and filename is not empty
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Because "".equals(null) is false, a missing filename passes this test when the
				// flag is set; savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveExpandedPlaylist = 
					!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that came before this point ends the request before any resource is
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// broadcast
					broadcastError(null, oldPlaylist.id);

				} else if (oldPlaylist != null) {
					final Resources resources = 
						this.getResources();
					if (resources != null) {
						expander =
							new Playlist.PlaylistExpander(
								oldPlaylist.id,
								oldPlaylist.name);
						if (expander != null) {
							String[] filesStringArray =
									resources.getStringArray(filesResId);
							String[] titlesStringArray =
									resources.getStringArray(titlesResId);
							String[] descriptionsStringArray =
									resources.getStringArray(descriptionsResId);
							String[] trackTypesStringArray =
									resources.getStringArray(trackTypesResId);
							// Carry these fields over from the old playlist
							expander.currentTrack = oldPlaylist.currentTrack;
							expander.shuffle = oldPlaylist.shuffle;
							expander.trackPosition = oldPlaylist.trackPosition;
							expander.repeat = oldPlaylist.repeat;
							newPlaylist =
								expander.expand(
										filesStringArray, titlesStringArray,
										descriptionsStringArray,
										trackTypesStringArray)
										.toPlaylist();
						}
					}
				}

				// An expander cancelled during expand() is reported as cancelled, whatever expand
				// returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// broadcast
					broadcastError(null, originalPlaylistId);

				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The old playlist leaves AudioService before the broadcast makes the new one
					// current.
					AudioService.removePlaylist(oldPlaylist);
					// broadcast
					broadcastPlaylistExpanded(newPlaylist);

					// Saving comes after the expansion broadcast, so the status moves EXPANDED,
					// SAVING, then SAVED or ERROR_SAVING.
					if(saveExpandedPlaylist) {
						savePlaylist(newPlaylist, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist oldPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist itself handles a null currentPlaylist or filename by reporting
				// ERROR_SAVING.
				savePlaylist(oldPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also leads to onDestroy, which cancels again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
	        new Intent(ACTION_LOAD, null, context,
				Audioplayer_1592133452_6ef2563c03_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a saved file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		return intent;
	}

	// A maximum age of zero or less accepts a saved playlist of any age
	private Playlist loadPlaylist(String filenameHere, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is taken before opening, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.open(this, filenameHere);
				// A cancelled or failed open returns null and leaves the status unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.savedTimeMillis;
					// A save time in the future (negative age) also counts as stale. With a
					// one-day limit, a file saved 90,000,000 ms ago gives age > 86,400,000, so the
					// status becomes STALE and nothing is read.
					if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// The loaded playlist is registered with AudioService before onHandleIntent
					// broadcasts it.
					AudioService.addPlaylist(playlist);
				}
				return playlist;
            } catch (FileNotFoundException fnfe) {
            	// FileNotFoundException is an IOException, so it must be caught first to get its
            	// own status.
            	errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
            	ioe.printStackTrace();
            	errorStatus = PlaylistStatus.ERROR_LOADING;
            }
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Replaces loader with a writer; while the status is SAVING, onDestroy leaves it running.
	 */
	private void savePlaylist(final Playlist playlist, final String filenameHere) {
		if (playlist != null && filenameHere != null && !"".equals(filenameHere)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return; // from savePlaylist
			}
			try {
				loader.write(this, filenameHere);
				setStatus(PlaylistStatus.SAVED);

				// broadcast
				broadcastPlaylistSaved(filenameHere);
				return; // from savePlaylist
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// broadcast
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameHere, null);
	}

	static Playlist currentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The field must be set before any broadcast, because the broadcast helpers copy status.name()
	 * from it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audioplayer_1592133452_6ef2563c03_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * commit writes synchronously, which is acceptable because status changes happen on the worker
	 * thread.
	 */
	private void writeStatus(String preferenceKeyName, final PlaylistStatus status) {
		SharedPreferences prefSettings =
			getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefSettings != null) {
			SharedPreferences.Editor prefEdit = prefSettings.edit();
			if (prefEdit != null) {
				prefEdit.putString(preferenceKeyName,status.name());
				// may block using commit
				prefEdit.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when known, so receivers must allow for either to be
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(BROADCAST_ERROR);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(EXTRA_STATUS, status.name());
		if  (filename != null) {
			returnIntent.putExtra(EXTRA_FILENAME_OUT, filename);
		}
		if  (playlistId != null) {
			returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(returnIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(EXTRA_FILENAME_OUT, filename);
		broadcastManager.sendBroadcast(returnIntent);
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filenameHere ) {
		// broadcast
		if (loadedPlaylist != null) {
			Intent returnIntent = new Intent();
			returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Setting currentPlaylist before sending lets receivers call currentPlaylist() and get
			// the playlist this broadcast announces.
			setCurrentPlaylist(loadedPlaylist);
			returnIntent.putExtra(EXTRA_FILENAME_OUT, filenameHere);
			returnIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(returnIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		// broadcast
		if (expandedPlaylist != null) {
			Intent returnIntent = new Intent();
			returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Makes the expanded playlist current before announcing it, as the load broadcast
			// does.
			setCurrentPlaylist(expandedPlaylist);
			returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(returnIntent);
		}
	}
}
