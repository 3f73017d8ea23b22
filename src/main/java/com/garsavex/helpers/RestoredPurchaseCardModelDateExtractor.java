/*
 * Picks the purchase date out of a restored-purchase card model by checking its concrete kind:
 * guide cards read it from their restored guide purchase, and package cards read it from their
 * restored package purchase.
 */
package com.garsavex.helpers;

import com.garsavex.activities.guide.GuideRestoredPurchaseCardModel;
import com.garsavex.activities.guide.PackageRestoredPurchaseCardModel;
import com.garsavex.activities.guide.RestoredPurchaseCardModel;

import java.util.Date;

/**
 * An extractor that retrieves the Date object from a specific {@link RestoredPurchaseCardModel}
 * @see RestoredPurchaseCardModel
 * @see ObjectPropertyExtractor
 * @see Date
 */
public class RestoredPurchaseCardModelDateExtractor implements ObjectPropertyExtractor<RestoredPurchaseCardModel, Date> {
    @Override
    public Date extract(RestoredPurchaseCardModel model) {
        // Stays null for any model that is neither a guide nor a package card, and for a null
        // model, because instanceof is false for null.
        Date date = null;

        if (model instanceof GuideRestoredPurchaseCardModel) {
            GuideRestoredPurchaseCardModel guideModel = (GuideRestoredPurchaseCardModel)model;
            date = guideModel.getGuideRestoredPurchase().getPurchaseDate();
        } else if (model instanceof PackageRestoredPurchaseCardModel) {
            PackageRestoredPurchaseCardModel packageModel = (PackageRestoredPurchaseCardModel)model;
            date = packageModel.getPackageRestoredPurchase().getPurchaseDate();
        }

        return date;
    }
}
