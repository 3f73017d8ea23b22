package com.garsavex.activities.guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.ImageFormat;

public class GuideGridCardModelAdapter extends BaseRecyclerViewAdapter<GuideGridCardModel, RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder,
     * onBindViewHolder and the span lookup, so the three values must stay distinct.
     */
    private static final int VIEW_TYPE_GUIDE_CARD = 0;

    private static final int VIEW_TYPE_SECTION_HEADER = 1;

    private static final int VIEW_TYPE_PACKAGE_NOTIFICATION = 2;

    /**
     * Format passed to PhotoManager when building each card's hero image path, fetched once
     * instead of on every bind.
     */
    private final ImageFormat mGuideHeroImageFormat;

    /**
     * Palette for guides whose linked user id is -1; the background is the foreground at 0.75
     * alpha.
     */
    private final int mDefaultGuideForegroundColor;
    private final int mDefaultGuideBackgroundColor;
    private final int mDefaultGuideTextColor;

    /**
     * Palettes for guides linked to a user, chosen in onBindGuideHolder by download, delete and
     * availability state; each background is its foreground at 0.75 alpha.
     */
    private final int mUserGuideDownloadedForegroundColor;
    private final int mUserGuideDownloadedBackgroundColor;
    private final int mUserGuideAvailableTextColor;
    private final int mUserGuideUnavailableTextColor;
    private final int mUserGuideAvailableForegroundColor;
    private final int mUserGuideAvailableBackgroundColor;
    private final int mUserGuideUnavailableForegroundColor;
    private final int mUserGuideUnavailableBackgroundColor;

    /**
     * Notification colors used when the package belongs to the default or current user.
     */
    private final int mUserPackageNotificationBackgroundColor;
    private final int mUserPackageNotificationTextColor;

    /**
     * Notification colors for the other-user case, where a sign-in prompt in brick red is appended
     * to the message.
     */
    private final int mOtherPackageNotificationBackgroundColor;
    private final int mOtherPackageNotificationTextColor;
    private final int mOtherPackageSignInPromptColor;

    private final MenuItem mCopyrightMenuItem;
    /**
     * Shared drawables set on many cards; the two sync icons are mutated and tinted once in the
     * constructor.
     */
    private final Drawable mSyncOwnedByMe;
    private final Drawable mSyncOwnedByOthers;
    private final Drawable mUpdatePending;

    /**
     * Compared against each model's linked user id; it stays 0 until setCurrentUserId is called.
     */
    private long mCurrentUserId;

    public GuideGridCardModelAdapter(@NonNull Activity activity) {
        super(activity);

        mGuideHeroImageFormat = PhotoManager.getInstance().getStandardCardImageFormat();

        mDefaultGuideForegroundColor = ContextCompat.getColor(activity, R.color.guide_card_foreground_color_default);
        mDefaultGuideBackgroundColor = ColorManager.getWithAlpha(mDefaultGuideForegroundColor, 0.75f);
        mDefaultGuideTextColor = ContextCompat.getColor(activity, R.color.guide_card_text_color_default);

        mUserGuideDownloadedForegroundColor = ContextCompat.getColor(activity, R.color.color_accent);
        mUserGuideDownloadedBackgroundColor = ColorManager.getWithAlpha(mUserGuideDownloadedForegroundColor, 0.75f);
        mUserGuideAvailableTextColor = Color.WHITE;
        mUserGuideUnavailableTextColor = Color.WHITE;

        int guideColor = ContextCompat.getColor(activity, R.color.medium_grey);
        // The "available but not downloaded" color is the accent mixed with medium grey, so it
        // reads as a muted version of the downloaded color.
        mUserGuideAvailableForegroundColor = ColorManager.mix(mUserGuideDownloadedForegroundColor, guideColor);
        mUserGuideAvailableBackgroundColor = ColorManager.getWithAlpha(mUserGuideAvailableForegroundColor, 0.75f);

        mUserGuideUnavailableForegroundColor = ContextCompat.getColor(activity, R.color.light_grey);
        mUserGuideUnavailableBackgroundColor = ColorManager.getWithAlpha(mUserGuideUnavailableForegroundColor, 0.75f);

        mUserPackageNotificationBackgroundColor =  ContextCompat.getColor(activity, R.color.color_accent_near_opaque);
        mUserPackageNotificationTextColor = Color.WHITE;

        mOtherPackageNotificationBackgroundColor = ContextCompat.getColor(activity, R.color.light_grey);
        mOtherPackageNotificationTextColor = ContextCompat.getColor(activity, R.color.darker_grey);
        mOtherPackageSignInPromptColor = ContextCompat.getColor(activity, R.color.garsavex_brick_red);

        // mutate() gives this drawable its own state, so tinting it here does not change other
        // drawables loaded from the same resource.
        mSyncOwnedByMe = ContextCompat.getDrawable(activity, R.drawable.ic_sync_owned_by_me).mutate();
        ViewHelper.setSelectorBackgroundColor(mSyncOwnedByMe, mUserGuideDownloadedForegroundColor);

        mSyncOwnedByOthers = ContextCompat.getDrawable(activity, R.drawable.ic_sync_owned_by_others).mutate();
        ViewHelper.setSelectorBackgroundColor(mSyncOwnedByOthers, mUserGuideUnavailableForegroundColor);

        mUpdatePending = ContextCompat.getDrawable(activity, R.drawable.ic_warning_accent_secondary_48dp);

        // Stable ids let RecyclerView match rows across data changes, so the id reported for an
        // item must not change while it stays in the list.
        setHasStableIds(true);

        PopupMenu popupMenu = new PopupMenu(activity, null);
        Menu menu = popupMenu.getMenu();
        activity.getMenuInflater().inflate(R.menu.menu_action_copyright, menu);
        mCopyrightMenuItem = menu.findItem(R.id.action_copyright);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Each type inflates its own layout without attaching it to the parent; RecyclerView
        // attaches it later.
        switch (viewType) {
            case VIEW_TYPE_GUIDE_CARD:
                return new GuideCardViewHolder(getLayoutInflater().inflate(R.layout.guide_card, viewGroup, false));

            case VIEW_TYPE_SECTION_HEADER:
                return new SectionHeaderViewHolder(getLayoutInflater().inflate(R.layout.section_header, viewGroup, false));

            case VIEW_TYPE_PACKAGE_NOTIFICATION:
                return new PackageNotificationItemHolder(getLayoutInflater().inflate(R.layout.package_notification, viewGroup, false));

            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the holder's own view type, which was fixed when onCreateViewHolder built it, so
        // each cast below matches the holder class.
        int type = holder.getItemViewType();
        switch (type) {
            case VIEW_TYPE_GUIDE_CARD:
                onBindGuideHolder((GuideCardViewHolder) holder, (GuideCardModel) getItem(position));
                break;

            case VIEW_TYPE_SECTION_HEADER:
                onBindSectionHeaderHolder((SectionHeaderViewHolder) holder, (SectionHeaderCardModel) getItem(position));
                break;

            case VIEW_TYPE_PACKAGE_NOTIFICATION:
                onBindPackageNotificationHolder((PackageNotificationItemHolder) holder, (PackageNotificationCardModel) getItem(position));
                break;

            default:
                throw new IllegalArgumentException("Unknown view type: " + type);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type is decided by the model's class; any GuideGridCardModel other than these three
        // throws, naming its class.
        GuideGridCardModel model = getItem(position);
        if (model instanceof GuideCardModel) {
            return VIEW_TYPE_GUIDE_CARD;
        }
        if (model instanceof SectionHeaderCardModel) {
            return VIEW_TYPE_SECTION_HEADER;
        }
        if (model instanceof PackageNotificationCardModel) {
            return VIEW_TYPE_PACKAGE_NOTIFICATION;
        }
        throw new IllegalArgumentException("Unhandled view type for model class: " + model.getClass().getSimpleName());
    }

    /**
     * Derives colors, icons and texts into locals first, then applies every one to the holder.
     * Every view is set on each bind because recycled holders keep the state of their previous
     * item.
     */
    public void onBindGuideHolder(final GuideCardViewHolder holder, @NonNull  GuideCardModel model) {
        // Re-registered on every bind because the holder may be reused for a different item.
        listenForItemPrimaryActionClick(holder.mPrimaryTapDetector, holder);

        final GuideDataModel guideDataModel = model.getGuideDataModel();

        final long linkedUserId = guideDataModel.getLinkedUserId();
        final TransientGuide transientGuide = guideDataModel.getTransientGuide();
        final GuideProductType productType = guideDataModel.getProductType();

        int guideForegroundColor = mDefaultGuideForegroundColor;
        int guideBackgroundColor = mDefaultGuideBackgroundColor;
        int guideTextColor = mDefaultGuideTextColor;

        String heroImageOverlayText = null;

        Drawable topLeftIcon = null;
        Drawable topRightIcon = null;

        String overlayMessage = null;
        // A linked user id of -1 means a default guide and keeps the default palette. An id of 0
        // is treated like the current user but never gets a sync icon. For example, with current
        // user 42: linked 42 and downloaded with value gives the accent palette and the
        // owned-by-me icon; linked 7 gives the grey palette and the owned-by-others icon; linked 0
        // and downloaded gives the accent palette with no icon.
        final boolean isDefault = linkedUserId == -1;
        if (!isDefault) {
            if (linkedUserId == mCurrentUserId || linkedUserId == 0) {
                // Deletion is checked before download state, so a deleted guide shows the deletion
                // message even if it is still marked downloaded.
                if (guideDataModel.isDeleted()) {
                    guideForegroundColor = mUserGuideAvailableForegroundColor;
                    guideBackgroundColor = mUserGuideAvailableBackgroundColor;
                    guideTextColor = mUserGuideAvailableTextColor;
                    overlayMessage = getString(R.string.service_delete_done);
                    if (linkedUserId != 0) {
                        topRightIcon = mSyncOwnedByMe;
                    }
                } else if (guideDataModel.isDownloaded()) {
                    guideForegroundColor = mUserGuideDownloadedForegroundColor;
                    guideBackgroundColor = mUserGuideDownloadedBackgroundColor;
                    guideTextColor = mUserGuideAvailableTextColor;
                    // A downloaded guide shows the sync icon only when it has value, unlike the
                    // other owned states, which show it for any nonzero id.
                    if (linkedUserId != 0 && guideDataModel.isValue()) {
                        topRightIcon = mSyncOwnedByMe;
                    }
                } else {
                    // With no transient guide the guide is shown as unavailable in this language
                    // rather than as simply not downloaded.
                    if (guideDataModel.getTransientGuide() != null) {
                        guideForegroundColor = mUserGuideAvailableForegroundColor;
                        guideBackgroundColor = mUserGuideAvailableBackgroundColor;
                        guideTextColor = mUserGuideAvailableTextColor;
                        overlayMessage = StringUtils.capitalize(getString(R.string.common_not_downloaded));
                        if (linkedUserId != 0) {
                            topRightIcon = mSyncOwnedByMe;
                        }
                    } else {
                        guideForegroundColor = mUserGuideUnavailableForegroundColor;
                        guideBackgroundColor = mUserGuideUnavailableBackgroundColor;
                        guideTextColor = mUserGuideUnavailableTextColor;
                        overlayMessage = getString(R.string.sync_unavailable_in_language_message);
                        if (linkedUserId != 0) {
                            topRightIcon = mSyncOwnedByMe;
                        }
                    }
                }
            } else {
                topRightIcon = mSyncOwnedByOthers;
                guideForegroundColor = mUserGuideUnavailableForegroundColor;
                guideBackgroundColor = mUserGuideUnavailableBackgroundColor;
                guideTextColor = mUserGuideUnavailableTextColor;
            }
        }

        // Both the discount text and the update warning need a transient guide. Non-value guides
        // show the discount over the hero image, and value guides with a pending major update get
        // the top-left warning.
        if (transientGuide != null) {
            if (! guideDataModel.isValue()) {
                heroImageOverlayText = transientGuide.getDiscountText();
            } else {
                if (guideDataModel.isMajorUpdatePending()) {
                    topLeftIcon = mUpdatePending;
                }
            }
        }

        String subtitleText = null;
        // MINI takes priority over the value check, so a non-value MINI guide is labelled mini
        // rather than preview. The chosen type name is formatted into billing_choice_title.
        if (productType != null) {
            int productTypeResId;
            if (guideDataModel.getProductType() == GuideProductType.MINI) {
                productTypeResId = R.string.guide_type_mini;
            } else if (! guideDataModel.isValue()) {
                productTypeResId = R.string.guide_type_preview;
            } else {
                productTypeResId = R.string.guide_type_premium;
            }
            subtitleText = getString(R.string.billing_choice_title, getString(productTypeResId));
        }

        holder.mContentContainer.setBackgroundColor(guideForegroundColor);
        holder.mImageContainer.setBackgroundColor(guideBackgroundColor);
        holder.mTitle.setTextColor(guideTextColor);

        final String title = guideDataModel.getName();
        holder.mTitle.setText(title);

        if (topRightIcon != null) {
            holder.mTopRightIcon.setVisibility(View.VISIBLE);
            holder.mTopRightIcon.setImageDrawable(topRightIcon);
        } else {
            holder.mTopRightIcon.setImageDrawable(null);
            holder.mTopRightIcon.setVisibility(View.GONE);
        }

        if (topLeftIcon != null) {
            holder.mTopLeftIcon.setVisibility(View.VISIBLE);
            holder.mTopLeftIcon.setImageDrawable(topLeftIcon);
        } else {
            holder.mTopLeftIcon.setImageDrawable(null);
            holder.mTopLeftIcon.setVisibility(View.GONE);
        }

        if (overlayMessage != null) {
            holder.mMessageOverlayText.setVisibility(View.VISIBLE);
            holder.mMessageOverlayText.setText(overlayMessage);
        } else {
            holder.mMessageOverlayText.setVisibility(View.GONE);
        }

        // Empty discount text hides the overlay, just like null does.
        if (heroImageOverlayText != null && !heroImageOverlayText.isEmpty()) {
            holder.mHeroImageOverlayText.setVisibility(View.VISIBLE);
            holder.mHeroImageOverlayText.setText(heroImageOverlayText);
        } else {
            holder.mHeroImageOverlayText.setVisibility(View.GONE);
        }

        if (subtitleText != null) {
            holder.mSubtitle.setVisibility(View.VISIBLE);
            holder.mSubtitle.setTextColor(guideTextColor);
            holder.mSubtitle.setText(subtitleText);
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
        }

        // Shown again on every bind; only the Glide listener hides it, on either success or
        // failure.
        holder.mImageLoadingIndicator.setVisibility(View.VISIBLE);

        Glide.with(holder.mHeroImage)
                .asBitmap()
                .load(PhotoManager.getLocationImagePath(
                        getApplicationContext(),
                        guideDataModel.getGuideId(),
                        mGuideHeroImageFormat))
                .listener(new RequestListener<Bitmap>() {
                    // Returning false lets Glide continue its normal handling of the target after
                    // the indicator is hidden.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e,
                                                Object model,
                                                Target<Bitmap> target,
                                                boolean isFirstResource) {
                        holder.mImageLoadingIndicator.setVisibility(View.INVISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource,
                                                   Object model,
                                                   Target<Bitmap> target,
                                                   DataSource dataSource,
                                                   boolean isFirstResource) {
                        // Only default guides, and only when dynamic colors are on, take their
                        // content color from the image. An extracted color of 0 is treated as
                        // none, so the palette color set during bind stays.
                        if (isDefault && ColorManager.getInstance().areDynamicColorsEnabled()) {
                            int color = FocusColorExtractor.getFocusColor(resource);
                            if (color != 0) {
                                holder.mContentContainer.setBackgroundColor(color);
                            }
                        }

                        holder.mImageLoadingIndicator.setVisibility(View.INVISIBLE);
                        // Clears the palette background behind the image once the bitmap is ready.
                        holder.mImageContainer.setBackgroundResource(R.drawable.empty);
                        return false;
                    }
                })
                .transition(BitmapTransitionOptions.withCrossFade())
                .into(holder.mHeroImage);

        // The position is read at click time rather than captured at bind, because the item may
        // have moved. -1 and out-of-range positions from a stale holder are ignored.
        holder.mCopyrightInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (isEmpty() || position < 0 || position >= getItemCount()) {
                    return;
                }

                notifyItemPopupMenuClicked(position, mCopyrightMenuItem);
            }
        });
    }

    public void onBindSectionHeaderHolder(SectionHeaderViewHolder holder, SectionHeaderCardModel model ) {
        // Headers only show the model's name.
        holder.getMName().setText(model.getName());
    }

    /**
     * Chooses between the user style and the other-user style with sign-in prompt, and decides
     * whether the row is tappable.
     */
    public void onBindPackageNotificationHolder(PackageNotificationItemHolder holder, PackageNotificationCardModel model) {
        PackageDataModel pdm = model.getPackageDataModel();

        final long linkedUserId = pdm.getLinkedUserId();

        // The user style applies when the package is default (-1), when any user is signed in
        // (nonzero current id), or when the ids match. With current id 0 the last test passes only
        // for a linked id of 0. For example, current 0 with linked 5 takes the other-user branch.
        if (linkedUserId == -1 || mCurrentUserId != 0 || mCurrentUserId == linkedUserId) {
            holder.message.setBackgroundColor(mUserPackageNotificationBackgroundColor);
            holder.message.setTextColor(mUserPackageNotificationTextColor);
            int couponId = pdm.getCouponId();
            // In the user style, only the unlimited coupon's notification stays tappable.
            int unlimitedCouponId = holder.itemView.getContext().getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id);

            if (couponId == unlimitedCouponId) {
                listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
            } else {
                // Cleared explicitly because a recycled holder may still carry the listener from
                // an earlier bind.
                holder.primaryTapDetector.setOnClickListener(null);
                holder.primaryTapDetector.setClickable(false);
            }

            holder.message.setText(pdm.getNotification());
        } else {
            holder.message.setBackgroundColor(mOtherPackageNotificationBackgroundColor);
            holder.message.setTextColor(mOtherPackageNotificationTextColor);
            listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

            // The warning text is wrapped by the html_color format with the prompt color, then the
            // whole message is parsed as HTML in legacy mode.
            holder.message.setText(HtmlCompat.fromHtml(pdm.getNotification() + " "
                                    + getApplicationContext().getString(
                                            R.string.html_color,
                                            mOtherPackageSignInPromptColor,
                                            getApplicationContext().getString(R.string.account_signed_out_warning)),
                    HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

    }

    /**
     * Only stores the id and does not notify, so rows already bound keep their colors until they
     * are rebound.
     */
    public void setCurrentUserId(long userId) {
        mCurrentUserId = userId;
    }

    /**
     * Section headers and notifications take all spanCount columns, while guide cards take one.
     * Positions outside the list get 1 instead of throwing.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position < 0 || position >= getItemCount()) {
                    return 1;
                }

                switch (getItemViewType(position)) {
                    case VIEW_TYPE_SECTION_HEADER:
                    case VIEW_TYPE_PACKAGE_NOTIFICATION:
                        return spanCount;
                }

                return 1;
            }
        };
        // With caching on, GridLayoutManager reuses computed span indexes, so the cache needs
        // invalidating whenever items change type or order.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        return spanSizeLookup;
    }

    /**
     * Looks up all card views once per holder so that binds only set their state.
     */
    public static final class GuideCardViewHolder extends RecyclerView.ViewHolder {

        public final View mImageContainer;
        public final ImageView mHeroImage;
        public final ImageView mTopRightIcon;
        public final ImageView mTopLeftIcon;
        public final TextView mHeroImageOverlayText;
        public final View mImageLoadingIndicator;

        public final View mContentContainer;
        public final TextView mTitle;
        public final TextView mSubtitle;
        public final TextView mMessageOverlayText;

        public final View mPrimaryTapDetector;
        public final View mCopyrightInfo;

        public GuideCardViewHolder(View view) {
            super(view);

            mImageContainer = view.findViewById(R.id.GuideGridItem_ImageContainer);
            mHeroImage = view.findViewById(R.id.GuideGridItem_HeroImage);
            mTopRightIcon = view.findViewById(R.id.GuideGridItem_TopRightIcon);
            mTopLeftIcon = view.findViewById(R.id.GuideGridItem_TopLeftIcon);
            mHeroImageOverlayText = view.findViewById(R.id.GuideGridItem_HeroImageOverlayTextRight);
            mImageLoadingIndicator = view.findViewById(R.id.GuideGridItem_ImageLoadingIndicator);

            mContentContainer = view.findViewById(R.id.GuideGridItem_ContentContainer);
            mTitle = view.findViewById(R.id.GuideGridItem_Title);
            mSubtitle = view.findViewById(R.id.GuideGridItem_Subtitle);
            mMessageOverlayText = view.findViewById(R.id.GuideGridItem_MessageOverlay);

            mPrimaryTapDetector = view.findViewById(R.id.GuideGridItem_PrimaryTapDetector);

            mCopyrightInfo = view.findViewById(R.id.copyright_info);
        }

    }
}
