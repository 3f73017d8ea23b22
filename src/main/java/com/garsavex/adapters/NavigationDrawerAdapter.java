/*
 * Binds navigation drawer items to rows that show an icon, a title from a string resource, and a
 * separator line. Separators come from a list of section divider indices. A row shows its
 * separator when the index right after it is in that list, so the line sits below the last item
 * before a divider index.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.navigation.NavigationItem;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends BaseCollectionViewAdapter<NavigationItem, NavigationDrawerAdapter.NavigationItemViewHolder> {

    /**
     * Starts as an empty list, so binding works before setSectionDividerIndices is called.
     */
    private List<Integer> mSectionDividerIndices = Collections.emptyList();


    public NavigationDrawerAdapter(Activity activity) {
        super(activity);
    }


    @Override
    public NavigationItemViewHolder onCreateViewHolder(NavigationItem source, View view) {
        ViewHolder viewHolder = new NavigationItemViewHolder(view);
        return(NavigationItemViewHolder) viewHolder;
    }


    @Override
    public void onBindViewHolder(int position, NavigationItem navigationItem, NavigationItemViewHolder viewHolder) {
        // Example: with divider indices [3], row 2 looks up 3 and shows its separator, while row 3
        // looks up 4 and hides it.
        viewHolder.separator.setVisibility(mSectionDividerIndices.contains(position + 1) ? View.VISIBLE : View.GONE);
        viewHolder.title.setText(navigationItem.getTitleResId());
        viewHolder.icon.setImageResource(navigationItem.getIconResId());
    }


    public void setSectionDividerIndices(List<Integer> dividerIndices) {
        // A null argument keeps the current list, so mSectionDividerIndices is never null. A
        // non-null list is kept by reference.
        if (dividerIndices == null) {
            return;
        }

        mSectionDividerIndices = dividerIndices;
    }


    @Override
    public int getLayoutResId(NavigationItem source) {
        return R.layout.nav_drawer_list_item;
    }

    public static class NavigationItemViewHolder extends ViewHolder {

        private ImageView icon;
        private TextView title;
        private View separator;


        public NavigationItemViewHolder(View view) {
            super(view);

            // Icon and title use the platform's android.R ids, and the separator uses an app id.
            // The row layout must define all three.
            icon = view.findViewById(android.R.id.icon);
            title = view.findViewById(android.R.id.text1);
            separator = view.findViewById(R.id.NavigationDrawer_separator);
        }
    }
}
