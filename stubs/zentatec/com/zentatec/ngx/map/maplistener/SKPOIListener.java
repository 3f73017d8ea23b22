// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map.maplistener;

import com.zentatec.ngx.map.SKMapPOI;
import com.zentatec.ngx.map.SKPOICluster;

public interface SKPOIListener {
    void onMapPOISelected(SKMapPOI poi);

    void onPOIClusterSelected(SKPOICluster cluster);
}
