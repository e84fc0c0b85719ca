package com.sylavia.songs;

/**
 * Receives the outcome of loading a track's metadata.
 */
final class TrackLoadAdapter implements MetadataFetchTask.LoadListener {
  final Audio629636 owner;
  final AudioItem item;
  
  TrackLoadAdapter(Audio629636 owner, AudioItem item) {
	  this.owner = owner;
	  this.item = item;
	}
	
  /**
   * Only error codes -3 and -1 record the URL. Other codes are ignored.
   */
  @Override
  public void onError(String url, int error) {      	
    // Remember the URL that failed with one of these error codes
    if (error == -3 || error == -1) {
      owner.lastBadUrl = url;
  	}
  }
	  
  @Override
  public void onMetadataLoaded(TrackMetadata metadata) {
    owner.showTrackInfo(item, metadata);
  }	
}
