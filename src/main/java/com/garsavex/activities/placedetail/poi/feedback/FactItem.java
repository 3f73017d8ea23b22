/*
 * Feedback item for one fact of a place, tagging the shared text value with its fact type and
 * property id.
 */
package com.garsavex.activities.placedetail.poi.feedback;

import com.garsavex.models.FactType;

public final class FactItem extends PoiFeedbackItem {
    public final FactType factType;

    FactItem(FactType factType, String name, int iconResId, String value, int propertyId) {
        super(PoiFeedbackItemType.FACT, name, iconResId, value, propertyId);
        this.factType = factType;
    }
}
