/*
 * Holds the title view of a full-width separator card. The view is found once when the holder is
 * created and set by the grid adapter's separator bind.
 */
package com.garsavex.activities.tripplanner;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

public final class PlaceListItemSeparatorCardViewHolder extends RecyclerView.ViewHolder {
    public final TextView mTitle;

    public PlaceListItemSeparatorCardViewHolder(View itemView) {
        super(itemView);
        mTitle = (TextView) itemView.findViewById(R.id.place_list_item_separator_title);
    }
}
