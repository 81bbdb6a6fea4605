package com.selbetro.campursari.mp3.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand instead, because a queued intent would wait behind the work it is meant to
 * stop.
 */
public class Audio217085_PlaylistManager extends IntentService
{

   /**
    * Static so the playlist outlives this service instance. The static getters read it without a
    * running service.
    */
   private static Playlist currentPlaylist;
   private volatile Playlist.Loader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile boolean cancelled;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Each change is also written to shared preferences, so readStatus can answer from any
    * ContextWrapper.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio217085_PlaylistManager()
   {
      super("Audio217085_PlaylistManager");
   }

   /**
    * A max age of 0 accepts a saved playlist of any age. Without the extra, onHandleIntent falls
    * back to 86400000 ms (24 h).
    */
   static Intent createLoadIntent(Context paramContext, String paramString)
   {
      Intent localIntent = new Intent("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.LOAD", null, paramContext, Audio217085_PlaylistManager.class);
      localIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", paramString);
      localIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return localIntent;
   }

   public static String getActionPrefix()
   {
      return "com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * These checks read the persisted status rather than the field, so they work without a bound
    * service instance.
    */
   static boolean isExpanding(ContextWrapper paramContextWrapper)
   {
      return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
   {
      PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
      if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING))
         return true;
      return false;
   }

