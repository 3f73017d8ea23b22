package com.garsavex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for RecylerView objects.
 */
public abstract class BaseRecyclerViewAdapter<S, T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
{
	private Context mApplicationContext;
	private LayoutInflater mLayoutInflater;
	private MenuInflater mMenuInflater;
	private List<S> mItems;
	
	/* Listeners */
	private OnItemPrimaryActionListener mOnItemPrimaryActionListener;
	private OnItemSecondaryActionListener mOnItemSecondaryActionListener;
	private OnItemLongClickListener mOnItemLongClickListener;
	private OnItemPopupMenuListener mOnItemPopupMenuListener;
	private OnItemSeekBarChangeListener mOnItemSeekBarChangeListener;
	
	/* Popup menu related */
	private PopupMenu mCurrentMenu;
	
	/**
	 * Construct the base adapter with a dynamic array of elements.
	 *
	 * @param activity An active Activity instance.
	 */
	public BaseRecyclerViewAdapter(Activity activity)
	{
		mApplicationContext = activity.getApplicationContext();
		mLayoutInflater = activity.getLayoutInflater();
		mMenuInflater = activity.getMenuInflater();
		mItems = new ArrayList<>();
	}
	
	/**
	 * @return The application context.
	 */
	protected Context getApplicationContext()
	{
		return mApplicationContext;
	}
	
	/**
	 * @return The layout inflater from the activity.
	 */
	protected LayoutInflater getLayoutInflater()
	{
		return mLayoutInflater;
	}
	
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
	public int getItemCount()
	{
		return mItems.size();
	}
	
	/**
	 * Returns the item at the position provided.
	 *
	 * @param position The position of the item in the list.
	 * @return The item.
	 */
	public S getItem(int position)
	{
		return mItems.get(position);
	}
	
	/**
	 * Sets the data that will be displayed.
	 *
	 * @param data The data to be displayed.
	 */
	public void setDataSource(List<? extends S> data)
	{
		// A null list is treated as an empty one.
		mItems = (data != null ? new ArrayList<S>(data) : new ArrayList<S>());
	}
	
	public List<S> getDataSource()
	{
		return mItems;
	}
	
	@Override
	public long getItemId(int position)
	{
		// Ids come from item hashCode, so equal items get the same id.
		return mItems.get(position).hashCode();
	}
	
	/**
	 * @return true if the data source contains no items.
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
		mLayoutInflater = null;
		mMenuInflater = null;
		dismissCurrentPopupMenu();
		
		mOnItemPopupMenuListener = null;
		mOnItemPrimaryActionListener = null;
		mOnItemLongClickListener = null;
		mOnItemSecondaryActionListener = null;
	}
	
	/*-----------------*/
	/* Listener stuffs */
	/*-----------------*/
	
