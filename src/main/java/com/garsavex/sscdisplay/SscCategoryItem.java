package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FactDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

/**
 * The implementation of a {@link SscDisplayItem} to be displayed as a "category item" in SSC
 * navigation. Its core features are the hero image, its title and an optional subtitle below that.
 */
public class SscCategoryItem extends SscDisplayItem<SscCategoryItem.SscCategoryItemViewHolder> {
    /**
     * A value of -1 means not resolved yet; the first bind reads the dimension resource, and later
     * binds of this item reuse it.
     */
    private int heroImageDefaultPadding = -1;

    /**
     * Set only through setSubtitle, already trimmed; the constructor's subtitle argument is
     * ignored. When non-null it wins over the child count during binding.
     */
    private String mSubtitle;
    /**
     * Number of child locations shown as the subtitle text; 0 means no count subtitle.
     */
    private long mChildCount;
    /**
     * Only has an effect for a non-default visual identity, where it tints the hero icon with the
     * primary color.
     */
    private boolean mApplyIconColor;

    /**
     * A non-default identity makes the card show its icon; a default one makes it show mImageUrl
     * or a blank placeholder.
     */
    private SscVisualIdentity mSscVisualIdentity;
    private boolean mIsDefaultVisualIdentity;
    /**
     * Stays null when the identity is not the default, because the constructor returns before any
     * image lookup.
     */
    private String mImageUrl;
    private MenuItem mCopyrightMenuItem;

    /**
     * Standard constructor for creation of a {@link SscCategoryItem}.
     *
     * @param chapter the chapter to create the category item for, may not be null
     * @param parentChapter the parent chapter this object's belongs to among the SSC display
     * @param subtitle not used by this item
     * @param position the position this object has in the SSC view
     * @param applyIconColor defines whether the color defined by the icon should be applied
     * @param chapterFacts the facts of the chapter used for this item
     */
    public SscCategoryItem(ServerSideChapter chapter, ServerSideChapter parentChapter, String subtitle,
                           int position, boolean applyIconColor, List<Fact> chapterFacts) {

        // Java requires the super call first, so the null check below can only follow it.
        super(chapter, parentChapter, position);
        mApplyIconColor = applyIconColor;

        if (chapter == null) {
            throw new IllegalArgumentException("Cannot create a SscCategoryItem with a null chapter!");
        }

        Context appContext = AppState.getInstance().getLocalizedAppContext();
        Language language = chapter.getLanguage();

        // A null result means the chapter is not virtual; only a non-null match changes the child
        // count decision.
        Fact isVirtualChapterFact = CollectionUtils.find(chapterFacts, new Predicate<Fact>() {
            @Override
            public boolean apply(Fact input) {
                return input.getTypeEnum() == FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS;
            }
        });

        // Either a category list item that has child POIs or a virtual chapter gets a count; every
        // other chapter gets 0, which hides the count subtitle.
        if ((chapter.isCategoryListItem() && chapter.hasChildPois()) || isVirtualChapterFact != null) {
            mChildCount = chapter.getPossibleChildCount();
        }
        else {
            mChildCount = 0L;
        }

        // The identity is keyed by location, icon and guide, and is checked against the manager's
        // default identity.
        SscVisualIdentityManager visIdentityManager = SscVisualIdentityManager.getInstance();
        mSscVisualIdentity = visIdentityManager.getIdentity(chapter.getLocationId(), chapter.getIconId(), chapter.getGuideId());
        mIsDefaultVisualIdentity = visIdentityManager.isDefaultIdentity(mSscVisualIdentity);

        // A non-default identity shows its icon, so the image search is skipped and mImageUrl
        // stays null.
        if (!mIsDefaultVisualIdentity) {
            return;
        }

        if (chapter.isTrip()) {
            /*
             * If we are looking at a trip card, we first check for its first media.
             */
            try {

                // Trips try their first image media before any fact; a query failure is logged and
                // the fact lookup below still runs.
                LocationMedia locationMedia = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES)
                        .getLocationMediaDao().getFirstImageMedia(chapter);

                // Missing media and an empty URL both leave mImageUrl unset, so the fact lookup
                // takes over.
                String mediaUrl = (locationMedia != null) ? locationMedia.getMediaUrl() : null;

                if (!TextUtils.isEmpty(mediaUrl)) {

                    // The URL is formatted with the standard card image format, the same format
                    // used by every fallback below.
                    mImageUrl = PhotoManager.getFormattedExternalImageUrl(
                            appContext, mediaUrl, PhotoManager.getInstance().getStandardCardImageFormat());

                    String mediaAuthor = locationMedia.getMediaAuthor();

                    if (!TextUtils.isEmpty(mediaAuthor)) {
                        setCopyrightInfo(mediaAuthor);
                    }
                }

            }
            catch (SQLException e) {
                TwLog.w(getClass(), "Could not access location media to check for external " +
                        "image: " + chapter, e);
            }
        }

