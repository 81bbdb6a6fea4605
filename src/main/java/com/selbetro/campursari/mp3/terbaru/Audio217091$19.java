package com.selbetro.campursari.mp3.terbaru;

import android.widget.Toast;

final class Audio217091$19 implements Runnable
{
    Audio217091$19(Audio217091 userplaylist) {
        owner = userplaylist;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio217091 owner;
}
