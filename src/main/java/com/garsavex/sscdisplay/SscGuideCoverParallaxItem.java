/*
 * Inserts a blank, full-width header of a fixed pixel height whose whole item view can act as a
 * tap target. Binding resizes the recycled view to that height. Only when the item is enabled does
 * binding also hand the view to the adapter's primary-action handling.
 */
package com.garsavex.sscdisplay;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

public class SscGuideCoverParallaxItem extends SscDisplayItem<SscGuideCoverParallaxItem.SscGuideCoverTapDetectorHolder> {

    private final int height;
    private boolean enabled;

    public SscGuideCoverParallaxItem(int height, boolean enabled) {
        super(null, null, 0);
        this.height = height;
        this.enabled = enabled;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscGuideCoverTapDetectorHolder(view);
    }

    @Override
    public void onBindViewHolder(SscGuideCoverTapDetectorHolder holder) {
        holder.itemView.getLayoutParams().height = this.height;
        // Setting the params object back makes the view request a new layout, so the changed
        // height takes effect on a view that was already laid out.
        holder.itemView.setLayoutParams(holder.itemView.getLayoutParams());
        // When disabled, this bind adds no tap handling for the view.
        if (enabled) {
            getSscAdapter().listenForItemPrimaryActionClick(holder.itemView, holder);
        }
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getSpanCount(int maxSpans) {
        return maxSpans;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_guide_cover_tap_detector;
    }

    protected static final class SscGuideCoverTapDetectorHolder extends RecyclerView.ViewHolder {

        public SscGuideCoverTapDetectorHolder(View itemView) {
            super(itemView);
        }
    }
}
