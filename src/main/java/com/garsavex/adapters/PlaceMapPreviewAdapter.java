/*
 * Drives a preview panel over a map. It fills the title, description, subtitle and colour bar
 * either for a location loaded from the guide database or for general text passed in. It fades the
 * panel in and out, and animates a button area that holds either a route button, which opens a
 * transport-type panel, or a select button. The flags mShowing, mIsShowingTransportTypes and
 * selected, plus the current location fields, are shared by the show, hide and animation methods.
 * Delayed runnables re-check window attachment before touching views. setSelected and
 * setSelectionModifiable only store flags; the select button shows them on the next showPreview.
 */
package com.garsavex.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Location;
import com.garsavex.models.Texts;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import java.sql.SQLException;

public class PlaceMapPreviewAdapter {

    /**
     * Every display path cuts descriptions to at most this many characters.
     */
    public static final int PREVIEW_DESCRIPTION_MAX_CHARS = 300;
    /**
     * Sentinel that makes showPreview(int, int) return without any change. hidePreview and
     * showGeneralPreview reset the current id to 0, not to this value.
     */
    public static final int NO_PREVIEW_LOCATION_ID = Integer.MIN_VALUE;
    private boolean mShowRoutingButton;
    private boolean mShowing;
    private boolean mIsShowingTransportTypes;
    private DistanceFormatter mDistanceFormatter;
    private int mCurrentLocationId;
    private Location mCurrentLocation;
    private Interpolator mAnimationInterpolator;

    private int mDefaultPadding;
    private Guide mGuide;
    private View mPreview;
    private View mTopShadow;
    private View mSpacingFab;
    private View mColorBar;
    private View mFabContainer;
    private View mFabRoute;
    private View mRoutingTransportTypeContainer;
    private View mPreviewRestrictionOverlay;
    /**
     * Shared rectangle filled by getGlobalVisibleRect before each button conceal. The delayed
     * runnables and hideRoutingTransportTypes read its half-width and half-height as the reveal
     * centre, so hideRoutingTransportTypes reuses the size measured by the last
     * showRoutingTransportTypes.
     */
    private Rect fabRect = new Rect();
    private int mDescriptionColorDefault;
    private int mDescriptionColorCallToAction;
    private Drawable selectedIcon, selectedDisabledIcon, addIcon;
    private ImageView mFabSelect;
    private boolean selectionMode;
    private boolean selected;
    private boolean selectionModifiable;

    private TextView mDescription;
    private TextView mTitle;
    private TextView mSubtitle;


    public PlaceMapPreviewAdapter(Guide guide, View preview, boolean selectionMode) {
        this.selectionMode = selectionMode;
        Context context = preview.getContext();
        mGuide = guide;
        mPreview = preview;
        // 16dp converted to pixels with the display density, for example 32 px at density 2.0.
        mDefaultPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mPreview.getResources().getDisplayMetrics());
        mAnimationInterpolator = new AccelerateDecelerateInterpolator();
        // A boolean resource that decides whether the button area is shown outside selection mode
        // and whether the routing methods do anything.
        mShowRoutingButton = mPreview.getResources().getBoolean(R.bool.enable_routing);
        mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
        mDescriptionColorDefault = ContextCompat.getColor(context, R.color.secondary_text_dark);
        mDescriptionColorCallToAction = ContextCompat.getColor(context, R.color.color_accent);
        selectedIcon = ContextCompat.getDrawable(context, R.drawable.ic_done_white_24dp);
        selectedDisabledIcon = ContextCompat.getDrawable(context, R.drawable.ic_done_white_24dp).mutate();
        selectedDisabledIcon.setAlpha(165); // 65% opacity without affecting reused resource
        addIcon = ContextCompat.getDrawable(context, R.drawable.ic_add_white_24dp);

