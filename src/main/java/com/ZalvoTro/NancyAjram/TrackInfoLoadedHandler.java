/*
 * Handles a finished metadata load for one track. It closes loading dialog 3, fills the owner's
 * track-info fields from the item and the result, and opens dialog 2.
 */
package com.ZalvoTro.NancyAjram;

final class TrackInfoLoadedHandler implements MetadataListener {

    final Audio119509 owner;
    final AudioItem audioItem;

    TrackInfoLoadedHandler(Audio119509 audio119509, AudioItem audioitem) {
        owner = audio119509;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(MetadataResult metadataresult) {
        owner.removeDialog(3);
        // The reset runs first; the assignments below then set each track-info field for this
        // item.
        owner.resetTrackInfo();
        owner.trackInfoTitle = audioItem.getTitle();
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with title and description.
        if(metadataresult != null) {
            owner.trackInfoArtist = metadataresult.getArtist();
            owner.trackInfoAlbum = metadataresult.getAlbum();
            owner.trackInfoYear = metadataresult.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always cleared here; only artist, album and year come from the metadata
        // result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.getDescription();
        owner.showingTrackInfo = true;
        // The refresh happens after all fields are set and just before dialog 2 is shown.
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
