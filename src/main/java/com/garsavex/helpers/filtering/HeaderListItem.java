/*
 * Row model holding a header text. Two items are equal when their texts are equal, with null
 * matching only null, and hash code follows the same rule with 0 for null.
 */
package com.garsavex.helpers.filtering;

class HeaderListItem
{
    final String text;

    private HeaderListItem(String text)
    {
        this.text = text;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        HeaderListItem item = (HeaderListItem) o;
        return (text != null) ? text.equals(item.text) : (item.text == null);
    }

    @Override
    public int hashCode()
    {
        return text != null ? text.hashCode() : 0;
    }
}
