/*
 * Subcategory row under a synthetic category; it always shows an empty title and can only be
 * created from inside this class.
 */
package com.garsavex.helpers.filtering;

final class SyntheticSubcategoryListItem extends PlaceFilterOptionSubcategoryListItem<SyntheticCategoryListItem> {

    private SyntheticSubcategoryListItem(SyntheticCategoryListItem parentItem) {
        super(parentItem);
    }

    @Override
    public String getTitle() {
        return "";
    }
}
