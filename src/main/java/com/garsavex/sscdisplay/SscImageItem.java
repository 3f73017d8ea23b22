/*
 * Shows a grid card for a gallery chapter: a hero image loaded with Glide, a title on a
 * translucent colored bar, and a restriction overlay. The constructor only derives the media id.
 * The image URL is built lazily on the first bind, because building it needs a Context. Each bind
 * picks colors from the chapter's visual identity and ColorManager. It then either shows the
 * identity icon or a plain background, or loads the photo while a loading indicator in the
 * secondary color covers the gap.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.helpers.ColorManager;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.api.ImageRequest;

import java.sql.SQLException;

public class SscImageItem extends SscDisplayItem<SscImageItem.SscImageItemViewHolder> {

    /**
     * Derived from the gallery chapter's location id; a value of 0 or less means no image URL is
     * ever built.
     */
    private int mMediaId;

    /**
     * Built on the first bind that has a positive media id, then reused on later binds.
     */
    private String mMediaUrl;

    /**
     * @param chapter - Must be a GalleryItem or a GalleryParentItem; for a gallery parent the
     *                first child chapter provides the media id.
     */
    public SscImageItem(ServerSideChapter chapter, int flags) {
        super(chapter, null, flags);

        // Any other item type is rejected before the id lookup, which assumes the gallery id
        // scheme below.
        if (chapter.getItemType() != ListItemType.GalleryItem && chapter.getItemType() != ListItemType.GalleryParentItem) {
            throw new IllegalArgumentException("You must pass a GalleryItem or GalleryParentItem in the constructor!");
        }

        // Stays 0 if the lookup below throws, which later keeps an image URL from being built.
        mMediaId = 0;

        try {
            ServerSideChapter mainChapter = chapter.getItemType() == ListItemType.GalleryParentItem ? chapter.getChildChapters().get(0) : chapter;
            mMediaId = mainChapter.getLocationId();
            // Gallery location ids are media ids shifted by a fixed offset
            mMediaId -= 1600000000;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscImageItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SscImageItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        // Unlike the text item, the overlay here does not depend on the preview display mode.
        holder.restrictionOverlay.setVisibility(isRestricted() ? View.VISIBLE : View.GONE);

        Context applicationContext = holder.itemView.getContext().getApplicationContext();
        // The URL needs a Context, which the constructor does not have, so it is built here once
        // and cached in mMediaUrl.
        if (mMediaUrl == null && mMediaId > 0) {
            mMediaUrl = new ImageRequest(applicationContext, mMediaId, PhotoManager.getInstance()
                    .getStandardCardImageFormat()).buildUrl();
        }

        ServerSideChapter chapter = getChapter();

        SscVisualIdentityManager sscVisualIdentityManager = SscVisualIdentityManager.getInstance();
        SscVisualIdentity visualIdentity = sscVisualIdentityManager.getIdentity(chapter.getLocationId(),
                -1, chapter.getGuideId());
        boolean defaultIdentity = sscVisualIdentityManager.isDefaultIdentity(visualIdentity);

        ColorManager colorManager = ColorManager.getInstance();

        // There are three color cases. With parent colors disabled, the default foreground color
        // is used and the secondary color is left as it was. Otherwise a non-default identity
        // always applies its colors and icon. A default identity does so only while no primary
        // color has been set yet (still 0).
        if (!colorManager.useSscParentChapterColor()) {
            setPrimaryColor(colorManager.getSscForegroundDefaultColor());
        } else if (!defaultIdentity || getPrimaryColor() == 0) {
            setPrimaryColor(visualIdentity.getFrontColor());
            setSecondaryColor(visualIdentity.getBackColor());
            holder.heroImage.setImageResource(visualIdentity.getIconResId());
            // A real icon is kept whole with CENTER_INSIDE; without one, CENTER_CROP fills the
            // image area.
            holder.heroImage.setScaleType(visualIdentity.hasIcon()
                    ? ImageView.ScaleType.CENTER_INSIDE
                    : ImageView.ScaleType.CENTER_CROP);
        }

        // At 80% alpha the title bar lets the hero image show through behind it.
        holder.contentContainer.setBackgroundColor(ColorManager.getWithAlpha(getPrimaryColor(), .8f));

        // Shown on every bind and hidden again by whichever path below finishes: directly in the
        // icon or no-URL branch, or by the Glide listener.
        holder.imageLoadingIndicator.setVisibility(View.VISIBLE);
        holder.imageLoadingIndicator.setBackgroundColor(getSecondaryColor());
        // A non-default identity with an icon takes priority over the photo, and with no URL (for
        // example when mMediaId is 0) there is nothing to load; both cases skip Glide.
        if ((!defaultIdentity && visualIdentity.hasIcon()) || TextUtils.isEmpty(mMediaUrl)) {
            // Clearing cancels any load still running for this recycled view, so a late photo from
            // an earlier item cannot replace the icon.
            Glide.with(applicationContext).clear(holder.heroImage);
            if (!defaultIdentity && visualIdentity.hasIcon()) {
                holder.heroImage.setImageResource(visualIdentity.getIconResId());
            } else {
                // With no drawable, only the secondary background color set below stays visible.
                holder.heroImage.setImageDrawable(null);
            }
            holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
            holder.heroImage.setBackgroundColor(getSecondaryColor());
        } else {
            // Important to clear as we re-use this ImageView!
            Glide.with(applicationContext).clear(holder.heroImage);
            Glide.with(applicationContext)
                    .load(mMediaUrl)

                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Set the secondary color as background to fill in the blank spots if no image was loaded
                            holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
                            holder.heroImage.setBackgroundColor(getSecondaryColor());
                            // Returning false lets Glide carry on with its normal failure handling
                            // for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The indicator is hidden once the photo is ready, letting the
                            // cross-fade show the image.
                            holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .into(holder.heroImage);
        }

        holder.title.setText(chapter.getTitle());
    }

    @Override
    public boolean isRestricted() {
        // Restricted only for one specific location id, and only when the guide is restricted;
        // every other gallery item is never locked here.
        return isGuideRestricted() && getChapter().getLocationId() == 1000000112;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_image_grid_item;
    }

    static class SscImageItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView heroImage;
        private View imageLoadingIndicator;
        private View contentContainer;
        private TextView title;
        private View restrictionOverlay;
        final View primaryTapDetector;

        SscImageItemViewHolder(View itemView) {
            super(itemView);

            this.heroImage = (ImageView) itemView.findViewById(R.id.SscImageItem_HeroImage);
            this.imageLoadingIndicator = itemView.findViewById(R.id.SscImageItem_ImageLoadingIndicator);
            this.contentContainer = itemView.findViewById(R.id.SscImageItem_ContentContainer);
            this.title = (TextView) itemView.findViewById(R.id.SscImageItem_Title);
            this.restrictionOverlay = itemView.findViewById(R.id.PreviewRestriction_SscOverlay);

            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }
}
