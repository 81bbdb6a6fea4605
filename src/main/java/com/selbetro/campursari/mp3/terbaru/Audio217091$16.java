package com.selbetro.campursari.mp3.terbaru;

final class Audio217091$16 implements ItemLoader.ResultListener
{
    Audio217091$16(Audio217091 userplaylist, AudioItem audioitem) {
        owner = userplaylist;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedItem loadeditem)
    {
        owner.showTrackInfoDialog(item, loadeditem);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the raw string. Other errors are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }

    final Audio217091 owner;
    final AudioItem item;
}
