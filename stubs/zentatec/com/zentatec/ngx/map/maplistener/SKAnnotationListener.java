// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map.maplistener;

import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKMapCustomPOI;

public interface SKAnnotationListener {
    void onAnnotationSelected(SKAnnotation annotation);

    void onCustomPOISelected(SKMapCustomPOI customPoi);
}
