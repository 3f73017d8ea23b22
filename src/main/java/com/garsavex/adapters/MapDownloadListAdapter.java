/*
 * Adapts map entries to a list or grid. The base class's getView inflates map_download_item only
 * when no reusable view exists, wraps it in a MapViewHolder that caches its three child views, and
 * then calls onBindViewHolder for each position. Each entry's last-updated time decides what the
 * subtitle and check icon show.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.DateHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.LocationMapEntry;

import java.util.Date;

/**
 * Represent a list of downloadable maps.
 * 
 */
public class MapDownloadListAdapter extends BaseCollectionViewAdapter<LocationMapEntry, MapDownloadListAdapter.MapViewHolder>
{
	public MapDownloadListAdapter(Activity activity)
	{
		super(activity);
	}
	
	@Override
	public MapViewHolder onCreateViewHolder(LocationMapEntry item, View rootView)
	{
		return new MapViewHolder(rootView);
	}
	
	@Override
	public void onBindViewHolder(int position, LocationMapEntry item, MapViewHolder holder)
	{
		holder.title.setText(item.getName());
		// A non-zero last-updated time marks the map as downloaded, so the row shows the formatted
		// date and the check icon; zero shows the file size instead.
		if (item.getLastUpdated() != 0)
		{
			final Date updateDate = new Date(item.getLastUpdated());
			final String updateText = getString(R.string.data_mgmt_download_last_update, DateHelper.getFormattedDate(getApplicationContext(), updateDate));
			holder.subtitle.setText(updateText);
			holder.downloadedCheck.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.subtitle.setText(StringUtils.getReadableFileSize(item.getFileSize(), "#"));
			// Views are reused across rows, so visibility must be set in both branches or a stale
			// check would remain.
			holder.downloadedCheck.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public int getLayoutResId(LocationMapEntry item)
	{
		// Every entry uses one layout, so any recycled holder can bind any entry.
		return R.layout.map_download_item;
	}
	
	public class MapViewHolder extends BaseCollectionViewAdapter.ViewHolder
	{
		TextView title;
		TextView subtitle;
		View downloadedCheck;
 		
		public MapViewHolder(View itemRootView)
		{
			super(itemRootView);
			
			this.title = (TextView) itemRootView.findViewById(R.id.MapDownloadItem_Title);
			this.subtitle = (TextView) itemRootView.findViewById(R.id.MapDownloadItem_Subtitle);
			this.downloadedCheck = itemRootView.findViewById(R.id.MapDownloadItem_DownloadedIcon);
		}
	}
}
