/*
 * Holds the title text and radio button of one sort-criterion row, looked up once when the row
 * view is created.
 */
package com.garsavex.helpers.filtering;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

class SortOptionListItemViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final RadioButton radioButton;

    SortOptionListItemViewHolder(View view) {
        super(view);

        title = (TextView) view.findViewById(R.id.title);
        radioButton = (RadioButton) view.findViewById(R.id.radio_button);
    }
}
