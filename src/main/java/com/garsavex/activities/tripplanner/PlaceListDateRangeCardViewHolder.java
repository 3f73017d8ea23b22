/*
 * Holds the date range card's text view, looked up once when the holder is created so that binding
 * a card needs no view search.
 */
package com.garsavex.activities.tripplanner;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

/** The ViewHolder for a place list date range card */
class PlaceListDateRangeCardViewHolder extends RecyclerView.ViewHolder
{
   final TextView text;

   PlaceListDateRangeCardViewHolder(View itemView)
   {
      super(itemView);

      text = (TextView)itemView.findViewById(R.id.place_list_date_range_card_text);
   }
}
