/*
 * Shows a four-tab pager of guide cards (all, cities, regions, countries) whose contents follow
 * the text typed in the toolbar search field. The guide list is read when the activity starts and
 * again on each GuideListUpdatedEvent. PrepareGuides turns it into sorted card lists on a
 * background executor and stores them in the activity's shared list fields. Query changes are
 * debounced and handed to ApplyQuery, which filters those shared lists and pushes the results into
 * the four page fragments. Each task type cancels its own unfinished predecessor, and the query
 * and selected tab survive recreation through the saved instance state.
 */
package com.garsavex.activities.guide;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideListUpdatedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.DeveloperOptionsTriggerHelper;
import com.garsavex.helpers.FilterHelper;
import com.garsavex.helpers.GuideCardModelNameExtractor;
import com.garsavex.helpers.HandlerDebouncer;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.view.SlidingTabLayout;
import com.garsavex.view.ZoomOutPageTransformer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchGuidesActivity extends AbstractFragmentActivity implements SearchView.OnQueryTextListener, ViewPager.OnPageChangeListener
{

    /**
     * Used both as intent extra keys and as saved-state keys, because parseArguments reads
     * whichever bundle it gets with the same names.
     */
    private static final String KEY_CURRENT_ITEM = "KEY_CURRENT_ITEM";
    private static final String KEY_SEARCH_QUERY = "KEY_SEARCH_QUERY";

    private View mNavigationContainer;
    private Toolbar mAppBar;
    private View mLoadingIndicator;
    private SlidingTabLayout mTabLayout;
    private ViewPager mViewPager;
    private SearchView mSearchView;

    /**
     * Page index to select in onCreate; it is only set from saved state, because newIntent never
     * adds KEY_CURRENT_ITEM.
     */
    private int mArgumentCurrentItem;
    /**
     * Query from the launch intent or saved state; onQueryTextChange clears it, so later
     * PrepareGuides runs apply the typed query instead.
     */
    private String mArgumentQuery;

    private List<String> mTabTitles;
    private HandlerDebouncer mSearchFieldDebouncer;

    /**
     * Pages in tab order: 0 all, 1 cities, 2 regions, 3 countries, matching the order of
     * mTabTitles and the indices used in both tasks' onPostExecute.
     */
    private List<SearchTabGuideGridFragment> mPageFragments;
    /**
     * Stays null until a PrepareGuides run finishes with a non-null guide list; onQueryTextChange
     * treats null as "guides not ready yet".
     */
    private List<GuideCardModel> mAllGuides;
    private List<GuideCardModel> mAllCityGuides;
    private List<GuideCardModel> mAllRegionGuides;
    private List<GuideCardModel> mAllCountryGuides;
    private ApplyQuery mApplyQuery;
    private PrepareGuides mPrepareGuides;
    private DeveloperOptionsTriggerHelper mDeveloperOptionsHelper;
    /**
     * Last trimmed query that was applied, or recorded before guides were ready; used to skip
     * repeated identical queries.
     */
    private String mPreviousQuery;
    private Comparator<GuideCardModel> mGuideNameComparator;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_search);
        parseArguments(savedInstanceState);

        // Every query change goes through this debouncer with a one second interval before
        // filtering starts.
        mSearchFieldDebouncer = new HandlerDebouncer(1, TimeUnit.SECONDS);
        // Sorts cards by guide name using the locale of the app's current language.
        mGuideNameComparator = ComparatorFactory.newLocaleSensitiveStringComparator(new GuideCardModelNameExtractor(), getLanguage().getLocale(), true);
        mDeveloperOptionsHelper = new DeveloperOptionsTriggerHelper(this);
        // Starts empty, so a query that is blank after trimming is skipped as a duplicate until
        // something else has been typed.
        mPreviousQuery = "";
        mTabTitles = new ArrayList<>();
        mTabTitles.add(getString(R.string.guides_search_all));
        mTabTitles.add(getString(R.string.guides_search_cities));
        mTabTitles.add(getString(R.string.guides_search_regions));
        mTabTitles.add(getString(R.string.guides_search_countries));

        // These start as empty lists, while mAllGuides stays null until the first prepared list
        // arrives.
        mAllCityGuides = new ArrayList<>();
        mAllRegionGuides = new ArrayList<>();
        mAllCountryGuides = new ArrayList<>();

        mNavigationContainer = findViewById(R.id.GuideSearchActivity_NavigationContainer);
        mAppBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        mTabLayout = (SlidingTabLayout) findViewById(R.id.garsavex_TabStrip);
        View appBarCompatShadow = findViewById(R.id.GuideSearchActivity_ShadowCompat);

        mTabLayout.setCustomTabView(R.layout.tab, R.id.Tab_Title);
        mTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.tab_bar_tab_selection_indicator));
        mTabLayout.setOnPageChangeListener(this);

        registerHeaderView(mNavigationContainer, true);
        registerHeaderView(appBarCompatShadow, false);

        mLoadingIndicator = findViewById(R.id.GuideSearchActivity_InitialLoadingIndicator);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setPageMarginDrawable(android.R.color.transparent);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_page_divider));
        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // Fragments are collected before the adapter is attached, because getItem and getCount
        // read mPageFragments.
        mPageFragments = getPageFragments();
        // With four pages the limit is 3, so the pager keeps every page attached instead of
        // destroying the ones away from the current tab.
        mViewPager.setOffscreenPageLimit(mPageFragments.size() - 1);
        mViewPager.setAdapter(pagerAdapter);
        // Restores the saved tab without a scroll animation; it is 0 on a fresh launch.
        mViewPager.setCurrentItem(mArgumentCurrentItem, false);
        mViewPager.setPageTransformer(false, new ZoomOutPageTransformer());
        mTabLayout.setViewPager(mViewPager);

        setSupportActionBar(mAppBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        // Registration enables delivery to onEventMainThread; it is undone first thing in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @SuppressWarnings("ConstantConditions")
    private void parseArguments(Bundle savedInstanceState)
    {
        // Saved state takes precedence over the intent extras; missing keys give a null query and
        // tab 0, since Bundle.getInt returns 0 when the key is absent.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mArgumentQuery = arguments != null ? arguments.getString(KEY_SEARCH_QUERY) : null;
        mArgumentCurrentItem = arguments != null ? arguments.getInt(KEY_CURRENT_ITEM) : 0;
    }

    private List<SearchTabGuideGridFragment> getPageFragments()
    {
        List<SearchTabGuideGridFragment> fragments = new ArrayList<>(4);

        // FragmentPagerAdapter reattaches restored fragments by tag without calling getItem, so
        // after recreation the restored instances must be reused or setGuides would target
        // fragments that are never shown.
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        if (allFragments != null)
        {
            for (Fragment fragment : allFragments)
            {
                if (fragment instanceof SearchTabGuideGridFragment)
                {
                    fragments.add((SearchTabGuideGridFragment) fragment);
                }
            }
        }

        // Pads the list to four pages; on a fresh start nothing is found and all four are created
        // here.
        while (fragments.size() < 4)
        {
            TwLog.i(getClass(), "Creating new SearchTabGuideGridFragment...");
            fragments.add(new SearchTabGuideGridFragment());
        }

        return fragments;
    }

    public static Intent newIntent(Context context)
    {
        return newIntent(context, "");
    }

    public static Intent newIntent(Context context, String query)
    {
        // A null query is rejected, while an empty query adds no extra, which parseArguments then
        // reads as null.
        if (query == null) throw new IllegalArgumentException("Query must not be null!");
        Intent intent = new Intent(context, SearchGuidesActivity.class);
        if (!query.isEmpty()) intent.putExtra(KEY_SEARCH_QUERY, query);
        return intent;
    }

    private void prepareGuidesAsync(GuideList guideList)
    {
        // Cancelling an unfinished task means only the newest guide list is published; an older
        // task that still completes returns at its isCancelled check.
        if (mPrepareGuides != null && mPrepareGuides.getStatus() != AsyncTask.Status.FINISHED)
            mPrepareGuides.cancel(true);
        mPrepareGuides = new PrepareGuides(guideList);
        // The thread pool executor lets this task run alongside ApplyQuery instead of queueing
        // behind it on the serial executor.
        mPrepareGuides.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * greenrobot EventBus calls methods with this name on the main thread, so starting the
     * AsyncTask here is done from the UI thread.
     */
    public void onEventMainThread(GuideListUpdatedEvent event)
    {
        prepareGuidesAsync(event.getGuideList());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Each start rebuilds the cards from the manager's current list, and PrepareGuides then
        // re-applies any pending query.
        prepareGuidesAsync(GuideManager.getInstance().getCurrentGuideList());

        // The search view exists only after onCreateOptionsMenu, so it may still be null on the
        // first start.
        if (mSearchView != null)
            mSearchView.clearFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // An empty or missing query is saved as null, so parseArguments later treats it as no
        // query.
        CharSequence query = mSearchView != null ? mSearchView.getQuery() : null;
        outState.putString(KEY_SEARCH_QUERY, !TextUtils.isEmpty(query) ? query.toString() : null);
        outState.putInt(KEY_CURRENT_ITEM, mViewPager != null ? mViewPager.getCurrentItem() : 0);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering first stops events from starting a new PrepareGuides while the activity is
        // torn down.
        EventBus.getDefault().unregister(this);

        // Nulling the pager and the loading indicator makes later showLoading calls from finishing
        // tasks do nothing.
        mAppBar = null;
        mTabLayout = null;
        mNavigationContainer = null;
        mViewPager = null;
        mSearchView = null;
        mLoadingIndicator = null;

        if (mApplyQuery != null && mApplyQuery.getStatus() != AsyncTask.Status.FINISHED)
            mApplyQuery.cancel(true);

        if (mPrepareGuides != null && mPrepareGuides.getStatus() != AsyncTask.Status.FINISHED)
            mPrepareGuides.cancel(true);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_guide_search, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setIconifiedByDefault(false);
        // Keeps the search field expanded as a text field instead of collapsing it to an icon.
        mSearchView.setIconified(false);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mSearchView.setQueryHint(getString(R.string.input_hint_search_guides));
        // A restored or passed-in query is shown without submitting it, and focus is cleared so
        // the keyboard does not open for it.
        if (!TextUtils.isEmpty(mArgumentQuery))
        {
            mSearchView.setQuery(mArgumentQuery, false);
            mSearchView.clearFocus();
        }
        searchMenuItem.expandActionView();

        // The listener is attached after setQuery, so the restored text does not reach
        // onQueryTextChange and clear mArgumentQuery.
        mSearchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Submitting only hides the keyboard, because filtering already runs on each text change.
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String newText)
    {
        // Until the first guide list is prepared typing is only recorded; PrepareGuides then applies
        // mPreviousQuery or the argument query.
        mArgumentQuery = null;
        if (mAllGuides == null)
        {
            mPreviousQuery = newText.trim();
            return true;
        }

        // Trimming makes "Rome " and "Rome" the same query, so adding a trailing space is skipped
        // by the check below.
        final String trimmedQuery = newText.trim();

        if (trimmedQuery.equals(mPreviousQuery))
            return true;

        // The runnable runs after the debounce delay, when the activity may be gone, hence the
        // fragment manager check before touching the pages.
        Runnable callToAction = new Runnable()
        {
            @Override
            public void run()
            {
                if (getSupportFragmentManager().isDestroyed()) return;

                // The trimmed text is also passed to the developer-options helper, which checks it
                // for its trigger keyword.
                mDeveloperOptionsHelper.enableOptionsIfKeywordValid(trimmedQuery);
                applyQuery(trimmedQuery, false);
                // mPreviousQuery only changes when a debounced run happens, so keystrokes replaced
                // within the delay never count as applied.
                mPreviousQuery = trimmedQuery;
            }
        };

        mSearchFieldDebouncer.debounce(callToAction);
        return true;
    }

    @Override
    public void onPageSelected(int position)
    {
        // Headers are shown again and navigation auto-hide moves to the new page's scroll view,
        // which is null if that fragment has no view yet.
        showHeaders(true);

        SearchTabGuideGridFragment fragment = mPageFragments.get(position);
        View scrollView = fragment.getMainScrollableView();

        disableNavigationAutoHide();

        //noinspection ConstantConditions
        if (scrollView != null)
            enableNavigationAutoHide(scrollView);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * Builds the sorted card list from my guides followed by other guides and splits it by
     * location type. The four shared lists are replaced on the main thread when the task completes.
     */
    private class PrepareGuides extends AsyncTask<Void, Void, Void>
    {
        /**
         * Results are kept in the task's own fields and copied to the activity's shared lists only
         * in onPostExecute on the main thread.
         */
        private GuideList mGuideList;
        private List<GuideCardModel> mCardModels;
        private List<GuideCardModel> mCityGuides;
        private List<GuideCardModel> mRegionGuides;
        private List<GuideCardModel> mCountryGuides;

        public PrepareGuides(GuideList guideList)
        {
            mGuideList = guideList;
        }

        @Override
        protected void onPreExecute()
        {
            showLoading(true);
        }

        @Override
        protected Void doInBackground(Void... nothing)
        {
            // A null guide list leaves mCardModels null, so onPostExecute keeps the previously
            // prepared lists.
            if (mGuideList == null)
                return null;

            List<GuideDataModel> myGuideDataModels = mGuideList.getImmutableMyGuidesList();
            List<GuideDataModel> otherGuidesDataModels = mGuideList.getImmutableOtherGuidesList();
            // My guides and other guides are concatenated, for example 3 and 5 guides give 8
            // cards.
            int guideCount = myGuideDataModels.size() + otherGuidesDataModels.size();
            List<GuideDataModel> allGuideDataModels = new ArrayList<>(guideCount);
            allGuideDataModels.addAll(myGuideDataModels);
            allGuideDataModels.addAll(otherGuidesDataModels);

            List<GuideCardModel> cardModels = new ArrayList<>(guideCount);
            for (int i=0; i < guideCount; i++)
                cardModels.add(new GuideCardModel(allGuideDataModels.get(i)));

            // Sorting orders the combined list by name; Collections.sort is stable, so cards with
            // equal names keep my guides ahead of other guides.
            Collections.sort(cardModels, mGuideNameComparator);
            mCardModels = cardModels;
            mCityGuides = new ArrayList<>();
            mRegionGuides = new ArrayList<>();
            mCountryGuides = new ArrayList<>();
            separateGuideTypes(mCardModels, mCityGuides, mRegionGuides, mCountryGuides);

            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            if (isCancelled())
                return;

            if (mCardModels != null)
            {
                mAllGuides = mCardModels;
                mAllCityGuides = mCityGuides;
                mAllRegionGuides = mRegionGuides;
                mAllCountryGuides = mCountryGuides;
            }

            enableInitialAutoHideForFragmentViewPager(mViewPager);

            // The argument query wins over mPreviousQuery; in both cases ApplyQuery runs with
            // showLoading true and hides the indicator when it finishes, so it stays visible until
            // then.
            if (!TextUtils.isEmpty(mArgumentQuery))
                applyQuery(mArgumentQuery, true);
            else if (!TextUtils.isEmpty(mPreviousQuery))
                applyQuery(mPreviousQuery, true);
            else
            {
                // With no query the unfiltered lists go straight to the pages in tab order.
                mPageFragments.get(0).setGuides(mAllGuides);
                mPageFragments.get(1).setGuides(mAllCityGuides);
                mPageFragments.get(2).setGuides(mAllRegionGuides);
                mPageFragments.get(3).setGuides(mAllCountryGuides);
                showLoading(false);
            }
        }
    }

    private class ApplyQuery extends AsyncTask<Void, Void, Void>
    {
        /**
         * Query and flag are set once in the constructor and cleared by cleanUp after publishing
         * or cancelling.
         */
        private String mQuery;
        private boolean mShowLoading;
        private List<GuideCardModel> mFilteredAllGuides;
        private List<GuideCardModel> mFilteredCityGuides;
        private List<GuideCardModel> mFilteredRegionGuides;
        private List<GuideCardModel> mFilteredCountryGuides;

        public ApplyQuery(String query, boolean showLoading)
        {
            mQuery = query;
            mShowLoading = showLoading;
        }

        @Override
        protected void onPreExecute()
        {
            if (mShowLoading)
                showLoading(true);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // no query -> show all
            if (StringUtils.isEmptyString(mQuery))
            {
                // Reuses the shared lists directly, so the pages receive the same list objects the
                // activity holds.
                mFilteredAllGuides = mAllGuides;
                mFilteredCityGuides = mAllCityGuides;
                mFilteredRegionGuides = mAllRegionGuides;
                mFilteredCountryGuides = mAllCountryGuides;
            }
            else
            {
                mFilteredCityGuides = new ArrayList<>();
                mFilteredRegionGuides = new ArrayList<>();
                mFilteredCountryGuides = new ArrayList<>();
                // Filters the full sorted list and splits the result with the same routine
                // PrepareGuides uses, so every tab comes from the filtered all-guides list.
                mFilteredAllGuides = FilterHelper.filterList(mAllGuides, mQuery);
                separateGuideTypes(mFilteredAllGuides, mFilteredCityGuides, mFilteredRegionGuides, mFilteredCountryGuides);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void voids)
        {
            if (isCancelled())
                return;

            // update the GridViews
            mPageFragments.get(0).setGuides(mFilteredAllGuides);
            mPageFragments.get(1).setGuides(mFilteredCityGuides);
            mPageFragments.get(2).setGuides(mFilteredRegionGuides);
            mPageFragments.get(3).setGuides(mFilteredCountryGuides);

            if (mShowLoading)
                showLoading(false);

            // Drops the task's references once the pages have been given the lists.
            cleanUp();
        }

        @Override
        protected void onCancelled()
        {
            // AsyncTask calls onCancelled instead of onPostExecute after cancel, so references are
            // released on that path too.
            cleanUp();
        }

        private void cleanUp()
        {
            mFilteredAllGuides = null;
            mFilteredCityGuides = null;
            mFilteredRegionGuides = null;
            mFilteredCountryGuides = null;
            mQuery = null;
            mShowLoading = false;
        }
    }

    /**
     * Appends to the given lists in the order of allGuides; any label other than COUNTRY or CITY
     * goes to the region list.
     */
    private void separateGuideTypes(List<GuideCardModel> allGuides, List<GuideCardModel> cityGuides, List<GuideCardModel> regionGuides, List<GuideCardModel> countryGuides)
    {
        for (GuideCardModel model : allGuides)
        {
            GuideDataModel dataModel = model.getGuideDataModel();
            switch (dataModel.getLocationTypeLabel())
            {
                case COUNTRY: countryGuides.add(model); break;
                case CITY: cityGuides.add(model); break;
                default: regionGuides.add(model);
            }
        }
    }

    private void applyQuery(String query, boolean showLoading)
    {
        // Same replacement rule as prepareGuidesAsync: an unfinished filter is cancelled so only
        // the latest query reaches the pages.
        if (mApplyQuery != null && mApplyQuery.getStatus() != AsyncTask.Status.FINISHED)
            mApplyQuery.cancel(true);
        mApplyQuery = new ApplyQuery(query, showLoading);
        mApplyQuery.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressWarnings("ConstantConditions")
    private void showLoading(boolean loading)
    {
        // Shows either the pager or the loading indicator, never both at once.
        if (mViewPager != null && mLoadingIndicator != null)
        {
            mViewPager.setVisibility(loading ? View.GONE : View.VISIBLE);
            mLoadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Serves the prebuilt page fragments instead of creating them in getItem, so the count is the
     * four entries of mPageFragments.
     */
    private class PagerAdapter extends FragmentPagerAdapter
    {
        public PagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public AbstractFragment getItem(int position)
        {
            return mPageFragments.get(position);
        }

        @Override
        public int getCount()
        {
            return mPageFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles are looked up by the same index as the pages, so both lists must stay in the
            // same order.
            return mTabTitles.get(position);
        }
    }
}
