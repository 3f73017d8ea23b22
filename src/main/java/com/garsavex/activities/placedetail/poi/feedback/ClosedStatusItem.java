/*
 * Feedback item recording whether a place is closed, kept in the shared value as "1" or "0".
 */
package com.garsavex.activities.placedetail.poi.feedback;

public final class ClosedStatusItem extends PoiFeedbackItem {
    private boolean closed;
    private String reason;

    ClosedStatusItem() {
        super(PoiFeedbackItemType.CLOSED_STATUS, "", 0, "0", 0);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
        // Against the original "0", only true makes isChanged report an edit; the reason never
        // touches the value.
        setValue(closed ? "1" : "0");
    }

    @SuppressWarnings("unused")
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
