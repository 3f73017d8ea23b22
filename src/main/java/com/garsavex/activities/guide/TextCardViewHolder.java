/*
 * Recycler view holder that looks up the text view of a text card layout once, so binders can set
 * its text without searching the layout again.
 */
package com.garsavex.activities.guide;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

public final class TextCardViewHolder extends RecyclerView.ViewHolder
{
    public final TextView mText;

    public TextCardViewHolder(View itemView)
    {
        super(itemView);
        mText = (TextView) itemView.findViewById(R.id.text_card_text);
    }
}
