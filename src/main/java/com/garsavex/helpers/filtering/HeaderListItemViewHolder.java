/*
 * Caches the title text view of a header row, looked up once when the row view is created.
 */
package com.garsavex.helpers.filtering;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

final class HeaderListItemViewHolder extends RecyclerView.ViewHolder
{
    final TextView title;

    HeaderListItemViewHolder(View itemView)
    {
        super(itemView);

        this.title = itemView.findViewById(R.id.title);
    }
}
