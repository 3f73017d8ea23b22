// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map.realreach;

import com.zentatec.ngx.map.SKBoundingBox;

public interface SKRealReachListener {
    void onRealReachCalculationCompleted(SKBoundingBox boundingBox);
}
