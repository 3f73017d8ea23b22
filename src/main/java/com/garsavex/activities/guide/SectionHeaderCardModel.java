/*
 * Header card for a section of a guide grid, holding a name and a show-more flag; equality and
 * hashing use only the name, and the card carries no guide data.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideDataModel;

/**
 * Displays the section header card. Used by guide grid.
 */
public final class SectionHeaderCardModel implements GuideGridCardModel
{
    final String mName;
    final boolean showMore;

    public SectionHeaderCardModel(String name)
    {
        this(name, false);
    }

    public SectionHeaderCardModel(String name, boolean showMore)
    {
        mName = name;
        this.showMore = showMore;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SectionHeaderCardModel that = (SectionHeaderCardModel) o;

        // Null-safe name comparison in which two null names are equal; showMore is ignored, so
        // headers with the same name but different flags are equal.
        return !(mName != null ? !mName.equals(that.mName) : that.mName != null);
    }

    @Override
    public int hashCode()
    {
        return mName != null ? mName.hashCode() : 0;
    }

    @Override
    public GuideDataModel getGuideDataModel()
    {
        return null;
    }
}
