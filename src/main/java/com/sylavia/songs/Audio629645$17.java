/*
 * Callback that fills the activity's track-info fields and opens dialog 2. It removes dialog 3
 * first. Title and description always come from the item, while artist, album and year come from
 * the info or are blank when it is null, and the shoutcast field is always blank.
 */
package com.sylavia.songs;

final class Audio629645$17 implements InfoCallback {
    final Audio629645 activity;
    final AudioItem item;

    Audio629645$17(Audio629645 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackDetails info) {
        activity.removeDialog(3);
        Audio629645.showTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only after every field is assigned, and showingTrackInfo is set before the dialog
        // opens.
        Audio629645.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio629645.showAd(activity);
        activity.showDialog(2);
    }
}
