/*
 * Abstract child row whose public enabled and expanded flags are written directly by the parent
 * category's update methods, with a parent fixed at construction.
 */
package com.garsavex.helpers.filtering;

import androidx.annotation.NonNull;

public abstract class PlaceFilterOptionSubcategoryListItem<T extends PlaceFilterOptionCategoryListItem>
    implements PlaceFilterOptionListItem
{
    public boolean enabled;
    public boolean expanded;
    final T parent;


    PlaceFilterOptionSubcategoryListItem(T parent)
    {
        this.parent = parent;
    }


    @NonNull
    public abstract String getTitle();


    public T getParent()
    {
        return parent;
    }
}
