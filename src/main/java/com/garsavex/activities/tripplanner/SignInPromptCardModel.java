/*
 * A sign-in prompt card used in both the place list grid and the item grid. The constructor
 * appends a coloured, upper-cased sign-in call to the given text, using the html_color string
 * resource, and parses the result as HTML. It also derives an id from the color, text and
 * language, and equals and hashCode use only that id.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.text.Spanned;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.garsavex.R;
import com.garsavex.models.Language;

public final class SignInPromptCardModel implements PlaceListGridCardModel, PlaceListItemGridCardModel {

    private final int id;
    private final Spanned mText;

    public SignInPromptCardModel(String text, int color, Context context, Language language) {
        // The id combines the inputs in the usual 31-based way, so two prompts built from the same
        // color, text and language are equal. Here color is a resource id, resolved to a color int
        // below.
        int result = color;
        result = 31 * result + text.hashCode();
        result = 31 * result + language.hashCode();
        id = result;

        // The sign-in label is upper-cased with the language's locale rather than the device
        // default.
        String html = text + context.getString(
                R.string.html_color,
                ContextCompat.getColor(context, color),
                " " + context.getString(R.string.common_account_sign_in_now).toUpperCase(language.getLocale())
        );

        mText = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public Spanned getText() {
        return mText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SignInPromptCardModel that = (SignInPromptCardModel) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
