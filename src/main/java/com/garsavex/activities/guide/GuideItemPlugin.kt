package com.garsavex.activities.guide

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.database.GuideProductType
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.drawable
import com.garsavex.guide.GuideDataModel
import com.garsavex.helpers.ColorManager
import com.garsavex.helpers.FocusColorExtractor
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.ViewHelper
import com.garsavex.image.PhotoManager
import com.garsavex.network.api.ImageFormat

/**
 * Describes a single guide as a list item
 */
class GuideItemPlugin
/**
 * Constructor
 *
 * @param onClick          Click callback
 * @param onCopyrightClick Copyright info click callback
 * @param userId           User id
 * @param layoutResId      The layout resource to use
 */
(
        /**
         * The click handler for this item
         */
        private val onClick: (GuideDataModel) -> Unit,

        /**
         * The click handler for the copyright info
         */
        private val onCopyrightClick: (GuideDataModel) -> Unit,

        /**
         * The id of the current user
         */
        var userId: Long = 0,

        /**
         * The layout resource used by this item. Defaults to [R.layout.guide_card]
         */
        override val layoutResId: Int = R.layout.guide_card,

        /**
         * If true, the guide card spans the full width
         */
        private val fullWidth: Boolean = false,

        /**
         * Optional title color override. Use if the card background doesn't come from the guide.
         */
        private val titleColorOverride: Int? = null
) : ItemPlugin<GuideGridCardModelAdapter.GuideCardViewHolder, GuideDataModel> {
    // Guide list icons
    /**
     * A guide sync icon (for guides controlled by the current user)
     */
    private var mSyncOwnedByMe: Drawable? = null
    /**
     * A guide sync icon (for guides controlled by other users)
     */
    private var mSyncOwnedByOthers: Drawable? = null
    /**
     * An update-available icon
     */
    private var mUpdatePending: Drawable? = null

    // Guide colors
    // Default guide card colors
    private var mDefaultGuideForegroundColor: Int = 0
    private var mDefaultGuideBackgroundColor: Int = 0
    // CONSIDER: Why the difference here?
    private var mDefaultGuideTextColor: Int = 0
    // - Downloaded
    private var mUserGuideDownloadedForegroundColor: Int = 0
    private var mUserGuideDownloadedBackgroundColor: Int = 0
    // - Deleted or not downloaded
    private var mUserGuideAvailableForegroundColor: Int = 0
    private var mUserGuideAvailableBackgroundColor: Int = 0
    private var mUserGuideAvailableTextColor: Int = 0
    // - Owned by others or unavailable in the current language
    private var mUserGuideUnavailableForegroundColor: Int = 0
    private var mUserGuideUnavailableBackgroundColor: Int = 0
    private var mUserGuideUnavailableTextColor: Int = 0

    // The image format is read once per plugin instance and reused for every bound card.
    private val mGuideHeroImageFormat: ImageFormat = PhotoManager.getInstance().standardCardImageFormat

    /**
     * Return a new instance of the guide [RecyclerView.ViewHolder] for this plugin
     *
     * @param view [View] to use such that the construction of the [RecyclerView.ViewHolder] is less expensive
     * @return New instance of [GuideGridCardModelAdapter.GuideCardViewHolder]
     */
    override fun newHolder(view: View): GuideGridCardModelAdapter.GuideCardViewHolder {
        return GuideGridCardModelAdapter.GuideCardViewHolder(view)
    }

    /**
     * Test if the provided object is an instance of [GuideDataModel]
     *
     * @param item Object to test
     * @return True if item is an instance of [GuideDataModel]
     */
    override fun isFor(item: Any): Boolean {
        return item is GuideDataModel
    }

    /**
     * Test if the provided [RecyclerView.ViewHolder] is an instance of [GuideGridCardModelAdapter.GuideCardViewHolder]
     *
     * @param holder [RecyclerView.ViewHolder] to test
     * @return True if the holder is an instance of [GuideGridCardModelAdapter.GuideCardViewHolder]
     */
    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is GuideGridCardModelAdapter.GuideCardViewHolder
    }

    /**
     * @return The desired span size, depending on the full width flag
     */
    override fun getSpanSize(spanCount: Int): Int {
        // For example, with spanCount 3 a full-width card takes 3 columns and any other card takes
        // 1.
        return if (fullWidth) spanCount else 1
    }

    /**
     * Binds the content value of the guide card
     *
     * @param holder Guide card holder
     * @param item   Guide data model
     */
    override fun onBindHolder(holder: GuideGridCardModelAdapter.GuideCardViewHolder, item: GuideDataModel) {
        // Get the application context
        val itemView = holder.itemView
        val context = itemView.context
        val appContext = context.applicationContext

        // Initialize the guide list icon and color preferences
        if (mSyncOwnedByMe == null) {
            // Default guides (available but not downloaded)
            mDefaultGuideForegroundColor = appContext.color(R.color.guide_card_foreground_color_default)
            // Each background color is its foreground color at 0.75 alpha, so the image container
            // shows a lighter shade of the card color while the image loads.
            mDefaultGuideBackgroundColor = ColorManager.getWithAlpha(mDefaultGuideForegroundColor, 0.75f)
            mDefaultGuideTextColor = appContext.color(R.color.guide_card_text_color_default)

            // Downloaded guides
            mUserGuideDownloadedForegroundColor = appContext.color(R.color.color_accent)
            mUserGuideDownloadedBackgroundColor = ColorManager.getWithAlpha(mUserGuideDownloadedForegroundColor, 0.75f)

            // Available and unavailable guides
            mUserGuideAvailableTextColor = Color.WHITE
            mUserGuideUnavailableTextColor = Color.WHITE
            // Available cards use the accent color mixed with medium grey, which sets them apart
            // from downloaded cards that use the plain accent color.
            mUserGuideAvailableForegroundColor = ColorManager.mix(mUserGuideDownloadedForegroundColor, appContext.color(R.color.medium_grey))
            mUserGuideAvailableBackgroundColor = ColorManager.getWithAlpha(mUserGuideAvailableForegroundColor, 0.75f)
            mUserGuideUnavailableForegroundColor = appContext.color(R.color.light_grey)
            mUserGuideUnavailableBackgroundColor = ColorManager.getWithAlpha(mUserGuideUnavailableForegroundColor, 0.75f)

            // Optional sync icons
            mSyncOwnedByMe = appContext.drawable(R.drawable.ic_sync_owned_by_me).mutate()
            ViewHelper.setSelectorBackgroundColor(mSyncOwnedByMe, mUserGuideDownloadedForegroundColor)
            mSyncOwnedByOthers = appContext.drawable(R.drawable.ic_sync_owned_by_others).mutate()
            ViewHelper.setSelectorBackgroundColor(mSyncOwnedByOthers, mUserGuideUnavailableForegroundColor)
            mUpdatePending = appContext.drawable(R.drawable.ic_warning_accent_secondary_48dp)
        }

        // Set on click listeners
        holder.mPrimaryTapDetector.setOnClickListener { onClick(item) }

        // Get updated data from the item and from the guide if available
        val linkedUserId = item.linkedUserId
        val transientGuide = item.transientGuide
        val productType = item.productType

        // Default to the default guide colors and info
        var foregroundColor: Int = mDefaultGuideForegroundColor
        var backgroundColor: Int = mDefaultGuideBackgroundColor
        var textColor: Int = mDefaultGuideTextColor
        var topRightIcon: Drawable? = null
        var topLeftIcon: Drawable? = null
        var message: String? = null
        var subtitleText: String? = null
        var heroImageOverlay: String? = null
        // Only default cards get a dynamic foreground color from the hero image
        var isAvailable = true
        val title = item.name


        // Set variables based on sync state or downloaded state
        if (linkedUserId == -1L) {
            // Keep the default guide colors and info
        } else if (linkedUserId != userId && linkedUserId != 0L) {
            // This guide belongs to another user, display sync-owned-by-others
            topRightIcon = mSyncOwnedByOthers
            // Every branch except the -1 one clears isAvailable, so the dynamic hero image color
            // only applies to default cards.
            isAvailable = false

            // Using unavailable background/foreground/text color
            foregroundColor = mUserGuideUnavailableForegroundColor
            backgroundColor = mUserGuideUnavailableBackgroundColor
            textColor = mUserGuideUnavailableTextColor
        } else if (item.isDeleted) {
            // Item has been marked as deleted
            // Using available background/foreground/text color
            foregroundColor = mUserGuideAvailableForegroundColor
            backgroundColor = mUserGuideAvailableBackgroundColor
            textColor = mUserGuideAvailableTextColor
            isAvailable = false

            // Add the status message
            if (linkedUserId != 0L) {
                topRightIcon = mSyncOwnedByMe
            }

            message = appContext.getString(R.string.service_delete_done)
        } else if (item.isDownloaded) {
            // Item has local data that can be synced
            // Using downloaded background/foreground/text color
            foregroundColor = mUserGuideDownloadedForegroundColor
            backgroundColor = mUserGuideDownloadedBackgroundColor
            textColor = mUserGuideAvailableTextColor
            isAvailable = false

            // Add the sync icon if in my library and not a preview
            if (linkedUserId != 0L && item.isValue) {
                topRightIcon = mSyncOwnedByMe
            }
        } else if (item.transientGuide != null) {
            // Item does not have local data loaded, but is available for download in current language
            // Using available background/foreground/text color
            foregroundColor = mUserGuideAvailableForegroundColor
            backgroundColor = mUserGuideAvailableBackgroundColor
            textColor = mUserGuideAvailableTextColor
            isAvailable = false

            // Add the status message, and the sync icon if in my library
            message = StringUtils.capitalize(appContext.getString(R.string.common_not_downloaded))
            if (linkedUserId != 0L) {
                topRightIcon = mSyncOwnedByMe
            }
        } else {
            // Item does not have local data loaded, and is not available for download in current language
            // Using unavailable background/foreground/text color
            foregroundColor = mUserGuideUnavailableForegroundColor
            backgroundColor = mUserGuideUnavailableBackgroundColor
            textColor = mUserGuideUnavailableTextColor
            isAvailable = false

            // Add the status message, and the sync icon if in my library
            message = appContext.getString(R.string.sync_unavailable_in_language_message)
            if (linkedUserId != 0L) {
                topRightIcon = mSyncOwnedByMe
            }
        }

        // Determine if a merchandising message should exist
        if (transientGuide != null) {
            // A discount overlay appears only when isValue is false. The update-pending icon
            // appears only when isValue is true, so a card never shows both.
            if (!item.isValue) {
                // Display the guide's discount text if the guide is a preview
                heroImageOverlay = transientGuide.discountText
            } else if (item.isMajorUpdatePending) {
                // Show the update icon if a major update is pending
                topLeftIcon = mUpdatePending
            }
        }

        // Render the guide's product type if necessary
        if (productType != null) {
            // A MINI product is labelled as mini regardless of isValue. Other product types show
            // premium or preview depending on isValue.
            val productTypeString = if (productType.equals(GuideProductType.MINI)) {
                appContext.getString(R.string.guide_type_mini)
            } else {
                if (item.isValue) {
                    appContext.getString(R.string.guide_type_premium)
                } else {
                    appContext.getString(R.string.guide_type_preview)
                }
            }
            subtitleText = appContext.getString(R.string.billing_choice_title, productTypeString)
        }

        // Update the guide background color
        holder.mContentContainer.setBackgroundColor(foregroundColor)
        holder.mImageContainer.setBackgroundColor(backgroundColor)
        // The override affects only the title. The subtitle below always uses the status text
        // color.
        holder.mTitle.setTextColor(titleColorOverride ?: textColor)

        // Update the remaining visual nodes
        holder.mTitle.text = title

        // Update secondary icon
        if (topRightIcon != null) {
            holder.mTopRightIcon.visibility = View.VISIBLE
            holder.mTopRightIcon.setImageDrawable(topRightIcon)
        } else {
            holder.mTopRightIcon.setImageDrawable(null)
            holder.mTopRightIcon.visibility = View.GONE
        }

        // Update the update-pending icon
        if (topLeftIcon != null) {
            holder.mTopLeftIcon.visibility = View.VISIBLE
            holder.mTopLeftIcon.setImageDrawable(topLeftIcon)
        } else {
            holder.mTopLeftIcon.setImageDrawable(null)
            holder.mTopLeftIcon.visibility = View.GONE
        }

        // Update secondary messaging
        if (message != null) {
            holder.mMessageOverlayText.visibility = View.VISIBLE
            holder.mMessageOverlayText.text = message
        } else {
            holder.mMessageOverlayText.visibility = View.GONE
        }

        // Update hero image overlay
        if (heroImageOverlay != null && heroImageOverlay.isNotEmpty()) {
            holder.mHeroImageOverlayText.visibility = View.VISIBLE
            holder.mHeroImageOverlayText.text = heroImageOverlay
        } else {
            holder.mHeroImageOverlayText.visibility = View.GONE
        }

        // Update subtitle node
        if (subtitleText != null) {
            holder.mSubtitle.visibility = View.VISIBLE
            holder.mSubtitle.setTextColor(textColor)
            holder.mSubtitle.text = subtitleText
        } else {
            holder.mSubtitle.visibility = View.GONE
        }

        // Show the image loading indicator
        holder.mImageLoadingIndicator.visibility = View.VISIBLE
        // The listener returns false in both callbacks, so Glide still places the bitmap into the
        // hero image and runs the cross-fade. The listener only adjusts the surrounding views.
        Glide.with(holder.mHeroImage).asBitmap()
                .load(PhotoManager.getLocationImagePath(appContext, item.guideId, mGuideHeroImageFormat))
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                        // Hide image loading indicator
                        holder.mImageLoadingIndicator.visibility = View.INVISIBLE
                        return false
                    }

                    // The card's status colors are already applied before the image arrives. This
                    // callback can only replace the content container color, and only for cards
                    // that stayed available.
                    override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        // Set the foreground color
                        if (isAvailable && ColorManager.getInstance().areDynamicColorsEnabled()) {
                            val resourceForegroundColor = FocusColorExtractor.getFocusColor(resource)
                            // A result of 0 (fully transparent) is ignored, so the status
                            // foreground color set earlier stays in place.
                            if (resourceForegroundColor != 0) {
                                holder.mContentContainer.setBackgroundColor(resourceForegroundColor)
                            }
                        }

                        // Hide image loading indicator
                        holder.mImageLoadingIndicator.visibility = View.INVISIBLE

                        // Clear the image container background
                        holder.mImageContainer.setBackgroundResource(R.drawable.empty)
                        return false
                    }
                }).transition(BitmapTransitionOptions.withCrossFade()).into(holder.mHeroImage)

        // Set the click listener for the copyright info
        holder.mCopyrightInfo.setOnClickListener { onCopyrightClick(item) }
    }
}
