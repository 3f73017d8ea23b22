/*
 * Fills the dropdown of an AutoCompleteTextView with place search results from a
 * PlaceSearchAggregator, using two row kinds: result rows and a loading-indicator row. Typed text
 * reaches performFiltering in getFilter, which stores the term, posts a loading row, installs a
 * fresh SearchListener and starts the search. Each provider answers through that listener, which
 * drops answers for an outdated term. One second later, on the main thread, it merges the batch
 * into the rows already shown, lifts ELNEVIA results to the top and keeps a loading row until
 * every expected provider has answered. mCurrentTerm and mCurrentListener are the state shared
 * across those threads.
 */
package com.garsavex.map;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.adapters.BaseCollectionViewAdapter;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.search.PlaceSearchAggregator;
import com.garsavex.helpers.search.PlaceSearchListener;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.helpers.search.zentatec.ZentatecPlaceSearchResult;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchResult;
import com.garsavex.helpers.search.elnevia.ElneViaPlaceSearchResult;
import com.garsavex.location.LocationManager;
import com.garsavex.map.provider.MapIcon;
import com.garsavex.models.GuideLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MapSearchAdapter extends BaseCollectionViewAdapter<MapSearchListItem, BaseCollectionViewAdapter.ViewHolder> implements Filterable {
    /**
     * These two values must stay 0 and 1 and match getViewTypeCount, which reports 2 kinds of row.
     */
    private static final int VIEW_TYPE_MAP_SEARCH_LIST_RESULT = 0;
    private static final int VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR = 1;

    private final PlaceSearchAggregator mPlaceSearchAggregator;
    private final AutoCompleteTextView mView;
    private final DistanceFormatter mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
    /**
     * Volatile because the filter's worker thread writes these fields while the main thread and
     * provider callbacks read them. Writes go through the synchronized setters, and reads are
     * unsynchronized.
     */
    private volatile String mCurrentTerm;
    private volatile SearchListener mCurrentListener;
    /**
     * Rows pick up whatever listener is set at bind time, null included, so rows bound before
     * setTakeOverButtonClickListener keep the old value until they are rebound.
     */
    private View.OnClickListener mTakeOverButtonClickListener;

    public MapSearchAdapter(PlaceSearchAggregator placeSearchAggregator, AutoCompleteTextView view, Activity context) {
        super(context);
        mPlaceSearchAggregator = placeSearchAggregator;
        mView = view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the listener makes every pending delayed update fail its "current listener"
        // check, so results that arrive after destruction never touch the adapter.
        setCurrentListener(null);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewType(getItem(position));
    }

    private int getItemViewType(MapSearchListItem item) {
        if (item instanceof MapSearchListResult) {
            return VIEW_TYPE_MAP_SEARCH_LIST_RESULT;
        } else if (item instanceof MapSearchListLoadingIndicator) {
            return VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR;
        } else {
            // Any item that is neither a result nor a loading indicator throws. The view-holder,
            // binding and layout switches all route through this method and rely on it.
            throw new IllegalArgumentException("Unknown view type for item: " + item);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // The loading row is not clickable, so the user can only pick real results.
        return getItemViewType(position) != VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR;
    }

    @Override
    public ViewHolder onCreateViewHolder(MapSearchListItem item, View view) {
        switch (getItemViewType(item)) {
            case VIEW_TYPE_MAP_SEARCH_LIST_RESULT:
                return new MapSearchResultViewHolder(view);

            case VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR:
                return new MapSearchLoadingIndicatorViewHolder(view);

            default:
                throw new IllegalArgumentException("Unhandled view type for item: " + item);
        }
    }

    @Override
    public void onBindViewHolder(int position, MapSearchListItem item, ViewHolder holder) {
        switch (getItemViewType(item)) {
            case VIEW_TYPE_MAP_SEARCH_LIST_RESULT:
                final PlaceSearchResult result = ((MapSearchListResult) item).getResult();
                onBindViewHolder(result, (MapSearchResultViewHolder) holder);
                break;

            case VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR:
                // Nothing needs to be done here for this view.
                break;

            default:
                throw new IllegalArgumentException("Unhandled view type for item: " + item);
        }
    }

    @Override
    public int getLayoutResId(MapSearchListItem item) {
        switch (getItemViewType(item)) {
            case VIEW_TYPE_MAP_SEARCH_LIST_RESULT:
                return R.layout.map_search_result;

            case VIEW_TYPE_MAP_SEARCH_LIST_LOADING_INDICATOR:
                return R.layout.list_loading_indicator;

            default:
                throw new IllegalArgumentException("Unhandled view type for item: " + item);
        }
    }

    private synchronized void setCurrentSearchTerm(String term) {
        mCurrentTerm = term;
    }

    private synchronized void setCurrentListener(SearchListener listener) {
        mCurrentListener = listener;
    }

    private String getCurrentTerm() {
        return mCurrentTerm;
    }

    private AutoCompleteTextView getView() {
        return mView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Android Filter runs performFiltering off the main thread, which is why every
                // change to the data set below is posted to the view.
                final String term = charSequence != null ? charSequence.toString() : null;

                if (term == null) {
                    // Clear the results on the UI thread.
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            getDataSet().clear();
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    // When the incoming text equals the stored term, nothing new starts and the
                    // listener already installed keeps delivering.
                    if (!charSequence.equals(mCurrentTerm)) {
                        setCurrentSearchTerm(term);

                        // Show the loading indicator until we receive the data.
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                getDataSet().clear();
                                getDataSet().add(new MapSearchListLoadingIndicator());
                                notifyDataSetChanged();
                            }
                        });

                        // A new listener per term snapshots the aggregator's provider types as the
                        // set it waits for. Replacing the field also invalidates the previous
                        // listener's pending updates.
                        setCurrentListener(new SearchListener(MapSearchAdapter.this, mPlaceSearchAggregator.getProviderTypes()));
                        // Reads mCurrentTerm, set a few lines above on this same thread, and
                        // mCurrentListener, just replaced, so the search reports to the new
                        // listener.
                        mPlaceSearchAggregator.search(mCurrentTerm, Arrays.asList(PlaceSearchResultType.values()), mCurrentListener);
                    } // else request is already running
                }
                // Returning null leaves publishResults with nothing to publish. The rows arrive
                // instead through the posted runnables and SearchListener.setDataSource.
                return null;
            }
        };
    }

    /**
     * Any type other than ADDRESS or ELNEVIA is assumed to be a TwPoiPlaceSearchResult; another
     * result class here would throw ClassCastException.
     */
    private static MapIcon getIcon(PlaceSearchResult result) {
        if (result.getType() == PlaceSearchResultType.ADDRESS) {
            return MapIcon.CUSTOM_PIN_5;
        } else if (result.getType() == PlaceSearchResultType.ELNEVIA) {
            return MapIcon.ELNEVIA_PIN;
        } else {
            // PlaceSearchResultType.POI
            final GuideLocation location = ((TwPoiPlaceSearchResult) result).getGuideLocation();
            return MapIcon.getForLocationType(location.getLocationTypeLabel());
        }
    }

    /**
     * Wraps each result in a MapSearchListResult in the same order, and an empty input gives an
     * empty list.
     */
    private static List<MapSearchListItem> placeSearchResultsToListItems(List<PlaceSearchResult> results) {
        final int size = results.size();
        final List<MapSearchListItem> listItems = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            listItems.add(new MapSearchListResult(results.get(i)));
        }

        return listItems;
    }

    public void setTakeOverButtonClickListener(View.OnClickListener takeOverButtonClickListener) {
        mTakeOverButtonClickListener = takeOverButtonClickListener;
    }

    private static class MapSearchResultViewHolder extends com.garsavex.adapters.BaseCollectionViewAdapter.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageView iconForeground;
        final ImageView iconBackground;
        final ImageView takeoverButton;

        MapSearchResultViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            iconForeground = (ImageView) view.findViewById(R.id.icon_foreground);
            iconBackground = (ImageView) view.findViewById(R.id.icon_background);
            takeoverButton = (ImageView) view.findViewById(R.id.takeover_button);
        }
    }

    private void onBindViewHolder(PlaceSearchResult result, MapSearchResultViewHolder holder) {
        // Update title and take over button of result.
        holder.title.setText(!result.getAddress().isEmpty() ? result.getAddress() : result.getName());
        holder.takeoverButton.setOnClickListener(mTakeOverButtonClickListener);
        // Tagging the button with its result makes that result reachable from the View handed to
        // the one listener shared by all rows.
        holder.takeoverButton.setTag(result);

        // Update subtitle of current result.
        String type = "";
        // The cast per case must match the result's class, or it throws ClassCastException. A type
        // with no case keeps the empty string. Each getter used here must return non-null, since
        // type.isEmpty() is called further down.
        switch (result.getType()) {
            case POI:
                TwPoiPlaceSearchResult poiResult = (TwPoiPlaceSearchResult) result;
                type += poiResult.getLocationTypeName();
                break;
            case ADDRESS:
                ZentatecPlaceSearchResult zentatecResult = (ZentatecPlaceSearchResult) result;
                type = zentatecResult.getAddressBoundary();
                break;
            case ELNEVIA:
                ElneViaPlaceSearchResult elneViaResult = (ElneViaPlaceSearchResult) result;
                type = elneViaResult.getNearestPlace();
                // Only append the country code if it consists of letters.
                if (elneViaResult.getCountryCode().matches("[a-zA-Z]+")) {
                    // The regex already requires at least one letter, so the separator depends on
                    // the address being non-empty. For example, nearest place "Lyon", a non-empty
                    // address and code "fr" give "Lyon, FR".
                    type += (elneViaResult.getCountryCode().isEmpty() || elneViaResult.getAddress().isEmpty()) ? "" : ", ";
                    type += elneViaResult.getCountryCode().toUpperCase(Locale.US);
                }
                break;
        }

        // A distance of exactly 0 counts as none and is left out. Example: 1200 m and type
        // "Museum" give the formatted distance, then " | Museum". Distance 0 gives just "Museum",
        // and if both are missing the subtitle is hidden.
        float distanceInMeters = LocationManager.calculateDistance(result.getLatitude(), result.getLongitude());
        String subtitle = (distanceInMeters != 0 ? mDistanceFormatter.format(distanceInMeters, DistanceUnit.METERS) + (type.isEmpty() ? "" : " | ") : "");
        subtitle += type;

        if (subtitle.isEmpty()) {
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(subtitle);
        }

        MapIcon icon = getIcon(result);
        holder.iconForeground.setImageResource(icon.getIconResId());
        // Tints the foreground glyph with the icon's default color, while the background shape
        // keeps its own drawable.
        holder.iconForeground.setColorFilter(ContextCompat.getColor(getApplicationContext(), icon.getDefaultIconColorResId(false)));
        holder.iconBackground.setImageResource(icon.getBackgroundShapeResId());
    }

    private static class MapSearchLoadingIndicatorViewHolder extends ViewHolder {
        final ProgressBar loadingIndicator;

        MapSearchLoadingIndicatorViewHolder(View view) {
            super(view);
            // Assumes the loading layout's root is a ViewGroup whose first child is a ProgressBar.
            // Any other layout throws ClassCastException here.
            loadingIndicator = (ProgressBar) ((ViewGroup) view).getChildAt(0);
        }
    }

    private static final class SearchListener implements PlaceSearchListener {
        /**
         * Held weakly so that callbacks still queued after the screen goes away do not keep the
         * adapter alive. Every use re-checks it for null.
         */
        private final WeakReference<MapSearchAdapter> mSearchAdapter;
        private final List<PlaceSearchResult> mResults = new ArrayList<>();
        private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

        /**
         * Providers are tracked by class, so two providers of the same class, or repeated answers
         * from one provider, count only once.
         */
        private final Set<Class<? extends PlaceSearchProvider>> expectedProviders;
        private final Set<Class<? extends PlaceSearchProvider>> receivedProviders;

        private SearchListener(MapSearchAdapter searchAdapter, Collection<Class<? extends PlaceSearchProvider>> expectedProviders) {
            mSearchAdapter = new WeakReference<>(searchAdapter);
            this.expectedProviders = new HashSet<>(expectedProviders);
            this.receivedProviders = new HashSet<>(expectedProviders.size());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPlaceSearchCompleted(
                final List<PlaceSearchResult> placeSearchResults, final String searchterm, PlaceSearchProvider provider) {
            final MapSearchAdapter searchAdapter = mSearchAdapter.get();

            // This runs on the provider's callback thread. A term change since the search started
            // makes the batch stale, so it is dropped before any provider is counted.
            if (searchAdapter == null || !searchterm.equals(searchAdapter.getCurrentTerm())) {
                // Search is already too old, or receiver has been garbage collected.
                return;
            }

            receivedProviders.add(provider.getClass());
            // Example with 3 expected providers that each return nothing. The first empty batch
            // passes (size 1) and shows a loading row. The second is skipped because it is empty,
            // not the first, and not the last. The third passes because all have answered, and it
            // removes the loading row.
            final boolean receivedAllResults = expectedProviders.equals(receivedProviders);
            if (receivedAllResults || !placeSearchResults.isEmpty() || receivedProviders.size() <= 1) {
                // We proceed only if we received all results, we did receive some results, or
                // it is the first search result that returns empty.
                // Otherwise the loading indicator stays until all search providers have
                // returned their results.
                final List<MapSearchListItem> currentListItems = placeSearchResultsToListItems(placeSearchResults);
                // Judged from the first result only. A POI batch goes in as the first interleave
                // argument, and any other batch goes second with the rows already shown going
                // first.
                final boolean arePois = !placeSearchResults.isEmpty() && placeSearchResults.get(0).getType() == PlaceSearchResultType.POI;

                // The delay gives other providers time to answer, and it is the reason the checks
                // below are repeated on the main thread.
                mMainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MapSearchAdapter searchAdapter = mSearchAdapter.get();
                        // A newer search or onDestroy replaces mCurrentListener, and the term can
                        // change within the one-second delay. Either case means this batch no
                        // longer belongs on screen.
                        if (searchAdapter == null || searchAdapter.mCurrentListener != SearchListener.this
                                || !searchterm.equals(searchAdapter.getCurrentTerm())) {
                            return;
                        }

                        // Only a loading row at index 0 is stripped, which is where this code and
                        // performFiltering place it, so it is not interleaved with the results.
                        final List<MapSearchListItem> previousResults = new ArrayList<>(searchAdapter.getDataSet());
                        if (!previousResults.isEmpty() && (previousResults.get(0) instanceof MapSearchListLoadingIndicator)) {
                            previousResults.remove(0);
                        }

                        final List<MapSearchListItem> newResults;
                        newResults = CollectionUtils.interleave(arePois ? currentListItems : previousResults, !arePois ? currentListItems : previousResults);

                        // ElneVia results are displayed at the top of the list.
                        final List<MapSearchListItem> topResults = new ArrayList<>();

                        for (int i = 0; i < newResults.size(); i++) {
                            final MapSearchListItem listItem = newResults.get(i);
                            if (listItem instanceof MapSearchListResult && ((MapSearchListResult) listItem).getResult().getType() == PlaceSearchResultType.ELNEVIA) {
                                topResults.add(listItem);
                            }
                        }

                        // Moves ElneVia items to the front while keeping the relative order of
                        // all other items.
                        newResults.removeAll(topResults);
                        // ELNEVIA rows come first in their interleaved order, followed by all the
                        // other rows in theirs.
                        topResults.addAll(newResults);

                        if (!receivedAllResults) {
                            // While any expected provider is still outstanding, the loading row
                            // stays at the top, above the partial results.
                            topResults.add(0, new MapSearchListLoadingIndicator());
                        }

                        // Replaces the whole data set with the merged list, so the next batch
                        // merges against exactly what is shown now.
                        searchAdapter.setDataSource(topResults);
                        searchAdapter.notifyDataSetChanged();
                        AutoCompleteTextView view = searchAdapter.getView();
                        // The dropdown is reopened only while the text field is on screen, so
                        // results arriving for a hidden field update the data without popping up.
                        if (view != null && view.isShown()) {
                            view.showDropDown();
                        }
                    }
                }, 1000); // Show the results after a brief delay.
            }
        }

        public List<PlaceSearchResult> getResults() {
            return mResults;
        }
    }
}
