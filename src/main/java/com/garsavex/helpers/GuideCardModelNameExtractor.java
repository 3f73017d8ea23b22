/*
 * Follows the card to its guide data model and returns that model's name, for use wherever an
 * ObjectPropertyExtractor producing a String is expected.
 */
package com.garsavex.helpers;

import com.garsavex.activities.guide.GuideCardModel;

/**
 * Supplies the name of a card's guide, e.g. to sort guide cards by name.
 */
public class GuideCardModelNameExtractor implements ObjectPropertyExtractor<GuideCardModel, String> {

    @Override
    public String extract(GuideCardModel model) {
        return model.getGuideDataModel().getName();
    }
}
