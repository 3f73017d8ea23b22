/*
 * Holds the single TextView of a text row, looked up once when the row view is created.
 */
package com.garsavex.helpers.filtering;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

class TextListItemViewHolder extends RecyclerView.ViewHolder {
    final TextView text;

    TextListItemViewHolder(View view) {
        super(view);

        text = (TextView) view.findViewById(R.id.text);
    }
}
