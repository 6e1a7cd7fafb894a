package com.ZalvoTro.NancyAjram;

final class TrackPrepareTask implements Runnable {

    final Audio119517 owner;
    final AudioItem audioItem;
    final DialogRequest result;

    TrackPrepareTask(Audio119517 audio119517, AudioItem audioitem, DialogRequest dialogrequest) {
        owner = audio119517;
        audioItem = audioitem;
        result = dialogrequest;
    }

    /**
     * Fields are applied and dialog 2 shown before loadTrackInfo starts for the item's url.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio119517.applyTrackInfo(owner, audioItem, result);
        Audio119517.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Audio119517.loadTrackInfo(owner, audioItem.getUrl());
    }
}
