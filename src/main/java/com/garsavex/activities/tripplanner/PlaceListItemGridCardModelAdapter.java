/*
 * Shows a mixed grid of trip planner cards: place item cards, full-width separators, text cards,
 * sign-in prompts and a trip date range card. getItemViewType maps each model's class, plus the
 * separator flag, to a view type constant. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the holder and item back and hands them to a per-type bind method.
 * newSpanSizeLookup reads the same view types, so every card except a regular place item fills a
 * whole grid row. Click and popup listeners come from the base adapter.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.activities.guide.TextCardViewHolder;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.helpers.ColorManager;

import java.text.DateFormat;
import java.util.Date;

public class PlaceListItemGridCardModelAdapter
        extends BaseRecyclerViewAdapter<PlaceListItemGridCardModel, RecyclerView.ViewHolder> {

    /**
     * The view type constants are what getItemViewType returns and what both switches and the span
     * lookup test. A new card type needs a case in each of these places, or it throws or gets the
     * wrong width.
     */
    private static final int VIEW_TYPE_PLACE_LIST_ITEM_CARD = 0;
    private static final int VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD = 1;
    private static final int VIEW_TYPE_TEXT_CARD = 2;
    private static final int VIEW_TYPE_SIGN_IN_PROMPT_CARD = 3;
    private static final int VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD = 4;

    /**
     * With stable ids on, RecyclerView relies on getItemId, which comes from the base class,
     * staying the same for each item across data changes.
     */
    public PlaceListItemGridCardModelAdapter(Activity activity) {
        super(activity);
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each layout is inflated with attachToRoot false, because RecyclerView attaches the item
        // view itself. A type with no case throws instead of returning null.
        switch (viewType) {
            case VIEW_TYPE_PLACE_LIST_ITEM_CARD:
                return new PlaceListItemCardViewHolder(
                        getLayoutInflater().inflate(R.layout.place_list_item_card, parent, false));
            case VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD:
                return new PlaceListItemSeparatorCardViewHolder(
                        getLayoutInflater().inflate(R.layout.place_list_item_separator_card, parent, false));
            case VIEW_TYPE_TEXT_CARD:
                return new TextCardViewHolder(
                        getLayoutInflater().inflate(R.layout.text_card_rounded_corners, parent, false));
            case VIEW_TYPE_SIGN_IN_PROMPT_CARD:
                return new SignInPromptCardViewHolder(
                        getLayoutInflater().inflate(R.layout.sign_in_prompt_card, parent, false));
            case VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD:
                return new PlaceListDateRangeCardViewHolder(
                        getLayoutInflater().inflate(R.layout.place_list_date_range_card, parent, false));
            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder's own view type is switched on here, so each cast of getItem must match the
        // class check in getItemViewType. A separator is still a PlaceListItemCardModel.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case VIEW_TYPE_PLACE_LIST_ITEM_CARD:
                onBindPlaceListItemCardViewHolder((PlaceListItemCardViewHolder) holder, ((PlaceListItemCardModel) getItem(position)));
                break;
            case VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD:
                onBindPlaceListItemSeparatorCardViewHolder((PlaceListItemSeparatorCardViewHolder) holder, ((PlaceListItemCardModel) getItem(position)));
                break;
            case VIEW_TYPE_TEXT_CARD:
                onBindTextCardHolder((TextCardViewHolder) holder, (TextCardModel) getItem(position));
                break;
            case VIEW_TYPE_SIGN_IN_PROMPT_CARD:
                onBindSignInPromptCardHolder((SignInPromptCardViewHolder) holder, (SignInPromptCardModel) getItem(position));
                break;
            case VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD:
                onBindPlaceListDateRangeCardHolder((PlaceListDateRangeCardViewHolder) holder, (TripDateRangeCardModel) getItem(position));
                break;
            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    private void onBindPlaceListDateRangeCardHolder(PlaceListDateRangeCardViewHolder viewHolder, TripDateRangeCardModel item) {
        // The medium date format follows the device's locale and date settings.
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());

        Date startDate = item.startDate;
        Date endDate = item.endDate;

        // With both dates the text is the start heading and date, then "  -  ", then the end
        // heading and date. With one date only that part is shown, and with neither the text is
        // empty.
        String text = (startDate != null ? getString(R.string.edit_trip_fragment_start_date_heading) + " " + dateFormat.format(startDate) : "")
                + (startDate != null && endDate != null ? "  -  " : "")
                + (endDate != null ? getString(R.string.edit_trip_fragment_end_date_heading) + " " + dateFormat.format(endDate) : "");

        viewHolder.text.setText(text);

        // The whole text view is the card's primary tap target, reported through the base adapter.
        listenForItemPrimaryActionClick(viewHolder.text, viewHolder);
    }

    /**
     * A separator shows only the item's title and sets no click listener.
     */
    private void onBindPlaceListItemSeparatorCardViewHolder(PlaceListItemSeparatorCardViewHolder viewHolder, PlaceListItemCardModel item) {
        viewHolder.mTitle.setText(item.getTitle());
    }

    private void onBindTextCardHolder(TextCardViewHolder itemViewHolder, TextCardModel item) {
        itemViewHolder.mText.setText(item.getText());
    }

    /**
     * The prompt text view doubles as the primary click target, so tapping anywhere on the text
     * reports the card's action.
     */
    private void onBindSignInPromptCardHolder(SignInPromptCardViewHolder itemViewHolder, final SignInPromptCardModel item) {
        itemViewHolder.mText.setText(item.getText());
        listenForItemPrimaryActionClick(itemViewHolder.mText, itemViewHolder);
    }

    /**
     * Holders are recycled, so each optional view is set to VISIBLE or GONE on every bind. A card
     * without a subtitle must hide the subtitle left over from the previous item.
     */
    public void onBindPlaceListItemCardViewHolder(final PlaceListItemCardViewHolder holder, final PlaceListItemCardModel item) {
        // Primary click action.
        listenForItemPrimaryActionClick(holder.mPrimaryActionSelector, holder);

        // Popup menu click.
        if (item.getContextMenuResId() != 0) {
            // A context menu resource id of 0 means the item has no popup menu, and no popup
            // listener is added.
            listenForItemPopupMenuClick(holder.mPopupMenuButton, item.getContextMenuResId(), holder);
        }

        holder.mContentContainer.setBackgroundColor(item.getColor());

        // Set the hero image. Defer to the default icon if there's no image.
        if (!TextUtils.isEmpty(item.getHeroImagePath())) {
            // The hero view is first reset to the empty drawable so a recycled image does not show
            // while the new one loads. The container behind it gets ColorManager.getWithAlpha of
            // the item color with factor 0.75.
            holder.mHeroImageView.setImageResource(R.drawable.empty);
            holder.mImageContainer.setBackgroundColor(ColorManager.getWithAlpha(item.getColor(), 0.75f));
            // The loading indicator stays visible until one of the listener callbacks below hides
            // it.
            holder.mImageLoadingProgress.setVisibility(View.VISIBLE);

            // The request is tied to the application context rather than the activity, and fades
            // the image in over 300 ms. Loading into the hero view replaces any earlier Glide
            // request on that view.
            Glide.with(getApplicationContext())
                    .load(item.getHeroImagePath())
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.mImageLoadingProgress.setVisibility(View.GONE);
                            // On failure the item's default icon takes the place of the hero
                            // image. Returning true keeps Glide from notifying the target.
                            holder.mHeroImageView.setImageResource(item.getHeroImageResId());
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the drawable into the view, with the
                            // cross-fade.
                            holder.mImageLoadingProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.mHeroImageView);
        } else {
            // Clearing cancels any load still running for this recycled view. Without it, a late
            // image from the previous item could replace the default icon set next.
            Glide.with(getApplicationContext()).clear(holder.mHeroImageView);
            holder.mImageLoadingProgress.setVisibility(View.GONE);
            holder.mHeroImageView.setImageResource(item.getHeroImageResId());
        }

        // Pick a map location image, if any.
        if (item.getMapShapeResId() != R.drawable.empty) {
            holder.mMapShape.setVisibility(View.VISIBLE);
            holder.mMapShape.setImageResource(item.getMapShapeResId());
        } else {
            holder.mMapShape.setVisibility(View.GONE);
        }

        // Pick a icon, if any.
        if (item.getMapIconResId() != R.drawable.empty) {
            holder.mMapIcon.setVisibility(View.VISIBLE);
            holder.mMapIcon.setImageResource(item.getMapIconResId());
            // MULTIPLY tints the map icon with the item color.
            holder.mMapIcon.setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            holder.mMapIcon.setVisibility(View.GONE);
        }

        // Set the title, if any.
        if (!TextUtils.isEmpty(item.getTitle())) {
            holder.mTitle.setVisibility(View.VISIBLE);
            holder.mTitle.setText(item.getTitle());
        } else {
            holder.mTitle.setVisibility(View.GONE);
        }

        // Set the subtitle, if any.
        if (!TextUtils.isEmpty(item.getSubtitle())) {
            holder.mSubtitle.setVisibility(View.VISIBLE);
            holder.mSubtitle.setText(item.getSubtitle());
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
        }

        // Show or hide the "unavailable" overlay.
        holder.mUnavailableOverlay.setVisibility(item.showAsUnavailable() ? View.VISIBLE : View.GONE);

        // This adapter always hides the price text.
        holder.mPriceText.setVisibility(View.GONE);
    }

    @Override
    public int getItemViewType(int position) {
        // The instanceof checks run in order, and the first match decides the type. A place item
        // goes to the separator type only when isSeparator is true. A model of any other class
        // throws.
        PlaceListItemGridCardModel item = getItem(position);

        if (item instanceof PlaceListItemCardModel) {
            return ((PlaceListItemCardModel) item).isSeparator() ? VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD : VIEW_TYPE_PLACE_LIST_ITEM_CARD;
        } else if (item instanceof TextCardModel) {
            return VIEW_TYPE_TEXT_CARD;
        } else if (item instanceof SignInPromptCardModel) {
            return VIEW_TYPE_SIGN_IN_PROMPT_CARD;
        } else if (item instanceof TripDateRangeCardModel) {
            return VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD;
        } else {
            throw new IllegalArgumentException("Unhandled view type for model class: " + item.getClass().getSimpleName());
        }
    }

    /**
     * References to child views are looked up once per holder, so binding does not call
     * findViewById again.
     */
    @SuppressWarnings("WeakerAccess")
    class PlaceListItemCardViewHolder extends RecyclerView.ViewHolder {

        private View mImageContainer;
        private ImageView mHeroImageView;
        private View mImageLoadingProgress;
        private ImageView mMapShape;
        private ImageView mMapIcon;
        private View mContentContainer;
        private TextView mTitle;
        private TextView mSubtitle;
        private View mPrimaryActionSelector;
        private View mPopupMenuButton;
        private View mUnavailableOverlay;
        private TextView mPriceText;

        public PlaceListItemCardViewHolder(View itemView) {
            super(itemView);

            mImageContainer = itemView.findViewById(R.id.PlaceListItemCard_ImageContainer);
            mHeroImageView = (ImageView) itemView.findViewById(R.id.PlaceListItemCard_HeroImage);
            mImageLoadingProgress = itemView.findViewById(R.id.PlaceListItemCard_ImageLoadingIndicator);
            mMapShape = (ImageView) itemView.findViewById(R.id.PlaceListItemCard_MapShape);
            mMapIcon = (ImageView) itemView.findViewById(R.id.PlaceListItemCard_MapIcon);
            mContentContainer = itemView.findViewById(R.id.PlaceListItemCard_ContentContainer);
            mTitle = (TextView) itemView.findViewById(R.id.PlaceListItemCard_Title);
            mSubtitle = (TextView) itemView.findViewById(R.id.PlaceListItemCard_Subtitle);
            mPrimaryActionSelector = itemView.findViewById(R.id.PlaceListItemCard_PrimaryTapDetector);
            mPopupMenuButton = itemView.findViewById(R.id.PlaceListItemCard_PopupMenuButton);
            mUnavailableOverlay = itemView.findViewById(R.id.PlaceListItemCard_UnavailableOverlay);
            // The price text id is looked up like the others, even though bind only ever hides
            // that view.
            mPriceText = itemView.findViewById(R.id.TourGridItem_priceText);
        }
    }


    /**
     * spanCount should equal the GridLayoutManager's span count. With 3, place items take one
     * column each (three per row), while separators, text, sign-in and date range cards take all 3
     * and fill a row.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        GridLayoutManager.SpanSizeLookup result = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions outside the list get span 1 without reaching getItemViewType, which
                // would index the list.
                if (position < 0 || position >= getItemCount()) {
                    return 1;
                }

                switch (getItemViewType(position)) {
                    case VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD:
                    case VIEW_TYPE_TEXT_CARD:
                    case VIEW_TYPE_SIGN_IN_PROMPT_CARD:
                    case VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD:
                        return spanCount;

                    default:
                        return 1;
                }
            }
        };

        // Don't cache span indices, so they are recomputed on every layout.
        result.setSpanIndexCacheEnabled(false);

        return result;
    }
}
