package com.selbetro.campursari.mp3.terbaru;

final class Audio217089$16 implements Downloader.LoadCallback {
    final AudioItem item;
    final Audio217089 outer;

    Audio217089$16(Audio217089 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio217089.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onResponse(String content, int responseCode) {
        // Only response codes -3 and -1 store the content; other codes keep the previous
        // lastBadHtml.
        if (responseCode == -3 || responseCode == -1) {
            this.outer.lastBadHtml = content;
        }
    }
}
