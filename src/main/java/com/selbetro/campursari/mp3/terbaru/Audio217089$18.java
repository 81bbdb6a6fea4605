package com.selbetro.campursari.mp3.terbaru;

final class Audio217089$18 implements Runnable {
    final Audio217089 outer;
    final AudioItem item;

    Audio217089$18(Audio217089 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio217089.access$5300(this.outer);
        Audio217089.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are all cleared, so fields never keep the previous
        // track's values.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio217089.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
