/*
 * Serializable base for one editable line of place feedback, holding a trimmed original value and
 * a current value that subclasses and editors update through setValue. Change detection compares
 * the two strings, so each subclass expresses its state as text in the value. Equality covers
 * type, content source id and both values, leaving name and icon out.
 */
package com.garsavex.activities.placedetail.poi.feedback;

import java.io.Serializable;

public class PoiFeedbackItem implements Serializable {
    final int iconResId;
    final String name;
    public final int contentSourceId;
    public final String originalValue;
    public final PoiFeedbackItemType itemType;
    private String value;

    PoiFeedbackItem( PoiFeedbackItemType itemType, String name, int iconResId,
                     String value, int contentSourceId) {
        this.iconResId = iconResId;
        this.itemType = itemType;
        this.name = name;
        // Null becomes empty and whitespace is trimmed, e.g. " Cafe " is stored as "Cafe".
        originalValue = value != null ? value.trim() : "";
        // The value starts as the normalised original, so an unedited item reads as unchanged.
        this.value = originalValue;
        this.contentSourceId = contentSourceId;
    }

    public boolean isChanged() {
        // A change is any difference from the trimmed original.
        return !originalValue.equals(value);
    }

    @SuppressWarnings("unused")
    public boolean isChangedToEmpty() {
        // True only when text that was present has been cleared; an item that started empty is
        // never changed to empty.
        return !originalValue.isEmpty() && value.isEmpty();
    }

    @SuppressWarnings("unused")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Trimmed like the original, so typing " Cafe " over "Cafe" is not a change.
        this.value = value != null ? value.trim() : "";
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    @SuppressWarnings("unused")
    public boolean isOriginallyEmpty() {
        return originalValue.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PoiFeedbackItem that = (PoiFeedbackItem) o;

        if (contentSourceId != that.contentSourceId) return false;
        if (itemType != that.itemType) return false;
        if (originalValue != null ? !originalValue.equals(that.originalValue) : that.originalValue != null)
            return false;
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike.
        int result = itemType.hashCode();
        result = 31 * result + (originalValue != null ? originalValue.hashCode() : 0);
        result = 31 * result + contentSourceId;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
