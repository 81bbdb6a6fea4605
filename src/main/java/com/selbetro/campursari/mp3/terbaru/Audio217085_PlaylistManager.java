/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, choosing the work
 * by the LOAD, EXPAND or SAVE action of each intent. One playlist is kept in a static field that
 * callers reach through getCurrentPlaylist and setCurrentPlaylist. LOAD replaces it with a
 * playlist read from a file. EXPAND replaces it with a copy built from four string-array resources
 * and can then save it. Every step records a PlaylistStatus in a field and in private
 * SharedPreferences, so static readers such as readStatus can see progress, and reports its
 * outcome as a local broadcast. A CANCEL intent is caught on the main thread in onStartCommand,
 * which flags the active loader and builder and stops the service.
 */
package com.selbetro.campursari.mp3.terbaru;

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

public class Audio217085_PlaylistManager extends IntentService
{

   /**
    * Static, so it outlives any one service instance. LOAD and EXPAND replace it, and SAVE and
    * EXPAND read it.
    */
   private static Playlist currentPlaylist;
   /**
    * These three fields are volatile because onStartCommand and onDestroy write them on the main
    * thread while onHandleIntent reads them on the worker thread.
    */
   private volatile Playlist.Loader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * The status this instance set last. It supplies the STATUS extra of error and not-loaded
    * broadcasts, and its persisted copy is what readStatus returns.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio217085_PlaylistManager()
   {
      super("Audio217085_PlaylistManager");
   }

