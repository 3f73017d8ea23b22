/*
 * Shows a card that is not backed by a chapter: an icon tinted in the front color on the back
 * color, above a content area with a title and an optional subtitle. The colors, icon and texts
 * are fixed at construction. They are either given directly or taken from an SscVisualIdentity.
 * Each bind writes them into the recycled view holder, and the same two colors are also reported
 * through getPrimaryColor and getSecondaryColor.
 */
package com.garsavex.sscdisplay;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

public class SscGenericCardItem extends SscDisplayItem<SscGenericCardItem.GenericCardItemViewHolder> {

    /**
     * Tints the icon and fills the content area; also returned as the primary color.
     */
    @ColorInt
    private final int mFrontColor;
    /**
     * Fills the area behind the icon; also returned as the secondary color.
     */
    @ColorInt
    private final int mBackColor;

    @DrawableRes
    private final int mIconResId;

    private final String mTitle;
    private final String mSubtitle;

    public SscGenericCardItem(String title, @Nullable String subtitle, @ColorInt int frontColor, @ColorInt int backColor,
                              @DrawableRes int iconResId) {
        // No chapter is passed, so everything this card shows lives in its own fields.
        super(null, null, 0);
        mTitle = title;
        mSubtitle = subtitle;
        mFrontColor = frontColor;
        mBackColor = backColor;
        mIconResId = iconResId;
    }

    /**
     * Takes name, colors and icon from a visual identity, so cards built from the same identity
     * look alike.
     */
    public SscGenericCardItem(SscVisualIdentity sscVisualIdentity, @Nullable String subtitle) {
        this(sscVisualIdentity.getName(), subtitle, sscVisualIdentity.getFrontColor(),
                sscVisualIdentity.getBackColor(),
                sscVisualIdentity.getIconResId());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new GenericCardItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GenericCardItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        holder.heroImage.setImageResource(mIconResId);
        holder.heroImage.setBackgroundColor(mBackColor);
        // SRC_ATOP paints the front color only over the icon's opaque pixels, so the icon takes
        // that color while its transparent parts keep showing the back color.
        holder.heroImage.setColorFilter(mFrontColor, PorterDuff.Mode.SRC_ATOP);
        holder.contentContainer.setBackgroundColor(mFrontColor);
        holder.title.setText(mTitle);
        // Both branches set visibility because the holder is recycled: without GONE here, a
        // subtitle from an earlier bind would stay visible. A null subtitle and an empty one are
        // both hidden.
        if (!TextUtils.isEmpty(mSubtitle)) {
            holder.subtitle.setText(mSubtitle);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }
    }

    @Override
    public int getPrimaryColor() {
        return mFrontColor;
    }

    @Override
    public int getSecondaryColor() {
        return mBackColor;
    }

    @Override
    public boolean isHeader() {
        // A regular card: unlike the header items in this package, it does not override
        // getSpanCount to take the whole row.
        return false;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_generic_card;
    }

    public static class GenericCardItemViewHolder extends RecyclerView.ViewHolder {

        final ImageView heroImage;
        final View contentContainer;
        final TextView title;
        final TextView subtitle;
        final View primaryTapDetector;

        public GenericCardItemViewHolder(View itemView) {
            super(itemView);
            heroImage = (ImageView) itemView.findViewById(R.id.ssc_generic_card_hero_image);
            contentContainer = itemView.findViewById(R.id.ssc_generic_card_content_container);
            title = (TextView) itemView.findViewById(R.id.ssc_generic_card_title);
            subtitle = (TextView) itemView.findViewById(R.id.ssc_generic_card_subtitle);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }
}
