/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * driven by intents whose action names start with ACTION_PREFIX and whose extras start with
 * EXTRA_PREFIX. A LOAD reads a playlist file through Playlist.Loader and can reject it as stale.
 * An EXPAND rebuilds the shared currentPlaylist from string-array resources with
 * Playlist.PlaylistBuilder and can then save it, and a SAVE writes currentPlaylist to a file. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, so the static query
 * methods can read it from any ContextWrapper, and results go out as LocalBroadcastManager
 * broadcasts. A CANCEL is handled in onStartCommand on the main thread, where it sets volatile
 * flags that the busy worker checks.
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

/**
 * IntentService stops itself once its queue is empty, so loader, expander and cancelled belong to
 * one run of queued work.
 */
public class Audio217091_PlaylistManager extends IntentService
{
   
   //================================================================
   //  INSTANCE VARIABLES
   //================================================================
   
   private   volatile Playlist.Loader         loader;
   
   /**
    * Like loader above, the builder of the running EXPAND is kept in a volatile field so
    * onStartCommand and onDestroy, on the main thread, can cancel work the worker thread is doing.
    */
   private   volatile Playlist.PlaylistBuilder expander;
   
   /**
    * Set by a CANCEL intent; onHandleIntent checks it after a load and before an expansion starts.
    */
   private   volatile boolean                cancelled;
   
   /**
    * In-memory copy of the last status given to setStatus; onDestroy and the broadcasts read it,
    * while other components read the persisted copy through readStatus.
    */
   private   volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;

   /**
    * Obtained in onCreate, which runs before any intent is handled, so the broadcast helpers use
    * it without a null check.
    */
   private   LocalBroadcastManager           broadcastManager;
   
   
   
   
   //================================================================
   //  STATIC VARIABLES
   //================================================================
   
   private   static  Playlist                currentPlaylist;
   
   
   
   
   //================================================================
   //  CONSTRUCTION AND INITIALIZATION
   //================================================================
   
   //----------------------------------------------------------------
   public Audio217091_PlaylistManager()
   {
      // The name labels the worker thread that IntentService creates to run onHandleIntent.
      super( "Audio217091_PlaylistManager" );
   }


