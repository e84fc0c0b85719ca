/*
 * Swaps dialog 3 for dialog 2 and fills the owner's track info fields from the item's title and
 * description only, with the other fields blank, as TrackInfoListener does when its details are
 * null.
 */
package com.sylavia.songs;

/**
 * Shows the track info dialog without fetched track details.
 */
final class TrackInfoFallback implements Runnable {
  final Audio629636 owner;
  final AudioItem item;
  
  TrackInfoFallback(Audio629636 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
  }
  
  @Override
  public void run() {
    owner.removeDialog(3);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);        
  }
}
