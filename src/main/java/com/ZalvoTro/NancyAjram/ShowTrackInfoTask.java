package com.ZalvoTro.NancyAjram;

final class ShowTrackInfoTask implements Runnable {

    final Audio119509 owner;
    final AudioItem audioItem;

    ShowTrackInfoTask(Audio119509 audio119509, AudioItem audioitem) {
        owner = audio119509;
        audioItem = audioitem;
    }

    /**
     * Shows dialog 2 with only title and description. The other fields are set to empty strings so
     * nothing is left from an earlier track.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = audioItem.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.getDescription();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