   static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
   {
      PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
      if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING))
         return true;
      return false;
   }

   /**
    * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status set
    * here tells callers which case it was.
    */
   private Playlist loadPlaylist(String paramString, long paramLong)
   {
      loader = new Playlist.Loader();
      Playlist localPlaylist = null;
      if (loader != null)
         try
         {
            // The time is taken before loading, so a slow load does not add to the measured age.
            long l = System.currentTimeMillis();
            loader.open(this, paramString);
            if ((!loader.isCancelled()) && (!loader.hasFailed()))
            {
               // For example, a file saved 90000 ms ago with a max age of 60000 ms is STALE. A
               // timestamp later than now also counts as stale.
               long age = l - loader.timestamp;
               // a non-positive maximum age accepts any saved playlist
               if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
                  setStatus(PlaylistStatus.STALE);
               else
               {
                  // The playlist is read only after the age check passes.
                  localPlaylist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(localPlaylist);
               }
            }
            return localPlaylist;
         }
         catch (FileNotFoundException localFileNotFoundException)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
            return localPlaylist;
         }
         catch (IOException localIOException)
         {
            localIOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return localPlaylist;
         }
      return localPlaylist;
   }

   /**
    * The stored string must be a PlaylistStatus name, since valueOf throws on anything else.
    * Without a stored value the result is UNKNOWN.
    */
   static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
   {
      PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager", 0);
      if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
         return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return localPlaylistStatus;
   }

   private void savePlaylist(Playlist paramPlaylist, String paramString)
   {
      // A null playlist, or a null or empty file name, skips saving and ends in ERROR_SAVING with
      // an error broadcast.
      if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.Loader(paramPlaylist);
         if (loader == null)
            return;
         try
         {
            loader.save(this, paramString);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(paramString);
            return;
         }
         catch (IOException localIOException)
         {
            // After an IOException, control falls through to the ERROR_SAVING path below.
            localIOException.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
   }

   static void setCurrentPlaylist(Playlist paramPlaylist)
   {
      currentPlaylist = paramPlaylist;
   }

   /**
    * Updates the field first, because broadcasts read status for their STATUS extra.
    */
   private void setStatus(PlaylistStatus paramPlaylistStatus)
   {
      status = paramPlaylistStatus;
      saveStatusPref("STATUS", paramPlaylistStatus);
   }

   private void saveStatusPref(String paramString, PlaylistStatus paramPlaylistStatus)
   {
      SharedPreferences localSharedPreferences = getSharedPreferences("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager", 0);
      if (localSharedPreferences != null)
      {
         SharedPreferences.Editor localEditor = localSharedPreferences.edit();
         if (localEditor != null)
         {
            localEditor.putString(paramString, paramPlaylistStatus.name());
            // commit writes synchronously, so readStatus sees the new value before any following
            // broadcast goes out.
            localEditor.commit();
         }
      }
   }

   /**
    * Sends the current status, so setStatus must be called before this.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent localIntent = new Intent();
      localIntent.setAction("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.ERROR");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.STATUS", status.name());
      if (fileName != null)
         localIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", fileName);
      if (playlistId != null)
         localIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcastManager.sendBroadcast(localIntent);
   }

   private void broadcastPlaylistSaved(String paramString)
   {
      Intent localIntent = new Intent();
      localIntent.setAction("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", paramString);
      broadcastManager.sendBroadcast(localIntent);
   }

   public void onCreate()
   {
      super.onCreate();
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy()
   {
      // A loader is not cancelled while status is SAVING, so a save in progress is left to finish.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving())))
         loader.state = Playlist.Loader.LoadState.CANCELLED;
      if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
         expander.cancel();
      super.onDestroy();
   }

   protected void onHandleIntent(Intent paramIntent)
   {
      if (paramIntent != null)
      {
         String str = paramIntent.getAction();
         if ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.LOAD".equals(str))
         {
            // Set before validating the file name, so even a rejected request passes through
            // LOADING.
            setStatus(PlaylistStatus.LOADING);
            String fileName = paramIntent.getStringExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME");
            long l = paramIntent.getLongExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName != null) && (!"".equals(fileName)))
            {
               Playlist loadedPlaylist = loadPlaylist(fileName, l);
               // Any cancel of the service flag, the loader or the expander turns the result into
               // CANCELLED_LOADING, even if a playlist was read.
               if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
               {
                  if (loadedPlaylist != null)
                  {
                     if (loadedPlaylist != null)
                     {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before broadcasting, so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                     }
                     return;
                  }
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                  // ERROR_LOADING.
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
         else if ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.EXPAND".equals(str))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist kept from an earlier LOAD or setCurrentPlaylist. With
            // none, it ends in ERROR_EXPANDING.
            Playlist sourcePlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (sourcePlaylist != null)
            {
               String playlistId = sourcePlaylist.id;
               // All four resource ids must be sent. The default 0 is not a valid array resource,
               // and getStringArray would throw.
               int i = paramIntent.getIntExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
               int j = paramIntent.getIntExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
               int k = paramIntent.getIntExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int m = paramIntent.getIntExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = paramIntent.getStringExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME");
               boolean bool = false;
               // A null file name still reads the save flag. savePlaylist then rejects the null
               // name with ERROR_SAVING.
               if (!"".equals(fileName))
                  bool = paramIntent.getBooleanExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.id);
                  return;
               }
               else if (sourcePlaylist != null)
               {
                  Resources localResources = getResources();
                  if (localResources != null)
                  {
                     expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                     if (expander != null)
                     {
                        String[] files = localResources.getStringArray(i);
                        String[] titles = localResources.getStringArray(j);
                        String[] descriptions = localResources.getStringArray(k);
                        String[] trackTypes = localResources.getStringArray(m);
                        Playlist.PlaylistBuilder localPlaylistBuilder = expander;
                        localPlaylistBuilder.baseUrl = sourcePlaylist.baseUrl;
                        localPlaylistBuilder.source = sourcePlaylist.source;
                        localPlaylistBuilder.mediaType = sourcePlaylist.mediaType;
                        localPlaylistBuilder.order = sourcePlaylist.order;
                        expandedPlaylist = localPlaylistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // This is checked after build, so a cancel that arrives during expansion wins over
               // the built result.
               if ((expander != null) && (expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if (expandedPlaylist != null)
                  {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     // Replaced before broadcasting, so receivers see the expanded playlist.
                     currentPlaylist = expandedPlaylist;
                     expandedIntent.putExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     broadcastManager.sendBroadcast(expandedIntent);
                  }
                  // Runs only after the EXPANDED broadcast, so listeners learn of the expansion
                  // before the save outcome.
                  if (bool)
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
         else if ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.SAVE".equals(str))
         {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.FILENAME"));
         }
         else
         {
            boolean bool = "com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.CANCEL".equals(str);
         }
      }
   }

   public int onStartCommand(Intent paramIntent, int flags, int startId)
   {
      // Runs on the main thread, while onHandleIntent may be busy. The flag stays set for the rest
      // of this instance's life.
      if ((paramIntent != null) && ("com.selbetro.campursari.mp3.terbaru.Audio217085.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
      {
         cancelled = true;
         if (loader != null)
            loader.state = Playlist.Loader.LoadState.CANCELLED;
         if (expander != null)
            expander.cancel();
         stopSelf();
      }
      // The CANCEL intent is still queued. onHandleIntent does nothing with it.
      return super.onStartCommand(paramIntent, flags, startId);
   }
}
