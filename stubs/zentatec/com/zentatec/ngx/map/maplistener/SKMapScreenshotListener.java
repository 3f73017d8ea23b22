// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map.maplistener;

import android.graphics.Bitmap;

public interface SKMapScreenshotListener {
    void onScreenshotReady(Bitmap bitmap);
}
