/*
 * Each constant carries its own label, e.g. BOOK_NOW gives "BookNow", which toString returns
 * instead of the name.
 */
package com.garsavex.analytics;

/**
 * Labels for restaurant booking clicks; toString returns the label.
 */
public enum RestaurantEventLabel {
    BOOK_NOW("BookNow");

    private final String readableName;

    RestaurantEventLabel(final String readableName) {
        this.readableName = readableName;
    }

    @Override
    public String toString() {
        return readableName;
    }
}
