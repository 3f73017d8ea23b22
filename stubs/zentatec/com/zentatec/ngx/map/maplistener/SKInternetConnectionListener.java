// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map.maplistener;

public interface SKInternetConnectionListener {
    void onInternetConnectionNeeded();
}