        /*
         * If no image has been found yet, we attempt to retrieve the URL of an external image,
         * if such a fact is available for us.
         */
        if (mImageUrl == null || mImageUrl.isEmpty()) {
            // The first EXT_IMAGE_URL fact in the list wins; any later ones are ignored.
            Fact imageUrlFact = null;

            for (Fact fact : chapterFacts) {
                if (fact.getTypeEnum() == FactType.EXT_IMAGE_URL) {
                    imageUrlFact = fact;
                    break;
                }
            }

            mImageUrl = (imageUrlFact != null) ?
                    PhotoManager.getFormattedExternalImageUrl(appContext, imageUrlFact.getValue(),
                            PhotoManager.getInstance().getStandardCardImageFormat()) :
                    null;

            /*
             * If no external image URL can be found in the chapter's fact representation, go
             * down the chain of first children and pick the image of the first one that has one.
             */
            if (TextUtils.isEmpty(mImageUrl) &&
                    appContext.getResources().getBoolean(R.bool.use_first_child_image_if_card_has_no_image)) {
                // Depth counts how many first-child steps were taken. For example, if the first
                // child has no image fact but its first child does, the loop stops at depth 2.
                int depth = 0;
                ServerSideChapter currentChapter = chapter;
                // Fetched lazily on the first child found and then reused for each deeper level.
                FactDao factDao = null;

                // Each pass moves one level down to the first child of the previous chapter. The
                // loop ends when a URL is found, when there is no child, or on any SQL error. The
                // root chapter's language is used for every descendant.
                do {
                    depth++;
                    TwLog.i(getClass(), "Attempting to retrieve image from first child at SSC depth: " + depth);

                    try {
                        currentChapter = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES)
                                .getServerSideChapterDao().getFirstChild(currentChapter);
                    }
                    catch (SQLException e) {
                        TwLog.w(getClass(), "Could not access child chapters to check for first child!", e);
                        break;
                    }

                    // Running out of descendants leaves mImageUrl empty, so bind falls back to the
                    // blank placeholder.
                    if (currentChapter == null) {
                        TwLog.i(getClass(), "No more descendants at depth " + depth + ". Aborting image retrieval!");
                        break;
                    }

                    try {
                        if (factDao == null) {
                            factDao = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES).getFactDao();
                        }

                        Fact fact = factDao.findFact(currentChapter, language, FactType.EXT_IMAGE_URL);
                        // A missing fact sets mImageUrl back to null, which keeps the loop going
                        // one level deeper.
                        mImageUrl = (fact != null) ?
                                PhotoManager.getFormattedExternalImageUrl(appContext, fact.getValue(),
                                        PhotoManager.getInstance().getStandardCardImageFormat()) :
                                null;

                    }
                    catch (SQLException e) {
                        TwLog.w(getClass(), "Could not access facts to check for external " +
                                "image: " + currentChapter, e);
                        break;
                    }

                } while (TextUtils.isEmpty(mImageUrl));

