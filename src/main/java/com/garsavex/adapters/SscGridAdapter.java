package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.sscdisplay.SscDisplayItem;

import java.util.HashMap;
import java.util.List;

/**
 * Builds view types at runtime: each distinct item class gets its own type, and the first item of
 * that class creates the holder.
 */
public class SscGridAdapter extends BaseRecyclerViewAdapter<SscDisplayItem, RecyclerView.ViewHolder> {

    // Whether the guide is restricted
    private boolean mIsGuideRestricted;

    // Used for any of the SSC Display Items that need to be themed with a primary themed color
    private int mPrimaryColor;

    // Used to map the class type to the view type
    private HashMap<Class<? extends SscDisplayItem>, Integer> mClassTypeMap;

    private RecyclerView.AdapterDataObserver mAdapterDataObserver;

    // Reference to the architecture dialog manager
    private IDialogManager mDialogManager;

    /**
     * Constructor
     */
    public SscGridAdapter(Activity activity) {
        super(activity);
        // The activity passed in must be an AbstractFragmentActivity, otherwise this cast fails.
        mDialogManager = ((AbstractFragmentActivity)activity).getDialogManager();
        // With stable ids the ids come from the base class's getItemId, which has to be unique per
        // item.
        setHasStableIds(true);

        // Keep the view types in sync whenever the data changes
        mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // notifyDataSetChanged can bring in classes not yet mapped, so the types are
                // rebuilt before the next getItemViewType.
                updateViewTypes();
            }
        };

        // Register the observer
        registerAdapterDataObserver(mAdapterDataObserver);

        // Class types map init
        mClassTypeMap = new HashMap<>();
    }

    /**
     * Overridden from {@link com.garsavex.adapters.BaseRecyclerViewAdapter}
     */
    @Override
    public void onDestroy() {
        // Unlink the dialog manager
        mDialogManager = null;

        // Unregister the observer
        unregisterAdapterDataObserver(mAdapterDataObserver);

        // Clean up
        final List<SscDisplayItem> dataSource = getDataSource();
        final int dataSourceSize = dataSource.size();
        // Each item gets onDestroy before the base class tears down the data source.
        for (int i = 0; i < dataSourceSize; i++) dataSource.get(i).onDestroy();
        super.onDestroy();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final SscDisplayItem displayItem = getItemOfType(viewType);
        if (displayItem != null) {
            // Return our created view
            final View itemView = getLayoutInflater().inflate(displayItem.getItemLayoutId(), parent, false);
            return displayItem.onCreateViewHolder(itemView);
        }

        // Returns null if no current item maps to viewType, even though the result is marked
        // non-null; the RecyclerView would fail on it.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final SscDisplayItem displayItem = getItem(position);
        // The adapter is attached at bind time, so an item can reach its color, restriction flag
        // and dialog manager from this point on.
        displayItem.setSscAdapter(this);
        displayItem.onBindViewHolder(holder);
    }

    @Override
    public int getItemViewType(int position) {
        if (getItemCount() == 0) {
            return 0;
        }

        final SscDisplayItem item = getItem(position);
        // Auto-unboxing throws if the item's class was never mapped, so updateViewTypes must run
        // after every data change.
        return mClassTypeMap.get(item.getClass());
    }

    /**
     * Setter method for the flag to determine whether the guide is restricted or not.
     */
    public void setGuideRestricted(boolean isDisplayRestricted) {
        this.mIsGuideRestricted = isDisplayRestricted;
    }

    /**
     * Setter method for the primary color. This is used to theme the items that
     * require a primary color.
     */
    public void setPrimaryColor(int primaryColor) {
        mPrimaryColor = primaryColor;
    }

    /**
     * Getter method for the primary color. This is used to theme the items that
     * require a primary color.
     */
    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    /**
     * Getter Method for the flag to determine whether the guide is restricted or not.
     */
    public boolean isGuideRestricted() {
        return mIsGuideRestricted;
    }

    /**
     * Getter method for the architecture dialog manager
     */
    public IDialogManager getDialogManager() {
        return mDialogManager;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        final List<SscDisplayItem> displayItems = getDataSource();
        for (SscDisplayItem item : displayItems) {
            // Every item is told about every recycled holder, so each item has to check whether
            // the holder belongs to it.
            item.onRecycled(holder);
        }
    }

    /**
     * Call the super and then update the view types.
     */
    @Override
    public void setDataSource(List<? extends SscDisplayItem> dataSource) {
        super.setDataSource(dataSource);
        updateViewTypes();
    }

    /**
     * This method is intended to be called whenever we change the data source. This updates the
     * {@link #mClassTypeMap} with the respective class types.
     */
    public void updateViewTypes() {
        final List<SscDisplayItem> dataSource = getDataSource();
        int latestViewType = 0;
        for (SscDisplayItem item : dataSource) {
            // A new class gets the next free number: with two classes mapped it gets 2. Mappings
            // are never removed, so a type stays the same across data changes.
            latestViewType = (mClassTypeMap.size() > 0) ? mClassTypeMap.size() : latestViewType;
            final Class<? extends SscDisplayItem> itemClass = item.getClass();
            if (mClassTypeMap.get(itemClass) == null) {
                mClassTypeMap.put(itemClass, latestViewType);
            }
        }

    }

    /**
     * Helper method for getting an ssc display item based on a view type.
     * @param viewType The viewtype based on {@link #mClassTypeMap}
     * @return The found ssc display item associated to the view type
     */
    private SscDisplayItem getItemOfType(int viewType) {
        final List<SscDisplayItem> dataSource = getDataSource();
        for (SscDisplayItem item : dataSource) {
            // Auto-unboxing the map value throws for an unmapped class.
            if (mClassTypeMap.get(item.getClass()) == viewType) {
                return item;
            }
        }

        return null;
    }

    /**
     * Creates a {@link GridLayoutManager.SpanSizeLookup} from a span count.  This span count is used
     * to relay information to the items within our SSC.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        final GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {

            /**
             * Getter method for the span size. This is passed to the items with the span count and
             * returns the item specific requirements for a given span count.
             * @param position The item position
             * @return The size of the span for that given item.
             */
            @Override
            public int getSpanSize(int position) {
                // Positions outside the list, for example while the data is changing, get a span
                // of 1.
                if (position >= 0 && position < getItemCount() ) {
                    SscDisplayItem item = getItem(position);
                    return item.getSpanCount(spanCount);
                }

                return 1;
            }
        };

        // Cache the span sizes
        lookup.setSpanIndexCacheEnabled(true);

        return lookup;
    }


}
