package com.selbetro.campursari.mp3.terbaru;

/**
 * Callback for a download of one AudioItem. On success it hands the item and its result back to
 * the owner.
 */
final class Audio217099$16
   implements DownloadCallbacks.ResultListener
{

   Audio217099$16(Audio217099 audio217099, AudioItem audioitem)
   {
      super();
      owner = audio217099;
      item = audioitem;
   }

   @Override
   public final void onLoaded(LoadedItem loadeditem)
   {
      Audio217099.access$3300(owner, item, loadeditem);
   }

   @Override
   public final void onFailure(String s, int i)
   {
      // Only codes -3 and -1 keep the message in lastBadHtml. Other failure codes are ignored.
      if (i == -3 || i == -1)
         owner.lastBadHtml = s;
   }

   final Audio217099 owner;
   final AudioItem item;
}
