/*
 * Caches the seek bar and distance label of a distance row, looked up once from the row view; the
 * seek bar's touch area is widened through ViewHelper.
 */
package com.garsavex.helpers.filtering;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.helpers.ViewHelper;

class DistanceListItemViewHolder extends RecyclerView.ViewHolder
{
    final SeekBar seekBar;
    final TextView label;

    DistanceListItemViewHolder(View itemView)
    {
        super(itemView);

        seekBar = itemView.findViewById(R.id.seek_bar);
        ViewHelper.increaseTouchArea(seekBar, 2);

        label = itemView.findViewById(R.id.distance_label);
    }
}
