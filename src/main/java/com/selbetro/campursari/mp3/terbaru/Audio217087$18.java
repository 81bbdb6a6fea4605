package com.selbetro.campursari.mp3.terbaru;

final class Audio217087$18
   implements Runnable
{
   final Audio217087 this$0;
   final AudioItem val$a;

   Audio217087$18(Audio217087 paramAudio217087, AudioItem paramAudioItem)
   {
      this$0 = paramAudio217087;
      val$a = paramAudioItem;
   }

   /**
    * This is the fallback without a lookup. Every info field except title and description is
    * cleared, so dialog 2 shows no leftover values.
    */
   public final void run()
   {
      this$0.removeDialog(3);
      Audio217087.access$5300(this$0);
      Audio217087.access$5500(this$0);
      this$0.trackInfoTitle = val$a.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$a.description;
      Audio217087.access$5100(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
