/*
 * Holds a Guide given at construction and hands it back unchanged through getGuide.
 */
package com.garsavex.singleguideapp;

import com.garsavex.models.Guide;

public class SingleGuideAppGuideUpdatedEvent {
    private Guide mGuide;

    public SingleGuideAppGuideUpdatedEvent(Guide guide) {
        this.mGuide = guide;
    }

    public Guide getGuide() {
        return mGuide;
    }
}
