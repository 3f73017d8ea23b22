package com.garsavex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Same as the BaseRecyclerViewAdapter but used for GridView and ListView to
 * utilize the ViewHolder pattern. It's basically same as an normal BaseReyclerViewAdapter.
 * 
 */
public abstract class BaseCollectionViewAdapter<S, T extends BaseCollectionViewAdapter.ViewHolder> extends BaseAdapter
{
	/**
	 * Application context rather than the activity, so string lookups keep working without tying
	 * this adapter to one activity instance.
	 */
	private Context mApplicationContext;
	private LayoutInflater mInflater;
	private MenuInflater mMenuInflater;
	private List<S> mItems;
	
	/* Listeners */
	private BaseRecyclerViewAdapter.OnItemLongClickListener mOnItemLongClickListener;
	private BaseRecyclerViewAdapter.OnItemSecondaryActionListener mOnItemIconClickListener;
	private BaseRecyclerViewAdapter.OnItemPopupMenuListener mOnItemPopupMenuListener;
	
	/* Popup menu related */
	private PopupMenu mCurrentMenu;
	
	/**
	 * Construct the base adapter.. 
	 * 
	 * @param activity An active Activity instance.
	 */
	public BaseCollectionViewAdapter(Activity activity)
	{
		mApplicationContext = activity.getApplicationContext();
		mInflater = activity.getLayoutInflater();
		mMenuInflater = activity.getMenuInflater();
		mItems = new ArrayList<S>();
	}
	
	/**
	 * Get the layout resource ID for this cell item.
	 * 
	 * @param item The data item (optional).
	 * @return The resource ID.
	 */
	public abstract int getLayoutResId(S item);
	
	/**
	 * Create the view holder object for this cell item.
	 * 
	 * @param item The data item (optional).
	 * @param rootView The inflated root view for general access (one-time only).
	 * @return The view holder instance for optimized view access.
	 */
	public abstract T onCreateViewHolder(S item, View rootView);
	
	/**
	 * Bind the data to view(s) and data source.
	 * 
	 * @param position The adapter position.
	 * @param item The data item (optional).
	 * @param holder The view holder instance.
	 */
	public abstract void onBindViewHolder(int position, S item, T holder);

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Get the item at the current position.
		S item = getItem(position);
		
		// Check if we can reuse a view holder object.
		T holder = (convertView != null ? (T) convertView.getTag() : null);
		// A recycled view with no holder tag is treated like a fresh one and inflated again, so
		// getLayoutResId must return the same layout for any item that may share a recycled view.
		if (holder == null)
		{
			// Inflate the view using the LayoutInflator with the layout resource provided by implementation.
			convertView = getInflater().inflate(getLayoutResId(item), parent, false);

			// Create view holder object for the provided item
			holder = onCreateViewHolder(item, convertView);

			// Tie the view holder to the view.
			convertView.setTag(holder);
		}
		
		// Update the holder position.
		holder.setAdapterPosition(position);
		
		// Continue binding the data to the views.
		onBindViewHolder(position, item, holder);
		
