/*
 * Guide grid page used by the search tabs: when guides have been set it loads a copy of them, and
 * only when that list is empty does it fall back to the parent's loading. It also supplies the
 * search screen view and the empty-result message.
 */
package com.garsavex.activities.guide;

import com.garsavex.R;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;

import java.util.ArrayList;
import java.util.List;

public class SearchTabGuideGridFragment extends AbstractGuideGridFragment
{
    @Override
    protected List<GuideGridCardModel> onLoadGuides(boolean forceReload)
    {
        List<? extends GuideGridCardModel> guides = getGuides();

        return guides.isEmpty() ? super.onLoadGuides(forceReload) : new ArrayList<>(guides);
    }

    @Override
    protected ScreenView getScreenView()
    {
        return StaticScreenView.GUIDE_SEARCH;
    }

    @Override
    protected String onGetEmptyMessage()
    {
        return getString(R.string.results_empty_guide_search_message);
    }
}
