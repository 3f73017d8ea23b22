package com.garsavex.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>This is a PagerAdapter that uses the same concept as a RecyclerView's ViewHolder pattern.
 *
 * <p>This class handles creating/destroying unique instances of specified views of type {@link T} so
 * that even with deleting items within the {@link #mItems}, views are cleanly removed.
 *
 * <p>A {@link SoftReference} to every instance of {@link #onCreateViewHolder(ViewGroup)} will be main-
 * tained so that these instances can be rebound with new information if they are, in fact, reused.
 * Otherwise, this soft reference will be cleaned up by the GC.
 *
 * @param <S> The ViewPager's item data object type (such as String, Bitmap, etc)
 * @param <T> The custom view holder type extending {@link ViewRecyclerPagerAdapter.ViewHolder}
 */
public abstract class ViewRecyclerPagerAdapter<S, T extends ViewRecyclerPagerAdapter.ViewHolder>
        extends PagerAdapter {

    // Used for inflating views
    private LayoutInflater mLayoutInflater;

    // The data objects for the viewpager
    private List<S> mItems;

    // The application context. Remember, don't leak activity's!
    private Context mApplicationContext;

    // Holders that were removed from the pager, kept softly so they can be reused or collected
    private List<SoftReference<T>> mRecycledHolders;

    // Used to determine which ViewHolders to recycle when calling destroyItem()
    private List<T> mActiveHolders;


    public ViewRecyclerPagerAdapter(Activity activity) {
        mApplicationContext = activity.getApplicationContext();
        mLayoutInflater = activity.getLayoutInflater();
        mItems = new ArrayList<>();
        mRecycledHolders = new ArrayList<>();
        mActiveHolders = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // mItems is the caller's list given to setItems, not a copy, so outside changes show up
        // here without notifyDataSetChanged.
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (object == view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T holder;

        // Grab a recycled holder if one exists for us to reuse
        final SoftReference<T> recycledHolder =
                (!mRecycledHolders.isEmpty()) ? mRecycledHolders.remove(0) : null;

        // If the GC removed the holder, create a new one
        holder = (recycledHolder != null) ? recycledHolder.get() : null;
        if (holder == null) {
            Log.d(getClass().getSimpleName(), "Instantiating a new view.");
            holder = onCreateViewHolder(container);
        } else {
            Log.d(getClass().getSimpleName(), "Reusing recycled view.");
        }

        // Add it to the list that we destroy in our destroyItem method
        mActiveHolders.add(holder);
        // The position is set before binding.
        holder.setAdapterPosition(position);

        // Grab the associated rootview
        final View holderView = holder.getRootView();
        container.addView(holderView);
        // The view is attached to the container before it is bound, so onBindViewHolder sees a
        // view that already has a parent.
        onBindViewHolder(holder, position);

        return holderView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the item from our list
        T recycledHolder;
        final Iterator<T> activeHolderIt = mActiveHolders.iterator();
        while (activeHolderIt.hasNext()) {
            recycledHolder = activeHolderIt.next();
            // Holders are matched by the view object passed in, so the page the pager names is the
            // one released even after the data changed.
            if (recycledHolder.getRootView() != object) {
                continue;
            }

            // Free the view
            container.removeView(recycledHolder.getRootView());

            // Remove it from the list so we don't delete it twice
            activeHolderIt.remove();

            // Save it away for reuse next time
            mRecycledHolders.add(new SoftReference<>(recycledHolder));

            // Allow children to clean up if needed
            onViewRecycled(recycledHolder);
            // Only the first holder with this view is released.
            break;
        }
    }

    /**
     * Returns the items shown in the viewpager
     */
    public final List<S> getItems() {
        return mItems;
    }

    /**
     * Sets the backing data object list for the pager. If modified after-the-fact,
     * the caller is responsible for calling {@link #notifyDataSetChanged()}.
     */
    public final void setItems(List<S> items) {
        // The list is kept by reference, not copied.
        mItems = items;
    }

    /**
     * Returns the data object located at the index in {@link #mItems}.
     */
    public S getItem(int index) {
        return mItems.get(index);
    }

    /**
     * Adds an item to the pager. You must handle calling
     * {@link #notifyDataSetChanged()} yourself.
     */
    public void addItem(S item) {
        mItems.add(item);
    }

    /**
     * Returns the application context
     */
    protected final Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * Getter method for the layout inflater
     */
    protected final LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * Called to create a view holder. This works the same as creating a
     * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder}.
     *
     * @param container The view heirarchy
     * @return The view holder to bind to
     */
    public abstract T onCreateViewHolder(ViewGroup container);

    /**
     * Called for when the data is being bound to the view holder. This is much like the
     * onBindViewHolder method of a RecyclerView adapter.
     *
     * @param viewHolder The view holder that needs to be set with data
     * @param position The position of the data in {@link #mItems}
     */
    public abstract void onBindViewHolder(T viewHolder, int position);

    /**
     * Called when a viewholder is about to be recycled. Optionally override and clean up.
     * @param viewHolder The viewholder about to be recycled.
     */
    public void onViewRecycled(T viewHolder) { }

    /**
     * <p>The main root view holder that holds a root view of type {@link View} that is bound
     * to the pager.
     *
     * <p>Use this class and the child methods therein to help holding, creating, and binding
     * data objects to a view. Treat it the same way as using a
     * {@link androidx.recyclerview.widget.RecyclerView.ViewHolder}.
     */
    public static class ViewHolder {

        // Holds the root view that is needed for the PagerAdapter
        private final View mRootView;

        // The position of the backing object, set by instantiateItem
        private int mAdapterPosition;

        /**
         * This sets the root view from the created layout
         * @param rootView The root/parent most view
         */
        public ViewHolder(View rootView) {
            mRootView = rootView;
        }

        /**
         * Returns the root view associated with this holder.
         */
        public final View getRootView() {
            return mRootView;
        }

        /**
         * Returns the associated adapter position
         */
        public final int getAdapterPosition() {
            return mAdapterPosition;
        }

        /**
         * Set by the pager adapter; package-private for that reason
         */
        void setAdapterPosition(int adapterPosition) {
            mAdapterPosition = adapterPosition;
        }

        /**
         * Helper method for view lookups within {@link #mRootView}
         */
        public final View findViewById(int resId) {
            return mRootView.findViewById(resId);
        }
    }
}
