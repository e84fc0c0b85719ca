/*
 * Runnable that shows track info for one item using only its title and description, blanking every
 * other field, then shows dialog 2.
 */
package com.sylavia.songs;

final class Audio629644$18 implements Runnable {
    final Audio629644 outer;
    final AudioItem item;

    Audio629644$18(Audio629644 audio629644, AudioItem audioitem) {
        outer = audio629644;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio629644.access$5300(outer);
        // Unlike the details callback, access$5500 runs here before the fields are filled.
        Audio629644.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio629644.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
