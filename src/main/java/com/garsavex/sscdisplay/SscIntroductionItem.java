/*
 * Builds the full-width header card at the top of a chapter grid. The constructor reads the teaser
 * and description from the chapter's texts in its own language and flattens them into single-line
 * plain text. onBindViewHolder fills the holder and falls back to a string resource when there is
 * no title. After binding, a layout listener checks whether the title was cut off; if so, it gives
 * the title two lines, hides the body text and asks the nearest enclosing AbsListView to redraw.
 * Binding reads mText and mIsGuideIntroduction, which the constructor sets.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;

import java.sql.SQLException;

public class SscIntroductionItem extends SscDisplayItem<SscIntroductionItem.SscIntroductionItemViewHolder> {

	/**
	 * Line limits for the body text: the guide's own introduction gets 2 lines and every other
	 * introduction gets 4.
	 */
	private static final int TEXT_MAX_LINES_DEFAULT = 4;
	private static final int TEXT_MAX_LINES_GUIDE_INTRODUCTION = 2;

	private String mText;
	private boolean mIsGuideIntroduction;

	public SscIntroductionItem(ServerSideChapter chapter, int position) {
		super(chapter, null, position);

		try {
			// The chapter counts as the guide introduction only when its child view id equals both
			// its parent view id and its guide id.
			boolean isGuideIntroduction =
					(chapter.getChildViewId() == chapter.getParentViewId()) &&
					(chapter.getChildViewId() == chapter.getGuideId());
			mIsGuideIntroduction = isGuideIntroduction;

			Texts texts = chapter.getTexts(chapter.getLanguage());
			// The teaser becomes the title only when the child and parent view ids match;
			// otherwise the title stays null and binding substitutes the default titlebar string.
			String title = (chapter.getChildViewId() == chapter.getParentViewId()) ? texts.getTeaser() : null;
			mText = texts.getDescription();

			// When the description is null or empty and the chapter is at guide level, the teaser
			// is used as the body text instead.
			if (TextUtils.isEmpty(mText) && chapter.getChildViewId() == chapter.getGuideId()) {
				mText = texts.getTeaser();
			}
			// Newlines turn into " - " before simple HTML is stripped, so a teaser "A\nB" shows as
			// "A - B" on one line.
			title = (title == null) ? null : StringUtils.stripSimpleHtml(title.replace("\n", " - "));
			setTitle(title);

			// After this mText is never null. onBindViewHolder calls mText.isEmpty() without a
			// check; the catch below also leaves it non-null.
			mText = (mText == null) ? "" : mText;
			mText = mText.replace("\n", " - ");
			mText = StringUtils.stripSimpleHtml(mText);
		} catch (SQLException e) {
			e.printStackTrace();
			mText = "";
		}
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.ssc_introduction_item;
	}

	@Override
	public boolean isHeader() {
		return true;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
		return new SscIntroductionItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final SscIntroductionItemViewHolder holder) {
		getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

		Context context = holder.itemView.getContext().getApplicationContext();
		String title = getTitle();

		// The fallback title is also stored with setTitle, so later calls to getTitle return it.
		if (TextUtils.isEmpty(title)) {
			title = context.getString(R.string.guide_introduction_titlebar_text);
			setTitle(title);
		}

		holder.title.setText(title);

		if (mText.isEmpty()) {
			holder.text.setVisibility(View.GONE);
		} else {
			holder.text.setVisibility(View.VISIBLE);

			int maxLines = (mIsGuideIntroduction) ? TEXT_MAX_LINES_GUIDE_INTRODUCTION : TEXT_MAX_LINES_DEFAULT;

			holder.text.setMaxLines(maxLines);
			holder.text.setText(mText);
		}

		// When this resource flag is true, the header keeps the background from its layout instead
		// of the primary color.
		boolean useMonochromeHeaderBackground = context.getResources().getBoolean
				(R.bool.force_single_color_primary_headers);

		if (!useMonochromeHeaderBackground) {
			holder.contentContainer.setBackgroundColor(getPrimaryColor());
		}

		// A new listener is registered on every bind and runs after each layout pass until it
		// removes itself.
		holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// TODO This code is NOT optimal; write it in a proper way.

				AbsListView parent = SscIntroductionItem.getParentAbsListView(holder.itemView);

				// A title without a Layout has not been laid out yet; returning here keeps the
				// listener registered, so it tries again on a later pass.
				if (holder == null || holder.itemView == null || holder.title == null
						|| holder.title.getLayout() == null) {
					return;
				}

				int ellipsisCount = holder.title.getLayout().getEllipsisCount(0);

				// An ellipsis on the first line means the title did not fit on one line. Switching
				// it to two lines and hiding the body roughly keeps the header height. The
				// listener stays registered here and checks again after the resulting layout.
				if (ellipsisCount > 0) {
					holder.title.setSingleLine(false);
					holder.title.setLines(2);
					holder.title.setMaxLines(2);
					holder.text.setVisibility(View.GONE);

					if (parent != null) {
						parent.invalidateViews();
					}

					return;
				}

				ViewTreeObserver onGlobalLayoutObserver = holder.itemView.getViewTreeObserver();

				if (onGlobalLayoutObserver == null) {
					return;
				}

				// Once the title fits, the listener removes itself so it stops running on later
				// layouts.
				onGlobalLayoutObserver.removeOnGlobalLayoutListener(this);

				if (parent == null) {
					return;
				}

				parent.invalidateViews();
			}
		});
	}

	// TODO Move all re-layouting logic to SscStaggeredGridAdapter.
	private static AbsListView getParentAbsListView(View view) {
		// Walks up the view parents and returns the first AbsListView it finds; a null parent or a
		// parent that is not a View ends the walk with null.
		View currentView = view;

		while (true) {
			if (currentView == null) {
				return null;
			}

			ViewParent parent = currentView.getParent();

			if (parent == null || (parent instanceof View == false)) {
				return null;
			}
			if (parent instanceof AbsListView) {
				return (AbsListView)parent;
			}

			currentView = (View)parent;
		}
	}

	@Override
	public int getSpanCount(int columns) {
		return columns; // Header row, always covers all columns.
	}

	/**
	 * Looks up the header's views by id once per holder; binding then writes to them directly.
	 */
	public static class SscIntroductionItemViewHolder extends RecyclerView.ViewHolder {
		private TextView title;
		private TextView text;
		private View contentContainer;

		/**
		 * Package-visible so the item can register it with the adapter's primary-action click
		 * handling.
		 */
		final View primaryTapDetector;

		@SuppressWarnings("ConstantConditions") // Possibility of NPE is fine since we have no chance to check the view in here.
		public SscIntroductionItemViewHolder(View itemView) {
			super(itemView);

			title = (TextView) itemView.findViewById(R.id.SscIntroductionItem_Title);
			text = (TextView) itemView.findViewById(R.id.SscIntroductionItem_Text);
			contentContainer = itemView.findViewById(R.id.SscIntroductionItem_ContentContainer);
			primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
		}
	}
}
