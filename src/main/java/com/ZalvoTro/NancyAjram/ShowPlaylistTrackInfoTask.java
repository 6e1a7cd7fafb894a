package com.ZalvoTro.NancyAjram;

final class ShowPlaylistTrackInfoTask implements Runnable {

    final Audio119517 audioActivity;
    final AudioItem audioItem;

    ShowPlaylistTrackInfoTask(Audio119517 audio119517, AudioItem audioitem) {
        audioActivity = audio119517;
        audioItem = audioitem;
    }

    /**
     * Shows dialog 2 with only title and description. Artist, album, year and shoutcast are set to empty
     * strings so nothing is left from an earlier track.
     */
    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        audioActivity.resetTrackInfo();
        audioActivity.refreshTrackInfoView();
        audioActivity.trackInfoTitle = audioItem.getTitle();
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = audioItem.getDescription();
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
