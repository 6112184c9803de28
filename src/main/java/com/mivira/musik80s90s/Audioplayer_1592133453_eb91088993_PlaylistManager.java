/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread,
 * with the intent's action choosing the branch in onHandleIntent. Each step records a status in a
 * volatile field and in private shared preferences, so other components can query progress through
 * the static readStatus helpers. Results and failures go out as local broadcasts carrying a
 * filename, a playlist id or a status name. A static current playlist, set by a successful load or
 * expansion, is the input of expansion and saving.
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

/**
 * Asynchronous background service for managing playlists. Loads, saves and expands playlists.
 *
 */

public class Audioplayer_1592133453_eb91088993_PlaylistManager extends IntentService
{
  //-----------------------------------------------------------------------------------

  private final static String CANCEL_ACTION                       = getActionPrefix() + "action.CANCEL";
  /**
   * onHandleIntent and onStartCommand compare actions with equals, so senders must use the full
   * prefixed string, as createLoadIntent does.
   */
  private static final String LOAD_ACTION                         = getActionPrefix() + "action.LOAD";
  private static final String SAVE_ACTION                         = getActionPrefix() + "action.SAVE";
  static final String EXPAND_ACTION                       = getActionPrefix() + "action.EXPAND";

  /**
   * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered with
   * this app's local manager get them.
   */
  public final static String  PLAYLIST_SAVED_BROADCAST            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public final static String  PLAYLIST_LOADED_BROADCAST           = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public final static String  PLAYLIST_NOT_LOADED_BROADCAST       = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public final static String  PLAYLIST_EXPANDED_BROADCAST         = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public final static String  ERROR_BROADCAST                     = getActionPrefix() + "broadcast.ERROR";

  public final static String  FILENAME_EXTRA                      = "com.mivira.musik80s90s.PlaylistManager.extra.FILENAME";
  public final static String  PLAYLIST_ID_EXTRA                   = "com.mivira.musik80s90s.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Zero or negative accepts a file of any age; when the extra is absent, the LOAD branch uses one
   * day.
   */
  public final static String  MAX_AGE_MILLISECS_EXTRA             = "com.mivira.musik80s90s.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public final static String  SAVE_AFTER_EXPANDING_EXTRA          = "com.mivira.musik80s90s.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Resource ids of four string arrays that are read together during expansion and passed to the
   * expander in files, titles, descriptions, types order.
   */
  public final static String  FILES_RES_ID_EXTRA                  = "com.mivira.musik80s90s.PlaylistManager.extra.FILES_RES_ID";
  public final static String  TITLES_RES_ID_EXTRA                 = "com.mivira.musik80s90s.PlaylistManager.extra.TITLES_RES_ID";
  public final static String  DESCRIPTIONS_RES_ID_EXTRA           = "com.mivira.musik80s90s.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public final static String  TRACK_TYPES_RES_ID_EXTRA            = "com.mivira.musik80s90s.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public final static String  STATUS_EXTRA                        = "com.mivira.musik80s90s.PlaylistManager.extra.STATUS";


  /**
   * Preferences file and key where setStatus persists the status name for readStatus.
   */
  private static final String MANAGER_PREFS                       = "com.mivira.musik80s90s.Audioplayer_1592133453_eb91088993.PlaylistManager";
  private static final String STATUS_PREF                         = "STATUS";

  /**
   * Static, so it is shared by every instance and the static accessors; it is replaced by
   * setCurrentPlaylist, a successful load or a successful expansion.
   */
  private static Playlist     currentPlaylist;


  //-----------------------------------------------------------------------------------

  private volatile boolean cancelled;

  /**
   * Holds the file reader during a load and the writer during a save, so marking it cancelled
   * affects whichever is in progress.
   */
  private volatile Playlist.PlaylistFile loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * broadcastError and the not-loaded broadcast read this field, so the status must be set before
   * broadcasting.
   */
  private volatile PlaylistStatus status                          = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager localBroadcastManager;


  //-----------------------------------------------------------------------------------

  public Audioplayer_1592133453_eb91088993_PlaylistManager()
  {
    super("Audioplayer_1592133453_eb91088993_PlaylistManager");
  }


  //-----------------------------------------------------------------------------------

