package com.sylavia.songs;

import android.widget.Toast;

/**
 * Used as the failure callback for obtaining the track details
 */
final class TrackInfoFailureHandler implements Runnable {
  final Audio629636 owner;
  
  TrackInfoFailureHandler(Audio629636 owner) {
    this.owner = owner;
  }
  
  @Override
  public void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, 
                   R.string.unable_to_get_track_info, 
                   Toast.LENGTH_LONG).show();
  }
}
