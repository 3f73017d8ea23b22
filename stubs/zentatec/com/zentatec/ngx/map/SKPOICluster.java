// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

/** Only passed to listener callbacks; the stand-in has no map data, so it reports none. */
public class SKPOICluster {
}
