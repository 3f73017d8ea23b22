/*
 * A base fragment that shows guides as cards in a RecyclerView grid and sends a tap on a card to a
 * purchase, sign-in, download or open flow, depending on who owns the guide and any unlimited
 * package. On each start, a background AsyncTask calls the subclass hook onLoadGuides. Its pre and
 * post steps switch the layout between a loading indicator, the grid and an empty message.
 * Subclasses may also push a list through setGuides. The fragment is registered on the EventBus
 * from onCreateView until onDestroyView, so download and single-guide-app update events reach its
 * main-thread handlers only while its views exist.
 */
package com.garsavex.activities.guide;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.activities.purchase.PurchasePresenter;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.background.tasks.DeleteGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.AcquireGuideFailedEvent;
import com.garsavex.guide.AcquireGuideSuccessfulEvent;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.GetImageInfoRequest;
import com.garsavex.network.api.GetImageInfoResponse;
import com.garsavex.singleguideapp.SingleGuideAppGuideUpdatedEvent;
import com.garsavex.singleguideapp.SingleGuideAppUtils;
import com.garsavex.view.GridSpacingItemDecoration;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Acts as the adapter's tap and popup-menu listener and as the swipe-refresh listener; the refresh
 * callback does nothing unless a subclass overrides it.
 */
