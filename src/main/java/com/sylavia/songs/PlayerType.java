package com.sylavia.songs;

/**
 * How the player gets a track: tracks are streamed from where they are.
 */
public enum PlayerType {
	STREAM
}
