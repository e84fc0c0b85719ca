package com.sylavia.songs;

/**
 * Marks the service that keeps the audio cache, as a screen holds it once bound.
 */
public interface CacheBinding {
}
