/*
 * Holds the look of a chapter as an immutable value: chapter id, icon id, name, front and back
 * colours, and an icon drawable resource. Chapter id, icon id and the colours use -1 as their
 * "none" sentinel, which the has* checks test, while hasIcon tests the icon resource against the
 * empty drawable instead. equals and hashCode cover all six fields, so two identities compare
 * equal only when every field matches.
 */
package com.garsavex.sscdisplay;

import com.garsavex.R;

public class SscVisualIdentity {

    public static final int NO_ICON_ID = -1;
    public static final int NO_COLOR = -1;
    public static final int NO_CHAPTER_ID = -1;

    /**
     * Holds NO_CHAPTER_ID when the identity is not tied to a single chapter.
     */
    private final int mChapterId;
    private final int mIconId;
    private final String mName;
    private final int mFrontColor;
    private final int mBackColor;
    private final int mIconResId;

    public SscVisualIdentity(
            int chapterId,
            int iconId,
            String name,
            int frontColor,
            int backColor,
            int iconResId
    ) {
        mChapterId = chapterId;
        mIconId = iconId;
        mName = name;
        mFrontColor = frontColor;
        mBackColor = backColor;
        mIconResId = iconResId;
    }

    public int getChapterId() {
        return mChapterId;
    }

    public String getName() {
        return mName;
    }

    public int getFrontColor() {
        return mFrontColor;
    }

    public int getBackColor() {
        return mBackColor;
    }

    public int getIconResId() {
        return mIconResId;
    }

    /**
     * Uses the resource id rather than NO_ICON_ID, so an identity can have an icon id yet no icon,
     * or the reverse; SscTourItem relies on this check to skip its photo.
     */
    public boolean hasIcon() {
        return mIconResId != R.drawable.empty;
    }

    public boolean hasFrontColor() {
        return mFrontColor != NO_COLOR;
    }

    public boolean hasBackColor() {
        return mBackColor != NO_COLOR;
    }

    public boolean hasChapterId() {
        return mChapterId != NO_CHAPTER_ID;
    }

    public boolean hasIconId() {
        return mIconId != NO_ICON_ID;
    }

    public int getIconId() {
        return mIconId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SscVisualIdentity that = (SscVisualIdentity) o;

        // The int fields are compared before the name string.
        if (mChapterId != that.mChapterId)
            return false;
        if (mIconId != that.mIconId)
            return false;
        if (mFrontColor != that.mFrontColor)
            return false;
        if (mBackColor != that.mBackColor)
            return false;
        if (mIconResId != that.mIconResId)
            return false;
        return mName.equals(that.mName);
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with the usual multiplier 31, so equal identities
        // hash alike; overflow simply wraps.
        int result = mChapterId;
        result = 31 * result + mIconId;
        result = 31 * result + mName.hashCode();
        result = 31 * result + mFrontColor;
        result = 31 * result + mBackColor;
        result = 31 * result + mIconResId;
        return result;
    }

    @Override
    public String toString() {
        return "SscVisualIdentity{" +
                "mChapterId=" + mChapterId +
                ", mIconId=" + mIconId +
                ", mName='" + mName + '\'' +
                ", mFrontColor=" + mFrontColor +
                ", mBackColor=" + mBackColor +
                ", mIconResId=" + mIconResId +
                '}';
    }
}