	/**
	 * Helper method to manage click listener for an item.
	 *
	 * @param view The view listening for the click action.
	 * @param holder The view holder instance.
	 */
	public final void listenForItemPrimaryActionClick(View view, final RecyclerView.ViewHolder holder)
	{
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Look up the adapter position.
				final int adapterPosition = holder.getAdapterPosition();
				// holder.getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while an item
				// is being removed or rebound, and it can lag behind the list, so both bounds are
				// checked.
				if (!isEmpty() && (adapterPosition >= 0 && adapterPosition < getItemCount()))
				{
					notifyItemPrimaryActionClicked(adapterPosition);
				}
			}
		});
	}
	
	/**
	 * Helper method to manage long click listener for an item.
	 *
	 * @param view The view listening to the long click.
	 * @param holder The view holder instance.
	 */
	public final void listenForItemLongClick(View view, final RecyclerView.ViewHolder holder)
	{
		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Look up the adapter position.
				final int adapterPosition = holder.getAdapterPosition();
				// Short-circuits: when the position is invalid, the long click is reported as not
				// handled and no listener is called.
				return (!isEmpty() && (adapterPosition >= 0 && adapterPosition < getItemCount())) && notifyItemLongClicked(adapterPosition);
			}
		});
	}
	
	/**
	 * Helper method to manage click listener for an item's secondary UI.
	 *
	 * @param view The view listening for the click action.
	 * @param holder The view holder.
	 */
	public final void listenForItemSecondaryActionClick(View view, final RecyclerView.ViewHolder holder)
	{
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Look up the adapter position.
				final int adapterPosition = holder.getAdapterPosition();
				if (!isEmpty() && (adapterPosition >= 0 && adapterPosition < getItemCount()))
				{
					notifyItemSecondaryClickListener(adapterPosition);
				}
			}
		});
	}
	
	/**
	 * Helper method to manage popup menu for a particular item.
	 *
	 * @param view The view listening for the click action.
	 * @param contentMenuResourceId The context menu resource to inflate.
	 * @param holder The view holder instance.
	 */
	public final void listenForItemPopupMenuClick(View view, final int contentMenuResourceId, final RecyclerView.ViewHolder holder)
	{
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Build, inflate, and show the context menu.
				PopupMenu menu = new PopupMenu(v.getContext(), v);
				getMenuInflater().inflate(contentMenuResourceId, menu.getMenu());
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						// Look up the adapter position.
						final int adapterPosition = holder.getAdapterPosition();
						 // Checked when a menu item is picked, not when the menu opened, because
						 // the list can change while the menu is showing.
						 return (!isEmpty() && (adapterPosition >= 0 && adapterPosition < getItemCount()))
								&& notifyItemPopupMenuClicked(adapterPosition, item);
					}
				});
				showPopupMenu(menu);
			}
		});
	}
	
	/**
	 * Helper method to handle any seek bar changes by an item.
	 *
	 * @param seekBar The seek bar view that was changed.
	 * @param holder The view holder instance.
	 */
	public final void listenForItemSeekBarChange(SeekBar seekBar, final RecyclerView.ViewHolder holder)
	{
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Look up the adapter position.
				final int adapterPosition = holder.getAdapterPosition();
				if (!isEmpty() && (adapterPosition >= 0 && adapterPosition < getItemCount()))
				{
					// Fires for programmatic changes too; fromUser tells them apart.
					notifySeekBarChangeListener(adapterPosition, progress, fromUser);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
		});
	}
	
	/**
	 * Set the listener for item click.
	 *
	 * @param onItemPrimaryActionListener The listener.
	 */
	public void setOnItemPrimaryActionListener(OnItemPrimaryActionListener onItemPrimaryActionListener)
	{
		mOnItemPrimaryActionListener = onItemPrimaryActionListener;
	}
	
	/**
	 * Set the listener for long clicks on a particular item.
	 *
	 * @param onItemLongClickListener The listener.
	 */
	public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener)
	{
		mOnItemLongClickListener = onItemLongClickListener;
	}
	
	/**
	 * Set the listener for clicks on a particular item's secondary UI.
	 *
	 * @param onItemSecondaryActionListener The listener.
	 */
	public void setOnItemSecondaryActionListener(OnItemSecondaryActionListener onItemSecondaryActionListener)
	{
		mOnItemSecondaryActionListener = onItemSecondaryActionListener;
	}
	
	/**
	 * Set the listener for popup menu clicks.
	 *
	 * @param onItemPopupMenuListener The listener.
	 */
	public void setOnItemPopupMenuListener(OnItemPopupMenuListener onItemPopupMenuListener)
	{
		mOnItemPopupMenuListener = onItemPopupMenuListener;
	}
	
	/**
	 * Set the listener for seek bar changed in the UI.
	 *
	 * @param onItemSeekBarChangeListener The listener.
	 */
	public void setOnItemSeekBarChangeListener(OnItemSeekBarChangeListener onItemSeekBarChangeListener)
	{
		mOnItemSeekBarChangeListener = onItemSeekBarChangeListener;
	}
	
	/**
	 * Notify that a particular item was clicked.
	 *
	 * @param position The position of the item.
	 */
	protected final void notifyItemPrimaryActionClicked(int position)
	{
		if (mOnItemPrimaryActionListener != null)
		{
			mOnItemPrimaryActionListener.onItemPrimaryAction(position);
		}
	}
	
	/**
	 * Notify that a particular item was long clicked.
	 *
	 * @param position The position of the item.
	 * @return true if the handler was notified.
	 */
	protected final boolean notifyItemLongClicked(int position)
	{
		return (mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(position));
	}
	
	/**
	 * Notify that a particular item's icon was clicked.
	 *
	 * @param position The position of the item.
	 */
	protected final void notifyItemSecondaryClickListener(int position)
	{
		if (mOnItemSecondaryActionListener != null)
		{
			mOnItemSecondaryActionListener.onSecondaryAction(position);
		}
	}
	
	/**
	 * Notify that a popup menu item was clicked.
	 *
	 * @param position The position of the item.
	 * @param item The {@link android.widget.PopupMenu} item clicked.
	 * @return true if the handler was notified.
	 */
	public final boolean notifyItemPopupMenuClicked(int position, MenuItem item)
	{
		return (mOnItemPopupMenuListener != null && mOnItemPopupMenuListener.onItemPopupMenuClicked(position, item));
	}
	
	/**
	 * Notify that the item's seek bar progress has changed.
	 *
	 * @param position The position of the item.
	 * @param progress The progress (absolute) at time of change.
	 * @param fromUser if the user changed the seek bar value (true), false otherwise.
	 */
	public final void notifySeekBarChangeListener(int position, int progress, boolean fromUser)
	{
		if (mOnItemSeekBarChangeListener != null)
		{
			mOnItemSeekBarChangeListener.onSeekBarChanged(position, progress, fromUser);
		}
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
	
	@Override
	public void onViewRecycled(T holder)
	{
		// The super call runs first, then Glide requests in the recycled row are cancelled so a
		// late image load cannot land in a view now bound to another item.
		super.onViewRecycled(holder);
		
		// Protect against for Glide request leakage.
		clearImageRequests(holder.itemView);
	}
	
	private static void clearImageRequests(View parentView)
	{
		if (parentView == null)
		{
			return;
		}
		// Walks the view tree depth first; only ImageViews with a non-null tag are cleared, since
		// Glide keeps its request in the view tag.
		if (parentView instanceof ViewGroup)
		{
			// Process children views.
			final ViewGroup viewGroup = (ViewGroup) parentView;
			final int childCount = viewGroup.getChildCount();
			for (int index = 0; index < childCount; index++)
			{
				final View childView = viewGroup.getChildAt(index);
				clearImageRequests(childView); // Recursively process.
			}
		}
		else if (parentView instanceof ImageView && parentView.getTag() != null)
		{
			// Clear!
			try
			{
				// Uses the application context so Glide.with does not depend on the state of the
				// row's own context.
				Glide.with(parentView.getContext().getApplicationContext()).clear(parentView);
				TwLog.i(BaseRecyclerViewAdapter.class, "Cleared ImageView of Glide requests.");
			}
			catch (IllegalArgumentException e)
			{
				TwLog.w(BaseRecyclerViewAdapter.class, "Tried to Glide image requests on invalid ImageView!");
			}
		}
	}
	
	/*------------------*/
	/* Listener helpers */
	/*------------------*/
	
	/**
	 * Used to let an activity or fragment handle seek bar changes from this item's UI.
	 */
	public interface OnItemSeekBarChangeListener
	{
		void onSeekBarChanged(int position, int progress, boolean fromUser);
	}
	
	/**
	 * Used to let an activity or fragment handle clicks for a particular item.
	 */
	public interface OnItemPrimaryActionListener
	{
		void onItemPrimaryAction(int position);
	}
	
	/**
	 * Used to let an activity or fragment handle clicks for a particular item's secondary UI.
	 */
	public interface OnItemSecondaryActionListener
	{
		void onSecondaryAction(int position);
	}
	
	/**
	 * Used to let an activity or fragment handle long clicks for a particular item.
	 */
	public interface OnItemLongClickListener
	{
		boolean onItemLongClick(int position);
	}
	
	/**
	 * Used to let an activity or fragment handle events from this item's popup menu.
	 */
	public interface OnItemPopupMenuListener
	{
		boolean onItemPopupMenuClicked(int position, MenuItem item);
	}
}
