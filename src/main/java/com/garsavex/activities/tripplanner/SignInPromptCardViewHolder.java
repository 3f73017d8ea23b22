/*
 * Holder for the sign-in prompt card. It keeps the card's one text view so the adapter can set the
 * prompt and attach the primary click listener.
 */
package com.garsavex.activities.tripplanner;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

public class SignInPromptCardViewHolder extends RecyclerView.ViewHolder {
    public final TextView mText;

    public SignInPromptCardViewHolder(View itemView) {
        super(itemView);
        mText = (TextView) itemView.findViewById(R.id.sign_in_prompt_card_text);
    }
}
