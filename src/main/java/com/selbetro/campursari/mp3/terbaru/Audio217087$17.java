package com.selbetro.campursari.mp3.terbaru;

final class Audio217087$17
   implements TrackInfoListener
{
   final Audio217087 this$0;
   final AudioItem val$a;

   Audio217087$17(Audio217087 paramAudio217087, AudioItem paramAudioItem)
   {
      this$0 = paramAudio217087;
      val$a = paramAudioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo paramTrackInfo)
   {
      // Dialog 3 is removed before dialog 2 is shown, so the two never stack.
      this$0.removeDialog(3);
      Audio217087.access$5300(this$0);
      this$0.trackInfoTitle = val$a.title;
      // Without track info, the fields are blanked rather than left holding values from the
      // previous track.
      if (paramTrackInfo != null)
      {
         this$0.trackInfoArtist = paramTrackInfo.artist;
         this$0.trackInfoAlbum = paramTrackInfo.album;
         this$0.trackInfoYear = paramTrackInfo.year;
      }
      else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      // The shoutcast field is always cleared. Title and description come from the item, not the
      // lookup.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$a.description;
      Audio217087.access$5100(this$0);
      this$0.showingTrackInfo = true;
      Audio217087.access$5500(this$0);
      this$0.showDialog(2);
   }
}
