/*
 * Builds and binds the grid card for one tour, taken from an SscTourContainer chapter. The
 * constructor captures what needs no Context: the tour, its place id, a raw euro price or
 * preformatted price text, a card-sized external image URL and the discount text. onBindViewHolder
 * then picks colours from the visual identity, loads the hero photo with Glide unless the identity
 * brings its own icon, formats the price, and draws the selection marker and provider highlight.
 * Selection state set through the SscSelectablePlace setters is read on the next bind, and
 * setSelected leaves a one-shot flag that makes that bind animate the marker change.
 */
package com.garsavex.sscdisplay;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.activities.tripplanner.PlaceId;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscTourContainer;
import com.garsavex.models.Tour;
import com.garsavex.models.TourProvider;

import org.jetbrains.annotations.NotNull;

public class SscTourItem extends SscDisplayItem<SscTourItem.SscTourViewHolder>
        implements SscSelectablePlace {

    /**
     * Set by setSelected and consumed by the next bind, which plays the marker animation once and
     * then clears it.
     */
    private boolean selectionChanged;
    private boolean selected;
    private boolean selectionEnabled;
    private boolean selectionLocked;

    private String mDiscountText;
    private Tour tour;
    private PlaceId placeId;
    private String mPriceText;
    private Double mPriceValue;
    private String mImageUrl;

    public SscTourItem(SscTourContainer container, int index) {
        super(container, null, index);

        // The chapter read back here is cast to the container type that was handed to super.
        SscTourContainer chapter = (SscTourContainer) getChapter();

        tour = chapter.getTour();
        placeId = PlaceId.from(tour);

        // With a raw price, the text stays null until the first bind formats it in local currency,
        // since that needs a Context; without one, the container's preformatted text is used as
        // is.
        mPriceValue = chapter.getRawEuroPrice();

        if (mPriceValue == null) {
            mPriceText = chapter.getFormattedEuroPrice();
        }

        String externalImageUrl = container.getExternalImageUrl();

        // A null or whitespace-only URL leaves mImageUrl null, so bind skips the photo and paints
        // the secondary colour instead.
        if (externalImageUrl != null && !externalImageUrl.trim().isEmpty()) {
            mImageUrl = PhotoManager.getFormattedExternalImageUrl(AppState.getInstance().getLocalizedAppContext(),
                    container.getExternalImageUrl(),
                    PhotoManager.getInstance().getStandardCardImageFormat());

        }
        mDiscountText = container.getDiscountText();
    }

    @Override
    public SscTourViewHolder onCreateViewHolder(View itemView) {
        return new SscTourViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(SscTourViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        holder.copyrightInfo.setVisibility(View.GONE);

        // Glide requests are made with the application context, so they follow the app's lifecycle
        // rather than a screen's.
        Context context = holder.itemView.getContext().getApplicationContext();
        ServerSideChapter chapter = getChapter();

        SscVisualIdentityManager identityManager = SscVisualIdentityManager.getInstance();

        // The lookup uses the location and guide of the chapter but passes NO_CHAPTER_ID, so the
        // result does not depend on the chapter itself.
        SscVisualIdentity identity = identityManager.getIdentity(
                chapter.getLocationId(),
                SscVisualIdentity.NO_CHAPTER_ID,
                chapter.getGuideId()
        );

        boolean isDefaultIdentity = identityManager.isDefaultIdentity(identity);

        holder.imageLoadingIndicator.setVisibility(View.VISIBLE);
        holder.imageContainer.setBackgroundColor(getSecondaryColor());

        // A default identity has no colours of its own, so the primary colour is replaced with the
        // tour card background before the content area is painted.
        if (isDefaultIdentity) {
            setPrimaryColor(ContextCompat.getColor(context, R.color.tour_card_background));
        }

        holder.contentContainer.setBackgroundColor(getPrimaryColor());

        // no photo is loaded when the identity has its own icon or there is no image URL
        if ((!isDefaultIdentity && identity.hasIcon()) || TextUtils.isEmpty(mImageUrl)) {
            holder.imageLoadingIndicator.setVisibility(View.GONE);
            // Clearing first cancels any request still pending from an earlier item bound to this
            // recycled holder, so its image cannot land on this card.
            Glide.with(context).clear(holder.heroImage);
            holder.heroImage.setBackgroundColor(getSecondaryColor());
        } else {
            // The same clear is needed before a new load, or a slower earlier request could
            // overwrite this tour's photo.
            Glide.with(context).clear(holder.heroImage);
            Glide.with(context).load(mImageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.imageLoadingIndicator.setVisibility(View.GONE);
                            // Returning false lets Glide finish normally, setting the image or
                            // error drawable; the listener only hides the spinner.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.imageLoadingIndicator.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(holder.heroImage);
        }

        holder.title.setText(chapter.getTitle());

        // The formatted price is kept in mPriceText, so formatting runs only on the first bind
        // that has a raw value.
        if (mPriceText == null && mPriceValue != null) {
            mPriceText = PriceDecorationHelper.formatEuroPriceAsLocal(mPriceValue, holder.itemView.getContext(), false);
        }

        if (!TextUtils.isEmpty(mPriceText)) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(mPriceText);
        } else {
            holder.price.setVisibility(View.GONE);
        }
        // Only null hides the badge; any non-null text, even an empty one, shows the discount
        // container.
        if (null != mDiscountText) {
            holder.discount.setText(mDiscountText);
            holder.discountContainer.setVisibility(View.VISIBLE);
        } else {
            holder.discountContainer.setVisibility(View.GONE);
        }


        holder.selectionMarkerContainer.setVisibility(
                selectionEnabled
                ? View.VISIBLE
                : View.GONE
        );

        // A locked marker is dimmed to 65% opacity and disabled, but stays visible as long as
        // selection is enabled.
        holder.selectionMarker.setAlpha(selectionLocked ? 0.65f : 1f);
        holder.selectionMarker.setEnabled(!selectionLocked);

        if (selectionChanged) {
            // The flag is cleared before animating so a later rebind of the same item does not
            // replay the change.
            selectionChanged = false;

            // The first reveal is centred on the marker, uses its width as radius and runs for 150
            // ms with the flag false; the second one, run 200 ms later after the icon swap, uses
            // true.
            Animator selectedAnim = ViewHelper.createCircularRevealWithFadeFallback(
                    holder.selectionMarker,
                    false,
                    holder.selectionMarker.getWidth() / 2,
                    holder.selectionMarker.getHeight() / 2,
                    holder.selectionMarker.getWidth(),
                    150
            );

            selectedAnim.start();

            // The position is captured so the delayed step can tell whether the holder has since
            // been recycled for another item.
            final int position = holder.getAdapterPosition();

            holder.selectionMarker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the holder now shows a different position, the swap is skipped so another
                    // item's marker is left alone.
                    if (holder.getAdapterPosition() != position) {
                        return;
                    }

                    // Selected shows the secondary accent background with a check icon; unselected
                    // shows the plain accent with a plus icon.
                    holder.selectionMarker.setBackgroundResource(
                            selected
                            ? R.drawable.selector_fab_dark_accent_secondary
                            : R.drawable.selector_fab_dark_accent
                    );

                    holder.selectionMarker.setImageResource(
                            selected
                            ? R.drawable.ic_check_white_48dp
                            : R.drawable.ic_add_white_48dp
                    );


                    Animator unselectedAnim = ViewHelper.createCircularRevealWithFadeFallback(
                            holder.selectionMarker,
                            true,
                            holder.selectionMarker.getWidth() / 2,
                            holder.selectionMarker.getHeight() / 2,
                            holder.selectionMarker.getWidth(),
                            150
                    );

                    unselectedAnim.start();
                }
            }, 200);

        } else {
            // With no pending change the icon is set at once, and only while selection is enabled,
            // because otherwise the marker container is gone.
            if (selectionEnabled) {
                holder.selectionMarker.setBackgroundResource(
                        selected
                        ? R.drawable.selector_fab_dark_accent_secondary
                        : R.drawable.selector_fab_dark_accent
                );

                holder.selectionMarker.setImageResource(
                        selected
                        ? R.drawable.ic_check_white_48dp
                        : R.drawable.ic_add_white_48dp
                );
            }
        }

        getSscAdapter().listenForItemSecondaryActionClick(holder.selectionMarker, holder);
        // Visibility depends on isHighlight, but the provider's background, logo and text are set
        // on every bind either way.
        holder.highlightContainer.setVisibility(tour.isHighlight ? View.VISIBLE : View.GONE);
        holder.highlightContainer.setBackgroundResource(highlightContainerBackgroundResId(tour.getProvider()));
        holder.highlightLogo.setImageResource(highlightLogoResId(tour.getProvider()));
        holder.highlightText.setText(holder.itemView.getContext().getString(highlightTextResId(tour.getProvider())));
        holder.subtitle.setText(tour.category);

    }

    /**
     * Maps the provider to its highlight text; every provider but the one case listed gets the
     * empty string.
     */
    private int highlightTextResId(TourProvider provider) {
        switch (provider) {
            case GET_YOUR_GUIDE:
                return R.string.tour_detail_highlight_text_getyourguide;
            default:
                return R.string.empty;
        }
    }

    /**
     * Same mapping for the logo; other providers get the empty drawable.
     */
    private int highlightLogoResId(TourProvider provider) {
        switch (provider) {
            case GET_YOUR_GUIDE:
                return R.drawable.ic_gyg_bestseller_crown;
            default:
                return R.drawable.empty;
        }
    }

    /**
     * Same mapping for the highlight background; other providers get the empty drawable.
     */
    private int highlightContainerBackgroundResId(TourProvider provider) {
        switch (provider) {
            case GET_YOUR_GUIDE:
                return R.drawable.rectangle_gyg_green_rounded_corners;
            default:
                return R.drawable.empty;
        }
    }

    @Override
    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    @Override
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected, boolean anim) {
        // The flag is set only when selection is enabled, an animation is asked for, and the value
        // changes, e.g. false to true with anim gives true; a second call with true again resets
        // it to false before any bind.
        selectionChanged = selectionEnabled && anim && this.selected != selected;
        this.selected = selected;
    }

    @Override
    public void setSelectionLocked(boolean selectionLocked) {
        this.selectionLocked = selectionLocked;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.tour_grid_item;
    }

    public Tour getTour() {
        return tour;
    }

    @NotNull
    @Override
    public PlaceId getPlaceId() {
        return placeId;
    }

    /**
     * Tour cards always take part in filtering.
     */
    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    static class SscTourViewHolder extends SscDefaultItem.SscDefaultItemViewHolder {
        final TextView price;
        final View selectionMarkerContainer;
        final ImageView selectionMarker;
        final View primaryTapDetector;
        final TextView discount;
        final View discountContainer;
        final View highlightContainer;
        final ImageView highlightLogo;
        final TextView highlightText;
        final TextView subtitle;

        SscTourViewHolder(View itemView) {
            super(itemView);
            price = (TextView) itemView.findViewById(R.id.TourGridItem_priceText);
            discount = (TextView) itemView.findViewById(R.id.TourGridItem_DiscountText);
            discountContainer = itemView.findViewById(R.id.discount_container);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
            selectionMarker = (ImageView) itemView.findViewById(R.id.selection_marker);
            selectionMarkerContainer = itemView.findViewById(R.id.selection_marker_container);
            highlightContainer = itemView.findViewById(R.id.highlight_container);
            highlightLogo = (ImageView) itemView.findViewById(R.id.highlight_logo);
            highlightText = (TextView) itemView.findViewById(R.id.highlight_text);
            subtitle = (TextView) itemView.findViewById(R.id.SscDefaultItem_Subtitle);
        }
    }
}
