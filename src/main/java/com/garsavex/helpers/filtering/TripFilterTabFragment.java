/*
 * Shows the signed-in user's trips and their days as a two-level checkable list in the place
 * filter screen, and turns the checked rows back into trip filter options. Creating the view
 * registers with the event bus and starts a background task that reads the trips, their day ids
 * and start dates from the core database and posts a TripsLoadedEvent. onEventMainThread turns
 * that event into trip rows, each followed by its day rows, and marks them from the current
 * options. setFilterScreenConfig must come before the view is created, since the task reads
 * config.guideId, and setOptions must come before the event arrives, since the handler reads
 * options.tripFilterOptions.
 */
package com.garsavex.helpers.filtering;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListDataType;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class TripFilterTabFragment extends AbstractFragment implements FilterOptionsPresenter, BaseRecyclerViewAdapter.OnItemPrimaryActionListener, BaseRecyclerViewAdapter.OnItemSecondaryActionListener {
    /**
     * The pattern gives day of month, full month name and weekday, in the locale from
     * getLanguage(); it is built in the constructor and reused for every day label.
     */
    private DateFormat dayDateFormat;

    /**
     * Prefix for days of trips without a start date: the capitalized "day" string plus a space, so
     * the third day of such a trip is labelled with this prefix followed by "3".
     */
    private String unknownDateDay;
    private RecyclerView recyclerView;
    private ProgressBar loadingIndicator;
    private PlaceFilterConfig config;
    private PlaceFilterOptions options;
    private PlaceFilterOptionsListAdapter adapter;
    /**
     * Set to false whenever a reload starts and to true only once the event handler has filled the
     * adapter; areOptionsLoaded reports it.
     */
    private boolean optionsLoaded;
    /**
     * Task of the most recent reload; onDestroyView cancels it.
     */
    private LoadTripsTask loadTripsTask;

    public TripFilterTabFragment() {
        dayDateFormat = new SimpleDateFormat("dd. MMMM, EEEE", getLanguage().getLocale());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate rather than the constructor because getString needs the fragment
        // attached to its host.
        unknownDateDay = StringUtils.capitalize(getString(R.string.day)) + " ";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);

        adapter = new PlaceFilterOptionsListAdapter(getActivity());
        // Stable ids let the item animator match rows across the full notifyDataSetChanged calls
        // used throughout this class.
        adapter.setHasStableIds(true);
        adapter.setOnItemPrimaryActionListener(this);
        adapter.setOnItemSecondaryActionListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // With clipping off, rows can draw into the top padding, so the list scrolls under the
        // activity's header views.
        recyclerView.setClipToPadding(false);
        // Posted so it runs after layout, when the header height is known; it skips itself if the
        // view was destroyed before it ran.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if(isViewDestroyed())
                    return;

                recyclerView.setPadding(
                        recyclerView.getPaddingLeft(), getActivityHeaderViewsHeight(),
                        recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
            }
        });

        // Registered before the load starts so the task's TripsLoadedEvent finds this fragment;
        // EventBus calls onEventMainThread on the main thread.
        EventBus.getDefault().register(this);
        loadFilterOptionsAsync();

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // Cancelling only keeps the event from being posted if the task has not yet reached its
        // isCancelled check; an event posted later no longer reaches this fragment because it is
        // unregistered above.
        loadTripsTask.cancel(true);
        loadTripsTask = null;
        recyclerView = null;
        loadingIndicator = null;
        adapter.onDestroy();
        super.onDestroyView();
    }

    @Override
    @NonNull
    public List<PlaceFilterSection> getHandledFilterSections() {
        return Collections.singletonList(PlaceFilterSection.TRIPS);
    }

    @Override
    public void setOptionsWhitelist(PlaceFilterOptions placeFilterOptionsWhitelist) {
        // The whitelist is ignored for trip options
    }

    @Override
    public void addEnabledOptions(@NonNull PlaceFilterOptions.Builder options) {
        // Produces one TripFilterOption per trip row that is checked or in a null state, holding
        // the list id, the my-pins flag and the ids of its checked days; day rows and unchecked
        // trips map to null.
        options.setTripFilterOptions(CollectionUtils.mapUniqueNotNull(adapter.getDataSource(), new Mapper<PlaceFilterOptionListItem, TripFilterOption>() {
            @Override
            public TripFilterOption apply(PlaceFilterOptionListItem placeFilterOptionListItem) {
                if(placeFilterOptionListItem instanceof TripFilterListItem) {
                    TripFilterListItem item = (TripFilterListItem) placeFilterOptionListItem;
                    // A null enabled state counts as enabled here, so such a trip still yields an
                    // option whose day list holds only its checked days.
                    if(item.isEnabled() == null || item.isEnabled()) {
                        return new TripFilterOption(item.placeList.getPlaceListId(), item.placeList.isMyPinsList(), CollectionUtils.mapNotNull(item.getChildren(), new Mapper<TripDayFilterListItem, UUID>() {
                            @Override
                            public UUID apply(TripDayFilterListItem tripDayFilterListItem) {
                                return tripDayFilterListItem.enabled ? tripDayFilterListItem.getDayId() : null;
                            }
                        }));
                    }
                }
                return null;
            }
        }));
    }

    @Override
    public void setFilterScreenConfig(@NonNull PlaceFilterConfig config) {
        this.config = config;
    }

    @Override
    public void setOptions(@NonNull PlaceFilterOptions options) {
        this.options = options;

        // Options are kept even without a view, so the next event handler marks rows from them.
        if(isViewDestroyed())
            return;

        // Check whether we changed our result data, if so we have to reload
        PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
        addEnabledOptions(builder);
        if(!options.tripFilterOptions.equals(builder.build().tripFilterOptions)) {
            loadFilterOptionsAsync();
        }
    }

    private void loadFilterOptionsAsync() {
        // Clearing first means stale rows are neither shown nor toggled while the task runs.
        adapter.setDataSource(Collections.<PlaceFilterOptionListItem>emptyList());
        adapter.notifyDataSetChanged();

        loadingIndicator.setVisibility(View.VISIBLE);
        optionsLoaded = false;

        // The task copies the config it is given, so a config set later affects only the next
        // load.
        loadTripsTask = new LoadTripsTask(config);
        loadTripsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean areOptionsLoaded() {
        return !isViewDestroyed() && optionsLoaded;
    }

    @NonNull
    @Override
    public String getTitle(@NonNull Resources resources) {
        return resources.getString(R.string.filter_group_trips);
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_place_filter;
    }

    @Override
    public void onItemPrimaryAction(int position) {
        PlaceFilterOptionListItem item = adapter.getItem(position);
        if(item instanceof PlaceFilterOptionCategoryListItem) {
            PlaceFilterOptionCategoryListItem categoryItem = (PlaceFilterOptionCategoryListItem) item;
            // A null state counts as unchecked, so a tap checks it; true becomes false and false
            // becomes true. The new state is then pushed down to the trip's days.
            categoryItem.setEnabled(!(categoryItem.isEnabled() != null && categoryItem.isEnabled()));
            PlaceFilterOptionCategoryListItem.updateChildren(categoryItem);
        } else if(item instanceof PlaceFilterOptionSubcategoryListItem) {
            PlaceFilterOptionSubcategoryListItem subcategoryItem = (PlaceFilterOptionSubcategoryListItem) item;
            // Toggling a day makes its trip's state be recomputed from all its days.
            subcategoryItem.enabled = !subcategoryItem.enabled;
            PlaceFilterOptionCategoryListItem.updateParent(subcategoryItem.getParent());
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSecondaryAction(int position) {
        // The cast assumes the secondary action comes only from trip rows.
        PlaceFilterOptionCategoryListItem item = (PlaceFilterOptionCategoryListItem) adapter.getItem(position);
        item.setExpanded(!item.isExpanded());
        PlaceFilterOptionCategoryListItem.updateChildren(item);

        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(TripsLoadedEvent event) {
        loadingIndicator.setVisibility(View.GONE);
        List<PlaceFilterOptionListItem> items = new ArrayList<>();

        UUID myPinsPlaceListId = event.myPinsId;

        // Days are marked by id membership alone, regardless of which trip option listed them.
        Set<UUID> enabledPlaceLists = new HashSet<>();
        Set<UUID> enabledDays = new HashSet<>();
        for(TripFilterOption tripFilterOption : options.tripFilterOptions) {
            enabledPlaceLists.add(tripFilterOption.placeListId);
            enabledDays.addAll(tripFilterOption.dayIds);
        }

        // The maps are HashMaps, so trips appear in hash order rather than in the order the
        // database query returned them.
        for(Map.Entry<PlaceList, List<UUID>> entry : event.tripToDaysMap.entrySet()) {
            PlaceList placeList = entry.getKey();
            // A null start date switches the labels to numbered days.
            Date tripStartDate = event.tripToStartDatesMap.get(placeList);

            TripFilterListItem parent = new TripFilterListItem(placeList);
            int dayCount = entry.getValue().size();
            List<TripDayFilterListItem> children = new ArrayList<>(dayCount);
            int dayNumber = 1;
            for(UUID dayId : entry.getValue()) {
                String dayLabel;
                if(tripStartDate != null) {
                    // Day n is the start date plus n-1 days counted in milliseconds; for a trip
                    // starting on the 3rd, day 2 is labelled the 4th.
                    dayLabel = dayDateFormat.format(tripStartDate.getTime() + TimeUnit.MILLISECONDS.convert(dayNumber-1, TimeUnit.DAYS));
                } else {
                    dayLabel = unknownDateDay + dayNumber;
                }

                TripDayFilterListItem child = new TripDayFilterListItem(dayId, dayLabel, parent);
                child.enabled = enabledDays.contains(dayId);
                children.add(child);

                dayNumber++;
            }

            parent.setChildren(children);
            // The trip's state is derived from its days only after all of them have been built and
            // marked.
            PlaceFilterOptionCategoryListItem.updateParent(parent);

            // If this is the "my pins" trip and it is enabled, enable its item
            if(parent.placeList.getPlaceListId().equals(myPinsPlaceListId) && enabledPlaceLists.contains(myPinsPlaceListId)) {
                parent.setEnabled(true);
            }

            // Each trip row is followed directly by its day rows in the flat list the adapter
            // shows.
            items.add(parent);
            items.addAll(children);
        }

        adapter.setDataSource(items);
        adapter.notifyDataSetChanged();

        optionsLoaded = true;
    }

    /**
     * Carries the query results from the background thread to the main thread through the event
     * bus.
     */
    private static final class TripsLoadedEvent {
        final UUID myPinsId;
        final Map<PlaceList, List<UUID>> tripToDaysMap;
        final Map<PlaceList, Date> tripToStartDatesMap;

        private TripsLoadedEvent(UUID myPinsId, Map<PlaceList, List<UUID>> tripToDaysMap, Map<PlaceList, Date> tripToStartDatesMap) {
            this.myPinsId = myPinsId;
            this.tripToDaysMap = tripToDaysMap;
            this.tripToStartDatesMap = tripToStartDatesMap;
        }
    }

    /**
     * Static, so it holds no reference to the fragment; its only output is the posted event.
     */
    private static final class LoadTripsTask extends AsyncTask<Void, Void, Void> {
        private final PlaceFilterConfig config;

        private LoadTripsTask(PlaceFilterConfig config) {
            this.config = config;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
            Map<PlaceList, List<UUID>> tripToDaysMap;
            Map<PlaceList, Date> tripToStartDatesMap;
            UUID myPinsId;
            try {
                DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
                // Trip lists for the configured guide and the signed-in user.
                List<PlaceList> placeLists = helper.getPlaceListDao().getAllOrdered(config.guideId, signedInUserId);
                PlaceListDataDao placeListDataDao = helper.getPlaceListDataDao();
                tripToDaysMap = new HashMap<>(placeLists.size());
                tripToStartDatesMap = new HashMap<>(placeLists.size());

                // Stays null when no my-pins list exists; the handler's equals check then matches
                // no trip.
                myPinsId = null;

                for(PlaceList placeList : placeLists) {
                    tripToDaysMap.put(placeList, TripPlannerDataHelper.getPlaceListDayIds(placeList));
                    tripToStartDatesMap.put(placeList, placeListDataDao.getDateData(placeList, PlaceListDataType.TRIP_START_DATE));

                    if(placeList.isMyPinsList()) {
                        myPinsId = placeList.getPlaceListId();
                    }
                }
            } catch (SQLException e) {
                // On failure nothing is posted, so the loading indicator stays visible and
                // areOptionsLoaded stays false.
                TwLog.i(getClass(), "Failed to load trips for user " + signedInUserId + " and guide " + config.guideId + "!");
                return null;
            }

            // Checked after the database work, so a view destroyed during the load gets no event.
            if(isCancelled()) {
                return null;
            }

            EventBus.getDefault().post(new TripsLoadedEvent(myPinsId, tripToDaysMap, tripToStartDatesMap));

            return null;
        }
    }
}
