/*
 * Shows a full-width introduction header with a title and a text on one background color, with no
 * chapter behind it. The values are fixed at construction and copied into the recycled holder on
 * each bind. The single color is returned as both the primary and the secondary color.
 */
package com.garsavex.sscdisplay;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

public class SscGenericIntroductionCardItem extends SscDisplayItem<SscGenericIntroductionCardItem.GenericIntroductionCardItemViewHolder> {

    private final String mTitle;
    private final String mSubtitle;
    @ColorInt
    private final int mBackColor;

    public SscGenericIntroductionCardItem(String title, String subtitle, @ColorInt int backColor) {
        super(null, null, 0);
        mTitle = title;
        mSubtitle = subtitle;
        mBackColor = backColor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new GenericIntroductionCardItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GenericIntroductionCardItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        holder.contentContainer.setBackgroundColor(mBackColor);
        holder.title.setText(mTitle);
        // Unlike SscGenericCardItem, the subtitle view is never hidden here, so an empty value
        // leaves a blank text view instead of collapsing it.
        holder.text.setText(mSubtitle);
    }

    @Override
    public int getPrimaryColor() {
        // Both color getters return the back color, so anything reading this item's primary or
        // secondary color sees the same value.
        return mBackColor;
    }

    @Override
    public int getSecondaryColor() {
        return mBackColor;
    }

    @Override
    public int getSpanCount(int maxSpans) {
        // Returning maxSpans makes the item take the whole row, as the other header items in this
        // package do.
        return maxSpans;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_generic_introduction_item;
    }

    public static class GenericIntroductionCardItemViewHolder extends RecyclerView.ViewHolder {

        final View contentContainer;
        final TextView title;
        final TextView text;
        final View primaryTapDetector;

        public GenericIntroductionCardItemViewHolder(View itemView) {
            super(itemView);
            contentContainer = itemView.findViewById(R.id.ssc_generic_introduction_card_content_container);
            title = (TextView) itemView.findViewById(R.id.ssc_generic_introduction_card_title);
            text = (TextView) itemView.findViewById(R.id.ssc_generic_introduction_card_text);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }
}
