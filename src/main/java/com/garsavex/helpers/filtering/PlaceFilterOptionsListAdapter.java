/*
 * A RecyclerView adapter that draws the filter screen as one flat list of
 * PlaceFilterOptionListItem rows. The rows are category and subcategory checkboxes, section
 * headers, dividers, plain text, a distance seek bar, sort option radio buttons and a pair of sort
 * direction arrows. getItemViewType maps each item's class to a view-type constant.
 * onCreateViewHolder inflates the layout for that type. onBindViewHolder works out the type again
 * from the item and casts both item and holder to call the matching bind method. Clicks and seek
 * bar changes are handed to the base class through listenForItem… calls on the holder's views.
 * darkGrey is the only state of its own.
 */
package com.garsavex.helpers.filtering;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.extensions.android.context.Contexts;
import com.garsavex.helpers.ViewHelper;

final class PlaceFilterOptionsListAdapter extends BaseRecyclerViewAdapter<PlaceFilterOptionListItem, RecyclerView.ViewHolder> {
    /**
     * Resolved once in the constructor from R.color.medium_grey. It tints the "more" icon on
     * location type and facility type group rows.
     */
    @ColorInt
    private int darkGrey;

    /**
     * These values only need to be distinct. getItemViewType produces them and onCreateViewHolder
     * and onBindViewHolder switch on them.
     */
    private static final int VIEW_TYPE_PLACE_FILTER_CATEGORY = 1;
    private static final int VIEW_TYPE_PLACE_FILTER_SUBCATEGORY = 2;
    private static final int VIEW_TYPE_HEADER = 3;
    private static final int VIEW_TYPE_DIVIDER = 4;
    private static final int VIEW_TYPE_TEXT = 5;
    private static final int VIEW_TYPE_DISTANCE = 6;
    private static final int VIEW_TYPE_SORT_OPTION = 7;
    private static final int VIEW_TYPE_SORT_DIRECTION = 8;

    PlaceFilterOptionsListAdapter(@NonNull final Activity context) {
        super(context);
        darkGrey = Contexts.color(context, R.color.medium_grey);
    }

