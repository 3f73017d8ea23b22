/*
 * Placeholder grid item shown while content loads: it has no chapter and position -1, it spans
 * every column, and it binds nothing because it carries no data.
 */
package com.garsavex.sscdisplay;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

public class SscLoadingIndicatorItem extends SscDisplayItem<SscLoadingIndicatorItem.SscLoadingIndicatorViewHolder> {

	public SscLoadingIndicatorItem() {
		// There is no chapter or secondary object, and -1 marks that this item has no chapter
		// position.
		super(null, null, -1);
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.ssc_loading_indicator_item;
	}

	@Override
	public boolean isHeader() {
		return false;
	}

	@Override
	public int getSpanCount(int columns) {
		return columns; // Loading indicator, always covers all columns.
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
		return new SscLoadingIndicatorViewHolder(itemView);
	}

	/**
	 * Nothing to bind, because the item holds no per-item state.
	 */
	@Override
	public void onBindViewHolder(final SscLoadingIndicatorViewHolder holder) {
	}

	static class SscLoadingIndicatorViewHolder extends RecyclerView.ViewHolder {
		private SscLoadingIndicatorViewHolder(View itemView) {
			super(itemView);
		}
	}
}
