// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

public class SKAnimationSettings {
    public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();
    public static final SKAnimationSettings ANIMATION_PIN_DROP = new SKAnimationSettings();

    private SKAnimationSettings() {
    }
}