		return convertView;
	}
	
	/**
	 * Get the application context instance.
	 * 
	 * @return The application context instance.
	 */
	protected Context getApplicationContext()
	{
		return mApplicationContext;
	}
	
	/**
	 * Get the inflate from activity.
	 * 
	 * @return The inflater instance.
	 */
	protected LayoutInflater getInflater()
	{
		return mInflater;
	}
	
	/**
	 * Get the menu inflater from activity.
	 * 
	 * @return The menu inflater instance.
	 */
	protected MenuInflater getMenuInflater()
	{
		return mMenuInflater;
	}
	
	/**
	 * Get a localized resource string.
	 * 
	 * @param resourceId The resource ID to extract.
	 * @return The localized string.
	 */
	protected String getString(int resourceId)
	{
		return mApplicationContext.getString(resourceId);
	}
	
	/**
	 * Get a formatted localized resource string.
	 * 
	 * @param resourceId The resource ID to format.
	 * @param values Any objects to substitute into the resource format.
	 * @return The formatted localized string.
	 */
	protected String getString(int resourceId, Object ... values)
	{
		return mApplicationContext.getString(resourceId, values);
	}
	
	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public S getItem(int position)
	{
		return mItems.get(position);
	}
	
	/**
	 * Set the data source for this adapter.
	 * 
	 * @param items The list of data items.
	 */
	public void setDataSource(List<S> items)
	{
		// The given list is kept as is, not copied, so later changes to it by the caller show up
		// in the adapter; null becomes an empty list so getCount never sees null.
		mItems = (items != null ? items : new ArrayList<S>());;
	}
	
	public List<S> getDataSet()
	{
		return mItems;
	}

	@Override
	public long getItemId(int position)
	{
		// The id comes from the item's hashCode, so two equal items in the list share an id; with
		// stable ids reported as true the list may treat them as the same row.
		return mItems.get(position).hashCode();
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}
	
	/**
	 * Overrides BaseAdapter.isEmpty to read the item list directly; the click guards below depend
	 * on it.
	 */
	public boolean isEmpty()
	{
		return mItems.isEmpty();
	}
	
	/**
	 * Release any resources.
	 */
	public void onDestroy()
	{
		mApplicationContext = null;
		mInflater = null;
	}
	
	/*-----------------*/
	/* Listener stuffs */
	/*-----------------*/
	
	/**
	 * Helper method to manage long click listener for an item.
	 * 
	 * @param view The view listening to the long click.
	 * @param holder The view holder instance.
	 */
	protected final void listenForItemLongClick(View view, final ViewHolder holder)
	{
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v)
			{
				// Look up the adapter position.
				final int adapterPosition = holder.getAdapterPosition();
				// The position stored in the holder may point past the end if the list shrank
				// since the last bind, so it is checked against the current count before any
				// listener is called.
				if (!isEmpty() && (adapterPosition >= 0 && adapterPosition < getCount()))
				{
					// The long click counts as consumed only when a listener is set and returns
					// true.
					return notifyItemLongClicked(adapterPosition);
				}
				return false;
			}
		});
	}
	
	/**
	 * Helper method to manage click listener for an item's icon.
	 * 
	 * @param view The view listening to the secondary click.
	 * @param holder The view holder instance.
	 */
	protected final void listenForItemIconClick(View view, final ViewHolder holder)
	{
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Look up the adapter position.
				final int adapterPosition = holder.getAdapterPosition();
				if (!isEmpty() && (adapterPosition >= 0 && adapterPosition < getCount()))
				{
					notifyItemIconClickListener(adapterPosition);
				}
			}
		});
	}
	
	/**
	 * Helper method to manage popup menu for a particular item.
	 * 
	 * @param view The view listening for the click action.
	 * @param contextMenuResId The menu to inflate.
	 * @param holder The view holder instance.
	 */
	protected final void listenForItemPopupMenuClick(View view, final int contextMenuResId, final ViewHolder holder)
	{
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Build, inflate, and show the context menu.
				PopupMenu menu = new PopupMenu(v.getContext(), v);
				getMenuInflater().inflate(contextMenuResId, menu.getMenu());
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						// Look up the adapter position.
						final int adapterPosition = holder.getAdapterPosition();
						if (!isEmpty() && (adapterPosition >= 0 && adapterPosition < getCount()))
						{
							return notifyItemPopupMenuClicked(adapterPosition, item);
						}
						return false;
					}
				});
				// Stored in mCurrentMenu so dismissCurrentPopupMenu can close it later; a second
				// click replaces the reference without closing the first menu.
				showPopupMenu(menu);
			}
		});
	}
	
	/**
	 * Set the listener for long clicks on a particular item.
	 * 
	 * @param onItemLongClickListener The listener.
	 */
	public void setOnItemLongClickListener(BaseRecyclerViewAdapter.OnItemLongClickListener onItemLongClickListener)
	{
		mOnItemLongClickListener = onItemLongClickListener;
	}
	
	/**
	 * Set the listener for clicks on a particular item's icon.
	 * 
	 * @param onItemIconClickListener The listener.
	 */
	public void setOnItemIconClickListener(BaseRecyclerViewAdapter.OnItemSecondaryActionListener onItemIconClickListener)
	{
		mOnItemIconClickListener = onItemIconClickListener;
	}
	
	/**
	 * Set the listener for popup menu clicks.
	 * 
	 * @param onItemPopupMenuListener The listener.
	 */
	public void setOnItemPopupMenuListener(BaseRecyclerViewAdapter.OnItemPopupMenuListener onItemPopupMenuListener)
	{
		mOnItemPopupMenuListener = onItemPopupMenuListener;
	}
	
	/**
	 * Notify via callback that an item was long clicked.
	 * 
	 * @param position The item position.
	 * @return true if the handler was notified.
	 */
	public final boolean notifyItemLongClicked(int position)
	{
		return (mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(position));
	}
	
	/**
	 * Notify via callback that an item's icon was clicked.
	 * 
	 * @param position The item position.
	 */
	public final void notifyItemIconClickListener(int position)
	{
		if (mOnItemIconClickListener != null)
		{
			mOnItemIconClickListener.onSecondaryAction(position);
		}
	}
	
	/**
	 * Notify via callback that a popup menu item was selected.
	 * 
	 * @param position The item position.
	 * @param item The menu item selected.
	 * @return true if the handler was notified.
	 */
	public final boolean notifyItemPopupMenuClicked(int position, MenuItem item)
	{
		return (mOnItemPopupMenuListener != null && mOnItemPopupMenuListener.onItemPopupMenuClicked(position, item));
	}
	
	/*----------------*/
	/* Popup menu API */
	/*----------------*/
	
	/**
	 * Display the popup menu and note the newly created menu for future dismissal.
	 * 
	 * @param menu The popup menu.
	 */
	protected void showPopupMenu(PopupMenu menu)
	{
		// Only the most recent menu is tracked, so dismissCurrentPopupMenu closes at most one
		// menu.
		mCurrentMenu = menu;
		mCurrentMenu.show();
	}
	
	/**
	 * Dismiss the current menu.
	 */
	public void dismissCurrentPopupMenu()
	{
		if (mCurrentMenu != null)
		{
			mCurrentMenu.dismiss();
			mCurrentMenu = null;
		}
	}
	
	/**
	 * Simple view holder class to represent holding the views for a particular
	 * cell item.
	 */
	public static abstract class ViewHolder
	{
		private View mItemRootView;
		private int mAdapterPosition;
		
		/**
		 * @param itemRootView The root view of this holder.
		 */
		public ViewHolder(View itemRootView)
		{
			mItemRootView = itemRootView;
		}
		
		/**
		 * @return The root view for adapter convenience.
		 */
		public View getItemRootView()
		{
			return mItemRootView;
		}
		
		/**
		 * @return the current adapter position.
		 */
		public int getAdapterPosition()
		{
			return mAdapterPosition;
		}
		
		/**
		 * Set the adapter position.
		 * 
		 * @param position
		 */
		public void setAdapterPosition(int position)
		{
			mAdapterPosition = position;
		}
	}
}
