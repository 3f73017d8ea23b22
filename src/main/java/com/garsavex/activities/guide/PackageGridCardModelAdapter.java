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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PackageType;

public class PackageGridCardModelAdapter extends BaseRecyclerViewAdapter<PackageGridCardModel, RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder,
     * onBindViewHolder and the span lookup; the three places must stay in step.
     */
    private static final int VIEW_TYPE_PACKAGE_CARD = 0;
    private static final int VIEW_TYPE_TEXT_CARD = 1;

    /**
     * Style used when a package is not tied to a user, or is a gift package, including cards that
     * show a deal price.
     */
    private final int mDefaultPackageForegroundColor;
    private final int mDefaultPackageBackgroundColor;
    private final int mDefaultPackageTextColor;

    /**
     * Style for packages linked to a user; the purchased values apply when the linked id equals
     * mCurrentUserId, the unavailable values when it differs.
     */
    private final int mUserPackagePurchasedForegroundColor;
    private final int mUserPackagePurchasedBackgroundColor;
    private final int mUserPackageUnavailableSubtitleTextColor;
    private final int mUserPackageAvailableTextColor;
    private final int mUserPackageUnavailableTextColor;
    private final int mUserPackageUnavailableForegroundColor;
    private final int mUserPackageUnavailableBackgroundColor;
    
    private final String mUserPackagePurchasedSubtitle;
    private final String mUserPackageUnavailableSubtitle;
    /**
     * Mutated copies, so the selector tint applied in the constructor does not change other users
     * of the same drawable resources.
     */
    private final Drawable mSyncOwnedByMe;
    private final Drawable mSyncOwnedByOthers;

    private final MenuItem mCopyrightMenuItem;

    /**
     * Read from a boolean resource; in the mini app the subtitle progress indicator is not made
     * visible for cards without a subtitle.
     */
    private final boolean mIsMiniApp;

    /**
     * Starts at 0 until setCurrentUserId is called. Each bind compares it with the package's
     * linked user id, and 0 also suppresses the owned-by-me icon.
     */
    private long mCurrentUserId;

    public PackageGridCardModelAdapter(Activity activity) {
        super(activity);

        mDefaultPackageForegroundColor = ContextCompat.getColor(activity, R.color.package_card_foreground_color_default);
        // The background is derived from the foreground color through ColorManager.getWithAlpha
        // with 0.75, so image container and content area share one hue.
        mDefaultPackageBackgroundColor = ColorManager.getWithAlpha(mDefaultPackageForegroundColor, 0.75f);
        mDefaultPackageTextColor = ContextCompat.getColor(activity, R.color.package_card_text_color_default);

        mUserPackagePurchasedForegroundColor = ContextCompat.getColor(activity, R.color.color_accent);
        mUserPackagePurchasedBackgroundColor = ColorManager.getWithAlpha(mUserPackagePurchasedForegroundColor, 0.75f);
        mUserPackageUnavailableSubtitleTextColor = ContextCompat.getColor(activity, R.color.garsavex_brick_red);
        mUserPackageAvailableTextColor = Color.WHITE;
        mUserPackageUnavailableTextColor = Color.WHITE;
        mUserPackageUnavailableForegroundColor = ContextCompat.getColor(activity, R.color.light_grey);
        mUserPackageUnavailableBackgroundColor = ColorManager.getWithAlpha(mUserPackageUnavailableForegroundColor, 0.75f);
        mUserPackagePurchasedSubtitle = getString(R.string.package_deal_purchased);
        mUserPackageUnavailableSubtitle = activity.getString(R.string.account_signed_out_warning);

        mSyncOwnedByMe = ContextCompat.getDrawable(activity, R.drawable.ic_sync_owned_by_me).mutate();
        ViewHelper.setSelectorBackgroundColor(mSyncOwnedByMe, mUserPackagePurchasedForegroundColor);
        mSyncOwnedByOthers = ContextCompat.getDrawable(activity, R.drawable.ic_sync_owned_by_others).mutate();
        ViewHelper.setSelectorBackgroundColor(mSyncOwnedByOthers, mUserPackageUnavailableForegroundColor);

        Menu copyrightMenu = new PopupMenu(activity, null).getMenu();
        activity.getMenuInflater().inflate(R.menu.menu_action_copyright, copyrightMenu);
        mCopyrightMenuItem = copyrightMenu.findItem(R.id.action_copyright);

        mIsMiniApp = activity.getResources().getBoolean(R.bool.is_garsavex_miniapp);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the two constants throws, so a new model class needs a new
        // constant here and in getItemViewType.
        switch (viewType) {
            case VIEW_TYPE_PACKAGE_CARD: {
                return new PackageCardViewHolder(getLayoutInflater().inflate(R.layout.package_card, parent, false));
            }
            case VIEW_TYPE_TEXT_CARD: {
                return new TextCardViewHolder(getLayoutInflater().inflate(R.layout.text_card, parent, false));
            }
            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below hold because getItemViewType picks the type with the same instanceof
        // checks on the same item.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_PACKAGE_CARD: {
                onBindPackageCardHolder((PackageCardViewHolder) holder, (PackageCardModel) getItem(position));
                break;
            }
            case VIEW_TYPE_TEXT_CARD: {
                onBindTextCardHolder((TextCardViewHolder) holder, (TextCardModel) getItem(position));
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown view type: " + viewType);
            }
        }
    }

    /**
     * Computes every style value into locals first and applies them all to the holder afterwards.
     * Holders are recycled, so every view property that any branch can set is assigned again on
     * each bind.
     */
    private void onBindPackageCardHolder(final PackageCardViewHolder holder, PackageCardModel item) {
        // Registered again on every bind, since the recycled holder may have shown a different
        // item.
        listenForItemPrimaryActionClick(holder.mPrimaryTapDetector, holder);

        PackageDataModel packageDataModel = item.getPackageDataModel();
        PackageDeal packageDeal = packageDataModel.getPackageDeal();
        long packageDataModelLinkedUserId = packageDataModel.getLinkedUserId();

        Drawable topRightIcon = null;
        int foregroundColor = mDefaultPackageForegroundColor;
        int backgroundColor = mDefaultPackageBackgroundColor;
        int titleTextColor = mDefaultPackageTextColor;
        int subtitleTextColor = mDefaultPackageTextColor;
        String title = packageDataModel.getName();
        String subtitle = null;
        String heroImageOverlayText = null;
        boolean isDefaultPackageStyle = true;

        // A linked user id of -1 means no linked user. A gift package skips the ownership styling
        // even when linked. Example: linked 42 and current 42 gives purchased colors, the
        // purchased subtitle and the owned-by-me icon; linked 42 and current 7 gives grey colors
        // and the brick-red signed-out warning; linked -1 with a deal shows the deal's discount
        // and price.
        if (packageDataModelLinkedUserId != -1L && (packageDeal == null || packageDeal.getType() != PackageType.GIFT_PACKAGE)) {
            // Package is linked to a user and is not a gift package
            if (packageDataModelLinkedUserId != mCurrentUserId) {
                // Package does not belong to current user
                topRightIcon = mSyncOwnedByOthers;
                foregroundColor = mUserPackageUnavailableForegroundColor;
                backgroundColor = mUserPackageUnavailableBackgroundColor;
                titleTextColor = mUserPackageUnavailableTextColor;
                subtitleTextColor = mUserPackageUnavailableSubtitleTextColor;
                subtitle = mUserPackageUnavailableSubtitle;
                isDefaultPackageStyle = false;
            } else {
                // Package belongs to this user
                if (mCurrentUserId != 0L) {
                    topRightIcon = mSyncOwnedByMe;
                }

                // subtitleTextColor is left at the default text color in this branch; only the
                // unavailable branch overrides it.
                foregroundColor = mUserPackagePurchasedForegroundColor;
                backgroundColor = mUserPackagePurchasedBackgroundColor;
                titleTextColor = mUserPackageAvailableTextColor;
                subtitle = mUserPackagePurchasedSubtitle;
                isDefaultPackageStyle = false;
            }
        } else if (packageDeal != null) {
            // Package is offered as a deal: show its discount and price
            heroImageOverlayText = packageDeal.getDiscountText();

            subtitle = packageDeal.getFormattedPrice();
        }

        // Style card
        holder.mContentContainer.setBackgroundColor(foregroundColor);
        holder.mImageContainer.setBackgroundColor(backgroundColor);
        holder.mTitle.setTextColor(titleTextColor);
        holder.mTitle.setText(title);

        if (topRightIcon != null) {
            holder.mTopRightIcon.setImageDrawable(topRightIcon);
            holder.mTopRightIcon.setVisibility(View.VISIBLE);
        } else {
            // Cleared as well as hidden, so a recycled holder does not keep the previous card's
            // icon.
            holder.mTopRightIcon.setImageDrawable(null);
            holder.mTopRightIcon.setVisibility(View.GONE);
        }

        // An empty subtitle counts as missing; the subtitle view is hidden and, outside the mini
        // app, a progress indicator takes its place.
        if (subtitle != null && !subtitle.isEmpty()) {
            holder.mSubtitle.setText(subtitle);
            holder.mSubtitle.setTextColor(subtitleTextColor);
            holder.mSubtitle.setVisibility(View.VISIBLE);
            holder.mSubtitleProgress.setVisibility(View.GONE);
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
            if (!mIsMiniApp) {
                holder.mSubtitleProgress.setVisibility(View.VISIBLE);
            }
        }

        // The overlay text is set only in the deal branch, so owned and unavailable cards always
        // hide it.
        if (heroImageOverlayText != null && !heroImageOverlayText.isEmpty()) {
            holder.mHeroImageOverlayText.setText(heroImageOverlayText);
            holder.mHeroImageOverlayText.setVisibility(View.VISIBLE);
        } else {
            holder.mHeroImageOverlayText.setVisibility(View.GONE);
        }

        // Show progress until the hero image has loaded
        String heroImageUrl = null;
        // Without a deal the URL stays null and Glide is given a null model.
        if (packageDeal != null) {
            heroImageUrl = PhotoManager.getPackageCardImageUrl(getApplicationContext(), packageDeal.getCoverMediaId());
        }
        // Shown on every bind because a recycled holder may have hidden it after an earlier load;
        // the listener hides it again on success or failure.
        holder.mHeroImageProgress.setVisibility(View.VISIBLE);

        // A final copy is required for capture by the anonymous listener, since
        // isDefaultPackageStyle is reassigned above.
        final boolean finalIsDefaultPackageStyle = isDefaultPackageStyle;

        // Uses the application context, so the request is tied to the application rather than the
        // activity. RESOURCE caches the decoded image rather than the source data.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(heroImageUrl)
                .apply(
                        new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                )
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        holder.mHeroImageProgress.setVisibility(View.INVISIBLE);
                        // Returning false leaves Glide to handle the failure as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Default-styled cards take their color from the loaded image
                        if (finalIsDefaultPackageStyle && ColorManager.getInstance().areDynamicColorsEnabled()) {
                            int focusColor = FocusColorExtractor.getFocusColor(resource);
                            // A transparent result is skipped, so the card keeps the foreground
                            // color already set during binding.
                            if (focusColor != Color.TRANSPARENT) {
                                holder.mContentContainer.setBackgroundColor(focusColor);
                            }
                        }
                        holder.mHeroImageProgress.setVisibility(View.INVISIBLE);
                        return false;
                    }
                })
                .transition(BitmapTransitionOptions.withCrossFade(300))
                .into(holder.mHeroImage);

        holder.mCopyrightInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, because
                // items may have moved since; -1 and out-of-range positions are ignored.
                int position = holder.getAdapterPosition();
                if (isEmpty() || position < 0 || position >= getItemCount()) {
                    return;
                }
                notifyItemPopupMenuClicked(position, mCopyrightMenuItem);
            }
        });
    }

    private void onBindTextCardHolder(TextCardViewHolder holder, TextCardModel item) {
        holder.mText.setText(item.getText());
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the model class alone. An item of any other class throws, and a null
        // item fails at getClass.
        PackageGridCardModel item = getItem(position);

        if (item instanceof PackageCardModel) {
            return VIEW_TYPE_PACKAGE_CARD;
        } else if (item instanceof TextCardModel) {
            return VIEW_TYPE_TEXT_CARD;
        } else {
            throw new IllegalArgumentException("Unhandled view type for model class: " + item.getClass().getSimpleName());
        }
    }
    
    /**
     * Gives text cards the whole row by returning spanCount, and every package card one span.
     * Positions outside the item range also return 1.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position < 0 || position >= getItemCount()) {
                    return 1;
                }
                
                if (getItemViewType(position) == VIEW_TYPE_TEXT_CARD) {
                    return spanCount;
                }
                
                return 1;
            }
        };
        
        // GridLayoutManager caches the computed span indexes, which depend on the view type at
        // each position.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        
        return spanSizeLookup;
    }

    /**
     * Only stores the id; cards already bound keep their old style until they are bound again.
     */
    public void setCurrentUserId(long currentUserId) {
        mCurrentUserId = currentUserId;
    }

    /**
     * Holds the views of one package card, looked up once when the holder is created and restyled
     * on every bind.
     */
    private static final class PackageCardViewHolder extends RecyclerView.ViewHolder {

        private final View mContentContainer;
        private final View mImageContainer;
        private final ImageView mHeroImage;
        private final View mHeroImageProgress;
        private final TextView mHeroImageOverlayText;
        private final ImageView mTopRightIcon;
        private final TextView mTitle;
        private final TextView mSubtitle;
        private final View mSubtitleProgress;
        private final View mPrimaryTapDetector;
        private final View mCopyrightInfo;

        /**
         * The casts assume the package_card layout uses an ImageView or TextView for these ids; a
         * different widget type throws ClassCastException here.
         */
        public PackageCardViewHolder(View itemView) {
            super(itemView);

            mContentContainer = itemView.findViewById(R.id.package_card_content_container);
            mImageContainer = itemView.findViewById(R.id.package_card_hero_image_container);
            mHeroImage = (ImageView) itemView.findViewById(R.id.package_card_hero_image);
            mHeroImageProgress = itemView.findViewById(R.id.package_card_hero_image_progress);
            mHeroImageOverlayText = (TextView) itemView.findViewById(R.id.package_card_hero_image_overlay_text);
            mTopRightIcon = (ImageView) itemView.findViewById(R.id.package_card_top_right_icon);
            mTitle = (TextView) itemView.findViewById(R.id.package_card_title);
            mSubtitle = (TextView) itemView.findViewById(R.id.package_card_subtitle);
            mSubtitleProgress = itemView.findViewById(R.id.package_card_subtitle_progress);
            mPrimaryTapDetector = itemView.findViewById(R.id.package_card_primary_tap_detector);
            mCopyrightInfo = itemView.findViewById(R.id.copyright_info);
        }
    }
}
