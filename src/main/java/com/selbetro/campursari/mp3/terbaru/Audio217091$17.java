package com.selbetro.campursari.mp3.terbaru;

final class Audio217091$17 implements TrackInfoListener
{
    Audio217091$17(Audio217091 userplaylist, AudioItem audioitem) {
        owner = userplaylist;
        item = audioitem;
    }

	@Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with blank artist, album and year.
        if (trackinfo != null) {
        	owner.trackInfoArtist = trackinfo.artist;
        	owner.trackInfoAlbum = trackinfo.album;
        	owner.trackInfoYear = trackinfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();
        owner.showDialog(2);
    }

    final Audio217091 owner;
    final AudioItem item;
}
