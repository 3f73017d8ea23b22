/*
 * Gives place-grid cards default display values, so an implementation overrides only what it
 * shows. Zero resource ids and colours and null texts mean nothing is shown.
 */
package com.garsavex.activities.tripplanner;

/**
 * A card of a trip's place grid: a place or a text card. Only place cards show a place, so the
 * others keep these defaults: no title, image, icon or menu.
 */
public interface PlaceListItemGridCardModel {
    default boolean isSeparator() {
        return false;
    }

    default String getTitle() {
        return null;
    }

    default String getSubtitle() {
        return null;
    }

    default int getColor() {
        return 0;
    }

    default String getHeroImagePath() {
        return null;
    }

    default int getHeroImageResId() {
        return 0;
    }

    default int getMapShapeResId() {
        return 0;
    }

    default int getMapIconResId() {
        return 0;
    }

    /**
     * Both state flags default to false, so a card is drawn as available and unlocked unless it
     * overrides them.
     */
    default boolean showAsUnavailable() {
        return false;
    }

    default boolean showAsLocked() {
        return false;
    }

    default int getContextMenuResId() {
        return 0;
    }
}