    /**
     * An unknown viewType falls through to null. getItemViewType only ever returns the eight
     * constants, and it throws for any other item class.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_PLACE_FILTER_CATEGORY:
                return new FilterCategoryListItemViewHolder(getLayoutInflater().inflate(R.layout.place_filter_category_list_item, viewGroup, false));

            case VIEW_TYPE_PLACE_FILTER_SUBCATEGORY:
                return new FilterSubcategoryListItemViewHolder(getLayoutInflater().inflate(R.layout.place_filter_subcategory_list_item, viewGroup, false));

            case VIEW_TYPE_DIVIDER:
                return new DividerListItemViewHolder(getLayoutInflater().inflate(R.layout.list_divider, viewGroup, false));

            case VIEW_TYPE_HEADER:
                return new HeaderListItemViewHolder(getLayoutInflater().inflate(R.layout.place_filter_section_header, viewGroup, false));

            case VIEW_TYPE_TEXT:
                return new TextListItemViewHolder(getLayoutInflater().inflate(R.layout.place_filter_text_item, viewGroup, false));

            case VIEW_TYPE_DISTANCE:
                return new DistanceListItemViewHolder(getLayoutInflater().inflate(R.layout.place_filter_distance_item, viewGroup, false));

            case VIEW_TYPE_SORT_OPTION:
                return new SortOptionListItemViewHolder(getLayoutInflater().inflate(R.layout.place_filter_sort_option, viewGroup, false));

            case VIEW_TYPE_SORT_DIRECTION:
                return new SortOrderListItemViewHolder(getLayoutInflater().inflate(R.layout.place_filter_sort_order, viewGroup, false));

        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewType(getItem(position));
    }

    /**
     * Subcategory is tested before category. An item that passes both instanceof tests therefore
     * gets the subcategory layout.
     */
    private int getItemViewType(final PlaceFilterOptionListItem item) {
        if (item instanceof PlaceFilterOptionSubcategoryListItem) {
            return VIEW_TYPE_PLACE_FILTER_SUBCATEGORY;
        }

        if (item instanceof PlaceFilterOptionCategoryListItem) {
            return VIEW_TYPE_PLACE_FILTER_CATEGORY;
        }

        if (item instanceof HeaderListItem) {
            return VIEW_TYPE_HEADER;
        }

        if (item instanceof DividerListItem) {
            return VIEW_TYPE_DIVIDER;
        }

        if (item instanceof TextListItem) {
            return VIEW_TYPE_TEXT;
        }

        if (item instanceof DistanceListItem) {
            return VIEW_TYPE_DISTANCE;
        }

        if (item instanceof SortOptionListItem) {
            return VIEW_TYPE_SORT_OPTION;
        }

        if (item instanceof SortOrderListItem) {
            return VIEW_TYPE_SORT_DIRECTION;
        }

        // A null item fails here with a NullPointerException from item.getClass(), not with this
        // exception.
        throw new IllegalArgumentException("Unknown item type: " + item.getClass());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PlaceFilterOptionListItem item = getItem(position);
        // The type comes from the item, not from holder.getItemViewType(). The casts assume
        // RecyclerView passed a holder that onCreateViewHolder built for the same position's type.
        switch (getItemViewType(item)) {
            case VIEW_TYPE_PLACE_FILTER_CATEGORY: {
                onBindCategoryViewHolder((PlaceFilterOptionCategoryListItem) item, (FilterCategoryListItemViewHolder) holder);
                break;
            }
            case VIEW_TYPE_PLACE_FILTER_SUBCATEGORY: {
                onBindSubcategoryViewHolder((PlaceFilterOptionSubcategoryListItem) item, (FilterSubcategoryListItemViewHolder) holder);
                break;
            }
            case VIEW_TYPE_HEADER: {
                onBindHeaderListItem((HeaderListItem) item, (HeaderListItemViewHolder) holder);
                break;
            }
            case VIEW_TYPE_DIVIDER: {
                //We don't need to bind dividers.
                break;
            }
            case VIEW_TYPE_TEXT: {
                onBindTextItemHolder((TextListItem) item, (TextListItemViewHolder) holder);
                break;
            }
            case VIEW_TYPE_DISTANCE: {
                onBindDistanceItemHolder((DistanceListItem) item, (DistanceListItemViewHolder) holder);
                break;
            }
            case VIEW_TYPE_SORT_OPTION: {
                onBindSortOptionItemHolder((SortOptionListItem) item, (SortOptionListItemViewHolder) holder);
                break;
            }
            case VIEW_TYPE_SORT_DIRECTION: {
                onBindSortDirectionItemHolder((SortOrderListItem) item, (SortOrderListItemViewHolder) holder);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unhandled item type: " + item.getClass());
            }
        }
    }

    /**
     * Taps on the ascending arrow's parent are reported as the primary action, and taps on the
     * descending arrow's parent as the secondary action. The arrow for the current direction is
     * highlighted.
     */
    private void onBindSortDirectionItemHolder(final SortOrderListItem item, final SortOrderListItemViewHolder holder) {
        holder.title.setText(item.title);
        listenForItemPrimaryActionClick(holder.ascendingArrowParent, holder);
        listenForItemSecondaryActionClick(holder.descendingArrowParent, holder);

        // For example, when isAscending() is true the ascending arrow gets the white up icon on
        // bg_circle_accent, and the descending arrow gets the black down icon on the empty
        // background. Both arrows are set on every bind, so a recycled holder carries nothing
        // over.
        final ImageView fresh = item.isAscending() ? holder.ascendingArrow : holder.descendingArrow;
        final ImageView stale = item.isAscending() ? holder.descendingArrow : holder.ascendingArrow;

        fresh.setImageResource(fresh == holder.ascendingArrow ? R.drawable.ic_arrow_upward_white_24dp : R.drawable.ic_arrow_downward_white_24dp);
        stale.setImageResource(stale == holder.ascendingArrow ? R.drawable.ic_arrow_upward_black_24dp : R.drawable.ic_arrow_downward_black_24dp);

        fresh.setBackgroundResource(R.drawable.bg_circle_accent);
        stale.setBackgroundResource(R.drawable.empty);
    }

