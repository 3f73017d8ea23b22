/*
 * Plain text row model; equality and hash follow the text, and a null text is allowed.
 */
package com.garsavex.helpers.filtering;

class TextListItem implements PlaceFilterOptionListItem {
    final String text;


    TextListItem(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TextListItem that = (TextListItem)o;
        // Null-safe text comparison: two null texts are equal, and null never equals a non-null
        // text.
        return !(text != null ? !text.equals(that.text) : that.text != null);
    }

    @Override
    public int hashCode() {
        return text != null ? text.hashCode() : 0;
    }
}
