/*
 * Fragment for the distance tab of a place filter screen, showing a description row and one seek
 * bar row in a RecyclerView. All internal ranges are in meters: prepareUnits picks the minimum,
 * maximum and step from the metric constants or from the feet constants converted to meters. A
 * stored option's fraction becomes seek bar progress when shown, and addEnabledOptions turns the
 * current progress back into a fraction when options are collected. setOptions must run before the
 * view is created, because showOptions reads mOptions while building the list; a call while no
 * view exists only stores the options for the next view.
 */
package com.garsavex.helpers.filtering;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.Mapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DistanceFilterTabFragment extends AbstractFragment implements FilterOptionsPresenter,
                                                                          BaseRecyclerViewAdapter.OnItemSeekBarChangeListener
{
    private PlaceFilterOptionsListAdapter mAdapter;

    private DistanceFormatter mDistanceFormatter;

    /**
     * Minimum, maximum and step of the seek bar range, always in meters; prepareUnits sets them
     * before any conversion uses them.
     */
    private double mMinimumRange;
    private double mMaximumRange;
    private double mRangeStepSize;

    /**
     * Prefix for every label, and the full label shown once the range reaches the maximum.
     */
    private String mRangePrefix;
    private String mRangeTextAll;

    @Nullable
    private PlaceFilterOptions mOptions;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Units must be set before showOptions, which converts the stored fraction with them.
        prepareUnits();
        mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
        mRangePrefix = getString(R.string.common_distance) + ": ";
        mRangeTextAll = mRangePrefix + getString(R.string.common_max);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new PlaceFilterOptionsListAdapter(getActivity());
        mAdapter.setHasStableIds(true);
        mAdapter.setOnItemSeekBarChangeListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // Lets rows draw inside the top padding set below, so they can scroll under the header
        // views.
        recyclerView.setClipToPadding(false);
        // Runs on a later pass of the main loop; the check skips the work if the view was
        // destroyed before then.
        recyclerView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isViewDestroyed())
                {
                    return;
                }

                // Only the top padding changes, set to the height of the activity's header views.
                recyclerView.setPadding(recyclerView.getPaddingLeft(),
                                        getActivityHeaderViewsHeight(),
                                        recyclerView.getPaddingRight(),
                                        recyclerView.getPaddingBottom());
                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            }
        });

        showOptions();

        return mContentView;
    }


    /**
     * Rebuilds the whole list: a description text row followed by one distance row built from
     * mOptions.
     */
    private void showOptions()
    {
        List<PlaceFilterOptionListItem> items = new ArrayList<>();
        items.add(new TextListItem(getString(R.string.place_filter_distance_description)));
        items.add(newDistanceListItem(mOptions));
        mAdapter.setDataSource(items);
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void setFilterScreenConfig(@NonNull PlaceFilterConfig config)
    {
        // not interested
    }


    @Override
    public void setOptionsWhitelist(@NonNull PlaceFilterOptions options)
    {
        // always display all options
    }


    @Override
    public void setOptions(@NonNull PlaceFilterOptions options)
    {
        mOptions = options;

        if (isViewDestroyed())
        {
            return;
        }

        PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
        addEnabledOptions(builder);
        // Builds options from what the seek bar currently shows and rebuilds the list only when
        // the incoming distance differs, so an equal option leaves the row and its label
        // untouched.
        if (!options.distanceFilterOption.equals(builder.build().distanceFilterOption))
        {
            showOptions();
        }
    }


    @Override
    public boolean areOptionsLoaded()
    {
        // Options come in through setOptions, so they count as loaded whenever a view exists.
        return !isViewDestroyed();
    }


    private PlaceFilterOptionListItem newDistanceListItem(PlaceFilterOptions options)
    {
        // Example, metric with fraction 0.5: distance 0.5 * 1500 = 750 m, steps 1500 / 5 + 1 =
        // 301, progress 750 / 5 = 150.
        double distance = options.distanceFilterOption.fractionOfMax * mMaximumRange;
        int steps = (int) ((mMaximumRange / mRangeStepSize) + 1);

        DistanceListItem item = new DistanceListItem(steps);
        item.setProgress(getProgressFromRange(distance));
        item.setLabel(getRangeLabel(distance));
        return item;
    }


    private String getRangeLabel(double meters)
    {
        // At or above the maximum the label shows the max text instead of a number; the default
        // option, fraction 1.0, therefore shows the max text.
        return (meters >= mMaximumRange) ? mRangeTextAll : (mRangePrefix + mDistanceFormatter.format(meters, DistanceUnit.METERS));
    }


    private void prepareUnits()
    {
        DataController service = DataController.getInstance();
        if (service.getUserSharedPreferences().shouldUseMetricSystem())
        {
            mMinimumRange = DistanceFilterOption.MINIMUM_RANGE_METERS;
            mMaximumRange = DistanceFilterOption.MAXIMUM_RANGE_METERS;
            mRangeStepSize = DistanceFilterOption.RANGE_STEP_SIZE_METERS;
        }
        else
        {
            // An imperial preference still works in meters: the feet constants are converted so
            // all later math shares one unit.
            mMinimumRange = DistanceUnit.METERS.convert(DistanceFilterOption.MINIMUM_RANGE_FEET, DistanceUnit.FEET);
            mMaximumRange = DistanceUnit.METERS.convert(DistanceFilterOption.MAXIMUM_RANGE_FEET, DistanceUnit.FEET);
            mRangeStepSize = DistanceUnit.METERS.convert(DistanceFilterOption.RANGE_STEP_SIZE_FEET, DistanceUnit.FEET);
        }
    }


    private double getRangeFromProgress(int progress)
    {
        // Progress times step, clamped to the minimum and maximum: metric progress 10 gives 50 m,
        // raised to 100 m, and progress 300 gives 1500 m.
        double range = progress * mRangeStepSize;

        if (range < mMinimumRange)
        {
            return mMinimumRange;
        }
        else if (range > mMaximumRange)
        {
            return mMaximumRange;
        }
        else
        {
            return range;
        }
    }


    private int getProgressFromRange(double range)
    {
        // Truncates toward zero: 752 m at 5 m steps gives 150.4, stored as 150.
        return (int) (range / mRangeStepSize);
    }


    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.fragment_place_filter;
    }


    @NonNull
    @Override
    public List<PlaceFilterSection> getHandledFilterSections()
    {
        return Collections.singletonList(PlaceFilterSection.DISTANCE);
    }


    @Override
    public void addEnabledOptions(@NonNull PlaceFilterOptions.Builder builder)
    {
        // Only DistanceListItem rows map to an option, and the description row maps to null. The
        // range is clamped first, so a metric option never falls below 100 / 1500, which the
        // option constructor rounds to 0.07.
        Set<DistanceFilterOption> options = CollectionUtils.mapUniqueNotNull(mAdapter.getDataSource(), new Mapper<PlaceFilterOptionListItem, DistanceFilterOption>()
        {
            @Override
            public DistanceFilterOption apply(PlaceFilterOptionListItem input)
            {
                if (!(input instanceof DistanceListItem))
                {
                    return null;
                }

                DistanceListItem distance = (DistanceListItem) input;
                double range = getRangeFromProgress(distance.getProgress());
                return new DistanceFilterOption(range / mMaximumRange);
            }
        });

        // With one distance row the set holds one option; with no distance row the builder gets
        // null.
        builder.setDistanceFilterOption(options.isEmpty() ? null : options.iterator().next());
    }


    @Override
    public String getTitle(Resources resources)
    {
        return resources.getString(R.string.filter_group_distance);
    }


    @Override
    public void onSeekBarChanged(int position, int progress, boolean fromUser)
    {
        // Progress set from code is ignored; only user drags update the item.
        if (!fromUser)
        {
            return;
        }

        // The cast relies on the seek bar sitting on a DistanceListItem row.
        DistanceListItem item = (DistanceListItem) mAdapter.getItem(position);
        item.setProgress(progress);
        // Progress is stored unclamped while the label uses the clamped range, so a drag below the
        // minimum shows the minimum distance.
        item.setLabel(getRangeLabel(getRangeFromProgress(progress)));
        mAdapter.notifyDataSetChanged();
    }
}
