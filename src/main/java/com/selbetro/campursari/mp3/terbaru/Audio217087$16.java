package com.selbetro.campursari.mp3.terbaru;

/**
 * Forwards a loaded item together with the AudioItem it was requested for.
 */
final class Audio217087$16
   implements DownloadCallbacks.ResultListener
{
   final Audio217087 this$0;
   final AudioItem val$a;

   Audio217087$16(Audio217087 paramAudio217087, AudioItem paramAudioItem)
   {
      this$0 = paramAudio217087;
      val$a = paramAudioItem;
   }

   @Override
   public final void onLoaded(LoadedItem paramLoadedItem)
   {
      Audio217087.access$3300(this$0, val$a, paramLoadedItem);
   }

   @Override
   public final void onError(String paramString, int paramInt)
   {
      // Only codes -3 and -1 keep the returned text in lastBadHtml. Other error codes are dropped.
      if ((paramInt == -3) || (paramInt == -1))
         this$0.lastBadHtml = paramString;
   }
}
