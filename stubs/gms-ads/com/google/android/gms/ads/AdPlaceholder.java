// Part of the stand-in for the Google Mobile Ads SDK (19.x): the plain placeholder that a loaded ad shows,
// as no ad server can serve one here.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

final class AdPlaceholder {

    static final String TEXT = "Advertisement";

    private AdPlaceholder() {
    }

    static TextView create(Context context) {
        TextView placeholder = new TextView(context);
        placeholder.setText(TEXT);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x45, 0x5a, 0x64));
        placeholder.setGravity(Gravity.CENTER);
        return placeholder;
    }
}
