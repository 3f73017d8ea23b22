/*
 * Shows a grid of three card kinds (place list cards, text cards and sign-in prompt cards) in a
 * RecyclerView. getItemViewType picks a view type from the model's class, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder casts the holder and the item back and hands
 * them to one bind method per kind. The three view type constants are the link between these
 * steps, so each method has to map the same class to the same constant. newSpanSizeLookup builds a
 * GridLayoutManager lookup from the same view types, so text and sign-in cards fill a whole row.
 * The two sync badge drawables are built once in the constructor and shared by every place list
 * card this adapter binds.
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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
import com.garsavex.helpers.ViewHelper;

public class PlaceListGridCardModelAdapter
        extends BaseRecyclerViewAdapter<PlaceListGridCardModel, RecyclerView.ViewHolder> {
    /**
     * getItemViewType, onCreateViewHolder, onBindViewHolder and the span lookup all switch on
     * these values, so a new card kind needs a constant and a branch in each of them.
     */
    private static final int VIEW_TYPE_PLACE_LIST_CARD = 0;
    private static final int VIEW_TYPE_TEXT_CARD = 1;
    private static final int VIEW_TYPE_SIGN_IN_PROMPT_CARD = 2;

    /**
     * Each drawable is mutated before it is tinted, so the accent color applies only to this copy
     * and not to other users of the same drawable resource.
     */
    private final Drawable mSynced;
    private final Drawable mUnsynced;

    public PlaceListGridCardModelAdapter(final Activity activity) {
        super(activity);
        // This tells RecyclerView that an item's id stays the same across data changes, so it can
        // match holders to items by id.
        setHasStableIds(true);
        mSynced = ActivityCompat.getDrawable(activity, R.drawable.ic_sync_owned_by_me).mutate();
        ViewHelper.setSelectorBackgroundColor(mSynced,
                ContextCompat.getColor(activity, R.color.color_accent));
        mUnsynced = ActivityCompat.getDrawable(activity, R.drawable.ic_sync_unsynced).mutate();
        ViewHelper.setSelectorBackgroundColor(mUnsynced,
                ContextCompat.getColor(activity, R.color.color_accent));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      final int viewType) {
        // viewType only ever comes from getItemViewType, so the default branch is reached only if
        // the two methods stop agreeing.
        switch (viewType) {
            case VIEW_TYPE_PLACE_LIST_CARD: {
                return new PlaceListCardViewHolder(
                        getLayoutInflater().inflate(R.layout.place_list_card, parent, false));
            }

            case VIEW_TYPE_TEXT_CARD: {
                return new TextCardViewHolder(getLayoutInflater()
                        .inflate(R.layout.text_card_rounded_corners, parent, false));
            }

            case VIEW_TYPE_SIGN_IN_PROMPT_CARD: {
                return new SignInPromptCardViewHolder(getLayoutInflater()
                        .inflate(R.layout.sign_in_prompt_card, parent, false));
            }

            default: {
                throw new IllegalArgumentException("Unknown view type: " + viewType);
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The switch uses the holder's own type rather than recomputing it from the item, so each
        // cast matches the holder class that onCreateViewHolder created for that type.
        final int viewType = holder.getItemViewType();
        switch (viewType) {
            case VIEW_TYPE_PLACE_LIST_CARD: {
                onBindPlaceListCardHolder(((PlaceListCardViewHolder) holder),
                        ((PlaceListCardModel) getItem(position)));
                break;
            }
            case VIEW_TYPE_TEXT_CARD: {
                onBindTextCardHolder(((TextCardViewHolder) holder),
                        ((TextCardModel) getItem(position)));
                break;
            }
            case VIEW_TYPE_SIGN_IN_PROMPT_CARD: {
                onBindSignInPromptCardHolder(((SignInPromptCardViewHolder) holder),
                        ((SignInPromptCardModel) getItem(position)));
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown view type: " + viewType);
            }
        }
    }

    /**
     * Holders are recycled, so every view is set in both branches of each check; a view that was
     * hidden for the previous item would otherwise stay hidden.
     */
    private void onBindPlaceListCardHolder(final PlaceListCardViewHolder holder,
                                           final PlaceListCardModel item) {
        listenForItemPrimaryActionClick(holder.mPrimaryTapDetector, holder);
        // A menu resource id of 0 means the card has no context menu, so the button is hidden
        // instead of being wired up.
        if (item.getContextMenuResId() != 0) {
            holder.mPopupMenuButton.setVisibility(View.VISIBLE);
            listenForItemPopupMenuClick(holder.mPopupMenuButton, item.getContextMenuResId(), holder);
        } else {
            holder.mPopupMenuButton.setVisibility(View.GONE);
        }

        holder.mContentContainer.setBackgroundColor(item.getColor());
        // Before the load starts, the hero view is reset to the empty drawable so a recycled
        // holder doesn't keep showing the previous card's image. The container shows the card
        // color at 75% alpha behind it while the image loads.
        if (!TextUtils.isEmpty(item.getHeroImagePath())) {
            holder.mHeroImageView.setImageResource(R.drawable.empty);
            holder.mImageContainer.setBackgroundColor(
                    ColorManager.getWithAlpha(item.getColor(), 0.75f));

            holder.mImageLoadingProgress.setVisibility(View.VISIBLE);

            // The request is made with the application context, so Glide ties it to the
            // application lifecycle rather than to the activity's. The result fades in over 300
            // ms.
            Glide.with(getApplicationContext())
                    .load(item.getHeroImagePath())
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .listener(new RequestListener<Drawable>() {
                // On failure the bundled resource image is shown in its place. Returning true
                // keeps Glide from notifying the target.
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                            Target<Drawable> target, boolean isFirstResource) {
                    holder.mImageLoadingProgress.setVisibility(View.GONE);
                    holder.mHeroImageView.setImageResource(item.getHeroImageResId());
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model,
                                               Target<Drawable> target, DataSource dataSource,
                                               boolean isFirstResource) {
                    // Returning false lets Glide put the loaded drawable into the view itself,
                    // with the cross-fade.
                    holder.mImageLoadingProgress.setVisibility(View.GONE);
                    return false;
                }
            }).into(holder.mHeroImageView);
        } else {
            // Clearing cancels any load still pending on this recycled view, so a late result
            // can't replace the bundled image set below.
            Glide.with(getApplicationContext()).clear(holder.mHeroImageView);
            holder.mImageLoadingProgress.setVisibility(View.GONE);
            holder.mHeroImageView.setImageResource(item.getHeroImageResId());
        }

        // R.drawable.empty marks "no image" for both the map shape and the map icon, so the view
        // is hidden rather than showing a blank image.
        if (item.getMapShapeResId() != R.drawable.empty) {
            holder.mMapShape.setVisibility(View.VISIBLE);
            holder.mMapShape.setImageResource(item.getMapShapeResId());
        } else {
            holder.mMapShape.setVisibility(View.GONE);
        }

        if (item.getMapIconResId() != R.drawable.empty) {
            holder.mMapIcon.setVisibility(View.VISIBLE);
            holder.mMapIcon.setImageResource(item.getMapIconResId());
            // MULTIPLY tints the icon with the card's color.
            holder.mMapIcon.setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            holder.mMapIcon.setVisibility(View.GONE);
        }

        // NEVER_SYNCED hides the badge, UNSYNCED shows the unsynced drawable, and any other state
        // shows the synced one.
        final PlaceListSyncState state = item.getPlaceListSyncState();
        if (state == PlaceListSyncState.NEVER_SYNCED) {
            holder.mTopRightIcon.setVisibility(View.GONE);
        } else {
            holder.mTopRightIcon.setImageDrawable(
                    state == PlaceListSyncState.UNSYNCED ? mUnsynced : mSynced);
            holder.mTopRightIcon.setVisibility(View.VISIBLE);
        }

        // TextUtils.isEmpty is true for both null and "", so a missing title or subtitle hides its
        // TextView.
        if (!TextUtils.isEmpty(item.getTitle())) {
            holder.mTitle.setVisibility(View.VISIBLE);
            holder.mTitle.setText(item.getTitle());
        } else {
            holder.mTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.getSubtitle())) {
            holder.mSubtitle.setVisibility(View.VISIBLE);
            holder.mSubtitle.setText(item.getSubtitle());
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
        }
    }

    private void onBindTextCardHolder(final TextCardViewHolder holder,
                                      final TextCardModel model) {
        holder.mText.setText(model.getText());
    }

    private void onBindSignInPromptCardHolder(final SignInPromptCardViewHolder holder,
                                              final SignInPromptCardModel model) {
        holder.mText.setText(model.getText());
        // The prompt text itself is the tap target for the card's primary action.
        listenForItemPrimaryActionClick(holder.mText, holder);
    }

    @Override
    public int getItemViewType(final int position) {
        // The first matching instanceof check decides the type; a model of any other class throws
        // with its class name.
        final PlaceListGridCardModel item = getItem(position);
        if (item instanceof PlaceListCardModel) {
            return VIEW_TYPE_PLACE_LIST_CARD;
        } else if (item instanceof TextCardModel) {
            return VIEW_TYPE_TEXT_CARD;
        } else if (item instanceof SignInPromptCardModel) {
            return VIEW_TYPE_SIGN_IN_PROMPT_CARD;
        }

        throw new IllegalArgumentException("Unhandled view type for model class: "
                + item.getClass().getSimpleName());
    }

    /**
     * Creates and returns a new SpanSizeLookup that should be used for this
     * adapter.
     * @param spanCount span count the layout manager will be using.
     * @return a new SpanSizeLookup instance.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        // Text and sign-in cards take the full span count, and place list cards take one span.
        // With spanCount 3, a text card fills a row alone, while three place list cards share one
        // row.
        final GridLayoutManager.SpanSizeLookup lookup =
                new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {
                // Positions outside the current item range get 1 rather than reaching
                // getItemViewType, which would call getItem with a bad index.
                if (position < 0 || position >= getItemCount()) {
                    return 1;
                }
                final int viewType = getItemViewType(position);
                return (viewType == VIEW_TYPE_TEXT_CARD
                        || viewType == VIEW_TYPE_SIGN_IN_PROMPT_CARD)
                        ? spanCount : 1;
            }
        };
        // Span sizes depend on the current items, so cached span indices would go stale when the
        // data changes; the cache is turned off so they are computed fresh.
        lookup.setSpanIndexCacheEnabled(false);
        return lookup;
    }

    /**
     * Looks up each child view once, when the card layout is inflated, so binding doesn't have to
     * search the view tree again.
     */
    public static class PlaceListCardViewHolder extends RecyclerView.ViewHolder {
        public final View mImageContainer;
        public final ImageView mHeroImageView;
        public final View mImageLoadingProgress;
        public final ImageView mMapShape;
        public final ImageView mMapIcon;
        public final ImageView mTopRightIcon;
        public final View mContentContainer;
        public final TextView mTitle;
        public final TextView mSubtitle;
        public final View mPrimaryTapDetector;
        public final View mPopupMenuButton;

        public PlaceListCardViewHolder(final View view) {
            super(view);
            mImageContainer = view.findViewById(R.id.PlaceListCard_ImageContainer);
            mHeroImageView = (ImageView) view.findViewById(R.id.PlaceListCard_HeroImage);
            mImageLoadingProgress = view.findViewById(R.id.PlaceListCard_ImageLoadingIndicator);
            mMapShape = (ImageView) view.findViewById(R.id.PlaceListCard_MapShape);
            mMapIcon = (ImageView) view.findViewById(R.id.PlaceListCard_MapIcon);
            mTopRightIcon = (ImageView) view.findViewById(R.id.PlaceListCard_TopRightIcon);
            mContentContainer = view.findViewById(R.id.PlaceListCard_ContentContainer);
            mTitle = (TextView) view.findViewById(R.id.PlaceListCard_Title);
            mSubtitle = (TextView) view.findViewById(R.id.PlaceListCard_Subtitle);
            mPrimaryTapDetector = view.findViewById(R.id.PlaceListCard_PrimaryTapDetector);
            mPopupMenuButton = view.findViewById(R.id.PlaceListCard_PopupMenuButton);
        }
    }
}