    private void onBindSortOptionItemHolder(final SortOptionListItem item, final SortOptionListItemViewHolder holder) {
        // The whole row is the tap target. The radio button only shows item.isEnabled().
        listenForItemPrimaryActionClick(holder.itemView, holder);
        holder.title.setText(item.title);
        holder.radioButton.setChecked(item.isEnabled());
    }

    private void onBindDistanceItemHolder(final DistanceListItem item, final DistanceListItemViewHolder holder) {
        // The maximum is set before the progress because SeekBar clamps progress to the current
        // maximum. For example, a recycled holder with max 10 bound to an item with max 50 and
        // progress 30 would show 10 if the order were reversed.
        holder.seekBar.setMax(item.getMaximum());
        holder.seekBar.setProgress(item.getProgress());
        holder.label.setText(item.getLabel());
        listenForItemSeekBarChange(holder.seekBar, holder);
    }

    private void onBindTextItemHolder(final TextListItem item, final TextListItemViewHolder holder) {
        holder.text.setText(item.text);
    }

    /**
     * Collapsed subcategories stay in the list but get zero height. When the item is collapsed and
     * the view is already zero height, nothing visible would change, so binding is skipped.
     */
    private void onBindSubcategoryViewHolder(final PlaceFilterOptionSubcategoryListItem item, final FilterSubcategoryListItemViewHolder holder) {
        if (!item.expanded && holder.itemView.getLayoutParams().height == 0) {
            return;
        }

        listenForItemPrimaryActionClick(holder.itemView, holder);
        holder.title.setText(item.getTitle());
        holder.checkBox.setChecked(item.enabled);
        // Changes the existing LayoutParams in place. A recycled row is resized both ways:
        // WRAP_CONTENT when expanded, 0 when collapsed.
        holder.itemView.getLayoutParams().height = item.expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
    }

    private void onBindHeaderListItem(final HeaderListItem item, final HeaderListItemViewHolder holder) {
        holder.title.setText(item.text);
    }

    private void onBindCategoryViewHolder(final PlaceFilterOptionCategoryListItem item,
                                          final FilterCategoryListItemViewHolder holder) {
        // Tapping the row is the primary action and tapping the expand indicator is the secondary
        // action.
        listenForItemPrimaryActionClick(holder.itemView, holder);
        listenForItemSecondaryActionClick(holder.expandIndicator, holder);

        holder.title.setText(item.getTitle());

        // The indicator is enabled only for categories with children. INVISIBLE hides it but keeps
        // its layout space.
        holder.expandIndicator.setEnabled(!item.getChildren().isEmpty());
        holder.expandIndicator.setVisibility(holder.expandIndicator.isEnabled() ? View.VISIBLE : View.INVISIBLE);
        // Location type and facility type groups always show a grey-tinted "more" icon. Other
        // categories show an up or down arrow depending on isExpanded(). The else branch clears
        // the tint, because a recycled holder may still carry one from a group row.
        final boolean colored = item instanceof LocationTypeGroupListItem || item instanceof FacilityTypeGroupListItem;
        holder.expandIndicator.setImageResource(colored ? R.drawable.ic_more_horiz_black_24dp : item.isExpanded() ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp);
        if (colored) {
            holder.expandIndicator.setColorFilter(darkGrey, PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.expandIndicator.clearColorFilter();
        }

        holder.checkBox.setState(item.isEnabled());

        // A colour swatch appears only when the item has a colour. GONE removes its space from the
        // row.
        final Integer color = item.getColor();
        if (color != null) {
            holder.color.setVisibility(View.VISIBLE);
            ViewHelper.setSelectorBackgroundColor(holder.color, color);
        } else {
            holder.color.setVisibility(View.GONE);
        }
    }
}
