package com.selbetro.campursari.mp3.terbaru;

import android.widget.Toast;

final class Audio217087$19
   implements Runnable
{
   final Audio217087 this$0;

   Audio217087$19(Audio217087 paramAudio217087)
   {
      this$0 = paramAudio217087;
   }

   public final void run()
   {
      this$0.removeDialog(3);
      // The value 1 is Toast.LENGTH_LONG.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
