/*
 * Clip that never rejects: contains ignores its argument, even null, and returns true.
 */
package com.elnevia.autosuggest.clip;

import com.elnevia.common.LatLng;

/**
 * No restriction: every result is kept.
 */
public final class ClipNone implements IClip {
    @Override
    public boolean contains(LatLng latLng) {
        return true;
    }
}