public abstract class AbstractGuideGridFragment extends AbstractFragment implements
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener, SwipeRefreshLayout.OnRefreshListener, BaseRecyclerViewAdapter.OnItemPopupMenuListener {

    private SwipeRefreshLayout  mSwipeRefreshLayout;
    private RecyclerView        mRecyclerView;
    private GuideGridCardModelAdapter mAdapter;
    /**
     * Backing list handed to the adapter; the load task replaces it with a new list, while
     * setGuides clears and refills the existing instance so the adapter's reference stays valid.
     */
    private List<GuideGridCardModel> mGuides;

    /**
     * At most one load runs at a time; the task is cancelled and dropped in onDestroyView so a
     * late result cannot touch views that were released.
     */
    private LoadGuidesTask mLoadGuidesTask;
    private View mLoadingIndicator;
    private TextView mEmptyMessage;
    /**
     * Built from the host activity cast to AbstractFragmentActivity, so the host must be one; it
     * preloads interstitials and starts freemium downloads.
     */
    private PurchasePresenter mPurchasePresenter;

    /**
     * Volatile because doInBackground reads it on a pool thread while the main thread writes it.
     * It starts false and the shown code only ever sets it to true, after the first load or
     * setGuides call.
     */
    private volatile boolean mInitialLoadingCompleted;

    /**
     * Text shown when the adapter has no items; subclasses override it, and the default is empty.
     */
    protected String onGetEmptyMessage() {
        return "";
    }

    /**
     * Default has no title; subclasses that need one override this.
     */
    public String getTitle(final Resources resources) {
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate rather than onCreateView, so the adapter and its data outlive a
        // destroyed and recreated view.
        mAdapter = new GuideGridCardModelAdapter(getActivity());
        mAdapter.setOnItemPrimaryActionListener(this);
        mAdapter.setOnItemPopupMenuListener(this);

        mPurchasePresenter = new PurchasePresenter((AbstractFragmentActivity) getActivity());
        // Also called again in every onStart.
        mPurchasePresenter.loadInterstitial();
    }

    @Override
    public void onRefresh() {
        //Override in subclass to implement pull-to-refresh.
    }

    /**
     * Read once in onCreateView to enable or disable the swipe gesture; false by default.
     */
    protected boolean supportsSwipeRefresh() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Runs before the lookups below, which search the content view that is returned as
        // mContentView at the end.
        super.onCreateView(inflater, container, savedInstanceState);

        mRecyclerView = (RecyclerView) findViewById(R.id.GuideGridFragment_RecyclerView);
        mRecyclerView.setHasFixedSize(true);

        final int gridColumnCount = getResources().getInteger(R.integer.full_width_grid_column_count);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), gridColumnCount);
        // Lets the adapter decide how many of the gridColumnCount spans each item takes, so some
        // cards can be wider than one column.
        gridLayoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(gridColumnCount));

        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(gridColumnCount,
                getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider),
                false));

        mLoadingIndicator = findViewById(R.id.GuideGridFragment_LoadingIndicator);

        mEmptyMessage = (TextView) findViewById(R.id.GuideGridFragment_EmptyMessage);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.GuideGridFragment_SwipeRefreshLayout);

        //set styleSwipeRefreshLayout
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, when the progress circle has a measured
                // diameter; by then the fragment may be detached, hence the check. For example, a
                // 112px app bar, a 40px circle and a density of 2 give a start offset of 72 and an
                // end offset of 112 + 72 = 184.
                if (isAdded() && !isViewDestroyed()) {
                    final int appBarHeight = getResources().getDimensionPixelSize(R.dimen.app_bar_height_double);
                    mSwipeRefreshLayout.setProgressViewOffset(false,
                            appBarHeight - mSwipeRefreshLayout.getProgressCircleDiameter(),
                            (int) (appBarHeight + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics())));
                }
            }
        });

        //set color
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.color_accent));
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh stays off unless the subclass opts in through supportsSwipeRefresh.
        mSwipeRefreshLayout.setEnabled(supportsSwipeRefresh());

        mEmptyMessage.setVisibility(View.GONE);

        // When the view is recreated after a finished load, the kept data is shown at once instead
        // of an empty layout; onStart will still start a fresh load.
        if (mInitialLoadingCompleted) {
            setupViewsPostLoading();
        }

        EventBus eventBus = EventBus.getDefault();
        // EventBus rejects registering the same subscriber twice, so the check keeps a repeated
        // onCreateView from failing.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        if (mLoadGuidesTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so views nulled just below are never
            // updated by a stale load.
            mLoadGuidesTask.cancel(true);
        }
        mLoadGuidesTask = null;

        // Nulling these makes the guards in setupViewsPreLoading and setupViewsPostLoading return
        // early once the view is gone.
        mRecyclerView = null;
        mSwipeRefreshLayout = null;

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guides are reloaded on every start, not only the first time, so changes made on other
        // screens show up.
        startGuidesLoading();

        mPurchasePresenter.loadInterstitial();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.guide_grid_fragment;
    }

    @Override
    public View getMainScrollableView() {
        return mRecyclerView;
    }

    protected abstract ScreenView getScreenView();

    /**
     * Hides the grid and empty message and shows the loading indicator; it runs in the task's
     * onPreExecute on the main thread.
     */
    private void setupViewsPreLoading() {
        if (mRecyclerView == null || mLoadingIndicator == null) {
            //Fragment is no longer in the foreground, no point in updating views.
            return;
        }

        mRecyclerView.setVisibility(View.GONE);
        mEmptyMessage.setVisibility(View.GONE);
        mLoadingIndicator.setVisibility(View.VISIBLE);
    }

    private void setupViewsPostLoading() {
        if (mRecyclerView == null || mLoadingIndicator == null || mEmptyMessage == null) {
            //Fragment is no longer in the foreground, no point in updating views.
            return;
        }

        // Attaches the adapter lazily on the first post-load pass; the identity check avoids
        // resetting it, which would drop the recycled views and the scroll position.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }

        // The signed-in user can change between loads, so the adapter gets the current id before
        // the cards are redrawn.
        mAdapter.setCurrentUserId(UserAccountManager.getInstance().getSignedInUserId());
        if (mAdapter.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyMessage.setText(onGetEmptyMessage());
            mEmptyMessage.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyMessage.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }

        mLoadingIndicator.setVisibility(View.GONE);
    }

    //-----------------------------------------------------
    //Gridview Adapter Callbacks
    //-----------------------------------------------------

    @Override
    public void onItemPrimaryAction(final int position) {
        // The ids below use -1 for "not linked to any user" and 0 for "owned by all". The branches
        // are checked in order: the purchase screen first, then the dialog naming the owner, then
        // the delete, open or download handling. A card with no data model is ignored.
        final GuideDataModel guide = mAdapter.getItem(position).getGuideDataModel();
        if (guide == null) {
            return;
        }

        final TransientGuide transientGuide = guide.getTransientGuide();
        final long linkedUserId = guide.getLinkedUserId();
        final long currentUserId = UserAccountManager.getInstance().getSignedInUserId();
        final GuideManager guideManager = GuideManager.getInstance();

        final int unlimitedPackageCouponId = getResources().getInteger(R.integer.unlimited_package_coupon_id);
        final PackageDataModel unlimitedPackage = guideManager.getCurrentPackageList().getPackageDataModel(unlimitedPackageCouponId);
        // The unlimited package is found through the coupon id in resources; when it is absent,
        // its owner id becomes -1, the same as an unsynced package.
        final long unlimitedPackageOwnerId = (unlimitedPackage != null ? unlimitedPackage.getLinkedUserId() : -1);

        // Picks a non-blank email linked to the unlimited package so the dialog below can name the
        // package owner; it stays null when there is no package.
        final String unlimitedPackageOwnerEmail = (unlimitedPackage != null ? CollectionUtils.find(unlimitedPackage.getLinkedUserEmails(), new Predicate<String>() {
            @Override
            public boolean apply(final String email) {
                return !email.trim().isEmpty();
            }
        }) : null);

        final UserSharedPreferences userPreferences = UserSharedPreferences.get();
        final File preferredStorageDir = new File(userPreferences.getUserPreferredStoragePath());

        // Example: guide linked -1 and package owner -1 leads to purchase; guide linked -1,
        // current user 5 and package owner 5 also leads to purchase.
        if (linkedUserId == -1 && (unlimitedPackageOwnerId == -1 || currentUserId == unlimitedPackageOwnerId)) {
            //Treat: Guide is not synced to any user.
            //                 AND (unlimited package is not synced to server OR unlimited package is synced to the current user)

            startActivity(PurchaseActivity.newPurchaseIntent(guide.getTransientGuide(), PurchaseSource.GUIDE_PURCHASE, getActivity()));
        } else if ((linkedUserId != currentUserId && linkedUserId != 0) || //Treat: The guide belongs to another user (or is owned by all => "0")
                (linkedUserId != currentUserId && unlimitedPackageOwnerId != currentUserId && unlimitedPackageOwnerId != 0 && unlimitedPackageOwnerId != -1)) //Treat: The guide does not belong to the current user. Also, there is an unlimited package involved which also does not belong to the current user (or is owned by all => "0")
        {
            // Example of reaching here: guide linked 7 and current user 5; or guide linked -1,
            // current user 5 and package owner 9. A guide linked 0 with package owner 0 falls
            // through to the final branch instead.
            final String linkedUserEmails;
            if (unlimitedPackageOwnerEmail != null) {
                linkedUserEmails = unlimitedPackageOwnerEmail;
            } else {
                linkedUserEmails = StringUtils.join(guide.getLinkedUserEmails(), '\n');
            }

            //the user (even if not signed in currently) is trying to re-download the guide
            getDialogManager().showPromptUser(guide.getName(),
                    getString(R.string.sync_guide_linked_to_others_message, "\n\n" + linkedUserEmails),
                    null,
                    getString(R.string.signed_out_account_fragment_action_sign_in),
                    getString(R.string.dialog_no_thanks),
                    null)
                    .setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Any button other than sign-in, including "no thanks", still opens
                            // the purchase screen when a transient guide exists.
                            if (which == DialogInterface.BUTTON_POSITIVE) { //sign in
                                startActivity(AccountActivity.newIntroIntent(getActivity()));
                            } else { //cancel
                                final TransientGuide guideToPurchase = guide.getTransientGuide();
                                if (guideToPurchase != null) {
                                    startActivity(PurchaseActivity.newPurchaseIntent(guideToPurchase, PurchaseSource.GUIDE_PURCHASE, getActivity()));
                                }
                            }
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityHelper.unlockOrientation(getActivity());
                        }
                    });
        } else {
            // A deleted guide goes back through the purchase screen, which handles downloading it
            // again.
            if (guide.isDeleted()) {
                //Download guide
                startActivity(PurchaseActivity.newPurchaseIntent(guide.getTransientGuide(), PurchaseSource.GUIDE_PURCHASE, getActivity()));
            } else {
                //Open guide...
                if (guide.isDownloaded()) {

                    // Uses the transient guide when there is one, otherwise builds one from the
                    // data model so GuideStartActivity always gets a Guide.
                    final Guide guideToOpen = (transientGuide != null ? transientGuide : TransientGuide.fromGuideDataModel(guide));
                    openGuide(guideToOpen);

                } else { //Initiate a download
                    // With no transient guide, tapping a guide that is not downloaded does
                    // nothing.
                    if (guide.getTransientGuide() != null) {
                        //Storage path is only checked for guides of the current user that have value.
                        final boolean enableStoragePathCheck = (linkedUserId == currentUserId &&
                                guide.isValue());

                        //Check if the storage directory is accessible
                        if (!enableStoragePathCheck || (preferredStorageDir.exists() && preferredStorageDir.canRead() && preferredStorageDir.canWrite())) {
                            //initiate a download
                            startActivity(PurchaseActivity.newPurchaseIntent(guide.getTransientGuide(), PurchaseSource.GUIDE_PURCHASE, getActivity()));
                        } else {
                            //External storage preferred, but currently not accessible
                            //(prompt user to check external storage)
                            ActivityHelper.lockOrientation(getActivity());
                            // Three choices: the positive button switches storage to internal and
                            // continues the download, the neutral button restarts the app, and
                            // cancel only closes the dialog. Orientation is locked while the
                            // dialog is shown and unlocked when it is dismissed.
                            getDialogManager().showPromptUser(null,
                                    getString(R.string.setting_external_storage_inaccessible_warning),
                                    null,
                                    getString(R.string.coverflow_download),
                                    getString(R.string.dialog_cancel),
                                    getString(R.string.common_restart_app))
                                    .setOnClickListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) { //switch to internal
                                                userPreferences.setUserPreferredStoragePath(StorageManager.getInstance().getInternalFilesDir().getAbsolutePath());
                                                DBHelperFactory.removeHelpers(); //remove the helpers for the external directory
                                                startActivity(PurchaseActivity.newPurchaseIntent(guide.getTransientGuide(),
                                                        PurchaseSource.GUIDE_PURCHASE,
                                                        getActivity()));
                                            } else if (which == DialogInterface.BUTTON_NEUTRAL) { //restart app
                                                final Intent intent = new Intent(getActivity(), Main.class);
                                                // These flags clear the existing task, so Main
                                                // starts in a fresh task with no back stack and no
                                                // transition animation.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                getActivity().startActivity(intent);
                                            }
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(final DialogInterface dialog) {
                                            ActivityHelper.unlockOrientation(getActivity());
                                        }
                                    });
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks loading as done before anything else, so a view created later shows this data through
     * onCreateView even when the fragment is not yet added.
     */
    public void setGuides(final List<? extends GuideGridCardModel> guides) {
        setInitialLoadingCompleted(true);

        if (mGuides == null) {
            mGuides = new ArrayList<>(guides);
        } else {
            mGuides.clear();
            mGuides.addAll(guides);
        }

        // While detached, only the data is kept; the views are updated on the next onCreateView.
        if (!isAdded()) {
            return;
        }
        // The data source is replaced only when the adapter does not already hold this list
        // instance.
        if (mAdapter != null && mGuides != mAdapter.getDataSource()) {
            mAdapter.setDataSource(mGuides);
        }
        setupViewsPostLoading();
    }

    protected boolean isInitialLoadingCompleted() {
        return mInitialLoadingCompleted;
    }

    protected final RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    protected final GuideGridCardModelAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Read-only view of the loaded cards, or an empty list before any load.
     */
    protected List<GuideGridCardModel> getGuides() {
        return (mGuides == null ? Collections.<GuideGridCardModel>emptyList() : Collections.unmodifiableList(mGuides));
    }

    protected void startGuidesLoading() {
        // A PENDING or RUNNING task is left alone, so repeated onStart calls do not stack loads.
        if (mLoadGuidesTask == null || mLoadGuidesTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoadGuidesTask = new LoadGuidesTask();
            // Runs on the thread pool rather than the default serial executor, so it does not wait
            // behind other AsyncTasks.
            mLoadGuidesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Hook called on the main thread after the views reflect a finished load.
     */
    protected void onGuideLoadingComplete() {
    }

    /**
     * Called on a background thread, so overrides must not touch views. The flag is true only for
     * the first load; the default returns an empty list, which shows the empty message.
     */
    protected List<GuideGridCardModel> onLoadGuides(boolean initialLaunch) {
        return new ArrayList<>();
    }

    /**
     * Opens the guide only when this fragment is visible and the update-waiting dialog that
     * openGuide showed was actually dismissed.
     */
    public synchronized void onEventMainThread(final SingleGuideAppGuideUpdatedEvent event) {
        if (getUserVisibleHint() && SingleGuideAppUtils.dismissUpdateWaitingDialog(getActivity())) {
            //The update waiting dialog was shown and is now dismissed, so open the guide.
            openGuide(event.getGuide());
        }
    }

    /**
     * While a single-guide app is updating, it shows a waiting dialog, and the update event
     * handler above opens the guide later.
     */
    private void openGuide(final Guide guide) {
        if (SingleGuideAppUtils.isSingleGuideApp(getActivity()) && SingleGuideAppUtils.isUpdateInProgress()) {
            SingleGuideAppUtils.showUpdateWaitingDialog(getDialogManager(), getActivity());
        } else {
            final GuideManager guideManager = GuideManager.getInstance();
            final GuideDataModel dataModel = guideManager.getCurrentGuideList().getGuideDataModel(guide.getGuideId());
            // With sync enabled, a value guide whose stored key differs from the key GuideManager
            // calculates is treated as corrupt. The user is offered a restore, which runs
            // deleteGuideAndOpenPurchase, instead of opening it.
            if (getResources().getBoolean(R.bool.enable_guide_sync) && dataModel != null && dataModel.isValue() && !guideManager.getCurrentGuideList().getGuideDataModel(guide.getGuideId()).getKey().equals(guideManager.calculateGuideKey(dataModel))) {
                ActivityHelper.lockOrientation(getActivity());
                getDialogManager()
                        .showQuestion(null,
                                getString(R.string.common_corrupt_data),
                                getString(R.string.restore_purchase_fragment_restore_now),
                                getString(R.string.dialog_cancel))
                        .setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    deleteGuideAndOpenPurchase(dataModel);
                                }
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ActivityHelper.unlockOrientation(getActivity());
                            }
                        });
            } else {
                startActivity(GuideStartActivity.newIntent(guide, getActivity()));
            }
        }
    }

    /**
     * Deletes the guide on the server and locally, then opens the purchase screen if the guide
     * is still accessible, or the restore purchases screen otherwise.
     */
    private void deleteGuideAndOpenPurchase(final GuideDataModel dataModel) {
        // Passing null skips the connection message, so the generic error toast is shown instead.
        if (!isInternetConnectionAvailable(null)) {
            showGenericErrorToast();
            return;
        }
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        // The callable does the server delete, local delete and re-sync and returns whether the
        // guide is still accessible; the consumer uses that to choose the next screen.
        Asyncer.<Boolean>doAsync(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        //Delete the guide on the server:
                        DeleteGuideTask task = new DeleteGuideTask(dataModel.getTransientGuide(), getApplicationContext());
                        task.performTaskWork();
                        if (task.isSuccess()) {
                            //Deletion on the server OK, so remove the local guide row
                            try {
                                // Matches both guide id and linked user id, so the rows for the
                                // same guide under other user ids are kept.
                                final DeleteBuilder<CloudGuide, Void> deleteBuilder = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideDao().deleteBuilder();
                                deleteBuilder.where()
                                        .eq("guideId", dataModel.getGuideId())
                                        .and()
                                        .eq("linkedUserId", dataModel.getLinkedUserId());
                                deleteBuilder.delete();
                            } catch (Exception e) {
                                TwLog.e(AbstractGuideGridFragment.class, "Failed to remove guide row!", e);
                                // A failed local delete counts as not accessible, which leads to
                                // the restore purchases screen.
                                return false;
                            }
                            //Ask the server for the correct guide status:
                            GuideManager guideManager = GuideManager.getInstance();
                            // Re-syncs the guide list for the guide's linked user, so the
                            // accessibility check below reads fresh server state.
                            guideManager.syncDown(dataModel.getLinkedUserId(), true, getLanguage());

                            //Check if the guide is now accessible still:
                            return guideManager.getCurrentGuideList().isAccessible(dataModel.getGuideId(), dataModel.getLinkedUserId());
                        }
                        return false;
                    }
                },
                new Consumer<Boolean>() {
                    @Override
                    public void consume(Boolean isAccessible) {
                        if (!isAdded()) {
                            return; //Fragment is detached.
                        }
                        dismissWaitingDialog();
                        ActivityHelper.unlockOrientation(getActivity());
                        // Does nothing once the fragment is detached. Otherwise orientation is
                        // unlocked and the dialog is dismissed on every result.
                        if (!isAccessible) {
                            // Reached when the server delete fails, the row delete fails or the
                            // guide is no longer accessible after the sync.
                            startActivity(RestorePurchasesActivity.newIntent(MainActivity.StartScreenPage.GUIDES, true, getApplicationContext()));
                        } else {
                            startActivity(PurchaseActivity.newPurchaseIntent(dataModel.getTransientGuide(), PurchaseSource.GUIDE_PURCHASE, getActivity()));
                        }
                    }
                });
    }

    //-----------------------------------------------------
    //Gridview Populate Menu Callbacks
    //-----------------------------------------------------

    @Override
    public boolean onItemPopupMenuClicked(final int position, final MenuItem item) {
        if (item.getItemId() == R.id.action_copyright) {
            GuideGridCardModel clickedModel = mAdapter.getItem(position);
            // The adapter can hold cards other than guide cards, which have no image to credit.
            if (!(clickedModel instanceof GuideCardModel)) {
                showGenericErrorToast();
                TwLog.w(getClass(), "Clicked card at position " + position + " is not a guide, can't show image copyright info!");
                return false;
            }
            final GuideDataModel model = ((GuideCardModel) clickedModel).getGuideDataModel();
            if (model == null) {
                showGenericErrorToast();
                TwLog.w(getClass(), "Guide card at position " + position + " has a null data model, can't show image copyright info!");
                return false;
            } else {
                showCopyrightInfo(model.getGuideId());
                return true;
            }
        } else {
            return false;
        }
    }

    private void showCopyrightInfo(final int guideId) {
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return;
        }
        getNetworkManager().executeAsync(
                new GetImageInfoRequest(guideId,
                        getApplicationContext(),
                        getLanguage()),
                new ConnectionListener<GetImageInfoResponse>() {
                    @Override
                    public void onStart(final Request<GetImageInfoResponse> request) {}

                    @Override
                    public void onCancel(final Request<GetImageInfoResponse> request) {}

                    @Override
                    public void onError(final Request<GetImageInfoResponse> request, final Exception ex) {
                        if (!isAdded()) {
                            return; //Fragment is detached.
                        }
                        showGenericErrorToastOnUiThread();
                    }

                    @Override
                    public void onFinish(final Request<GetImageInfoResponse> request, final GetImageInfoResponse response) {
                        if (!isAdded()) {
                            return; //Fragment is detached.
                        }
                        // A response whose API status is not OK is shown as a generic error, not
                        // as an empty dialog.
                        if (!response.isApiStatusOK()) {
                            showGenericErrorToastOnUiThread();
                            return;
                        }
                        final String author = response.getAuthor();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty author is reported as an error and logged rather than
                                // shown as a blank dialog.
                                if (TextUtils.isEmpty(author)) {
                                    showGenericErrorToast();
                                    TwLog.w(getClass(), "Guide with ID " + guideId + " has a null or empty author name, can't show image copyright info!");
                                } else {
                                    getDialogManager().showInfo(getString(R.string.common_copyright), response.getAuthor());
                                }
                            }
                        });
                    }
                }
        );
    }

    //-----------------------------------------------------
    //Download Callbacks
    //-----------------------------------------------------
    public void onEventMainThread(final AcquireGuideFailedEvent event) {
        // Ignored when this fragment is not visible to the user, so a hidden fragment does not
        // unlock orientation, close dialogs or show toasts.
        if (!isVisibleToUser()) {
            return;
        }
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
    }

    public void onEventMainThread(AcquireGuideSuccessfulEvent event) {
        if (!isVisibleToUser()) {
            return;
        }
        final Context context = getActivity();
        final GuideManager guideManager = GuideManager.getInstance();
        // The guide is taken from the cached server list by the event's id and the current
        // language, then handed to the presenter to start the freemium download.
        TransientGuide guideToDownload = guideManager.getCachedServerListedGuide(event.getGuideId(), getLanguage());
        dismissWaitingDialog();
        TwLog.i("REALFREEMIUM", "Starting download from guide list fragment");
        mPurchasePresenter.startRealFreemiumDownload(guideToDownload);
    }

    //-----------------------------------------------------
    //Helper Methods
    //-----------------------------------------------------
    protected final void setRefreshing(final boolean isRefreshing) {
        // Only valid between onCreateView and onDestroyView, because the layout field is null
        // outside that span.
        mSwipeRefreshLayout.setRefreshing(isRefreshing);
    }

    /**
     * Synchronized writer for the volatile flag; doInBackground and onCreateView read it.
     */
    private synchronized void setInitialLoadingCompleted(final boolean initialLoadingCompleted) {
        mInitialLoadingCompleted = initialLoadingCompleted;
    }

    /**
     * Each instance runs once: the view switches to loading, onLoadGuides runs off the main
     * thread, then the results go to the adapter and the views.
     */
    private class LoadGuidesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            setupViewsPreLoading();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Replaces the mGuides reference on a pool thread; the adapter is not given the new
            // list until onPostExecute on the main thread.
            mGuides = onLoadGuides(!mInitialLoadingCompleted);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Must be set every time, because doInBackground produced a new list instance.
            mAdapter.setDataSource(mGuides);
            setInitialLoadingCompleted(true);

            setupViewsPostLoading();

            // Called last, so subclasses see the adapter and views already updated.
            onGuideLoadingComplete();
        }
    }
}
