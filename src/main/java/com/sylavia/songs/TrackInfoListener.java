package com.sylavia.songs;

/**
 * Shows the track info dialog once the track details have been fetched.
 */
final class TrackInfoListener implements InfoCallback {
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
  public void onTrackDetails(TrackDetails details) {
    // The owner's fields are filled in before populateStatus and showDialog run.
    owner.removeDialog(3);
    owner.clearStreamHeaders();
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
    owner.populateStatus();
    owner.showingTrackInfo = true;
    owner.updateStreamHeaders();
    owner.showDialog(2);
  }
}
