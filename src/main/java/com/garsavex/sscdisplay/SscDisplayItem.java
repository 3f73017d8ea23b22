/*
 * Base of every card in a server side chapter grid. An item fixes its chapter, parent chapter and
 * position at construction, while its title and colours can be changed later. The grid adapter
 * hands itself in with setSscAdapter, asks the item for its layout, span and view holder, and
 * calls onBindViewHolder and the lifecycle methods. onDestroy drops the adapter again. Whether the
 * item is restricted is decided through the adapter, and equality rests on position, chapters and
 * title.
 */
package com.garsavex.sscdisplay;

import android.view.View;

import java.util.Arrays;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.models.FactType;
import com.garsavex.models.ServerSideChapter;

/**
 * One item of a server side chapter grid ({@link SscGridAdapter}). Each subclass brings its own
 * layout and view holder; the adapter gives each item class its own view type.
 */
public abstract class SscDisplayItem<VH extends RecyclerView.ViewHolder> {

    /** The fact types that the grid items read (SscPoiItem, SscCategoryItem). */
    public static final List<Integer> SSC_DISPLAY_ITEM_FACT_TYPE_IDS = Arrays.asList(FactType.CLASSIFICATION.id,
            FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.id, FactType.LOCATION_IMAGE_OVERLAY_ICON.id,
            FactType.EXT_IMAGE_URL.id, FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS.id);

    /**
     * May be null: the title then starts as null and isRestricted is false.
     */
    private final ServerSideChapter mChapter;
    private final ServerSideChapter mParentChapter;
    private final int mPosition;

    /**
     * Starts as the chapter's title; setTitle replaces it, which also changes equals and hashCode.
     */
    private String mTitle;
    private String mCopyrightInfo;
    private int mPrimaryColor;
    private int mSecondaryColor;
    /**
     * Set by the adapter; it is null before that and after onDestroy, which makes
     * isGuideRestricted false.
     */
    private SscGridAdapter mSscAdapter;
    private boolean mDestroyed;

    public SscDisplayItem(ServerSideChapter chapter, ServerSideChapter parentChapter, int position) {
        mChapter = chapter;
        mParentChapter = parentChapter;
        mPosition = position;
        mTitle = (chapter != null) ? chapter.getTitle() : null;
        // Both colours are copied from the app-wide defaults at construction, so a later change of
        // those defaults does not reach an existing item.
        mPrimaryColor = ColorManager.getInstance().getSscForegroundDefaultColor();
        mSecondaryColor = ColorManager.getInstance().getSscTextDefaultColor();
    }

    public abstract int getItemLayoutId();

    public abstract boolean isHeader();

    public abstract RecyclerView.ViewHolder onCreateViewHolder(View itemView);

    public abstract void onBindViewHolder(VH holder);

    /**
     * How many of the grid's columns this item covers; one unless a subclass says otherwise.
     */
    public int getSpanCount(int maxSpans) {
        // maxSpans is not read here; an override can return it to cover all columns.
        return 1;
    }

    /**
     * Called by the adapter for every recycled holder; the holder may belong to another item.
     */
    public void onRecycled(RecyclerView.ViewHolder holder) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        // Marks the item, so later work can check isDestroyed, and lets go of the adapter.
        mDestroyed = true;
        mSscAdapter = null;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public ServerSideChapter getChapter() {
        return mChapter;
    }

    public ServerSideChapter getParentChapter() {
        return mParentChapter;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Items that show a subtitle override this.
     */
    public void setSubtitle(String subtitle) {
    }

    public String getCopyrightInfo() {
        return mCopyrightInfo;
    }

    public void setCopyrightInfo(String copyrightInfo) {
        mCopyrightInfo = copyrightInfo;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        mPrimaryColor = primaryColor;
    }

    public int getSecondaryColor() {
        return mSecondaryColor;
    }

    public void setSecondaryColor(int secondaryColor) {
        mSecondaryColor = secondaryColor;
    }

    /**
     * Whether a place filter applies to this item.
     */
    public boolean isFilterable() {
        return false;
    }

    /**
     * Whether the item is shown as restricted; by default an item of a restricted guide is when its
     * chapter can be restricted.
     */
    public boolean isRestricted() {
        // All three must hold: the adapter says the guide is restricted, there is a chapter, and
        // that chapter is preview restrictable. With no adapter or no chapter the item is never
        // restricted.
        return isGuideRestricted() && mChapter != null && mChapter.isPreviewRestrictable();
    }

    public boolean isGuideRestricted() {
        return mSscAdapter != null && mSscAdapter.isGuideRestricted();
    }

    public SscGridAdapter getSscAdapter() {
        return mSscAdapter;
    }

    public void setSscAdapter(SscGridAdapter sscAdapter) {
        mSscAdapter = sscAdapter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only items of the very same subclass can be equal, so two subclasses holding the same
        // data differ.
        if (o == null || getClass() != o.getClass()) return false;

        SscDisplayItem<?> that = (SscDisplayItem<?>) o;
        return mPosition == that.mPosition
                && (mChapter != null ? mChapter.equals(that.mChapter) : that.mChapter == null)
                && (mParentChapter != null ? mParentChapter.equals(that.mParentChapter) : that.mParentChapter == null)
                && (mTitle != null ? mTitle.equals(that.mTitle) : that.mTitle == null);
    }

    @Override
    public int hashCode() {
        // Built from the same four values as equals, each folded in with the factor 31 and null
        // counted as 0, so equal items share a hash.
        int result = mChapter != null ? mChapter.hashCode() : 0;
        result = 31 * result + (mParentChapter != null ? mParentChapter.hashCode() : 0);
        result = 31 * result + mPosition;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        return result;
    }
}
