/*
 * Runnable with the same effect as the info callback when it gets null. The title and description
 * come from the item, and every other field is blank.
 */
package com.sylavia.songs;

final class Audio629645$18 implements Runnable {
    final Audio629645 activity;
    final AudioItem item;

    Audio629645$18(Audio629645 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio629645.showTrackInfo(activity);
        // Unlike the callback, this calls showAd before the fields are filled and updateTrackInfo
        // runs.
        Audio629645.showAd(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio629645.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
