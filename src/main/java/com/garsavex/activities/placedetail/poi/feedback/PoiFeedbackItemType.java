/*
 * Kinds of place feedback item; each item carries one as its type.
 */
package com.garsavex.activities.placedetail.poi.feedback;

public enum PoiFeedbackItemType {
    CLOSED_STATUS,
    TITLE,
    PHOTOS,
    FACT,
    COORDINATES,
    ADDITIONAL_NOTES
}
