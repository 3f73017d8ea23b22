/*
 * Shows the sorting tab of the place filter screen as a RecyclerView list: a sort-direction row, a
 * divider, and one radio-style row for each of popularity, distance and alphabetical order.
 * Options pushed in through setOptions seed the list, and addEnabledOptions reads the user's
 * current choice back out into a PlaceFilterOptions builder. Choosing distance first goes through
 * location consent, the runtime permission and a known-location check. Each of these gates may
 * finish later in a dialog or permission callback, which then replays the tap on the distance row.
 */
package com.garsavex.helpers.filtering;

import android.Manifest;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.activities.privacy.PrivacySettingsActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortFilterTabFragment extends AbstractFragment implements FilterOptionsPresenter,
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
        BaseRecyclerViewAdapter.OnItemSecondaryActionListener
{
    /**
     * Request code that ties the location request made in checkUserLocation to its answer in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;

    /**
     * Owns the list rows; both the UI and addEnabledOptions read the current selection from its
     * data source.
     */
    private PlaceFilterOptionsListAdapter adapter;
    /**
     * Last options passed to setOptions; getListItems reads the initial direction and criterion
     * from it.
     */
    @Nullable
    private PlaceFilterOptions options;
    /**
     * Created in onCreateView and used by both the consent-dialog path and the direct permission
     * check.
     */
    @Nullable
    private PermissionHelper permissionHelper;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        permissionHelper = new PermissionHelper();

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        adapter = new PlaceFilterOptionsListAdapter(getActivity());
        adapter.setHasStableIds(true);
        adapter.setOnItemPrimaryActionListener(this);
        adapter.setOnItemSecondaryActionListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setClipToPadding(false);

        // Posted so it runs after the view is attached; the top padding is set to the activity's
        // header height so the first row starts below the header, and with clipToPadding off rows
        // still scroll beneath it.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the view is torn down, so it bails out instead
                // of touching stale views.
                if (isViewDestroyed()) {
                    return;
                }

                recyclerView.setPadding(recyclerView.getPaddingLeft(), getActivityHeaderViewsHeight(),
                        recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            }
        });
        adapter.setDataSource(getListItems());

        return mContentView;
    }

    /**
     * Builds a fresh row list from the stored options, so a rebuild discards any unsaved taps.
     */
    private List<PlaceFilterOptionListItem> getListItems() {
        List<PlaceFilterOptionListItem> items = new ArrayList<>();

        items.add(new SortOrderListItem(options.placeSortOption.ascending, getString(R.string.place_filter_order_label)));
        items.add(new DividerListItem());

        items.add(new SortOptionListItem(PlaceSortCriterion.POPULARITY, getOptionLabel(PlaceSortCriterion.POPULARITY)));
        items.add(new SortOptionListItem(PlaceSortCriterion.DISTANCE, getOptionLabel(PlaceSortCriterion.DISTANCE)));
        items.add(new SortOptionListItem(PlaceSortCriterion.ALPHABET, getOptionLabel(PlaceSortCriterion.ALPHABET)));

        // Marks the row matching the stored criterion as selected; the break leaves at most one
        // row enabled, and if none matches, none is selected.
        for (PlaceFilterOptionListItem item : items) {
            if (!(item instanceof SortOptionListItem)) {
                continue;
            }
            final SortOptionListItem optionItem = (SortOptionListItem)item;
            if (optionItem.sortOption == options.placeSortOption.criterion) {
                optionItem.setEnabled(true);
                break;
            }
        }

        return items;
    }

    @Override
    public void setFilterScreenConfig(@NonNull PlaceFilterConfig config) {
    }

    @NonNull
    @Override
    public List<PlaceFilterSection> getHandledFilterSections() {
        return Collections.singletonList(PlaceFilterSection.SORTING);
    }

    /**
     * Scans the rows for the direction row and the enabled criterion row, and stops once both are
     * found. With rows [order, divider, popularity (enabled), distance, alphabet], the order row
     * is taken, the divider changes nothing, popularity is taken, and the loop breaks at distance,
     * yielding PlaceSortOption(POPULARITY, ascending). If either row is missing, a null sort
     * option is set.
     */
    @Override
    public void addEnabledOptions(@NonNull PlaceFilterOptions.Builder optionsBuilder) {
        final PlaceSortOption placeSortOption;

        SortOrderListItem sortOrderOption = null;
        SortOptionListItem sortOption = null;

        for (PlaceFilterOptionListItem item : adapter.getDataSource()) {
            if (item instanceof SortOrderListItem) {
                sortOrderOption = (SortOrderListItem)item;
                continue;
            }

            if (item instanceof SortOptionListItem) {
                final SortOptionListItem optionItem = (SortOptionListItem)item;
                if (optionItem.isEnabled()) {
                    sortOption = optionItem;
                    continue;
                }
            }

            // Reached only for rows that set neither variable, because both matches continue
            // before this check.
            if (sortOrderOption != null && sortOption != null) {
                break;
            }
        }

        if (sortOrderOption != null && sortOption != null) {
            placeSortOption = new PlaceSortOption(sortOption.sortOption, sortOrderOption.isAscending());
        } else {
            placeSortOption = null;
        }

        optionsBuilder.setPlaceSortOption(placeSortOption);
    }

    /**
     * Always stores the options, even after the view is gone, so the next onCreateView builds from
     * them.
     */
    @Override
    public void setOptions(@NonNull PlaceFilterOptions options) {
        this.options = options;

        if (isViewDestroyed()) {
            return;
        }

        // Reads back what the list currently shows and rebuilds only when it differs from the
        // incoming sort option, so unchanged options keep the list as it is.
        PlaceFilterOptions.Builder optionsBuilder = new PlaceFilterOptions.Builder();
        addEnabledOptions(optionsBuilder);
        PlaceFilterOptions currentOptions = optionsBuilder.build();
        boolean optionsChanged = !options.placeSortOption.equals(currentOptions.placeSortOption);

        if (optionsChanged) {
            adapter.setDataSource(getListItems());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setOptionsWhitelist(@NonNull PlaceFilterOptions options) {
    }

    /**
     * Redraws the rows whenever the tab's visibility changes, as long as the view still exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isViewDestroyed()) {
            return;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The rows are built synchronously in onCreateView, so options count as loaded exactly while
     * the view exists.
     */
    @Override
    public boolean areOptionsLoaded() {
        return !isViewDestroyed();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_place_filter;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.filter_group_sorting);
    }

    //region - Sort option item handling

    private String getOptionLabel(PlaceSortCriterion option) {
        switch (option) {
            case POPULARITY:
                return getString(R.string.guided_tour_sort_popularity);

            case DISTANCE:
                return getString(R.string.common_distance);

            case ALPHABET:
                return getString(R.string.common_alphabet);

            default:
                return "";
        }
    }

    /**
     * A tap on the direction row selects ascending. A tap on an already selected criterion does
     * nothing. Distance is applied only when checkUserLocation returns true.
     */
    @Override
    public void onItemPrimaryAction(int position) {
        final List<PlaceFilterOptionListItem> items = adapter.getDataSource();
        final PlaceFilterOptionListItem item = items.get(position);
        if (item instanceof SortOrderListItem) {
            ((SortOrderListItem)item).setAscending(true);
            adapter.notifyDataSetChanged();
            return;
        }

        final SortOptionListItem selectedItem = (SortOptionListItem)item;
        if (selectedItem.isEnabled()) {
            return;
        }

        if (selectedItem.sortOption == PlaceSortCriterion.DISTANCE && !checkUserLocation()) {
            return;
        }

        // Turns the tapped row on and every other criterion row off. The direction row is reset to
        // the chosen criterion's own default direction.
        selectedItem.setEnabled(true);

        for (PlaceFilterOptionListItem listItem : items) {
            if (!listItem.equals(item) && (listItem instanceof SortOptionListItem)) {
                ((SortOptionListItem)listItem).setEnabled(false);
                continue;
            }

            if (listItem instanceof SortOrderListItem) {
                ((SortOrderListItem)listItem).setAscending(selectedItem.sortOption.ascending);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when location consent is granted, the fine-location permission is held,
     * and a last known location exists. Each failing gate returns false and may start an
     * asynchronous flow.
     */
    private boolean checkUserLocation() {
        if (!PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.LOCATION)) {
            // On a positive answer, the consent dialog goes straight to the runtime permission
            // request; the result then arrives in onRequestPermissionsResult.
            PrivacySettingsActivity.showPermissionConsentDialog(PrivacyConsentType.LOCATION, (AbstractFragmentActivity)getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        permissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                                getString(R.string.permission_rationale_location), getString(R.string.error_location_unknown), SortFilterTabFragment.this);
                    }
                }
            });

            return false;
        }

        if (!permissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                getString(R.string.permission_rationale_location), getString(R.string.error_location_unknown), this))
        {
            return false;
        }

        // With permission granted but no last known location, this asks LocationRequiredDialog to
        // check availability. Its first runnable shows the unknown-location toast.
        final LocationManager locationManager = LocationManager.getInstance();
        if (locationManager.getLastKnownLocation() == null) {
            final LocationRequiredDialog locationRequiredDialog = new LocationRequiredDialog(
                    locationManager, getActivity(),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (isViewDestroyed()) {
                                return;
                            }

                            Toast.makeText(getActivity(), getString(R.string.error_location_unknown), Toast.LENGTH_SHORT).show();
                        }
                    }
            );

            locationRequiredDialog.checkLocationAvailability(true, true, new Runnable() {
                @Override
                public void run() {
                    if (isViewDestroyed()) {
                        return;
                    }

                    // Once location becomes available, this replays the tap on the distance row,
                    // found by its criterion rather than a fixed position; checkUserLocation then
                    // passes and distance is selected.
                    onItemPrimaryAction(CollectionUtils.indexOfFirst(adapter.getDataSource(), new Predicate<PlaceFilterOptionListItem>() {
                        @Override
                        public boolean apply(PlaceFilterOptionListItem item) {
                            return (item instanceof SortOptionListItem) && (((SortOptionListItem)item).sortOption == PlaceSortCriterion.DISTANCE);
                        }
                    }));
                }
            });

            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A result that is not valid for this helper's request is ignored.
        PermissionHelper.PermissionCheckResult checkResult = permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if (!checkResult.isValid()) {
            return;
        }

        final boolean isGranted = checkResult.isGranted();

        // On grant, the location consent is recorded and sent to the server before the distance
        // tap is replayed. The replayed tap would otherwise stop again at the consent gate.
        if (isGranted) {
            // Update the permission consents on the server
            PrivacyManager.INSTANCE.changeDevicePrivacyConsent(PrivacyConsentType.LOCATION, true, true);
            PrivacyManager.INSTANCE.sendConsentsToServerAsync();

            LocationManager.getInstance().getLastKnownLocation();

            onItemPrimaryAction(CollectionUtils.indexOfFirst(adapter.getDataSource(), new Predicate<PlaceFilterOptionListItem>() {
                @Override
                public boolean apply(PlaceFilterOptionListItem item) {
                    return (item instanceof SortOptionListItem) && (((SortOptionListItem)item).sortOption == PlaceSortCriterion.DISTANCE);
                }
            }));
        }

        // Logs every outcome except a denial with don't-ask-again checked and no rationale shown.
        // For example, denied, rationale not shown, don't-ask-again checked gives false || false
        // || false, so nothing is logged.
        if (isGranted || checkResult.isPermissionRationaleShown() || !checkResult.isDontAskAgainChecked()) {
            AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION,
                    "SSC", "SORT_BY_DISTANCE",
                    isGranted);
        }
    }

    //endregion


    @Override
    public void onSecondaryAction(int position) {
        PlaceFilterOptionListItem item = adapter.getItem(position);
        if (item instanceof SortOrderListItem) {
            ((SortOrderListItem)item).setAscending(false);
            adapter.notifyDataSetChanged();
        }
    }
}
