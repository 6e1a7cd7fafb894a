/*
 * Handles the end of a metadata load for one playlist item. It closes loading dialog 3, fills the
 * activity's track-info fields from the item and the result, and opens dialog 2.
 */
package com.ZalvoTro.NancyAjram;

final class PlaylistTrackInfoHandler implements MetadataListener {

    final Audio119517 audioActivity;
    final AudioItem audioItem;

    PlaylistTrackInfoHandler(Audio119517 audio119517, AudioItem audioitem) {
        audioActivity = audio119517;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(MetadataResult metadataresult) {
        audioActivity.removeDialog(3);
        // The reset comes before the assignments below, which then set every track-info field for
        // this item.
        audioActivity.resetTrackInfo();
        audioActivity.trackInfoTitle = audioItem.getTitle();
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with title and description.
        if(metadataresult != null) {
            audioActivity.trackInfoArtist = metadataresult.getArtist();
            audioActivity.trackInfoAlbum = metadataresult.getAlbum();
            audioActivity.trackInfoYear = metadataresult.getYear();
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        // Shoutcast is always empty on this path; only the metadata result supplies artist, album
        // and year.
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = audioItem.getDescription();
        audioActivity.showingTrackInfo = true;
        // The view refresh comes only after every field is assigned and before dialog 2 opens.
        audioActivity.refreshTrackInfoView();
        audioActivity.showDialog(2);
    }
}
