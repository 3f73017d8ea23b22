package com.garsavex.activities.guide;

import com.garsavex.guide.PackageDataModel;

/**
 * A card of the package grid: a package or a text card.
 */
public interface PackageGridCardModel {

    /**
     * @return the package the card shows, or null for a card that shows none
     */
    PackageDataModel getPackageDataModel();
}
