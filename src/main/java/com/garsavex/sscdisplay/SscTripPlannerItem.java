/*
 * Shows a fixed trip planner card that has no server-side chapter. Each bind draws a suitcase icon
 * tinted with the front colour over the back colour and paints the content area in the front
 * colour. Both colours are resolved from resources on the first bind and cached in fields, which
 * getPrimaryColor and getSecondaryColor then return.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.models.ServerSideChapter;

public class SscTripPlannerItem extends SscDisplayItem<SscTripPlannerItem.SscTripPlannerItemViewHolder> {

    private static final int BACK_COLOR = R.color.trip_planner_card_back;
    public static final int FRONT_COLOR = R.color.trip_planner_card_front;
    private int mFrontColor;
    private int mBackColor;

    /**
     * Built with no chapter and sort order 0.
     */
    public SscTripPlannerItem() {
        this(null, 0);
    }

    private SscTripPlannerItem(ServerSideChapter chapter, int sortOrder) {
        super(chapter, null, sortOrder);

        // A fixed literal is set as the item title, while the card itself shows the localized trip
        // planner string.
        setTitle("Trip Planner");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscTripPlannerItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscTripPlannerItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        Context context = holder.itemView.getContext();

        // 0 marks the colours as not yet resolved, so resources are read only on the first bind
        // that finds it.
        if (mFrontColor == 0) {
            mFrontColor = ContextCompat.getColor(context, FRONT_COLOR);
            mBackColor = ContextCompat.getColor(context, BACK_COLOR);
        }

        holder.heroImage.setImageResource(R.drawable.ic_tw_suitcase_white);
        holder.heroImage.setBackgroundColor(mBackColor);
        // SRC_ATOP paints the front colour only over the icon's drawn pixels, leaving the back
        // colour around it.
        holder.heroImage.setColorFilter(mFrontColor, PorterDuff.Mode.SRC_ATOP);

        holder.contentContainer.setBackgroundColor(mFrontColor);

        holder.title.setText(context.getString(R.string.trip_planner_title));
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_trip_planner_item;
    }

    /**
     * Returns 0 until the item has been bound once.
     */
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
        return false;
    }

    static class SscTripPlannerItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView heroImage;
        final View contentContainer;
        final TextView title;
        final View primaryTapDetector;

        SscTripPlannerItemViewHolder(View itemView) {
            super(itemView);
            heroImage = (ImageView) itemView.findViewById(R.id.SscTripPlannerItem_HeroImage);
            contentContainer = itemView.findViewById(R.id.SscTripPlannerItem_ContentContainer);
            title = (TextView) itemView.findViewById(R.id.SscTripPlannerItem_Title);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }
}
