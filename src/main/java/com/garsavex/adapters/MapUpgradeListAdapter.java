/*
 * Binds location map entries into list rows that show a name, a readable file size and an optional
 * last-download date, and can track which entries the user has ticked. setItemsCheckable and
 * setAllItemsPrechecked should be called before setDataSource: prechecking copies the data source
 * into the checked list at that moment, and binding reads the checkable flag. onBindViewHolder
 * stores each row's position in its checkbox tag. onCheckedChanged reads that tag back, checks it
 * against the ListView given to setListView, updates the checked list and forwards the event to an
 * optional listener. setListView must therefore be called before any checkbox can be toggled.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.LocationMapEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MapUpgradeListAdapter extends BaseCollectionViewAdapter<LocationMapEntry, MapUpgradeListAdapter.MapEntryViewHolder> implements CompoundButton.OnCheckedChangeListener {

    /**
     * Ticked entries. contains and remove on this list rely on LocationMapEntry equality.
     * getCheckedItems hands out this same list, so callers see later changes.
     */
    private List<LocationMapEntry> mCheckedItems = new ArrayList<>();
    private boolean mAreItemsCheckable;
    private boolean mAreAllItemsPreChecked;
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;
    private ListView mListView;
    /**
     * Date format following the system's date setting, built once from the application context
     * when the adapter is created.
     */
    private java.text.DateFormat mDateFormat = DateFormat.getDateFormat(getApplicationContext());


    public MapUpgradeListAdapter(Activity activity) {
        super(activity);
    }


    @Override
    public MapEntryViewHolder onCreateViewHolder(LocationMapEntry source, View view) {
        ViewHolder viewHolder = new MapEntryViewHolder(view);
        return (MapEntryViewHolder) viewHolder;
    }


    @Override
    public void onBindViewHolder(int position, LocationMapEntry mapUpgradeEntry, MapEntryViewHolder viewHolder) {
        if (mAreItemsCheckable) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The listener is detached before setChecked. Otherwise restoring the state of a
            // recycled row would fire onCheckedChanged and add or remove an entry under the row's
            // previous tag.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(mCheckedItems.contains(mapUpgradeEntry));
            viewHolder.checkBox.setOnCheckedChangeListener(this);
            // Position read back in onCheckedChanged to find which entry was toggled.
            viewHolder.checkBox.setTag(position);
        } else {
            // INVISIBLE keeps the checkbox's space, so rows keep the same layout whether or not
            // items are checkable.
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
        }

        viewHolder.locationName.setText(mapUpgradeEntry.getName());
        viewHolder.mapFileSize.setText(StringUtils.getReadableFileSize(mapUpgradeEntry.getFileSize(), "#"));

        // A timestamp of zero hides the date line entirely with GONE.
        if (mapUpgradeEntry.getLastUpdated() != 0) {
            viewHolder.lastUpdated.setVisibility(View.VISIBLE);

            // Adds the default time zone's offset at that instant to the stored epoch millis
            // before formatting. For example, at an offset of +3600000 ms (UTC+1), 1000000000000
            // becomes 1000003600000.
            long dateInMills = mapUpgradeEntry.getLastUpdated() + TimeZone.getDefault().getOffset(mapUpgradeEntry.getLastUpdated());
            Date date = new Date(dateInMills);
            String formattedDate = mDateFormat.format(date);
            // The formatted date fills the string resource's format argument.
            viewHolder.lastUpdated.setText(getApplicationContext().getString(R.string.data_mgmt_map_download_last_download, formattedDate));
        } else {
            viewHolder.lastUpdated.setVisibility(View.GONE);
        }
    }


    public List<LocationMapEntry> getCheckedItems() {
        return mCheckedItems;
    }


    public void setItemsCheckable(boolean itemsCheckable) {
        mAreItemsCheckable = itemsCheckable;
    }


    public void setAllItemsPrechecked(boolean allItemsPrechecked) {
        mAreAllItemsPreChecked = allItemsPrechecked;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The Integer tag set in onBindViewHolder, unboxed to an int.
        int position = (Integer) buttonView.getTag();
        // Ignore changes from checkboxes whose tagged position is outside the visible range of the list.
        if (position > mListView.getLastVisiblePosition() || position < mListView.getFirstVisiblePosition()) {
            return;
        }

        // The position is resolved against the current data source.
        LocationMapEntry mapUpgradeEntry = getItem(position);
        if (isChecked) {
            mCheckedItems.add(mapUpgradeEntry);
        } else {
            mCheckedItems.remove(mapUpgradeEntry);
        }

        // The listener runs after the checked list is updated, so a listener calling
        // getCheckedItems sees the new state.
        if (mCheckedChangeListener != null) {
            mCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
        }
    }


    public void setListView(ListView listView) {
        mListView = listView;
    }


    @Override
    public void setDataSource(List<LocationMapEntry> dataSource) {
        super.setDataSource(dataSource);
        if (mAreAllItemsPreChecked) {
            // Every entry of the new source is added to the checked list. This happens only if
            // setAllItemsPrechecked(true) was called before.
            mCheckedItems.addAll(dataSource);
        }
    }


    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
    }


    @Override
    public boolean isEnabled(int position) {
        // While checkboxes are shown, no row is enabled as a list item, so taps go to the
        // checkboxes. When items are not checkable, every row is enabled.
        return !mAreItemsCheckable;
    }


    @Override
    public int getLayoutResId(LocationMapEntry source) {
        return R.layout.map_upgrade_list_item;
    }

    /**
     * Holds the four row views, looked up once from the map_upgrade_list_item layout.
     */
    static class MapEntryViewHolder extends ViewHolder {

        TextView locationName;
        TextView mapFileSize;
        TextView lastUpdated;
        CheckBox checkBox;


        public MapEntryViewHolder(View view) {
            super(view);

            locationName = view.findViewById(R.id.MapDownloadListItem_LocationName);
            mapFileSize = view.findViewById(R.id.MapDownloadListItem_DownloadSize);
            lastUpdated = view.findViewById(R.id.MapDownloadListItem_LastUpdated);
            checkBox = view.findViewById(R.id.MapDownloadListItem_CheckBox);
        }
    }
}