   //----------------------------------------------------------------
   static Intent createLoadIntent( Context context, String filename )
   {
      // Builds an explicit intent that starts this service with the LOAD action.
      Intent intent = new Intent( ACTION_PREFIX + "action.LOAD",
                                  null,
                                  context,
                                  Audio217091_PlaylistManager.class     );
      intent.putExtra( EXTRA_PREFIX + "FILENAME",
                       filename                                       );
      // A max age of 0 turns off the staleness test in loadPlaylist, which applies only when
      // maxAge > 0, so a file of any age is read.
      intent.putExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                       0L );
      return intent;
   }
   
   
   
   
   //================================================================
   //  ACCESSORS
   //================================================================


   //----------------------------------------------------------------
   public static String getActionPrefix()
   {
      // Lets other classes form the full action names that this class builds by appending to the
      // prefix.
      return ACTION_PREFIX;
   }

   
   //----------------------------------------------------------------
   static Playlist getCurrentPlaylist()
   {
      // Static, so it outlives each service instance; it is replaced by setCurrentPlaylist and
      // after each successful load or expansion, and it is the input to EXPAND and SAVE.
      return currentPlaylist;
   }
   
   
   
   
   //================================================================
   //  METHODS
   //================================================================
   
   //----------------------------------------------------------------
   private Playlist loadPlaylist( String filename, long maxAge )
   {
      // Stays null unless the body is read, so a stale header, a missing file, an I/O error or a
      // cancelled or failed header read all return null.
      Playlist result = null;

      // Stored in the field before opening so that a CANCEL arriving meanwhile marks this loader
      // as cancelled.
      loader = new Playlist.Loader();

      if ( loader != null )
      {
         try
         {
            // The clock is read before open, so time spent reading the header does not count
            // toward the age.
            long now = System.currentTimeMillis();

            loader.open( this, filename );

            // a cancelled or failed header read leaves the status unchanged
            if ( (! loader.isCancelled())  &&
                 (! loader.hasFailed()) )
            {
               // For example, with now = 10,000, timestamp = 4,000 and maxAge = 5,000, age is
               // 6,000, which is over 5,000, so the playlist is STALE; a timestamp later than now
               // gives a negative age, which also counts as stale.
               long age = now - loader.timestamp;

               if ( (maxAge > 0)  &&
                    ( (age < 0)   ||
                      (age > maxAge) ) )
               {
                  setStatus( PlaylistStatus.STALE );
               }
               else
               {
                  // The body is read only here; the status becomes FRESH and AudioService is given
                  // the playlist before it is returned.
                  result = loader.read( this );

                  setStatus( PlaylistStatus.FRESH );
                  AudioService.onPlaylistLoaded( result );
               }
            }
         }
         catch ( FileNotFoundException e )
         {
            // FileNotFoundException is caught before the more general IOException, so a missing
            // file is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus( PlaylistStatus.NOT_FOUND );
         }
         catch ( IOException e )
         {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }

      return result;
   }
   
   
   //----------------------------------------------------------------
   private void savePlaylist( Playlist p, String filename )
   {
      // Becomes true only once save returns without throwing; an IOException leaves it false,
      // which leads to ERROR_SAVING and an error broadcast.
      boolean success = false;
      
      // A null playlist or a null or empty filename skips writing and reports ERROR_SAVING at
      // once.
      if ( (p != null)  &&
           (filename != null)  &&
           (! "".equals( filename )) )
      {
         setStatus( PlaylistStatus.SAVING );
         
         // The new loader replaces the field so a CANCEL acts on this save; onDestroy leaves it
         // alone while the status is SAVING.
         loader = new Playlist.Loader( p );

         if ( loader != null )
         {
            try
            {
               loader.save( this, filename );
   
               success = true;
               // The status is stored before the broadcast, so a receiver that calls readStatus
               // sees SAVED.
               setStatus( PlaylistStatus.SAVED );
               broadcastPlaylistSaved( filename );
            }
            catch ( IOException e )
            {
               e.printStackTrace();
            }
         }
         
         if ( ! success )
         {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
         }
      }
      else
      {
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( filename, null );
      }
   }
   
   
   //----------------------------------------------------------------
   private void setStatus( PlaylistStatus newStatus )
   {
      // Every status change goes through here so the field and the stored preference stay in step.
      status = newStatus;
      persistStatus( PERSISTENT_STATUS_KEY, status );
   }
   
   
   //----------------------------------------------------------------
   static boolean isLoadingOrExpanding( ContextWrapper context )
   {
      // These static queries read the persisted status, so they need only a ContextWrapper, not a
      // running instance of this service.
      PlaylistStatus status = readStatus( context );
      return (status == PlaylistStatus.LOADING)  ||
             (status == PlaylistStatus.EXPANDING);
   }
   
   
   //----------------------------------------------------------------
   static boolean isExpanding( ContextWrapper context )
   {
      PlaylistStatus status = readStatus( context );
      return (status == PlaylistStatus.EXPANDING);
   }
   
   
   //----------------------------------------------------------------
   static boolean isSavingOrExpanding( ContextWrapper context )
   {
      PlaylistStatus status = readStatus( context );
      return (status == PlaylistStatus.SAVING)  ||
             (status == PlaylistStatus.EXPANDING);
   }
   
   
   //----------------------------------------------------------------
   static void setCurrentPlaylist( Playlist p )
   {
      // Chooses the playlist that the next EXPAND or SAVE works on.
      currentPlaylist = p;
   }
   
   
   //----------------------------------------------------------------
   static PlaylistStatus readStatus( ContextWrapper ctxt )
   {
      // UNKNOWN is returned when no status has been stored yet.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs =
         ctxt.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
      
      if ( (prefs != null)  &&
           prefs.contains( PERSISTENT_STATUS_KEY ) )
      {
         status = PlaylistStatus.valueOf(
                     prefs.getString( PERSISTENT_STATUS_KEY,
                                      PlaylistStatus.UNKNOWN.name() ) );
      }
      
      return status;
   }
   
   
   //----------------------------------------------------------------
   private void persistStatus( String key, PlaylistStatus value )
   {
      SharedPreferences prefs =
         getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
      
      if ( prefs != null )
      {
         SharedPreferences.Editor editor = prefs.edit();
         
         if ( editor != null )
         {
            editor.putString( key, value.name() );
            // commit writes synchronously, so the new status is stored before setStatus returns
            // and before any broadcast that follows it.
            editor.commit();
         }
      }
   }
   
   
   //----------------------------------------------------------------
   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance( this );
   }


   //----------------------------------------------------------------
   @Override
   public int onStartCommand( Intent intent,
                              int    flags,
                              int    startId )
   {
      // Runs on the main thread as each intent arrives, so a CANCEL can act while onHandleIntent
      // is still busy on the worker thread.
      if ( intent != null )
      {
         String action = intent.getAction();
         
         if ( (action != null)  &&
              (ACTION_PREFIX + "action.CANCEL").equals( action ) )
         {
            cancelled = true;
            
            if ( loader != null )
            {
               // Setting the loader's state is how a running load or save is told to stop;
               // loadPlaylist sees it through isCancelled.
               loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
            
            if ( expander != null )
            {
               expander.cancel();
            }
            
            // The CANCEL intent is still passed to super below, so it also reaches onHandleIntent,
            // which does nothing with it.
            stopSelf();
         }
      }
      
      // Passing each intent on keeps IntentService's queueing of work for onHandleIntent.
      return super.onStartCommand( intent, flags, startId );
   }


   //----------------------------------------------------------------
   @Override
   public void onDestroy()
   {
      // While the status is SAVING the loader is not cancelled here; otherwise a load or save
      // still running is marked cancelled.
      if ( status != PlaylistStatus.SAVING )
      {
         if ( (loader != null)  &&
              (loader.isLoading()  ||  loader.isSaving()) )
         {
            loader.state = Playlist.Loader.LoadState.CANCELLED;
         }
      }
      
      if ( expander != null )
      {
         // Only a builder that has not finished is cancelled.
         if ( expander.isPending()  ||  expander.isRunning() )
         {
            expander.cancel();
         }
      }
      
      super.onDestroy();
   }
   
   
   //----------------------------------------------------------------
   @Override
   protected void onHandleIntent( Intent intent )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();
   
         if ( (intent != null)  &&
              (ACTION_PREFIX + "action.LOAD").equals( action ) )
         {
            // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
            setStatus( PlaylistStatus.LOADING );
            
            final String filename =
                  intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
         
            // Without the extra, the default max age is a day.
            final long maxAge =
               intent.getLongExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                                    DateUtils.DAY_IN_MILLIS );
         
            // An absent or empty filename fails before any loader is made.
            if ( (filename == null)  ||  "".equals( filename ) )
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( filename, null );
            }
            else
            {
               Playlist p = loadPlaylist( filename, maxAge );

               // Cancellation wins over the load result: if the flag, the loader or the builder
               // reports it, CANCELLED_LOADING is sent even if a playlist was read.
               if ( cancelled  ||
                    (loader != null)  &&  loader.isCancelled()  ||
                    (expander != null)  &&  expander.isCancelled() )
               {
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( filename, null );
               }
               else
               {
                  if ( p != null )
                  {
                     // broadcastPlaylistLoaded also makes p the currentPlaylist used by later
                     // EXPAND and SAVE requests.
                     broadcastPlaylistLoaded( p, filename );
                  }
                  else
                  {
                     // The not-loaded broadcast carries the status loadPlaylist left, such as
                     // STALE, NOT_FOUND or ERROR_LOADING; after a failed header read it is still
                     // LOADING.
                     broadcastPlaylistNotLoaded( filename );
                  }
               }
            }
         }
         else if ( (ACTION_PREFIX + "action.EXPAND").equals( action ) )
         {
            setStatus( PlaylistStatus.EXPANDING );
            // EXPAND works on whatever playlist is current when it runs; its id is kept so error
            // broadcasts can name it.
            Playlist unexpandedPlaylist = currentPlaylist;
            
            if ( unexpandedPlaylist != null )
            {
               String unexpandedId = unexpandedPlaylist.id;
               // Each of the four extras is a string-array resource id; together they give the
               // file names, titles, descriptions and track types passed to addTracks.
               int filesResId =
                     intent.getIntExtra( EXTRA_PREFIX + "FILES_RES_ID",
                                         0 );
               int titlesResId =
                     intent.getIntExtra( EXTRA_PREFIX + "TITLES_RES_ID",
                                         0 );
               int descriptionsResId =
                     intent.getIntExtra( EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                                         0 );
               int trackTypesResId =
                     intent.getIntExtra( EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                                         0 );
               String outputFilename =
                     intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
               // A null outputFilename is not equal to "", so saving then depends only on the
               // boolean extra and savePlaylist reports ERROR_SAVING; an empty name turns saving
               // off.
               boolean saveAfterLoading =
                  (! "".equals( outputFilename ))  &&
                  intent.getBooleanExtra( EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
                                          false );
               Playlist expandedPlaylist = null;
               
               // A CANCEL already received stops the expansion before any resource is read.
               if ( cancelled )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, unexpandedPlaylist.id );
                  return;
               }
               else
               {
                  Resources res = getResources();
                  
                  if ( res != null )
                  {
                     // The builder starts from the unexpanded playlist's id and name, and the
                     // fields set below copy its description, info, creator and notes, so only the
                     // tracks come from the resources.
                     expander = new Playlist.PlaylistBuilder( unexpandedPlaylist.id,
                                                              unexpandedPlaylist.name );
                     
                     if ( expander != null )
                     {
                        String[] filenames = res.getStringArray( filesResId );
                        String[] titles = res.getStringArray( titlesResId );
                        String[] descriptions = res.getStringArray( descriptionsResId );
                        String[] trackTypes = res.getStringArray( trackTypesResId );
                        
                        Playlist.PlaylistBuilder builder = expander;
                        builder.description = unexpandedPlaylist.description;
                        builder.info = unexpandedPlaylist.info;
                        builder.creator = unexpandedPlaylist.creator;
                        builder.notes = unexpandedPlaylist.notes;
                        
                        expandedPlaylist = builder.addTracks( filenames, titles, descriptions, trackTypes )
                                                  .build();
                     }
                  }
               }
               
               // A cancel that reached the builder is checked before the built playlist is used.
               if ( (expander != null)  &&  expander.isCancelled() )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, unexpandedId );
               }
               else if ( expandedPlaylist != null )
               {
                  setStatus( PlaylistStatus.EXPANDED );
                  // AudioService gets the expanded playlist, and receivers get the expanded
                  // one's id.
                  AudioService.onPlaylistExpanded( expandedPlaylist );
                  broadcastPlaylistExpanded( expandedPlaylist );
                  
                  // Saving comes only after the expansion has been reported, so receivers get
                  // PLAYLIST_EXPANDED before any save broadcast.
                  if ( saveAfterLoading )
                  {
                     savePlaylist( expandedPlaylist, outputFilename );
                  }
               }
               else
               {
                  // Reached when getResources returned null or build returned null.
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null, unexpandedId );
               }
            }
            else
            {
               // With no current playlist there is no id to report, so both extras are left off.
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, null );
            }
         }
         else if ( (ACTION_PREFIX + "action.SAVE").equals( action ) )
         {
            // For valid input, savePlaylist stores SAVING a second time before writing.
            setStatus( PlaylistStatus.SAVING );
            String filename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
            savePlaylist( currentPlaylist, filename );
         }
         else if ( (ACTION_PREFIX + "action.CANCEL").equals( action ) )
         {
            // handled by onStartCommand()...
         }
      }
   }
   
   
   //----------------------------------------------------------------
   private void broadcastPlaylistSaved( String filename )
   {
      Intent intent = new Intent();
      intent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
      broadcastManager.sendBroadcast( intent );
   }
   
   
   //----------------------------------------------------------------
   private void broadcastError( String filename, String playlistId )
   {
      Intent intent = new Intent();
      intent.setAction( ACTION_PREFIX + "broadcast.ERROR" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      // The status extra comes from the in-memory field, so each caller sets the failing status
      // before calling this.
      intent.putExtra( EXTRA_PREFIX + "STATUS", status.name() );
      
      // The filename and playlist id are added only when known, so receivers must treat both as
      // optional.
      if ( filename != null )
      {
         intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
      }
      
      if ( playlistId != null )
      {
         intent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", playlistId );
      }
      
      broadcastManager.sendBroadcast( intent );
   }
   

   //----------------------------------------------------------------
   private void broadcastPlaylistLoaded( Playlist p, String filename )
   {
      if ( p != null )
      {
         Intent intent = new Intent();
         intent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" );
         intent.addCategory( Intent.CATEGORY_DEFAULT );
         // Setting currentPlaylist here ties the shared playlist to the one receivers are told was
         // loaded.
         currentPlaylist = p;
         intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
         intent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", p.id );
         broadcastManager.sendBroadcast( intent );
      }
   }
   

   //----------------------------------------------------------------
   private void broadcastPlaylistNotLoaded( String filename )
   {
      Intent intent = new Intent();
      intent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( EXTRA_PREFIX + "STATUS", status.name() );
      intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
      broadcastManager.sendBroadcast( intent );
   }
   

   //----------------------------------------------------------------
   private void broadcastPlaylistExpanded( Playlist p )
   {
      if ( p != null )
      {
         Intent intent = new Intent();
         intent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" );
         intent.addCategory( Intent.CATEGORY_DEFAULT );
         // As with a load, the expanded playlist becomes current before receivers hear of it, so a
         // following SAVE writes the expanded version.
         currentPlaylist = p;
         intent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", p.id );
         broadcastManager.sendBroadcast( intent );
      }
   }
   

   //================================================================
   //  CONSTANTS
   //================================================================
   
   private static final String ACTION_PREFIX =
      "com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager.";
   
   /**
    * Extras use a different prefix from actions and preferences, so extra keys must be built from
    * EXTRA_PREFIX.
    */
   private static final String EXTRA_PREFIX =
      "com.selbetro.campursari.mp3.terbaru.PlaylistManager.extra.";
   
   /**
    * Name of the private preferences file that holds the persisted status under
    * PERSISTENT_STATUS_KEY.
    */
   private static final String PREFERENCES_NAME =
      "com.selbetro.campursari.mp3.terbaru.Audio217091.PlaylistManager";
   
   private static final String PERSISTENT_STATUS_KEY = "STATUS";
   
}   // *** end class Audio217091_PlaylistManager ***
