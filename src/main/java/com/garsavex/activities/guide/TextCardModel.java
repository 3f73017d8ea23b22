/*
 * Text-only card that can appear in package, restored-purchase and place-list grids. It is
 * identified by a tag and its text, with equals and hashCode both combining the two. It exposes no
 * package data.
 */
package com.garsavex.activities.guide;

import com.garsavex.activities.tripplanner.PlaceListGridCardModel;
import com.garsavex.activities.tripplanner.PlaceListItemGridCardModel;
import com.garsavex.guide.PackageDataModel;

/**
 * Displays a simple text card.
 */
public class TextCardModel implements PackageGridCardModel, RestoredPurchaseCardModel, PlaceListGridCardModel, PlaceListItemGridCardModel
{
    private final String mTag;
    private final String mText;

    public TextCardModel(String tag, String text)
    {
        mTag = tag;
        mText = text;
    }

    @SuppressWarnings("WeakerAccess")
    public String getText()
    {
        return mText;
    }

    public String getTag()
    {
        return mTag;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TextCardModel that = (TextCardModel) o;
        // Both tag and text must match, for example the same tag with different text is not equal.
        return mTag.equals(that.mTag) && mText.equals(that.mText);
    }

    @Override
    public String toString()
    {
        return "TextCardModel{" +
                "mTag='" + mTag + '\'' +
                ", mText='" + mText + '\'' +
                '}';
    }

    @Override
    public int hashCode()
    {
        // Combines the tag and text hashes with the usual 31 multiplier, using the same fields as
        // equals.
        int result = mTag.hashCode();
        result = 31 * result + mText.hashCode();
        return result;
    }

    @Override
    public PackageDataModel getPackageDataModel()
    {
        return null;
    }
}
