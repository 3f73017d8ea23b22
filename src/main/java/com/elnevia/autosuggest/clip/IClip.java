/*
 * AddressEngine.search asks contains of each square centre and drops those outside.
 */
package com.elnevia.autosuggest.clip;

import com.elnevia.common.LatLng;

/**
 * Restricts autosuggest results to an area.
 */
public interface IClip {
    boolean contains(LatLng latLng);
}
