package com.selbetro.campursari.mp3.terbaru;

final class Audio217099$17
   implements TrackInfoListener
{

   Audio217099$17(Audio217099 audio217099, AudioItem audioitem)
   {
      super();
      owner = audio217099;
      item = audioitem;
   }

   /**
    * Dismisses dialog 3 and fills the owner's track-info fields before dialog 2 is shown. Title
    * and description always come from the item, and shoutcast is always empty.
    */
   @Override
   public final void onTrackInfoLoaded(TrackInfo trackinfo)
   {
      owner.removeDialog(3);
      Audio217099.access$5300(owner);
      owner.trackInfoTitle = item.title;
      // A null result still shows the dialog, with empty artist, album and year.
      if (trackinfo != null)
      {
         owner.trackInfoArtist = trackinfo.artist;
         owner.trackInfoAlbum = trackinfo.album;
         owner.trackInfoYear = trackinfo.year;
      } else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio217099.access$5100(owner);
      owner.showingTrackInfo = true;
      Audio217099.access$5500(owner);
      owner.showDialog(2);
   }

   final Audio217099 owner;
   final AudioItem item;
}
