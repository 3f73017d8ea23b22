// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

import android.view.View;

public class SKAnnotationView {
    private String reuseIdentifier;
    private View view;

    public void setReuseIdentifierWithId(String identifier) {
        reuseIdentifier = identifier;
    }

    public void setView(View view) {
        this.view = view;
    }
}