   /**
    * A max age of 0 accepts a saved playlist of any age. Without the extra, onHandleIntent falls
    * back to a day.
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      // The action uses the getActionPrefix prefix, but the extra keys use a prefix without the
      // Audio217085 segment, so getActionPrefix cannot build them.
      Intent intent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.LOAD", null, context, Audio217085_PlaylistManager.class);
      intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * The prefix shared by every action and broadcast name here. Receivers can append
    * "broadcast.PLAYLIST_LOADED" and the like to match them.
    */
   public static String getActionPrefix()
   {
      return "com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Reads the persisted status rather than a field, so it answers without a running service and
    * reflects the last status committed by any instance.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus storedStatus = readStatus(contextWrapper);
      if ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING))
         return true;
      return false;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus storedStatus = readStatus(contextWrapper);
      if ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING))
         return true;
      return false;
   }

   /**
    * The new loader is stored in a field so that a CANCEL arriving mid-load can mark it. The
    * result is null for cancellation, failure, a stale file, a missing file or an I/O error. In
    * the cancelled or failed case the status is left as the caller set it.
    */
   private Playlist loadPlaylist(String fileName, long maxAge)
   {
      loader = new Playlist.Loader();
      Playlist playlist = null;
      if (loader != null)
         try
         {
            long now = System.currentTimeMillis();
            loader.open(this, fileName);
            if ((!loader.isCancelled()) && (!loader.hasFailed()))
            {
               // For example, a file saved 90000 ms ago with a max age of 60000 ms is STALE. A
               // timestamp later than now also counts as stale.
               long age = now - loader.timestamp;
               // a non-positive maximum age accepts any saved playlist
               if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
                  setStatus(PlaylistStatus.STALE);
               else
               {
                  // The file is read only after it passes the age check. AudioService is told
                  // before onHandleIntent replaces currentPlaylist and sends PLAYLIST_LOADED.
                  playlist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            return playlist;
         }
         catch (FileNotFoundException e)
         {
            // This handler must come before the IOException handler because FileNotFoundException
            // is a subclass of IOException. Otherwise a missing file would be reported as
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
         }
      return playlist;
   }

   /**
    * When the key is absent the result is UNKNOWN. Values are written only by saveStatusPref using
    * name(), so valueOf maps them back to the same constant.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager", MODE_PRIVATE);
      if ((prefs != null) && (prefs.contains("STATUS")))
         return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return storedStatus;
   }

   /**
    * A null playlist or a null or empty file name is rejected with ERROR_SAVING. The loader field
    * is replaced with a saving loader, so onDestroy and CANCEL act on the save, not an earlier
    * load.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.Loader(playlist);
         if (loader == null)
            return;
         try
         {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      // Reached for invalid input and also after an IOException, because the catch falls through
      // to this point.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Both copies are needed: the field feeds the broadcasts of this instance, and the preference
    * feeds the static status queries.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      saveStatusPref("STATUS", newStatus);
   }

   private void saveStatusPref(String key, PlaylistStatus newStatus)
   {
      SharedPreferences prefs = getSharedPreferences("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, newStatus.name());
            // commit writes synchronously. The status is therefore stored before the next step
            // runs, which is acceptable because every caller runs on the worker thread.
            editor.commit();
         }
      }
   }

   /**
    * The STATUS extra is taken from the current status, so callers set the failure status before
    * calling. The file name and playlist id extras are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.STATUS", status.name());
      if (fileName != null)
         intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", fileName);
      if (playlistId != null)
         intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String fileName)
   {
      Intent intent = new Intent();
      intent.setAction("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(intent);
   }

   public void onCreate()
   {
      super.onCreate();
      // Created here so it exists before any onHandleIntent call sends a broadcast.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy()
   {
      // A loader is flagged only while status is not SAVING, so a save in progress is left to
      // finish while a load is marked cancelled.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving())))
         loader.state = Playlist.Loader.LoadState.CANCELLED;
      if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
         expander.cancel();
      super.onDestroy();
   }

   /**
    * IntentService calls this on its worker thread, one intent at a time. Actions other than LOAD,
    * EXPAND and SAVE, including CANCEL, match no branch and do nothing.
    */
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day. createLoadIntent always passes 0, which
            // accepts a saved playlist of any age.
            long maxAge = intent.getLongExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if ((fileName != null) && (!"".equals(fileName)))
            {
               Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
               // Three cancellation sources are checked: the instance-wide flag set by CANCEL, the
               // loader used here, and any builder left from an earlier EXPAND in this instance.
               if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
               {
                  if (loadedPlaylist != null)
                  {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // Assigned before the broadcast so receivers calling getCurrentPlaylist
                     // already see the loaded playlist.
                     currentPlaylist = loadedPlaylist;
                     loadedIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                     broadcastManager.sendBroadcast(loadedIntent);
                     return;
                  }
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  // Carries the reason loadPlaylist left behind, for example STALE or NOT_FOUND.
                  notLoadedIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.STATUS", status.name());
                  notLoadedIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", fileName);
                  broadcastManager.sendBroadcast(notLoadedIntent);
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
         }
         else if ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // A snapshot of the static field, so a concurrent setCurrentPlaylist does not change
            // the source partway through.
            Playlist sourcePlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (sourcePlaylist != null)
            {
               String playlistId = sourcePlaylist.id;
               // Each missing resource-id extra yields 0, which getStringArray cannot resolve, so
               // all four extras must be supplied.
               int filesResId = intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A null name passes this test, so the save flag is still read. savePlaylist then
               // rejects the null name with ERROR_SAVING.
               if (!"".equals(fileName))
                  saveAfterExpanding = intent.getBooleanExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               // Once CANCEL has set this flag it is never cleared, so every later LOAD or EXPAND
               // handled by the same instance reports cancellation.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.id);
                  return;
               }
               else if (sourcePlaylist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // Stored in the field before building so CANCEL can call cancel() on it. The
                     // source's id, name and metadata are copied, and the tracks come from the
                     // resource arrays.
                     expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.baseUrl = sourcePlaylist.baseUrl;
                        expander.source = sourcePlaylist.source;
                        expander.mediaType = sourcePlaylist.mediaType;
                        expander.order = sourcePlaylist.order;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // A cancelled builder takes precedence even if it produced a playlist, so the
               // result is dropped and currentPlaylist stays unchanged.
               if ((expander != null) && (expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  // The order is: EXPANDED, AudioService notified, currentPlaylist replaced,
                  // broadcast sent, then an optional save. After a save, the stored status becomes
                  // SAVED or ERROR_SAVING rather than EXPANDED.
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  currentPlaylist = expandedPlaylist;
                  expandedIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  broadcastManager.sendBroadcast(expandedIntent);
                  if (saveAfterExpanding)
                     savePlaylist(expandedPlaylist, fileName);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.SAVE".equals(action))
         {
            // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME"));
         }
      }
   }

   /**
    * Runs on the main thread before an intent is queued, so a CANCEL can reach work already
    * running on the worker thread. The CANCEL intent is still passed to super.
    */
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if ((intent != null) && ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.CANCEL".equals(intent.getAction())))
      {
         cancelled = true;
         if (loader != null)
            loader.state = Playlist.Loader.LoadState.CANCELLED;
         if (expander != null)
            expander.cancel();
         // Stopping the service leads to onDestroy, which also cancels a builder that is still
         // pending.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