        // Must run after mShowRoutingButton is read, because setupPreview uses it and
        // selectionMode to choose visibilities.
        setupPreview();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Flips the selection. Over 150 ms the button area is concealed by a circular animation
     * centred on the select button. After 200 ms the background and icon are swapped for the new
     * state and the area is revealed again. The icon here is selectedIcon or addIcon only;
     * showPreview also considers selectionModifiable.
     */
    public void toggleSelection() {
        selected = !selected;

        // The select button's on-screen size gives the reveal centre: half its width and half its
        // height.
        mFabSelect.getGlobalVisibleRect(fabRect);
        int maxRadius = mFabContainer.getWidth();
        ViewHelper
                .createCircularRevealWithFadeFallback(mFabContainer, false, fabRect.width() / 2, fabRect.height() / 2, maxRadius, 150)
                .start();

        mFabContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view may have been detached during the 200 ms delay. In that case the swap
                // and reveal are skipped.
                if (!ViewCompat.isAttachedToWindow(mFabContainer)) {
                    return;
                }

                mFabSelect.setBackgroundResource(selected ? R.drawable.selector_fab_dark_accent_secondary
                        : R.drawable.selector_fab_dark_accent);
                mFabSelect.setImageDrawable(selected ? selectedIcon : addIcon);

                ViewHelper
                        .createCircularRevealWithFadeFallback(mFabContainer, true, fabRect.width() / 2, fabRect.height() / 2, maxRadius, 150)
                        .start();
            }
        }, 200);

    }

    public void setSelectionModifiable(boolean selectionModifiable) {
        this.selectionModifiable = selectionModifiable;
    }

    private void setupPreview() {
        // The panel stays hidden until the first showPreview.
        mPreview.setVisibility(View.GONE);
        mFabContainer = mPreview.findViewById(R.id.Fab_Container);
        mTopShadow = mPreview.findViewById(R.id.MapLocationPreview_TopShadow);
        mRoutingTransportTypeContainer = mPreview.findViewById(R.id.Routing_TransportTypeContainer);
        mSpacingFab = mPreview.findViewById(R.id.Spacing_Fab);
        // In selection mode the button area is shown whether or not routing is enabled.
        // selectionMode then decides which of the route and select buttons is visible.
        mFabContainer.setVisibility(selectionMode || mShowRoutingButton ? View.VISIBLE : View.GONE);
        mSpacingFab.setVisibility(selectionMode || mShowRoutingButton ? View.VISIBLE : View.GONE);

        mTitle = (TextView) mPreview.findViewById(R.id.MapLocationPreview_Title);
        mDescription = (TextView) mPreview.findViewById(R.id.MapLocationPreview_Text);
        mSubtitle = (TextView) mPreview.findViewById(R.id.MapLocationPreview_Subtitle);
        mColorBar = mPreview.findViewById(R.id.MapLocationPreview_ColorBar);
        mPreviewRestrictionOverlay = mPreview.findViewById(R.id.PreviewRestriction_SscOverlay);
        mFabRoute = mFabContainer.findViewById(R.id.Fab_Route);
        mFabSelect = (ImageView) mFabContainer.findViewById(R.id.Fab_Select);
        mFabRoute.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        mFabSelect.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

    }

    public void hidePreview() {
        // State is cleared at once. The panel then fades over 500 ms and is set to GONE only
        // afterwards.
        mCurrentLocationId = 0;
        mShowing = false;
        mIsShowingTransportTypes = false;
        mPreview.setAlpha(0f);
        mPreview.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If showPreview ran during the fade, mShowing is true again and the panel is not
                // removed.
                if (!ViewCompat.isAttachedToWindow(mPreview) || mShowing) {
                    return;
                }
                mPreview.setVisibility(View.GONE);
            }
        }, 500);
        mPreview.animate()
                .alpha(0f)
                .setDuration(500)
                .start();
    }

    /**
     * Loads the location for the guide id and trip id, picks the description, builds the subtitle,
     * and delegates with a non-call-to-action description and a clickable container.
     * mCurrentLocationId is updated before the database lookup, so it already holds the new id if
     * the lookup throws SQLException.
     */
    public void showPreview(int locationId, int locationColor) throws SQLException {
        if (locationId == NO_PREVIEW_LOCATION_ID) {
            return;
        }

        mCurrentLocationId = locationId;
        mCurrentLocation = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).getLocationDao().findLocation(mCurrentLocationId, mGuide.getGuideId(), mGuide.getTripId());

        String previewDescription = null;
        // This LOCKED default is replaced right away by the manager's current mode.
        RestrictedPoiDisplayMode restrictionState = RestrictedPoiDisplayMode.LOCKED;

        PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();
        restrictionState = restrictionManager.getRestrictedPoiDisplayMode();
        boolean isGuideRestricted = restrictionManager.isGuideRestricted();
        // The overlay needs all three conditions: the location is restrictable, the guide is
        // restricted, and the mode is LOCKED.
        boolean showRestrictedOverlay = mCurrentLocation.isPreviewRestrictable() && restrictionManager.isGuideRestricted() && restrictionState == RestrictedPoiDisplayMode.LOCKED;


        mPreviewRestrictionOverlay.setVisibility(showRestrictedOverlay ? View.VISIBLE : View.GONE);

        Texts texts = mCurrentLocation.getTexts(mGuide.getLanguage());
        String locationName = texts.getName();
        String locationDescription = texts.getDescription();
        String locationTeaser = texts.getTeaser();

        // hide description in case of restrictions.
        if (isGuideRestricted && restrictionState != RestrictedPoiDisplayMode.LOCKED) {
            // Only non-LOCKED modes of a restricted guide empty the text here. In LOCKED mode the
            // description is still chosen below, alongside the overlay.
            previewDescription = "";
        } else if (!TextUtils.isEmpty(locationDescription)) {
            // The description is preferred over the teaser. If both are empty, the description
            // view is hidden later.
            previewDescription = locationDescription;
        } else if (!TextUtils.isEmpty(locationTeaser)) {
            previewDescription = locationTeaser;
        } else {
            previewDescription = "";
        }

        // Example: a 450-character description keeps its first 300 characters. The private
        // showPreview applies the same cut again.
        if (previewDescription.length() > PREVIEW_DESCRIPTION_MAX_CHARS) {
            previewDescription = previewDescription.substring(0, PREVIEW_DESCRIPTION_MAX_CHARS);
        }

        String categorySubname = StringUtils.capitalize(texts.getCategorySubName());
        String previewSubtitle = categorySubname;
        android.location.Location androidLocation = mCurrentLocation.getAndroidLocation();
        // A coordinate of exactly zero in either latitude or longitude gives an empty subtitle.
        // Otherwise, with a last known device location, the subtitle is the formatted distance in
        // metres, then " | ", then the capitalised category subname. Without a device location it
        // is the category subname alone.
        if (androidLocation != null && androidLocation.getLatitude() != 0 && androidLocation.getLongitude() != 0) {
            android.location.Location lastKnownLocation = LocationManager.getInstance().getLastKnownLocation();

            if (lastKnownLocation != null) {
                previewSubtitle = mDistanceFormatter.format(lastKnownLocation.distanceTo(androidLocation), DistanceUnit.METERS) + " | " + categorySubname;
            }
        } else {
            previewSubtitle = "";
        }

        showPreview(locationName, previewDescription, previewSubtitle, locationColor, false, true);
    }

    /**
     * Clears the current location, so getCurrentLocation returns null and getCurrentLocationId
     * returns 0. In the delegated call, the teaser fills the description line and the description
     * argument fills the subtitle line.
     */
    public void showGeneralPreview(String title, String teaser, String description, int color, boolean descriptionCallToAction) {
        mCurrentLocation = null;
        mCurrentLocationId = 0;
        mPreviewRestrictionOverlay.setVisibility(View.GONE);
        showPreview(title, teaser, description, color, descriptionCallToAction, true);
    }

    /**
     * The fade-in runs only when the panel is not already showing, so repeated calls just replace
     * the content. Each call also closes the transport-type panel without animation and resets the
     * alpha of the shadow and the button area.
     */
    private void showPreview(String locationName, String previewDescription, String previewSubtitle, int locationColor, boolean descriptionCallToAction, boolean previewClickable) {
        if (!mShowing) {
            mPreview.setVisibility(View.VISIBLE);
            mPreview.setAlpha(0f);
            mPreview.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .start();
            mShowing = true;
        }


        mTopShadow.setAlpha(1f);
        mFabContainer.setAlpha(1f);
        // Outside routing, the button area keeps the visibility chosen in setupPreview.
        if (mShowRoutingButton) {
            mFabContainer.setVisibility(View.VISIBLE);
            mSpacingFab.setVisibility(View.VISIBLE);
        }
        mRoutingTransportTypeContainer.setVisibility(View.GONE);
        mIsShowingTransportTypes = false;

        // Set visible even when already showing, so the panel is visible whatever state an earlier
        // hide left it in.
        mPreview.setVisibility(View.VISIBLE);

        View previewLocationContainer = mPreview.findViewById(R.id.MapLocationPreview_LocationContainer);
        previewLocationContainer.setClickable(previewClickable);

        // Also set here, so the flag holds when the fade-in branch was skipped.
        mShowing = true;

        mTitle.setText(locationName);

        // Null counts as empty, and an empty description hides its view instead of showing a blank
        // line.
        if (previewDescription == null) {
            previewDescription = "";
        } else if (previewDescription.length() > PREVIEW_DESCRIPTION_MAX_CHARS) {
            previewDescription = previewDescription.substring(0, PREVIEW_DESCRIPTION_MAX_CHARS);
        }

        if (TextUtils.isEmpty(previewDescription)) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setText(previewDescription);
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setTextColor(descriptionCallToAction ? mDescriptionColorCallToAction : mDescriptionColorDefault);
        }

        mColorBar.setBackgroundColor(locationColor);

        mSubtitle.setText(previewSubtitle);
        mSubtitle.setVisibility(TextUtils.isEmpty(previewSubtitle) ? View.GONE : View.VISIBLE);


        // FAB SELECT
        mFabSelect.setBackgroundResource(selected ? R.drawable.selector_fab_dark_accent_secondary
                        : R.drawable.selector_fab_dark_accent);

        // Selected and modifiable shows selectedIcon. Selected but locked shows the translucent
        // selectedDisabledIcon. Not selected shows addIcon.
        mFabSelect.setImageDrawable(selected ? selectionModifiable
                                // Selected and modifiable
                                ? selectedIcon
                                // Selected but locked
                                : selectedDisabledIcon
                        // Not selected
                        : addIcon);

        // The button is disabled whenever the selection cannot be changed, whether it is selected
        // or not.
        mFabSelect.setEnabled(selectionModifiable);
    }

    /**
     * Replaces the texts and colour in place, without touching panel visibility, animations or the
     * buttons. The description always uses the default colour.
     */
    public void updateText(int locationColor, String locationName, String previewDescription, String previewSubtitle) {
        mTitle.setText(locationName);


        if (previewDescription == null) {
            previewDescription = "";
        } else if (previewDescription.length() > PREVIEW_DESCRIPTION_MAX_CHARS) {
            previewDescription = previewDescription.substring(0, PREVIEW_DESCRIPTION_MAX_CHARS);
        }

        if (TextUtils.isEmpty(previewDescription)) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setText(previewDescription);
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setTextColor(mDescriptionColorDefault);
        }

        mColorBar.setBackgroundColor(locationColor);

        mSubtitle.setText(previewSubtitle);
        mSubtitle.setVisibility(TextUtils.isEmpty(previewSubtitle) ? View.GONE : View.VISIBLE);
    }

    /**
     * Logs and returns when routing is disabled. Otherwise it conceals the button area over 300
     * ms, centred on the route button, and drops the top shadow. After 300 ms it reveals the
     * transport-type panel from the bottom edge, growing to the preview's width.
     */
    public void showRoutingTransportTypes() {
        if (!mShowRoutingButton) {
            TwLog.w(getClass(), "Routing is disabled in the config!");
            return;
        }
        mIsShowingTransportTypes = true;
        mFabRoute.getGlobalVisibleRect(fabRect);
        int maxRadius = mFabContainer.getWidth();
        ViewHelper
                .createCircularRevealWithFadeFallback(mFabContainer, false, fabRect.width() / 2, fabRect.height() / 2, maxRadius, 300)
                .start();

        mTopShadow.setAlpha(0);
        mFabContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ViewCompat.isAttachedToWindow(mRoutingTransportTypeContainer)) {
                    return;
                }
                int startRadius = fabRect.width() / 2;
                // The reveal's x is the button area's left offset plus half the route button's
                // width. Example: a 1080 px preview, a 200 px button area and a 112 px button give
                // 880 + 56 = 936.
                int offsetX = mPreview.getWidth() - mFabContainer.getWidth();
                ViewHelper
                        .createCircularRevealWithFadeFallback(mRoutingTransportTypeContainer, true, startRadius + offsetX, mRoutingTransportTypeContainer.getHeight(), mPreview.getWidth(), 300)
                        .start();
                mTopShadow.animate()
                        .setInterpolator(mAnimationInterpolator)
                        .alpha(1f)
                        .setDuration(300)
                        .start();
                mSpacingFab.setVisibility(View.GONE);
            }
        }, 300);
    }

    public void hideRoutingTransportTypes() {
        if (!mShowRoutingButton) {
            TwLog.w(getClass(), "Routing is disabled in the config!");
            return;
        }

        mIsShowingTransportTypes = false;
        int maxRadius = mFabContainer.getWidth();
        // Conceals the transport-type panel toward the same point used to open it, and fades the
        // shadow out. After 300 ms it fades the shadow back in, restores the spacing view and
        // reveals the button area again.
        ViewHelper
                .createCircularRevealWithFadeFallback(mRoutingTransportTypeContainer, false, mPreview.getWidth() - mFabContainer.getWidth() + (fabRect.width() / 2), mRoutingTransportTypeContainer.getHeight(), mPreview.getWidth(), 300)
                .start();

        mTopShadow.setAlpha(1f);
        mTopShadow.animate()
                .setInterpolator(mAnimationInterpolator)
                .alpha(0)
                .setDuration(300)
                .start();
        mFabContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ViewCompat.isAttachedToWindow(mFabContainer)) {
                    return;
                }
                mTopShadow.animate()
                        .setInterpolator(mAnimationInterpolator)
                        .alpha(1f)
                        .setDuration(300)
                        .start();
                mSpacingFab.setVisibility(View.VISIBLE);
                ViewHelper
                        .createCircularRevealWithFadeFallback(mFabContainer, true, fabRect.width() / 2, fabRect.height() / 2, maxRadius, 300)
                        .start();
            }
        }, 300);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public boolean isShowingTransportTypes() {
        return mIsShowingTransportTypes;
    }

    /**
     * 0 after hidePreview or showGeneralPreview. Otherwise it is the last id passed to
     * showPreview(int, int).
     */
    public int getCurrentLocationId() {
        return mCurrentLocationId;
    }

    /**
     * Null before any location preview and after showGeneralPreview.
     */
    public Location getCurrentLocation() {
        return mCurrentLocation;
    }
}
