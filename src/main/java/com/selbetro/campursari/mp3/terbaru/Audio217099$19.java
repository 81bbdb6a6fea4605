package com.selbetro.campursari.mp3.terbaru;

import android.widget.Toast;

final class Audio217099$19
   implements Runnable
{

   Audio217099$19(Audio217099 audio217099)
   {
      super();
      owner = audio217099;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      // 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio217099 owner;
}
