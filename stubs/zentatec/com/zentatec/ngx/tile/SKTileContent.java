// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.tile;

/** Returned by the in-tree SKTileManager's native calls; no members are used. */
public class SKTileContent {
}
