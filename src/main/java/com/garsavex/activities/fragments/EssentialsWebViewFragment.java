/*
 * Shows a chapter's essentials text in a web view and gates it behind the guide's preview
 * restriction. Chapters outside the user's guide in an unpurchased guide load the raw content
 * after storing the restriction character limit in mCutOffLength. All other chapters load
 * HTML-converted content with the footer emptied. onCreateView reads the arguments, wires the
 * full-screen overlay and may show an info dialog. While the fragment is resumed it listens on the
 * event bus, and a purchase of the current guide reruns updateContentViews.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import de.greenrobot.event.EventBus;

public class EssentialsWebViewFragment extends WebViewFragment
{
    /**
     * Argument key for the starting cut-off length; updateContentViews replaces the value with the
     * restriction manager's limit for unowned, unpurchased chapters.
     */
    public final static String CUTOFF_KEY = "cutoff_length";
    public final static String KEY_CHAPTER = "CHAPTER";

    private String mOriginalContent;
    private int mCutOffLength;
    private ServerSideChapter mServerSideChapter;

    // Preview restriction.
    private View mPreviewRestrictionOverlay;
    private View mPreviewRestrictionUpgradeButton;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // A missing content argument becomes an empty string, so the later loads never receive
        // null.
        mOriginalContent = args.getString("webview_content", "");
        mCutOffLength = args.getInt(CUTOFF_KEY);
        // The chapter is dereferenced without a null check in updateContentViews and the
        // restriction event handler, so this argument is required.
        mServerSideChapter = (ServerSideChapter) args.getSerializable(KEY_CHAPTER);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Preview restriction stuff.
        mPreviewRestrictionOverlay = findViewById(R.id.PreviewRestrictionOverlay_FullScreen);
        // The blocking listener keeps touches from reaching the web view underneath while the
        // overlay is visible.
        mPreviewRestrictionOverlay.setOnTouchListener(ViewHelper.newBlockingTouchListener());

        mPreviewRestrictionUpgradeButton =
                mPreviewRestrictionOverlay.findViewById(R.id.PreviewRestrictionOverlay_FullScreen_Upgrade);

        // This fragment's onClick handles the button and opens the purchase screen.
        mPreviewRestrictionUpgradeButton.setOnClickListener(this);

        ViewHelper.setSelectorBackgroundColor(mPreviewRestrictionUpgradeButton, getPrimaryColor());

        // Only show the preview restriction info dialog when the fragment is not recreated after a config change.
        Guide currentGuide = DataController.getInstance().getCurrentGuide();
        PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
        // Skipping recreated fragments keeps the dialog from reappearing on every rotation.
        if (currentGuide != null && !isRecreatedAfterConfigChange())
        {
            // The dialog needs restrictions loaded for this same guide, no purchase by the
            // signed-in user, and a display mode other than LOCKED.
            if (previewRestrictionManager.areGuideRestrictionsLoaded() && previewRestrictionManager.isCurrentGuide(currentGuide)
                    && !GuideManager.getInstance().getCurrentGuideList().isPurchased(currentGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())
                    && previewRestrictionManager.getRestrictedPoiDisplayMode() != RestrictedPoiDisplayMode.LOCKED)
            {
                long actionCount = GuideInternalInterstitialAdPresenter.getActionCount();

                // Show the dialog only on every third action count trigger.
                if (actionCount % GuideInternalInterstitialAdPresenter.getActionCountTrigger() == 0
                        && (actionCount / GuideInternalInterstitialAdPresenter.getActionCountTrigger()) % 3 == 0)
                {
                    showPreviewRestrictionInfoDialog(currentGuide);
                }
            }
        }

        return view;
    }

    private void showPreviewRestrictionOverlay(boolean visible)
    {
        mPreviewRestrictionOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registering here and unregistering in onPause means bus events are received only while
        // the fragment is resumed.
        EventBus.getDefault().register(this);

        updateContentViews();
    }

    @Override
    public void onPause()
    {
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    private void updateContentViews()
    {
        PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
        Guide currentGuide = DataController.getInstance().getCurrentGuide();
        // Restrictions are reloaded when none are loaded or when the loaded ones belong to a
        // different guide.
        if (!previewRestrictionManager.areGuideRestrictionsLoaded() || !previewRestrictionManager.isCurrentGuide(currentGuide))
        {
            previewRestrictionManager.loadGuideRestrictions(currentGuide);
        }

        // Check if this guide is restricted.
        boolean isRestricted = previewRestrictionManager.areGuideRestrictionsLoaded() && previewRestrictionManager.isGuideRestricted();

        // The overlay covers the content only for chapters outside the user's guide while the
        // guide is restricted.
        showPreviewRestrictionOverlay(!mServerSideChapter.isInMyGuide() && isRestricted);

        // This purchase test is separate from the restriction flag, so an unowned chapter of an
        // unpurchased guide takes the limited path even when the overlay is hidden.
        if (!mServerSideChapter.isInMyGuide() && !GuideManager.getInstance().getCurrentGuideList().isPurchased(currentGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId()))
        {
            mCutOffLength = previewRestrictionManager.getEssentialsTextCharacterLimit();
            loadWithContent(mOriginalContent, true);

        }
        else
        {
            String headerBody = stringToHtml(mOriginalContent);
            loadWithContent(headerBody, true);
            // The full-content path empties the footer container.
            getFooterContainer().removeAllViews();
        }
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        final int id = v.getId();

        if (id == R.id.PreviewRestrictionOverlay_FullScreen_Upgrade
                || id == R.id.ServerSideChapterActivity_UpgradeBtn)
        {
            // Both the overlay button and the chapter upgrade button open the purchase screen for
            // the current guide, tagged with the GUIDE_UPGRADE source.
            startActivity(PurchaseActivity.newPurchaseIntent(DataController.getInstance().getCurrentGuide(), PurchaseSource.GUIDE_UPGRADE, getActivity()));
        }
    }

    @Override
    public void onDestroyView()
    {
        // Release the preview restriction views.
        mPreviewRestrictionOverlay = null;
        mPreviewRestrictionUpgradeButton = null;

        super.onDestroyView();
    }

    // EVENT BUS
    // /////////////////////////////////////////////////////////////////////////

    public void onEventMainThread(GuideRestrictedEvent event)
    {
        Guide currentGuide = DataController.getInstance().getCurrentGuide();
        // Events for any other guide are ignored.
        if (currentGuide != null && event.getGuideId() == currentGuide.getGuideId())
        {
            showPreviewRestrictionInfoDialog(currentGuide);

            if (!mServerSideChapter.isInMyGuide())
            {
                showPreviewRestrictionOverlay(true);
            }
        }
    }

    public void onEventMainThread(ItemPurchasedEvent event)
    {
        Guide currentGuide = DataController.getInstance().getCurrentGuide();
        // Only a purchase of the current guide's product triggers a refresh, which then takes the
        // full-content path if the guide now counts as purchased.
        if (currentGuide != null && event.getInAppProductId().equals(currentGuide.getInAppProductId()))
        {
            updateContentViews();
        }
    }

    @Override
    protected float getPaddingTop()
    {
        // All four paddings use the same quarter dimension, returned as float.
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }


    @Override
    protected float getPaddingBottom()
    {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    @Override
    protected float getPaddingLeft()
    {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    @Override
    protected float getPaddingRight()
    {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }
}
