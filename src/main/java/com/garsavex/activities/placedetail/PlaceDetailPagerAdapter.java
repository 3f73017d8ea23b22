/*
 * Feeds a ViewPager with place detail pages, one per PlaceDetailItem, creating each page's
 * fragment from the item's page class. Each fragment receives the guide, the item, the parent
 * color and limited mode, plus the parent chapter or place list when present, as arguments.
 * Alongside the state the base adapter keeps, it tracks the live fragment for each position
 * through weak references, filled in getItem and instantiateItem and cleared in destroyItem. This
 * lets getFragment reach a page without keeping it in memory. Pages instantiated before
 * setPageContainer is called are not linked to the container.
 */
package com.garsavex.activities.placedetail;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.ServerSideChapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaceDetailPagerAdapter extends FragmentStatePagerAdapter {

    private Guide mGuide;
    private List<PlaceDetailItem<?>> mItems;
    private ServerSideChapter mParentChapter;
    private PlaceList mParentPlaceList;
    private int mParentColor;
    private List<WeakReference<AbstractFragment>> mFragmentReferences;
    private PlaceDetailPageContainer mPageContainer;

    private final boolean limitedMode;

    public PlaceDetailPagerAdapter(FragmentManager fm, List<PlaceDetailItem<?>> items, Guide guide, ServerSideChapter parentChapter, PlaceList parentPlaceList, int parentColor, boolean limitedMode) {
        super(fm);
        mItems = items;
        mGuide = guide;
        mParentColor = parentColor;
        mParentChapter = parentChapter;
        mParentPlaceList = parentPlaceList;
        this.limitedMode = limitedMode;

        // One slot per item, pre-filled with null, so set(position, ...) works for any valid
        // position; the list never grows, so the item list must not change size after
        // construction.
        mFragmentReferences = new ArrayList<>(Collections.nCopies(mItems.size(), (WeakReference<AbstractFragment>) null));
    }

    @Override
    public AbstractFragment getItem(final int position) {
        // reuse the fragment for this position if it is still alive
        AbstractFragment ret = getFragment(position);
        // A null result means the slot is empty or its fragment was already collected, so a fresh
        // page is built.
        if (ret == null) {
            final PlaceDetailItem<?> item = mItems.get(position);

            try {
                // Reflective creation needs an accessible no-argument constructor; any failure is
                // logged and rethrown as IllegalArgumentException.
                ret = item.getPageClass().newInstance();
            } catch (Exception e) {
                TwLog.e(getClass(), "can't instantiate fragment from class: " + item.getPageClass());
                throw new IllegalArgumentException(e);
            }

            // These key strings must match the ones the page fragments read from their arguments.
            Bundle args = new Bundle();
            args.putSerializable("GUIDE", mGuide);
            args.putSerializable("FRAGMENT_PLACE_DETAIL_ITEM", item);
            args.putInt("KEY_PRIMARY_COLOR", mParentColor);
            args.putBoolean("KEY_LIMITED_MODE", this.limitedMode);

            // Parent chapter and place list are optional and left out of the bundle entirely when
            // null.
            if (mParentChapter != null) {
                args.putSerializable("PARENT_CHAPTER", mParentChapter);
            }
            if (mParentPlaceList != null) {
                args.putSerializable("PARENT_PLACE_LIST", mParentPlaceList);
            }
            ret.setArguments(args);
            setFragment(position, ret);
        }

        return ret;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The base class may hand back a fragment restored from saved state without calling
        // getItem, so the container link and the weak reference are set here as well.
        AbstractFragment fragment = (AbstractFragment) super.instantiateItem(container, position);
        if (mPageContainer != null && fragment instanceof PlaceDetailPage) {
            ((PlaceDetailPage) fragment).setPlaceDetailPager(mPageContainer);
        }
        setFragment(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropping the reference before the base class removes the fragment keeps getFragment from
        // returning a page that is being torn down.
        mFragmentReferences.set(position, null);
        super.destroyItem(container, position, object);
    }

    private void setFragment(final int position, final AbstractFragment fragment) {
        mFragmentReferences.set(position, new WeakReference<>(fragment));
    }

    public AbstractFragment getFragment(final int position) {
        WeakReference<AbstractFragment> weakRef = mFragmentReferences.get(position);
        // Returns null both for an empty slot and for a fragment the garbage collector has already
        // reclaimed.
        return weakRef != null ? weakRef.get() : null;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    public void setPageContainer(PlaceDetailPageContainer pageContainer) {
        mPageContainer = pageContainer;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return "";
    }
}
