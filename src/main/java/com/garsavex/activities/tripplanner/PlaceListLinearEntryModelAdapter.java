/*
 * Binds PlaceListLinearEntryModel rows to one layout with a title and a tinted circular icon. The
 * row area reports both long clicks and primary clicks through the base adapter, and the icon area
 * reports a secondary action. A selected row shows a filled circle with a check; an unselected row
 * shows a ring and no image.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;

public class PlaceListLinearEntryModelAdapter
        extends BaseRecyclerViewAdapter<PlaceListLinearEntryModel, PlaceListLinearEntryModelAdapter.PlaceListLinearEntryModelViewHolder> {

    public PlaceListLinearEntryModelAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public PlaceListLinearEntryModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaceListLinearEntryModelViewHolder(
                getLayoutInflater().inflate(R.layout.place_list_linear_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(PlaceListLinearEntryModelViewHolder holder, int position) {
        PlaceListLinearEntryModel item = getItem(position);

        listenForItemLongClick(holder.mPrimaryActionSelector, holder);
        listenForItemPrimaryActionClick(holder.mPrimaryActionSelector, holder);
        listenForItemSecondaryActionClick(holder.mIconSelector, holder);

        holder.mTitle.setText(item.getTitle());
        // The background is chosen from the selected flag on every bind, so a recycled row does
        // not keep the previous row's circle or ring.
        holder.mIcon.setBackgroundResource(item.isSelected() ? R.drawable.bg_circle_tintable : R.drawable.bg_ring_tintable);
        // mutate() gives this view its own drawable state, so tinting one row does not tint other
        // rows that use the same resource.
        holder.mIcon.getBackground().mutate().setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
        // Setting the empty drawable for unselected rows removes a check mark left on a recycled
        // view.
        holder.mIcon.setImageResource(item.isSelected() ? R.drawable.ic_check_white_48dp : R.drawable.empty);
    }

    protected static class PlaceListLinearEntryModelViewHolder extends RecyclerView.ViewHolder {

        private View mPrimaryActionSelector;
        private View mIconSelector;
        private ImageView mIcon;
        private TextView mTitle;

        public PlaceListLinearEntryModelViewHolder(View itemView) {
            super(itemView);
            mPrimaryActionSelector = itemView.findViewById(R.id.PlaceListLinearEntry_PrimaryActionSelector);
            mIconSelector = itemView.findViewById(R.id.PlaceListLinearEntry_Icon_Selector);
            mIcon = (ImageView) itemView.findViewById(R.id.PlaceListLinearEntry_Icon);
            mTitle = (TextView) itemView.findViewById(R.id.PlaceListLinearEntry_Title);
        }
    }
}
