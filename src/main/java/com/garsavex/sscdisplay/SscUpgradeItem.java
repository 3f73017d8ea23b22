/*
 * Shows an upgrade prompt card for a guide in the grid. Each bind takes the next of three standard
 * slide designs from a static counter shared by every instance, and lets
 * PreviewRestrictionInfoFragment decorate the card with it.
 */
package com.garsavex.sscdisplay;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.activities.fragments.PreviewRestrictionInfoFragment;
import com.garsavex.models.Guide;

import java.util.concurrent.atomic.AtomicInteger;

public class SscUpgradeItem extends SscDisplayItem<SscUpgradeItem.SscUpgradeItemViewHolder> {

    /**
     * Static and atomic, so the rotation runs across all upgrade cards and every bind.
     */
    private static final AtomicInteger CURRENT_ITEM = new AtomicInteger(0);

    private final Guide mGuide;

    public SscUpgradeItem(Guide guide) {
        super(null, null, 0);
        mGuide = guide;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscUpgradeItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscUpgradeItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        View itemView = holder.itemView;

        // The counter rises on every bind and wraps into 1..3, so the first bind gets 2, then 3,
        // 1, 2 and so on; a rebind of the same card may show a different slide.
        int itemNumber = (CURRENT_ITEM.incrementAndGet() % 3) + 1;
        PreviewRestrictionInfoFragment.decorateStandardSlide(itemNumber, itemView, mGuide);

        holder.title.setText(itemView.getContext().getString(R.string.data_mgmt_download_btn_upgrade));

        // The holder is stored as the view's tag so it can be retrieved from the view alone.
        itemView.setTag(holder);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_upgrade_grid_item;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    public static class SscUpgradeItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View primaryTapDetector;

        public SscUpgradeItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.PreviewRestrictionSlide_Title);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }
}