                if (!TextUtils.isEmpty(mImageUrl)) {
                    TwLog.i(getClass(), "Found image from first child at depth " + depth + "!");
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscCategoryItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SscCategoryItemViewHolder holder) {

        // The Glide requests below are made with the application context rather than the view's
        // own context.
        final Context appContext = holder.itemView.getContext().getApplicationContext();

        // Resolved only once per item, because -1 is the unset marker.
        if (heroImageDefaultPadding == -1) {
            heroImageDefaultPadding = appContext.getResources()
                    .getDimensionPixelSize(R.dimen.padding_category_item_icon);
        }

        // The adapter wires its primary-action click to the tap detector view each time the item
        // is bound.
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        final ServerSideChapter chapter = getChapter();

        if (!mIsDefaultVisualIdentity) {

            // Holders are recycled, so any pending load for a previous item is cleared first.
            Glide.with(appContext).clear(holder.heroImage);

            // The image branch sets zero padding, so icon padding has to be restored on every bind
            // of a recycled holder.
            holder.heroImage.setPadding(heroImageDefaultPadding, heroImageDefaultPadding,
                    heroImageDefaultPadding, heroImageDefaultPadding);

            holder.imageLoadingIndicator.setVisibility(View.GONE);

            if (mSscVisualIdentity.hasFrontColor() && mSscVisualIdentity.hasBackColor()) {
                // Custom visual identity for the chapter
                setPrimaryColor(mSscVisualIdentity.getFrontColor());
                setSecondaryColor(mSscVisualIdentity.getBackColor());
            }
            else if (mSscVisualIdentity.hasIcon()) {
                // A custom icon without colouring was specified, so use the colors of the parent's identity
                ServerSideChapter parent = getParentChapter();

                // The parent's identity is looked up with the chapter's current view id and the
                // parent's icon id, or 0 when there is no parent.
                SscVisualIdentityManager visIdentityManager = SscVisualIdentityManager.getInstance();
                SscVisualIdentity parentIdentity = visIdentityManager.getIdentity(chapter.getCurrentViewId(),
                        parent != null ? parent.getIconId() : 0, chapter.getGuideId());

                if (!visIdentityManager.isDefaultIdentity(parentIdentity) && parentIdentity.hasBackColor() && parentIdentity.hasFrontColor()) {
                    // The parent's colors are applied swapped: its back color becomes this card's
                    // primary and its front color the secondary.
                    setPrimaryColor(parentIdentity.getBackColor());
                    setSecondaryColor(parentIdentity.getFrontColor());
                }
            }

            // The icon is drawn with the default padding and, if mApplyIconColor is set, tinted
            // further down.
            holder.heroImage.setImageResource(mSscVisualIdentity.getIconResId());

        }
        else if (!TextUtils.isEmpty(mImageUrl)) {
            // Photos fill the image area without padding, and the loading indicator stays visible
            // until a listener callback hides it.
            holder.heroImage.setPadding(0, 0, 0, 0);
            holder.imageLoadingIndicator.setVisibility(View.VISIBLE);

            // Clearing first stops an earlier load for a recycled holder from landing in this
            // card.
            Glide.with(appContext).clear(holder.heroImage);

            // The load is made as a Bitmap so that a successful result can be passed straight to
            // the focus color extractor.
            Glide.with(appContext)
                    .asBitmap()
                    .load(mImageUrl)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                    Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide continue its normal failure handling for
                            // the target.
                            holder.imageLoadingIndicator.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            holder.imageLoadingIndicator.setVisibility(View.GONE);
                            // This callback runs after bind has finished, so it removes the
                            // secondary background color set during binding once the photo
                            // arrives.
                            holder.heroImage.setBackground(null);

                            // With dynamic colors on, the bitmap's focus color replaces the
                            // primary color. A result of 0 is treated as no color and leaves the
                            // colors unchanged.
                            if (mIsDefaultVisualIdentity && ColorManager.getInstance().areDynamicColorsEnabled(getChapter())) {
                                int color = FocusColorExtractor.getFocusColor(resource);

                                if (color != 0) {
                                    setPrimaryColor(color);
                                    // The container is recolored directly because the synchronous
                                    // bind already applied the earlier primary color to it.
                                    holder.contentContainer.setBackgroundColor(color);
                                }

                                return false;
                            }

                            return false;
                        }
                    })
                    .transition(BitmapTransitionOptions.withCrossFade(300))
                    .into(holder.heroImage);
        }
        else {
            // A default identity with no image shows an empty drawable on the secondary color.
            Glide.with(appContext).clear(holder.heroImage);
            holder.imageLoadingIndicator.setVisibility(View.GONE);
            holder.heroImage.setBackgroundColor(getSecondaryColor());
            holder.heroImage.setImageResource(R.drawable.empty);
        }

        // The beta label uses the card's colors inverted: secondary text on a primary background.
        if (chapter.isBetaChapter()) {
            holder.betaOverlay.setVisibility(View.VISIBLE);
            holder.betaOverlay.setTextColor(getSecondaryColor());
            holder.betaOverlay.setBackgroundColor(getPrimaryColor());
        }
        else {
            holder.betaOverlay.setVisibility(View.GONE);
        }

        // The tint only applies to identity icons, and it is cleared otherwise so a recycled
        // holder does not keep a filter on a photo.
        if (!mIsDefaultVisualIdentity && mApplyIconColor) {
            holder.heroImage.setColorFilter(getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
        }
        else {
            holder.heroImage.clearColorFilter();
        }

        // These colors are set after the identity branch, so any colors chosen there are already
        // in effect.
        holder.contentContainer.setBackgroundColor(getPrimaryColor());
        holder.heroImage.setBackgroundColor(getSecondaryColor());
        holder.title.setText(getChapter().getTitle());

        if (getCopyrightInfo() != null) {
            if (mCopyrightMenuItem == null) {
                final Context context = holder.itemView.getContext();
                Menu menu = new PopupMenu(context, null).getMenu();
                new MenuInflater(context).inflate(R.menu.menu_action_copyright, menu);
                mCopyrightMenuItem = menu.findItem(R.id.action_copyright);
            }

            holder.copyrightInfo.setVisibility(View.VISIBLE);

            // The listener is set again on each bind because the holder may now belong to another
            // item, and the position is read at click time.
            holder.copyrightInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();

                    SscGridAdapter adapter = getSscAdapter();

                    // A click while the holder is detached gives a negative position, such as -1,
                    // or an out-of-range one; such clicks are ignored.
                    if (adapter.isEmpty() || position < 0 || position >= adapter.getItemCount()) {
                        return;
                    }

                    adapter.notifyItemPopupMenuClicked(position, mCopyrightMenuItem);
                }
            });
        }
        else {
            holder.copyrightInfo.setVisibility(View.GONE);
        }

        // An explicit subtitle comes first, then the child count. For example, a count of 1 uses
        // the single-location string and a count of 5 formats the multiple string with 5.
        if (mSubtitle != null) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(mSubtitle);
        }
        else if (mChildCount != 0) {
            holder.subtitle.setVisibility(View.VISIBLE);

            holder.subtitle.setText(
                    mChildCount == 1 ?
                            appContext.getString(R.string.common_location_count_single) :
                            appContext.getString(R.string.common_location_count_multiple, mChildCount));
        }
        else {
            holder.subtitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSubtitle(String subtitle) {
        // Trims input, so "  Museums " becomes "Museums". Null clears it, and bind then falls back
        // to the child count. A blank string becomes "" and still shows an empty subtitle.
        mSubtitle = (subtitle != null) ? subtitle.trim() : null;
    }

    /**
     * Allows to define whether the color defined by the item's icon should be applied.
     *
     * @param applyIconColor true to apply the icon color, false to revert to the default coloring
     */
    public void setApplyIconColor(boolean applyIconColor) {
        // The change shows only on the next bind, since the tint is applied in onBindViewHolder.
        mApplyIconColor = applyIconColor;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_category_item;
    }

    @Override
    public boolean isHeader() {
        // Category cards are never headers.
        return false;
    }

    /**
     * The implementation of a {@link RecyclerView.ViewHolder} for a {@link SscCategoryItem}.
     */
    public static class SscCategoryItemViewHolder extends RecyclerView.ViewHolder {
        private View imageContainer;
        private ImageView heroImage;
        private View imageLoadingIndicator;

        final View copyrightInfo;
        View contentContainer;
        TextView title;
        TextView subtitle;

        View primaryTapDetector;
        TextView betaOverlay;

        /**
         * All view lookups happen here once, so each bind works with cached references into the
         * ssc_category_item layout.
         */
        public SscCategoryItemViewHolder(View itemView) {
            super(itemView);

            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
            imageContainer = itemView.findViewById(R.id.SscCategoryItem_ImageContainer);
            heroImage = itemView.findViewById(R.id.SscCategoryItem_HeroImage);
            betaOverlay = itemView.findViewById(R.id.beta_overlay);
            imageLoadingIndicator = itemView.findViewById(R.id.SscCategoryItem_ImageLoadingIndicator);
            contentContainer = itemView.findViewById(R.id.SscCategoryItem_ContentContainer);
            title = itemView.findViewById(R.id.SscCategoryItem_Title);
            subtitle = itemView.findViewById(R.id.SscCategoryItem_Subtitle);
            copyrightInfo = itemView.findViewById(R.id.copyright_info);
        }
    }

}
