/*
 * Category row that stands for a synthetic option rather than a real category, holding a display
 * title and that option.
 */
package com.garsavex.helpers.filtering;

final class SyntheticCategoryListItem extends PlaceFilterOptionCategoryListItem<SyntheticSubcategoryListItem> {
    final String title;
    final SyntheticCategoryOption option;


    SyntheticCategoryListItem(String title, SyntheticCategoryOption option) {
        this.title = title;
        this.option = option;
    }

    public SyntheticCategoryOption getOption() {
        return option;
    }


    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Equality and hash depend only on option, so two rows with different titles but the same
     * option are equal; a null option would fail in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SyntheticCategoryListItem that = (SyntheticCategoryListItem)o;
        return option == that.option;
    }

    @Override
    public int hashCode() {
        return option.hashCode();
    }
}
