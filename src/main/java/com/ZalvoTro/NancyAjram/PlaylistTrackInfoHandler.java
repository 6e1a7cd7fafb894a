package com.ZalvoTro.NancyAjram;

final class PlaylistTrackInfoHandler implements MetadataListener {

    final Audio119517 audioActivity;
    final AudioItem audioItem;

    PlaylistTrackInfoHandler(Audio119517 audio119517, AudioItem audioitem) {
        audioActivity = audio119517;
        audioItem = audioitem;
    }

    /**
     * Fills the track info fields from the loaded metadata, closing dialog 3 before dialog 2
     * opens.
     */
    @Override
    public final void onMetadataLoaded(MetadataResult metadataresult) {
        audioActivity.removeDialog(3);
        Audio119517.resetTrackInfo(audioActivity);
        audioActivity.trackInfoTitle = audioItem.getTitle();
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with title and path.
        if(metadataresult != null) {
            audioActivity.trackInfoArtist = metadataresult.getArtist();
            audioActivity.trackInfoAlbum = metadataresult.getAlbum();
            audioActivity.trackInfoYear = metadataresult.getYear();
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoPath = audioItem.getPath();
        Audio119517.updateTrackInfoFields(audioActivity);
        audioActivity.showingTrackInfo = true;
        Audio119517.refreshTrackInfoView(audioActivity);
        audioActivity.showDialog(2);
    }
}
