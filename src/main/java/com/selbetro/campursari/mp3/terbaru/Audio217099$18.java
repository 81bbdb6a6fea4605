package com.selbetro.campursari.mp3.terbaru;

final class Audio217099$18
   implements Runnable
{

   Audio217099$18(Audio217099 audio217099, AudioItem audioitem)
   {
      super();
      owner = audio217099;
      item = audioitem;
   }

   /**
    * Shows dialog 2 with only the item's title and description. Unlike the listener, this calls
    * access$5500 before the fields are set.
    */
   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Audio217099.access$5300(owner);
      Audio217099.access$5500(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio217099.access$5100(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }

   final Audio217099 owner;
   final AudioItem item;
}
