/*
 * Callback through which cache item status transitions are reported, with the item's file key.
 */
package com.Quatatix.DJAlokSongFF577;

/**
 * Told each status change of a cache item.
 */
public interface CacheStatusListener {
    void onStatusChanged(String file, CacheItem.Status status);
}
