/*
 * Shows UserDeviceListItemModel rows in a RecyclerView, with item storage, the inflater and click
 * dispatch coming from BaseRecyclerViewAdapter. Each row binds an icon, a title and an optional
 * subtitle.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;

public final class UserDeviceListItemModelAdapter extends BaseRecyclerViewAdapter<UserDeviceListItemModel, UserDeviceListItemModelAdapter.UserDeviceListItemModelViewHolder> {

	public UserDeviceListItemModelAdapter(final Activity activity) {
		super(activity);
	}

	@Override
	public UserDeviceListItemModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new UserDeviceListItemModelViewHolder(
				getLayoutInflater().inflate(R.layout.user_device_list_item, parent, false)
		);
	}

	@Override
	public void onBindViewHolder(UserDeviceListItemModelViewHolder holder, int position) {
		UserDeviceListItemModel model = getItem(position);

		// Registers the whole row as the item's primary click target through the base adapter.
		listenForItemPrimaryActionClick(holder.mRootView, holder);

		holder.mIcon.setImageResource(model.getIconResId());
		holder.mTitle.setText(model.getTitle());

		// Visibility is set in both branches because recycled holders may keep the state of an
		// earlier row; a null or empty subtitle hides the view.
		if (!TextUtils.isEmpty(model.getSubtitle())) {
			holder.mSubtitle.setVisibility(View.VISIBLE);
			holder.mSubtitle.setText(model.getSubtitle());
		}
		else {
			holder.mSubtitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the row's child views once per inflated row, so binding does no view searches.
	 */
	protected static class UserDeviceListItemModelViewHolder extends RecyclerView.ViewHolder {

		private final View mRootView;

		private final ImageView mIcon;

		private final TextView mTitle;

		private final TextView mSubtitle;

		public UserDeviceListItemModelViewHolder(View itemView) {
			super(itemView);

			mRootView = itemView.findViewById(R.id.user_device_list_item_root_view);
			mIcon = itemView.findViewById(R.id.user_device_list_item_icon);
			mTitle = itemView.findViewById(R.id.user_device_list_item_title);
			mSubtitle = itemView.findViewById(R.id.user_device_list_item_subtitle);
		}
	}

}
