package com.sylavia.songs;

/**
 * Shows the track info dialog once the track details have been fetched.
 */
final class TrackInfoListener implements TrackInfoCallback {
  final Audio629636 owner;
  final AudioItem item;
  
  TrackInfoListener(Audio629636 owner, AudioItem item) {
	  this.owner = owner;
	  this.item = item;
  }
	
  /**
   * Null details give an empty artist, album and year. Dialog 3 is always removed before dialog 2
   * is shown.
   */
  @Override
  public void onTrackInfo(TrackDetails details) {
    // The fetch is over. The owner's fields are filled in before showDialog runs.
    owner.removeDialog(3);
    owner.metadataTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    if (details != null) {
      owner.trackInfoArtist = details.artist;
      owner.trackInfoAlbum = details.album;
      owner.trackInfoYear = details.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";       
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
