/*
 * Maps list item kinds to fixed integer ids and back, with UNKNOWN as the fallback.
 */
package com.garsavex.models;

public enum ListItemType {
    UNKNOWN(-1),
    CategoryListItem(0),
    LocationListItem(1),
	EssentialsQuestionsItem(2),
	EssentialsTextItem(3),
    GalleryParentItem(7),
	GalleryItem(8),
	POIDetailItem(9),
	WebViewItem(10),
    STUB(11);

    private int id;

	ListItemType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Linear search over the constants; an id with no constant, such as 5 from the gap between 3
     * and 7, returns UNKNOWN, as does -1.
     */
    public static ListItemType get(int id) {
        for (ListItemType typeOfListItem : values()) {
            if (typeOfListItem.id == id) {
                return typeOfListItem;
            }
        }
        return UNKNOWN;
    }
}