  @SuppressWarnings("NullableProblems")
  @Override
  public void onDestroy()
  {
    // Cancel a pending or running load unless a save is in progress:
    if (status != PlaylistStatus.SAVING)
    {
      // savePlaylist reuses the loader field for writing, so it is only cancelled when no save is
      // in progress; a running expander is cancelled in every case.
      if (loader != null)
      {
        if (loader.isPending() || loader.isRunning())
        {
          loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
      {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  //-----------------------------------------------------------------------------------

  static Intent createLoadIntent(Context context, String playlistFilename)
  {
    // A max age of 0 makes loadPlaylist accept the file however old it is, unlike the one-day
    // default used when the extra is missing.
    Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audioplayer_1592133453_eb91088993_PlaylistManager.class);
    loadIntent.putExtra(FILENAME_EXTRA, playlistFilename);
    loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return loadIntent;
  }


  static void setCurrentPlaylist(Playlist newCurrentPlaylist)
  {
    currentPlaylist = newCurrentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    // These helpers read the persisted status rather than the field, so they work from any
    // component without holding this service.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }


  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }


  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(STATUS_PREF))
      {
        // Stored values come from name() in storeStatus, which valueOf maps back to the constant;
        // with no stored key the result stays UNKNOWN.
        status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  public static String getActionPrefix()
  {
    return "com.mivira.musik80s90s.Audioplayer_1592133453_eb91088993.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }


  //-----------------------------------------------------------------------------------

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The service's base context is attached only after construction, so the manager is fetched
    // here; every broadcast below depends on it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }


  //-----------------------------------------------------------------------------------
  // On-going commands to the service can be cancelled by receiving a CANCEL action. This
  // cancels the running loader and expander and stops the service.

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // This runs on the main thread, so it can flag cancellation while onHandleIntent is busy;
      // the cancel intent is still passed to super and queued, where onHandleIntent matches no
      // branch and ignores it.
      if (CANCEL_ACTION.equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        // stopSelf stops the service, leading to onDestroy; the cancelled flag is not cleared
        // again in this instance.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }


  //-----------------------------------------------------------------------------------

  @Override                                                  // Executed in the service's thread:
  protected void onHandleIntent(Intent intent)               // -------------------------------
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if (LOAD_ACTION.equals(action))
      {
        this.setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(FILENAME_EXTRA);

        // When the extra is absent the default is 24 × 60 × 60 × 1000 = 86,400,000 ms, written as
        // a long to match getLongExtra.
        long maxAgeMillisecs = intent.getLongExtra(
                MAX_AGE_MILLISECS_EXTRA,
                // By default the maximum age is one day:
                24 * 60 * 60 * 1000L);

        // A null or empty filename skips loading and reports ERROR_LOADING with the filename as
        // given.
        if (filename != null && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // The result is discarded if cancellation was flagged by onStartCommand or seen by the
          // loader or expander, even when a playlist was read.
          if (!(cancelled ||
                  ((loader != null && loader.isCancelled())
                          ||
                          (expander != null && expander.isCancelled()))))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                // Create the corresponding broadcast:
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a successfully loaded playlist replaces the shared current playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                // Send the broadcast:
                localBroadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              // Broadcast that no playlist was loaded:
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING, or still LOADING when the loader failed without throwing.
              broadcastIntent.putExtra(STATUS_EXTRA, status.name());
              broadcastIntent.putExtra(FILENAME_EXTRA, filename);

              // Send the broadcast:
              localBroadcastManager.sendBroadcast(broadcastIntent);

            }
          }
          else
          {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
          }
        }
        else
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        }
      }
      else if (EXPAND_ACTION.equals(action))
      {
        this.setStatus(PlaylistStatus.EXPANDING);
        Playlist updatedPlaylist = null;
        // Local snapshot, so a concurrent setCurrentPlaylist does not change which playlist is
        // expanded and later removed.
        Playlist expandingPlaylist = currentPlaylist;
        if (expandingPlaylist != null)
        {
          String currentPlaylistId = expandingPlaylist.id;

          int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
          int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
          int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
          int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
          String filenameToSave = intent.getStringExtra(FILENAME_EXTRA);
          // A null filename passes the empty check, so with the boolean extra set savePlaylist
          // runs and reports ERROR_SAVING; an empty filename turns saving off.
          boolean saveExpansion = !"".equals(filenameToSave) &&
                  intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

          if (cancelled)
          {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, expandingPlaylist.id);
          }
          else
          {
            if (expandingPlaylist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // Kept in the field so onStartCommand and onDestroy can cancel it while expand()
                // runs.
                this.expander =
                        new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
                if (this.expander != null)
                {
                  // Each array comes from the id in the intent; an id left at the default 0 is
                  // passed to getStringArray as is.
                  String[] fileNames = resources.getStringArray(filesResId);
                  String[] fileTitles = resources.getStringArray(titlesResId);
                  String[] fileDescriptions = resources.getStringArray(descriptionsResId);
                  String[] fileTypes = resources.getStringArray(trackTypesResId);

                  // The expanded playlist keeps the original's title, image, description and
                  // category.
                  expander.title = expandingPlaylist.title;
                  expander.imageUrl = expandingPlaylist.imageUrl;
                  expander.description = expandingPlaylist.description;
                  expander.category = expandingPlaylist.category;

                  updatedPlaylist = expander.expand(fileNames, fileTitles, fileDescriptions, fileTypes).toPlaylist();
                }
              }
            }
          }

          // Cancellation seen by the expander overrides any result; the error names the playlist
          // that was being expanded.
          if (this.expander != null && this.expander.isCancelled())
          {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, currentPlaylistId);
          }
          else
          {
            if (updatedPlaylist != null)
            {
              this.setStatus(PlaylistStatus.EXPANDED);

              // The unexpanded playlist is removed from AudioService before the expanded one
              // becomes current.
              AudioService.removePlaylist(expandingPlaylist);

              if (updatedPlaylist != null)
              {
                // Create the corresponding broadcast:
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = updatedPlaylist;
                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, updatedPlaylist.id);

                // Send the broadcast:
                localBroadcastManager.sendBroadcast(broadcastIntent);
              }
              // Saving follows the expanded broadcast, so the status moves on from EXPANDED to
              // SAVED or ERROR_SAVING afterwards.
              if (saveExpansion)
              {
                this.savePlaylist(updatedPlaylist, filenameToSave);
              }
            }
            else if (!cancelled)
            {
              this.setStatus(PlaylistStatus.ERROR_EXPANDING);
              this.broadcastError(null, currentPlaylistId);
            }
          }
        }
        else
        {
          // Nothing to expand, so the error carries neither filename nor id.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      }
      else if (SAVE_ACTION.equals(action))
      {
        this.setStatus(PlaylistStatus.SAVING);
        // SAVE writes the shared current playlist; savePlaylist reports ERROR_SAVING when it is
        // null or the filename is empty.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        this.savePlaylist(playlist, filename);
      }
    }
  }


  //-----------------------------------------------------------------------------------

  @SuppressWarnings("SameParameterValue")
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
  {
    Playlist result = null;

    // Stored in the field before opening so onStartCommand and onDestroy can cancel it mid-load.
    loader = new Playlist.PlaylistFile();
    if (loader != null)
    {
      try
      {
        // Time at the start of opening the file:
        long start = System.currentTimeMillis();

        // Open playlist file:
        loader.open(this, playlistFilename);

        // Only continue if the loader was neither cancelled nor failed:
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long age = start - loader.savedTimeMillis;
          // && binds tighter than ||: a non-positive max age accepts anything, otherwise the age
          // must lie in 0..max inclusive. Example: max 86,400,000 and a file saved two hours
          // earlier gives age 7,200,000, so it is read; a savedTimeMillis later than start gives a
          // negative age and STALE.
          if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs)
          {
            // Read the playlist from the file:
            result = this.loader.read(this);
            this.setStatus(PlaylistStatus.FRESH);
            // Hand the loaded playlist to the audio service:
            AudioService.addPlaylist(result);
          }
          else
          {
            this.setStatus(PlaylistStatus.STALE);
          }
        }

      }
      catch (FileNotFoundException e)
      {
        // Caught before IOException because it is a subclass; a missing file gets its own
        // NOT_FOUND status.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the loader field, which is why onDestroy leaves it alone while SAVING.
      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning skips the shared failure path below, which any invalid argument or IOException
        // reaches.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // commit writes synchronously on the worker thread, so readStatus elsewhere sees the new value
    // once this returns.
    storeStatus(STATUS_PREF, status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences sharepref = getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
    if (sharepref != null)
    {
      SharedPreferences.Editor sharePrefEditor = sharepref.edit();
      if (sharePrefEditor != null)
      {
        sharePrefEditor.putString(key, status.name());
        sharePrefEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR_BROADCAST);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field, so callers set the status first; filename and id are added only when
    // non-null.
    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(FILENAME_EXTRA, filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }
}
