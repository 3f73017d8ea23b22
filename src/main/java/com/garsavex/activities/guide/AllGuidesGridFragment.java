/*
 * Shows the user's guides as a grid, with package notification cards first and, when both groups
 * exist, section headers over "my" and "other" guides. The list is rebuilt from GuideManager's
 * current guide list whenever a GuideListUpdatedEvent arrives. A PackageListUpdatedEvent swaps
 * only the notification cards in the adapter, and mPackageNotifications keeps the latest set so
 * later rebuilds prepend it again. EventBus registration is tied to the view's life: it starts in
 * onCreateView and ends in onDestroyView. A child banner fragment reports when it shows or hides,
 * and the grid's bottom padding follows its height. Pull-to-refresh starts an async sync; the
 * refresh spinner stops when a RefreshAndSyncAllGuidesFinishedEvent arrives.
 */
package com.garsavex.activities.guide;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.fragments.EventBasedDiscountBannerFragment;
import com.garsavex.activities.phrasebook.PhrasebookIntroActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideListUpdatedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageList;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class AllGuidesGridFragment extends AbstractGuideGridFragment implements EventBasedDiscountBannerFragment.EventBasedDiscountBannerListener {

    /**
     * Notification cards built from the most recent package list. getGuides prepends them on every
     * rebuild, and the PackageListUpdatedEvent handler swaps them in place.
     */
    private List<PackageNotificationCardModel> mPackageNotifications;

    /**
     * Empty marker event, posted to the default EventBus once guide loading completes.
     */
    public static class GuidesLoadedEvent {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Starting from an empty list lets getGuides read its size before any package event has
        // arrived. The list is only ever replaced, never mutated.
        mPackageNotifications = Collections.emptyList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // The banner is attached after the base view exists, because its container id lives inside
        // that view.
        initializeEventBasedDiscountBannerFragment();

        EventBus eventBus = EventBus.getDefault();
        // The isRegistered check keeps the fragment registered once, even when the view is created
        // again.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // A fresh server fetch happens only on first creation. A recreated fragment relies on the
        // guide list GuideManager already holds and on later events.
        if (savedInstanceState == null) {
            GuideManager.getInstance().refreshServerListedGuidesAsync(UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
        }

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here, paired with onCreateView, stops event handlers from running against
        // a destroyed view.
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.tab_title_guides);
    }

    @Override
    public View getMainScrollableView() {
        return getRecyclerView();
    }

    private EventBasedDiscountBannerFragment initializeEventBasedDiscountBannerFragment() {
        final String fragmentTag = EventBasedDiscountBannerFragment.class.getSimpleName();
        // Looking the banner up by its class-name tag reuses any banner fragment the child manager
        // already holds, so a second copy is never added.
        EventBasedDiscountBannerFragment frag = (EventBasedDiscountBannerFragment) getChildFragmentManager().findFragmentByTag(fragmentTag);
        if (frag == null) {
            frag = new EventBasedDiscountBannerFragment();
            frag.setEventBasedDiscountBannerListener(this);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.GuideGridFragment_EventBasedDiscountBannerContainer, frag, fragmentTag);
            transaction.commit();
            // Running the commit at once makes the banner attached when this method returns,
            // instead of after a later frame.
            getChildFragmentManager().executePendingTransactions();
        } else {
            // A banner found by tag gets this fragment set as its listener again, because the
            // fragment instance that registered before may no longer exist.
            frag.setEventBasedDiscountBannerListener(this);
        }
        return frag;
    }

    @Override
    protected List<GuideGridCardModel> onLoadGuides(boolean forceRefresh) {
        // forceRefresh is ignored; the cards are always rebuilt from GuideManager's current list.
        return getGuides();
    }

    @Override
    public void onItemPrimaryAction(int adapterPosition) {
        super.onItemPrimaryAction(adapterPosition);

        GuideGridCardModel guideGridCardModel = getAdapter().getItem(adapterPosition);
        // Only notification cards get extra handling here; other cards get only the base class
        // behavior.
        if (!(guideGridCardModel instanceof PackageNotificationCardModel)) {
            return;
        }

        final PackageNotificationCardModel packageNotificationCardModel = (PackageNotificationCardModel) guideGridCardModel;
        final PackageDataModel packageDataModel = packageNotificationCardModel.getPackageDataModel();

        final long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
        final long linkedUserId = packageDataModel.getLinkedUserId();

        // The prompt opens only when the signed-in id is 0, the package's linked id is not -1, and
        // the two ids differ.
        if (linkedUserId != -1L && signedInUserId == 0L && signedInUserId != linkedUserId) {
            // This package purchase is linked to someone else's account
            // prompt the user about this, and give them the option to either log in, or go to purchase
            ActivityHelper.lockOrientation(getActivity());
            getDialogManager()
                    .showPromptUser(
                            packageDataModel.getName(),
                            getString(
                                    R.string.sync_purchase_linked_to_others_message,
                                    "\n\n" + StringUtils.join(packageDataModel.getLinkedUserEmails(), '\n')
                            ),
                            null,
                            getString(R.string.signed_out_account_fragment_action_sign_in),
                            getString(R.string.dialog_no_thanks),
                            null
                    )
                    .setOnClickListener(
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive button opens the account intro. Any other
                                    // button leads to purchase, but not in a single-guide app, and
                                    // only when the package has a deal.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        startActivity(AccountActivity.newIntroIntent(getActivity()));
                                    } else if (!SingleGuideAppUtils.isSingleGuideApp(getActivity())) {
                                        PackageDeal packageDeal = packageDataModel.getPackageDeal();
                                        if (packageDeal != null) {
                                            startActivity(PurchaseActivity.newPurchaseIntent(packageDeal, PurchaseSource.PACKAGE_PURCHASE, getActivity()));
                                        }
                                    }
                                }
                            }
                    )
                    .setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ActivityHelper.unlockOrientation(getActivity());
                                }
                            }
                    )
            ;
        } else if (packageDataModel.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id)) {
            PhrasebookIntroActivity.show(getActivity());
        }
    }

    @Override
    protected ScreenView getScreenView() {
        return StaticScreenView.GUIDES;
    }

    @Override
    protected List<GuideGridCardModel> getGuides() {
        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();

        // With no guide list yet, the grid is empty. No notification cards are shown either, even
        // if some are stored.
        if (guideList == null) {
            return Collections.emptyList();
        }

        getAdapter().setCurrentUserId(guideList.getUserId());

        List<GuideDataModel> guideDataModels = new ArrayList<>();
        List<GuideDataModel> myGuides = guideList.getImmutableMyGuidesList();
        List<GuideDataModel> otherGuides = guideList.getImmutableOtherGuidesList();
        int packageNotificationsSize = mPackageNotifications.size();
        int myGuidesSize = myGuides.size();
        int otherGuidesSize = otherGuides.size();
        int size = myGuidesSize + otherGuidesSize;

        guideDataModels.addAll(myGuides);
        guideDataModels.addAll(otherGuides);

        // Example: 2 my guides, 3 other guides and 1 notification need 2 + 3 + 1 + 2 headers = 8
        // slots.
        List<GuideGridCardModel> guideModels = new ArrayList<>(size + packageNotificationsSize + 2); // Give space for 2 section headers
        for (int i = 0; i < size; i++) {
            GuideDataModel dataModel = guideDataModels.get(i);
            guideModels.add(new GuideCardModel(dataModel));
        }

        // Headers are added only when both groups are non-empty. The "other" header goes in at
        // index myGuidesSize first, before anything is inserted at 0, so that index still points
        // at the first other guide. Example with 2 and 3 guides: [G1, G2, H_other, O1, O2, O3],
        // then [H_my, G1, G2, H_other, O1, O2, O3].
        if (myGuidesSize > 0 && otherGuidesSize > 0) {
            guideModels.add(myGuidesSize, new SectionHeaderCardModel(getString(R.string.guide_list_section_header_other_guides)));
            guideModels.add(0, new SectionHeaderCardModel(
                    getString(
                            SingleGuideAppUtils.isSingleGuideApp(getActivity()) && myGuidesSize == 1 ? R.string.guide_list_section_header_my_guide : R.string.guide_list_section_header_my_guides
                    )
            ));
        }

        // Going backwards while inserting at index 0 leaves the notifications in their original
        // order at the top. Example: [N1, N2] is built as [N2, ...] and then [N1, N2, ...].
        for (int i = packageNotificationsSize - 1; i >= 0; i--) {
            guideModels.add(0, mPackageNotifications.get(i));
        }

        return guideModels;
    }

    @Override
    public void onRefresh() {
        AnalyticsManager.getInstance().logGuidesPulledToRefresh();
        // Without a connection the spinner is turned off at once and no sync task starts.
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            setRefreshing(false);
            return;
        }

        setRefreshing(true);
        // The spinner is turned off later, by the RefreshAndSyncAllGuidesFinishedEvent handler.
        Asyncer.doAsync(new RefreshAndSyncAllGuidesListTask(UserAccountManager.getInstance().getSignedInUserId(), getLanguage()));
    }

    @Override
    protected void onGuideLoadingComplete() {
        EventBus.getDefault().post(new GuidesLoadedEvent());
    }

    @Override
    public void onDiscountBannerShown(final View bannerView) {
        // The view is checked here and again inside the runnable, because it can be destroyed
        // during the 500 ms delay.
        if (isViewDestroyed()) {
            return;
        }
        mContentView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        final RecyclerView recyclerView = getRecyclerView();
                        if (!isViewDestroyed() && recyclerView != null && bannerView != null) {
                            // The bottom padding is set to the banner's measured height, so the
                            // last cards can scroll clear of it. Example: a 150 px banner gives
                            // 150 px of bottom padding.
                            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), bannerView.getMeasuredHeight());
                        }
                    }
                },
                500L
        );
    }

    @Override
    public void onDiscountBannerHidden(View bannerView) {
        if (isViewDestroyed()) {
            return;
        }
        mContentView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        final RecyclerView recyclerView = getRecyclerView();
                        if (!isViewDestroyed() && recyclerView != null) {
                            // Once the banner is hidden, the bottom padding goes back to 0 and the
                            // other three sides keep their values.
                            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), 0);
                        }
                    }
                },
                500L
        );
    }

    /**
     * Called on the main thread by EventBus. Before the first load finishes, this runs the normal
     * loading path. After it, the card list is rebuilt directly.
     */
    public void onEventMainThread(GuideListUpdatedEvent event) {
        if (!isInitialLoadingCompleted()) {
            startGuidesLoading();
        } else {
            setGuides(getGuides());
            final RecyclerView recyclerView = getRecyclerView();
            getRecyclerView().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The list is scrolled to the top only while the tab is not visible,
                            // so the user's scroll position is kept while they are looking at it.
                            if (!isViewDestroyed() && !isVisibleToUser()) {
                                // Scroll up if we're not in focus
                                recyclerView.smoothScrollToPosition(0);
                            }
                        }
                    }
            );
        }
    }

    public void onEventMainThread(PackageListUpdatedEvent event) {
        PackageList packageList = event.getPackageList();
        List<PackageDataModel> packageDataModels = packageList.getPackages();
        List<PackageNotificationCardModel> packageNotificationCardModels = new ArrayList<>();
        for (PackageDataModel packageDataModel : packageDataModels) {
            // Only packages with a non-empty notification text get a card.
            if (!TextUtils.isEmpty(packageDataModel.getNotification())) {
                PackageNotificationCardModel packageNotificationCardModel = new PackageNotificationCardModel(packageDataModel);
                packageNotificationCardModels.add(packageNotificationCardModel);
            }
        }
        mPackageNotifications = packageNotificationCardModels;

        GuideGridCardModelAdapter adapter = getAdapter();
        List<GuideGridCardModel> dataSource = adapter.getDataSource();

        // The ListIterator removes the old notification cards from the adapter's list in place
        // without breaking the loop, and leaves the guide and header cards where they are.
        ListIterator<GuideGridCardModel> iterator = dataSource.listIterator();
        while (iterator.hasNext()) {
            GuideGridCardModel guideGridCardModel = iterator.next();
            if (guideGridCardModel instanceof PackageNotificationCardModel) {
                iterator.remove();
            }
        }

        // The new cards are prepended in reverse, so they keep the package list's order.
        for (int i = mPackageNotifications.size() - 1; i >= 0; i--) {
            dataSource.add(0, mPackageNotifications.get(i));
        }

        adapter.setCurrentUserId(packageList.getUserId());
        // notifyDataSetChanged is needed because the adapter's data source was edited directly
        // rather than through setGuides.
        adapter.notifyDataSetChanged();

        if (isInitialLoadingCompleted()) {
            final RecyclerView recyclerView = getRecyclerView();
            getRecyclerView().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewDestroyed() && !isVisibleToUser()) {
                                // Scroll up if we're not in focus
                                recyclerView.smoothScrollToPosition(0);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Ends the pull-to-refresh started in onRefresh.
     */
    public synchronized void onEventMainThread(RefreshAndSyncAllGuidesFinishedEvent event) {
        setRefreshing(false);
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldNetworkStatus, NetworkManagerInterface.Status newNetworkStatus) {
        super.onNetworkStatusChanged(oldNetworkStatus, newNetworkStatus);
        // If the first load never finished, for example because the device was offline, the server
        // fetch is retried when the connection comes back.
        if (newNetworkStatus == NetworkManagerInterface.Status.CONNECTED && !isViewDestroyed() && !isInitialLoadingCompleted()) {
            GuideManager.getInstance().refreshServerListedGuidesAsync(UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
        }
    }

    @Override
    protected boolean supportsSwipeRefresh() {
        return true;
    }
}
