/*
 * Runs the filter screen as one tab per presenter fragment, fed by the config, current options and
 * whitelist that show puts into the intent. onCreate builds a presenter for each requested section
 * that no earlier presenter already handles, swaps in fragments the pager restored, hands every
 * presenter the same config, whitelist and options, and binds them to a ViewPager with tabs. The
 * static helpers build unfiltered options from the guide's databases and keep a per-guide options
 * file, which onDone writes when persistChanges is set.
 */
package com.garsavex.helpers.filtering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The place filter screen: one tab per filter presenter for the requested sections. Done collects
 * the options of every tab, saves them per guide when the config asks for it, and returns them to
 * the caller (read with {@link #getResult(Intent)}).
 */
public class PlaceFilterActivity extends AbstractFragmentActivity implements PlaceFilterPresenterTitleChangeListener {

    /**
     * Intent extra keys; KEY_RESULT is meant to be read back through getResult.
     */
    private static final String KEY_CONFIG = "KEY_PLACE_FILTER_CONFIG";
    private static final String KEY_OPTIONS = "KEY_PLACE_FILTER_OPTIONS";
    private static final String KEY_WHITELIST = "KEY_WHITELISTED_FILTER_OPTIONS";
    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";
    private static final String KEY_RESULT = "KEY_PLACE_FILTER_RESULT";
    /**
     * Saved options go to one file per guide in the app's files folder, e.g. guide 42 uses
     * place_filter_options_42.
     */
    private static final String SAVED_OPTIONS_FILE_PREFIX = "place_filter_options_";

    private PlaceFilterConfig mConfig;
    private PlaceFilterOptions mOptions;
    private PlaceFilterOptions mWhitelist;
    private final List<AbstractFragment> mPresenters = new ArrayList<>();
    private TabLayout mTabs;

    /**
     * Starting from the fragment sends the result to that fragment's onActivityResult with
     * requestCode; the four values are read back with getSerializableExtra, and the slide-up
     * transition runs after the start.
     */
    public static void show(PlaceFilterConfig config, PlaceFilterOptions options, PlaceFilterOptions whitelist,
                            String screenName, Language language, int primaryColor, Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), PlaceFilterActivity.class);
        intent.putExtra(KEY_CONFIG, config);
        intent.putExtra(KEY_OPTIONS, options);
        intent.putExtra(KEY_WHITELIST, whitelist);
        intent.putExtra(KEY_LANGUAGE, language);
        ActivityHelper.addPrimaryColorToIntent(primaryColor, intent);
        fragment.startActivityForResult(intent, requestCode);
        ActivityHelper.transitionSlideUp(fragment.getActivity());
    }

    public static PlaceFilterOptions getResult(Intent data) {
        // Null when the result intent has no KEY_RESULT extra; the cast expects the options that
        // onDone puts there.
        return (PlaceFilterOptions) data.getSerializableExtra(KEY_RESULT);
    }

    /**
     * The unfiltered state of a screen: every location type in the config's path and every facility
     * type of the guide is enabled when those sections are requested; all else keeps the builder's
     * defaults.
     */
    public static PlaceFilterOptions loadDefaultOptions(PlaceFilterConfig config, Language language) {
        // A section that is not requested, or whose query throws SQLException, keeps the builder's
        // defaults, so a failing database gives partial defaults rather than an exception.
        PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
        if (config.requestedSections.contains(PlaceFilterSection.LOCATION_TYPES)) {
            try {
                List<LocationType> types = DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES).getLocationTypeDao()
                        .getTypesInPathForFiltering(config.path, config.descendPath, config.guideId, language);
                // LinkedHashSet keeps the order the query returns and drops a type that appears
                // twice.
                Set<LocationTypeFilterOption> options = new LinkedHashSet<>();
                for (LocationType type : types) {
                    options.add(new LocationTypeFilterOption(type.getLocationTypeId()));
                }
                builder.setLocationTypeFilterOptions(options);
            } catch (SQLException e) {
                TwLog.w(PlaceFilterActivity.class, "Could not load the location types for the default filter options", e);
            }
        }
        if (config.requestedSections.contains(PlaceFilterSection.FACILITY_TYPES)) {
            try {
                Set<FacilityTypeFilterOption> options = new LinkedHashSet<>();
                for (FacilityType type : DBHelperFactory.getHelper(config.guideId, DatabaseType.FACILITIES).getFacilityTypeDao()
                        .getNonEmptyTypesForGuide(config.guideId, language)) {
                    options.add(new FacilityTypeFilterOption(type.getTypeId()));
                }
                builder.setFacilityTypeFilterOptions(options);
            } catch (SQLException e) {
                TwLog.w(PlaceFilterActivity.class, "Could not load the facility types for the default filter options", e);
            }
        }
        return builder.build();
    }

    /**
     * The options last saved for the guide, or null if there are none.
     */
    @Nullable
    public static PlaceFilterOptions loadSavedOptions(int guideId) {
        File file = savedOptionsFile(guideId);
        // No file means nothing was saved; an unreadable, corrupted or differently typed file is
        // logged and also gives null, so callers fall back the same way.
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (PlaceFilterOptions) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            TwLog.w(PlaceFilterActivity.class, "Could not read the saved filter options of guide " + guideId, e);
            return null;
        }
    }

    public static void deleteSavedOptions(int guideId) {
        File file = savedOptionsFile(guideId);
        // A file that is not there counts as deleted; a failed delete is only logged.
        if (file.exists() && !file.delete()) {
            TwLog.w(PlaceFilterActivity.class, "Could not delete the saved filter options of guide " + guideId);
        }
    }

    static void saveOptions(int guideId, PlaceFilterOptions options) {
        // FileOutputStream replaces any earlier file for the guide; a write failure is logged, not
        // thrown, so Done still returns its result.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(savedOptionsFile(guideId)))) {
            out.writeObject(options);
        } catch (IOException e) {
            TwLog.w(PlaceFilterActivity.class, "Could not save the filter options of guide " + guideId, e);
        }
    }

    private static File savedOptionsFile(int guideId) {
        // Uses the application context, so these static helpers work without an activity.
        Context context = AppState.getInstance().getApplicationContext();
        return new File(context.getFilesDir(), SAVED_OPTIONS_FILE_PREFIX + guideId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_filter);
        setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));
        setTitle(R.string.action_filter);

        Intent intent = getIntent();
        // The same four extras that show writes; the language is used only to choose the kind of
        // type tab.
        mConfig = (PlaceFilterConfig) intent.getSerializableExtra(KEY_CONFIG);
        mOptions = (PlaceFilterOptions) intent.getSerializableExtra(KEY_OPTIONS);
        mWhitelist = (PlaceFilterOptions) intent.getSerializableExtra(KEY_WHITELIST);
        Language language = (Language) intent.getSerializableExtra(KEY_LANGUAGE);

        // Location and facility types share one tab: the subcategory tab when the config and
        // whitelist come down to a single group, the category tab otherwise.
        for (PlaceFilterSection section : mConfig.requestedSections) {
            // Skipping sections an earlier presenter handles gives LOCATION_TYPES and
            // FACILITY_TYPES one shared tab when that presenter lists both; tab order follows
            // requestedSections.
            if (isHandled(section)) {
                continue;
            }
            // A section not named here adds no tab.
            switch (section) {
                case LOCATION_TYPES:
                case FACILITY_TYPES:
                    mPresenters.add(SubcategoryFilterTabFragment.handlesCategoryOptions(mConfig, mWhitelist, language)
                            ? new SubcategoryFilterTabFragment() : new CategoryFilterTabFragment());
                    break;
                case TRIPS:
                    mPresenters.add(new TripFilterTabFragment());
                    break;
                case DISTANCE:
                    mPresenters.add(new DistanceFilterTabFragment());
                    break;
                case SORTING:
                    mPresenters.add(new SortFilterTabFragment());
                    break;
            }
        }
        // After recreation the pager shows the fragments the fragment manager restored, so use those.
        for (int i = 0; i < mPresenters.size(); i++) {
            // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>; the
            // class check keeps the new presenter when the restored one at that position is
            // another kind, e.g. subcategory versus category tab.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            if (restored != null && restored.getClass() == mPresenters.get(i).getClass()) {
                mPresenters.set(i, (AbstractFragment) restored);
            }
        }
        // Every presenter, new or restored, gets the config, whitelist and options from this
        // intent.
        for (AbstractFragment fragment : mPresenters) {
            FilterOptionsPresenter presenter = (FilterOptionsPresenter) fragment;
            presenter.setFilterScreenConfig(mConfig);
            presenter.setOptionsWhitelist(mWhitelist);
            presenter.setOptions(mOptions);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mPresenters.get(position);
            }

            @Override
            public int getCount() {
                return mPresenters.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mPresenters.get(position).getTitle(getResources());
            }
        });
        // Keeps every tab alive beside the shown one so each can report its options on Done: three
        // tabs give a limit of 2, and one tab still gets 1, ViewPager's lowest allowed value.
        pager.setOffscreenPageLimit(Math.max(1, mPresenters.size() - 1));
        mTabs = (TabLayout) findViewById(R.id.tabs);
        mTabs.setupWithViewPager(pager);
        // With a single tab the tab strip is hidden and only its content shows.
        mTabs.setVisibility(mPresenters.size() > 1 ? View.VISIBLE : View.GONE);

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
    }

    private boolean isHandled(PlaceFilterSection section) {
        // Asks only the presenters built so far, so a section counts as handled only by one added
        // earlier in the loop.
        for (AbstractFragment fragment : mPresenters) {
            if (((FilterOptionsPresenter) fragment).getHandledFilterSections().contains(section)) {
                return true;
            }
        }
        return false;
    }

    private void onDone() {
        // Seeded with the incoming options; each loaded presenter then writes its own sections
        // over them.
        PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder(mOptions);
        for (AbstractFragment fragment : mPresenters) {
            FilterOptionsPresenter presenter = (FilterOptionsPresenter) fragment;
            // A tab that has not loaded yet keeps the options it was given.
            if (presenter.areOptionsLoaded()) {
                presenter.addEnabledOptions(builder);
            }
        }
        PlaceFilterOptions result = builder.build();
        // Saved before returning, so the next loadSavedOptions for the guide gives the same
        // options the caller receives.
        if (mConfig.persistChanges) {
            saveOptions(mConfig.guideId, result);
        }
        // The result travels under KEY_RESULT, the key getResult reads.
        setResult(Activity.RESULT_OK, new Intent().putExtra(KEY_RESULT, result));
        finish();
        ActivityHelper.transitionSlideDown(this);
    }

    @Override
    public void onTitleChanged(FilterOptionsPresenter presenter, String title) {
        // indexOf compares with equals to find the presenter's pager position; an unknown
        // presenter or a position with no tab changes nothing.
        int index = mPresenters.indexOf(presenter);
        TabLayout.Tab tab = index < 0 ? null : mTabs.getTabAt(index);
        if (tab != null) {
            tab.setText(title);
        }
    }
}
