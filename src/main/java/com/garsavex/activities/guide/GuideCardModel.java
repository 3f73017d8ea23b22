/*
 * Wraps a GuideDataModel as a grid card. Filter strings, equals and hashCode all come from the
 * wrapped model, so two cards wrapping equal models compare equal and hash alike.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideDataModel;
import com.garsavex.helpers.FilterHelper;

public class GuideCardModel implements GuideGridCardModel, FilterHelper.Filterable {

    private final GuideDataModel mGuideDataModel;

    public GuideCardModel(GuideDataModel guideDataModel) {
        mGuideDataModel = guideDataModel;
    }

    @Override
    public GuideDataModel getGuideDataModel() {
        return mGuideDataModel;
    }

    @Override
    public String getFilterString() {
        return mGuideDataModel.getFilterString();
    }

    @Override
    public String getSecondaryFilterString() {
        return mGuideDataModel.getSecondaryFilterString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a card is never equal to an instance of a subclass or of
        // another card type.
        if (o == null || getClass() != o.getClass()) return false;

        GuideCardModel that = (GuideCardModel) o;

        // A null wrapped model is allowed: two cards that both hold null are equal, and hashCode
        // returns 0 for them.
        return mGuideDataModel != null ? mGuideDataModel.equals(that.mGuideDataModel) : that.mGuideDataModel == null;
    }

    @Override
    public int hashCode() {
        return mGuideDataModel != null ? mGuideDataModel.hashCode() : 0;
    }
}
