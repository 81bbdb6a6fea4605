package com.selbetro.campursari.mp3.terbaru;

final class Audio217091$18 implements Runnable
{
    Audio217091$18(Audio217091 userplaylist, AudioItem audioitem) {
        owner = userplaylist;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback path: the same dialog shows, with only the title and description filled in.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.refreshTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio217091 owner;
    final AudioItem item;
}
