package com.selbetro.campursari.mp3.terbaru;

import android.widget.Toast;

final class Audio217089$19 implements Runnable {
    final Audio217089 outer;

    Audio217089$19(Audio217089 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
