/*
 * Abstract parent row of a two-level check list, holding its child rows, an expanded flag, an
 * optional color and a tri-state enabled value where null means mixed. The static updateParent
 * derives that value from the children after a child changes, and updateChildren pushes the
 * parent's state back down after the parent changes.
 */
package com.garsavex.helpers.filtering;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * T represents corresponding sub-category list item type
 */

public abstract class PlaceFilterOptionCategoryListItem<T extends PlaceFilterOptionSubcategoryListItem> implements
                                                                                                PlaceFilterOptionListItem
{
    private boolean expanded;
    /**
     * Null when the children are mixed, as set by updateParent.
     */
    private Boolean enabled;
    private Integer color;
    /**
     * Starts as an immutable empty list until setChildren replaces it.
     */
    private List<T> children = Collections.emptyList();


    @NonNull
    public abstract String getTitle();


    public final Boolean isEnabled()
    {
        return enabled;
    }


    public final void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }


    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }


    public final boolean isExpanded()
    {
        return expanded;
    }


    public final List<T> getChildren()
    {
        return children;
    }


    public final void setChildren(List<T> children)
    {
        this.children = children;
    }


    public final void setColor(Integer color)
    {
        this.color = color;
    }


    public final Integer getColor()
    {
        return color;
    }


    public static void updateParent(PlaceFilterOptionCategoryListItem category)
    {
        int enabledCount = 0;
        int disabledCount = 0;

        List<PlaceFilterOptionSubcategoryListItem> children = category.getChildren();
        for (PlaceFilterOptionSubcategoryListItem subcategoryItem : children)
        {
            if (subcategoryItem.enabled)
            {
                ++enabledCount;
            }
            else
            {
                ++disabledCount;
            }

            // Once both counts are non-zero the result is already mixed; the loop exits early only
            // when the counts also differ, so 1 and 1 keeps scanning.
            if (enabledCount != disabledCount && enabledCount != 0 && disabledCount != 0)
            {
                break;
            }
        }

        Boolean enabled = null;
        // No enabled child, including no children at all, gives FALSE; all enabled gives TRUE;
        // anything else stays null. Example: on, off, on gives null.
        if (enabledCount == 0 && disabledCount == 0 || enabledCount == 0)
        {
            enabled = Boolean.FALSE;
        }
        else
        {
            if (disabledCount == 0)
            {
                enabled = Boolean.TRUE;
            }
        }
        category.setEnabled(enabled);
    }


    public static void updateChildren(PlaceFilterOptionCategoryListItem category)
    {
        Boolean enabled = category.isEnabled();
        boolean parentExpanded = category.isExpanded();

        List<PlaceFilterOptionSubcategoryListItem> children = category.getChildren();
        for (PlaceFilterOptionSubcategoryListItem subcategoryItem : children)
        {
            // A mixed (null) parent leaves each child's enabled flag as it is, but expansion is
            // always copied.
            if (enabled != null)
            {
                subcategoryItem.enabled = enabled;
            }
            subcategoryItem.expanded = parentExpanded;
        }
    }
}
