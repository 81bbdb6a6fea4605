package com.selbetro.campursari.mp3.terbaru;

final class Audio217089$17 implements InfoCallback {
    final AudioItem item;
    final Audio217089 outer;

    Audio217089$17(Audio217089 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio217089.access$5300(this.outer);
        // Title and description always come from the item, never from trackInfo.
        this.outer.trackInfoTitle = this.item.title;
        // Missing info gives empty strings, so fields never keep the previous track's values.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoArtist = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio217089.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        // Unlike Audio217089$18, access$5500 runs here after showingTrackInfo is set.
        Audio217089.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
