/*
 * Shows the data-management screen for one already-installed guide, where the user can update the
 * guide text and facilities, download or manage its maps, download photos, or delete it. Each
 * button raises a pending-task counter for the task type and then sends an intent to
 * DownloadManagerService. The fragment follows that work through GuideTaskEvent start, progress
 * and finish events that arrive on the main thread. Those events drive a progress dialog,
 * orientation locking and a refresh of the section labels. Map entries come from two places:
 * installed entries are read from the guide database, and available entries are fetched over the
 * network. Photo sizes are estimated by a background count of locations that have images.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MultipleMapDownloadActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.Mode;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnGuideDeletedTask;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.AvailableMapsRequest;
import com.garsavex.network.api.AvailableMapsResponse;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * May only be used for guides that are already downloaded. Provides the possibility to update stuff
 * like guide, photos, map and also provides the delete button.
 */
public class GuideDownloadFragment extends AbstractDownloadFragment implements NetworkStatusListener {
    /**
     * Rough download sizes used in the subtitles, because the real guide size is not known before
     * download. A region guide is 3 × 5,000,000 = 15,000,000 bytes and a country guide is 10 ×
     * 5,000,000 = 50,000,000 bytes.
     */
    private static final long AVERAGE_CITY_GUIDE_SIZE_BYTES = 5_000_000;
    private static final long AVERAGE_REGION_GUIDE_SIZE_BYTES = 3 * AVERAGE_CITY_GUIDE_SIZE_BYTES;
    private static final long AVERAGE_COUNTRY_GUIDE_SIZE_BYTES = 10 * AVERAGE_CITY_GUIDE_SIZE_BYTES;
    /**
     * Boolean argument. When it is true and the fragment is created fresh, the guide update starts
     * at once, and after it succeeds the screen moves on to the coverflow.
     */
    public static final String KEY_START_UPDATE = "KEY_START_UPDATE";
    private ImageView mCoverImage;
    private TextView mGuideUpdateSubtitle;
    /**
     * Estimated photo bytes, equal to the count of locations with images times the average card
     * JPEG size. A value of 0 means no estimate yet, so onStart runs the count query again.
     */
    private long mPhotosSize;
    /**
     * Byte size of the single available map entry, set only when exactly one entry matches the
     * guide's location id. Otherwise it stays 0 and adds nothing to the full-download estimate.
     */
    private long mMapSize;
    private GuideDataModel mGuideDataModel;
    /**
     * Guards against overlapping available-maps requests. It is set before a request and cleared
     * in each of onFinish, onError and onCancel so that a later call can fetch again.
     */
    private volatile boolean fetchInProgress;
    private TextView mUpdateButton;
    private TextView mDownloadAllSubtitle;
    private TextView mDownloadAllTitle;
    private TextView mDownloadAllButton;
    private TextView mMapDownloadButton;
    private TextView mMapDownloadSubtitle;
    /**
     * Non-null only while a task progress dialog built by this fragment exists. onStart events
     * reuse it, and finish events dismiss it and reset it to null.
     */
    private ProgressDialogFragment mProgressDialog;
    /**
     * Copied from KEY_START_UPDATE so that the finish handler knows whether to leave for the
     * coverflow after a successful guide update.
     */
    private boolean startUpdate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            view.findViewById(R.id.GuideDownloadFragment_ControlContainer).setBackgroundColor(
                    ColorManager.getWithAlpha(ContextCompat.getColor(getActivity(), R.color.primary_header_background_color),
                            0.8f));
        }
        // The data model must be loaded before initViews, because the labels and the update button
        // read its download dates and its major-update flag.
        refreshGuideDataModel();
        // Without a data model the screen cannot be built. The error is logged with the recreation
        // state, the activity is closed and the views stay uninitialised.
        if (mGuideDataModel == null) {
            CrashLogger.getInstance().logException(new IllegalStateException(
                    "Trying to open guide data management screen while the guide state is unknown! Guide: " + mGuide
                            + ". Is recreated after configuration change: " + (savedInstanceState != null)));
            showGenericErrorToast();
            getActivity().finish();
            return view;
        }
        initViews();
        // Registers for network status changes so that onStatusChanged can fetch map entries once
        // a connection appears. onDestroyView removes the listener.
        getNetworkManager().addStatusListener(this);
        startUpdate = getArguments().getBoolean(KEY_START_UPDATE, false);
        // The automatic click happens only on first creation. After a configuration change
        // savedInstanceState is non-null, so a running update is not started a second time. The
        // orientation is locked first to avoid such a recreation during the update.
        if ((savedInstanceState == null) && startUpdate) {
            ActivityHelper.lockOrientation(getActivity());
            mUpdateButton.performClick();
        }
        return view;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_guide_download;
    }

    @Override
    public void onDestroyView() {
        // The dialog manager is dismissed only when this fragment's progress dialog is the one on
        // screen, so a dialog shown by another part of the activity stays open.
        if (mProgressDialog != null && getDialogManager().isCurrentDialog(mProgressDialog)) {
            getDialogManager().dismissDialog();
        }
        mProgressDialog = null;
        getNetworkManager().removeStatusListener(this);
        if (mCoverImage != null) {
            // Clears the pending or finished Glide load for the cover, so that a load started with
            // the application context does not keep writing into a view that is gone.
            Glide.with(getApplicationContext()).clear(mCoverImage);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches available maps only when the device is connected and the list is still empty.
        // The fetch callback rebuilds the map section itself. In the other case the section is
        // rebuilt here from the data already held, so it reflects maps that changed while the
        // fragment was stopped.
        if (getNetworkManager().isActiveNetworkConnected() && mAvailableMapEntries.isEmpty()) {
            fetchMapEntries();
        } else {
            setMapDownloadSection();
        }
        // A result of 0 from the count query also leaves mPhotosSize at 0, so for a guide with no
        // image locations the query runs again on every start.
        if (mPhotosSize == 0) {
            new GetNumberOfLocationsWithImagesTask(mGuide.getGuideId(), getLanguage())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initViews() {
        initCoverImage();
        initDescriptionLabel();
        initUpdateSection();
        initDeleteSection();
    }

    private void initCoverImage() {
        mCoverImage = (ImageView) findViewById(R.id.GuideDownloadFragment_Cover);
        final String localUrl = PhotoManager.getGuideCoverImagePath(getApplicationContext(), mGuide.getGuideId());
        // The disk cache strategy is chosen by PhotoManager for this local path. Both listener
        // methods return false, so Glide still sets the image or handles the failure itself.
        Glide.with(getApplicationContext()).load(localUrl)
                .apply(new RequestOptions().diskCacheStrategy(PhotoManager.getDiskCacheStrategy(localUrl)))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // Once the cover has loaded, the placeholder background of the content
                        // view is removed after 1,000 ms.
                        ViewHelper.removeViewBackgroundWithDelay(mContentView, 1_000);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        return false;
                    }
                }).into(mCoverImage);
    }

    private void initDeleteSection() {
        // A resource flag can hide the whole delete section, in which case no click listener is
        // attached.
        if (!getResources().getBoolean(R.bool.enable_guide_deletion)) {
            findViewById(R.id.GuideDownloadFragment_DeleteContainer).setVisibility(View.GONE);
            return;
        }
        ((Button) findViewById(R.id.GuideDownloadFragment_Button_Delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteButtonClicked();
            }
        });
    }

    private void onDeleteButtonClicked() {
        getDialogManager().showQuestion(getString(R.string.guide_menu_delete),
                getString(R.string.data_mgmt_confirm_delete_all),
                getString(R.string.dialog_yes), getActivity().getString(R.string.dialog_no))
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button starts deletion. The pending counter is
                            // raised before the service starts, so the TaskStartEvent from the
                            // service passes the isPendingTask check and opens the progress
                            // dialog.
                            case DialogInterface.BUTTON_POSITIVE:
                                incrementPendingTasks(IGuideTask.TaskType.GUIDE_DELETE);
                                Intent intent = DownloadManagerService.prepareTaskStartIntent(getActivity(),
                                        mGuide, IGuideTask.TaskType.GUIDE_DELETE);
                                getActivity().startService(intent);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    private void initUpdateSection() {
        mUpdateButton = (TextView) findViewById(R.id.GuideDownloadFragment_Button_Update);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().logUpdateGuideClicked(mGuide);
                if (isNetworkUnavailableWithAlert()) {
                    return;
                }
                startGuideUpdate();
            }
        });
        // A fetch needs both a CONNECTED status and an active connected network. If onStart also
        // asks for a fetch while this one is running, the fetchInProgress flag makes that second
        // call return at once.
        final NetworkManager networkManager = getNetworkManager();
        if (mAvailableMapEntries.isEmpty() && NetworkManagerInterface.Status.CONNECTED.equals(networkManager.getStatus()) &&
                networkManager.isActiveNetworkConnected()) {
            fetchMapEntries();
        }
        mMapDownloadButton = (TextView) findViewById(R.id.GuideDownloadFragment_Button_Map);
        mDownloadAllButton = (TextView) findViewById(R.id.GuideDownloadFragment_Button_Full);
        mGuideUpdateSubtitle = (TextView) findViewById(R.id.GuideDownloadFragment_UpdateSubtitle);
        mMapDownloadSubtitle = (TextView) findViewById(R.id.GuideDownloadFragment_MapSubtitle);
        mDownloadAllTitle = (TextView) findViewById(R.id.GuideDownloadFragment_FullTitle);
        mDownloadAllSubtitle = (TextView) findViewById(R.id.GuideDownloadFragment_FullSubtitle);
        // Each of these setters reads views found just above and the current map lists, so they
        // must run after the findViewById calls.
        setLastUpdatedLabelText();
        setMapDownloadSection();
        setFullDownloadSection();
        refreshUpdateButton();
    }

    private void refreshUpdateButton() {
        // A pending major update gives the button the raised accent style with white text.
        // Otherwise it gets a white rounded background with the primary colour as text colour.
        if (mGuideDataModel != null && mGuideDataModel.isMajorUpdatePending()) {
            mUpdateButton.setBackgroundResource(R.drawable.selector_button_raised_dark_accent_secondary);
            mUpdateButton.setTextColor(Color.WHITE);
        } else {
            mUpdateButton.setTextColor(getPrimaryColor());
            mUpdateButton.setBackgroundResource(R.drawable.rectangle_white_rounded_corners);
        }
    }

    private void startPhotoUpdate() {
        incrementPendingTasks(IGuideTask.TaskType.IMAGES_DOWNLOAD);
        Intent intent = DownloadManagerService.prepareTaskStartIntent(getActivity(),
                mGuide, IGuideTask.TaskType.IMAGES_DOWNLOAD);
        getActivity().startService(intent);
    }

    private void startFacilitiesUpdate() {
        incrementPendingTasks(IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL);
        Intent intent = DownloadManagerService.prepareTaskStartIntent(getActivity(),
                mGuide, IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL);
        getActivity().startService(intent);
    }

    /**
     * Raises the guide counter first and then starts the facilities task, whose own counter and
     * service intent go out before the guide intent. The guide intent carries Mode.update under
     * "download_mode".
     */
    private void startGuideUpdate() {
        incrementPendingTasks(IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
        startFacilitiesUpdate();
        final Intent intent = DownloadManagerService.prepareTaskStartIntent(getActivity(),
                mGuide, IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
        intent.putExtra("download_mode", Mode.update);
        getActivity().startService(intent);
    }

    private boolean isNetworkUnavailableWithAlert() {
        // Any status other than CONNECTED counts as offline. The alert is shown here and the
        // caller gets true so that it can stop.
        if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
            showOfflineAlert();
            return true;
        }
        return false;
    }

    private void setMapDownloadSection() {
        if (isViewDestroyed()) {
            return;
        }
        // Reloads mExistingMapEntries from the guide database before any decision, so
        // hasDownloadedMaps reflects the current install state.
        updateExistingEntries();
        final boolean hasDownloadedMaps = !mExistingMapEntries.isEmpty();
        long mappingsCount;
        try {
            // Counts the rows that map locations to this guide in the core database. Exactly one
            // mapping makes this a single-map guide. If the query fails the count becomes 0, and
            // the section falls back to the multi-map "manage" layout.
            mappingsCount = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapGuideMappingDao()
                    .queryBuilder().where().eq("guideId", mGuide.getGuideId()).countOf();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not check for guide map locations in database!", e);
            mappingsCount = 0;
        }
        final boolean isSingleMapGuide = mappingsCount == 1;
        LocationMapEntry mainLocationMapEntry = null;
        // The entry used for the subtitle is looked up by guide id, first among installed entries
        // and then among available ones. It stays null if neither list has a match.
        for (final LocationMapEntry locationMapEntry : mExistingMapEntries) {
            if (locationMapEntry.getLocationId() == mGuide.getGuideId()) {
                mainLocationMapEntry = locationMapEntry;
                break;
            }
        }
        if (mainLocationMapEntry == null) {
            for (final LocationMapEntry locationMapEntry : mAvailableMapEntries) {
                if (locationMapEntry.getLocationId() == mGuide.getGuideId()) {
                    mainLocationMapEntry = locationMapEntry;
                    break;
                }
            }
        }
        if (isSingleMapGuide) {
            setSingleMapUpdateSection(mainLocationMapEntry);
        } else {
            mMapDownloadSubtitle.setText("");
            mMapDownloadButton.setText(R.string.common_manage);
        }
        // hasDownloadedMaps and isSingleMapGuide are captured when the listener is built. They
        // only change when this method runs again, for example after a map task finishes or the
        // fetch completes.
        mMapDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Installed maps can be managed offline. With no installed map the click needs
                // internet, and the message explains that adding is unavailable.
                if (!hasDownloadedMaps &&
                        !isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
                    return;
                }
                if (isSingleMapGuide) {
                    AnalyticsManager.getInstance().logDownloadMapClicked(mGuide);
                    LocationMapEntry mapEntry = null;
                    // The click uses the first installed entry, or else the first available one,
                    // rather than the entry matched by id above. A lastUpdated of 0 means the map
                    // was never installed, so it is downloaded directly. Any other value opens the
                    // manage dialog.
                    if (!mExistingMapEntries.isEmpty()) {
                        mapEntry = mExistingMapEntries.get(0);
                    } else if (!mAvailableMapEntries.isEmpty()) {
                        mapEntry = mAvailableMapEntries.get(0);
                    }
                    if (mapEntry == null) {
                        showGenericErrorToast();
                    } else {
                        if (mapEntry.getLastUpdated() == 0) {
                            downloadMapEntry(mapEntry);
                        } else {
                            showMapManageDialog(mapEntry);
                        }
                    }
                } else {
                    startMultipleMapDownloadActivity();
                }
            }
        });
    }

    private void startMultipleMapDownloadActivity() {
        // Passes a copy of the available entries, so the other activity does not share this
        // fragment's list.
        final Intent intent = MultipleMapDownloadActivity
                .newIntent(mGuide, new ArrayList<>(mAvailableMapEntries), getActivity());
        startActivity(intent);
    }

    private void setSingleMapUpdateSection(LocationMapEntry mainLocationMapEntry) {
        // Builds "~size | last update" from the parts that exist. For example, a 12 MB entry
        // updated once gives both parts joined by " | ". An entry with lastUpdated 0 shows only
        // "~size" with a Download button. A null entry gives an empty subtitle with Download.
        final long lastUpdated = mainLocationMapEntry != null ? mainLocationMapEntry.getLastUpdated() : 0;
        final String lastUpdatedFormatted = lastUpdated != 0 ? getFormattedDate(new Date(lastUpdated)) : null;
        final String sizeFormatted = mainLocationMapEntry != null ?
                StringUtils.getReadableFileSize(mainLocationMapEntry.getFileSize(), "#") : null;
        mMapDownloadButton.setText(lastUpdatedFormatted != null ? R.string.common_manage :
                R.string.data_mgmt_download_btn_download);
        mMapDownloadSubtitle.setText((sizeFormatted != null ? "~" + sizeFormatted : "") +
                ((sizeFormatted != null && lastUpdatedFormatted != null) ? " | " :  "") +
                (lastUpdatedFormatted != null ? getString(R.string.data_mgmt_download_last_update, lastUpdatedFormatted) : ""));
    }

    private void setFullDownloadSection() {
        if (isViewDestroyed()) {
            return;
        }
        mDownloadAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here a single-map guide means exactly one available entry, which is not the
                // database mapping count used in setMapDownloadSection. With one entry the button
                // updates the guide and the map and also downloads photos. Otherwise it downloads
                // photos only.
                final boolean isSingleMapGuide = mAvailableMapEntries.size() == 1;
                if (isSingleMapGuide) {
                    AnalyticsManager.getInstance().logDownloadFullGuideClicked(mGuide);
                } else {
                    AnalyticsManager.getInstance().logDownloadPhotosClicked(mGuide);
                }
                if (isNetworkUnavailableWithAlert()) {
                    return;
                }
                if (isSingleMapGuide) {
                    startGuideUpdate();
                    startMapUpdate();
                }
                startPhotoUpdate();
            }
        });
        final Date lastDownloadedPhotos = mGuideDataModel != null ? mGuideDataModel.getLastDownloadedPhotos() : null;
        // With several maps the section covers photos only. Its subtitle is "~photo size", then "
        // | " when both parts exist, then the last photo date.
        if (mAvailableMapEntries.size() > 1) {
            mDownloadAllTitle.setText(R.string.guide_download_download_images);
            if (lastDownloadedPhotos != null) {
                mDownloadAllButton.setText(R.string.data_mgmt_download_btn_update);
            }
            mDownloadAllSubtitle.setText((mPhotosSize != 0 ? "~" + StringUtils.getReadableFileSize(mPhotosSize, "#") : "") +
                    ((lastDownloadedPhotos != null && mPhotosSize != 0) ? " | " :  "") +
                    (lastDownloadedPhotos != null ? getString(R.string.data_mgmt_download_last_update,
                            getFormattedDate(lastDownloadedPhotos)) : ""));
        } else {
            // The map date counts only when exactly one map is installed. A value of 0 becomes
            // null, which leaves the full section without a date.
            final long mapLastUpdate = mExistingMapEntries != null && mExistingMapEntries.size() == 1 ?
                    mExistingMapEntries.get(0).getLastUpdated() : 0;
            final Date lastDownloadedMap = mapLastUpdate != 0 ? new Date(mapLastUpdate) : null;
            final Date lastDownloadedGuide = mGuideDataModel !=  null ? mGuideDataModel.getLastDownloadedGuide() : null;
            // The estimate adds the average guide size, the photos and the map. For example, a
            // city guide with 8,000,000 photo bytes and a 20,000,000-byte map shows a readable
            // form of 33,000,000 bytes.
            String allSubtitleText = getString(R.string.guide_download_full_download_subtitle,
                    StringUtils.getReadableFileSize(getAverageGuideSize() + mPhotosSize + mMapSize, "#"));
            // The last-update line and the Update label appear only when all three dates are
            // known. After sorting in ascending order, get(0) is the oldest date. If the photos
            // date from March, the map from May and the guide from April, March is shown.
            if (lastDownloadedGuide != null && lastDownloadedPhotos != null && lastDownloadedMap != null) {
                List<Date> datesList = Arrays.asList(lastDownloadedPhotos, lastDownloadedMap, lastDownloadedGuide);
                Collections.sort(datesList);
                allSubtitleText += "\n" + getString(R.string.data_mgmt_download_last_update,
                        getFormattedDate(datesList.get(0)));
                mDownloadAllButton.setText(R.string.data_mgmt_download_btn_update);
            }
            mDownloadAllTitle.setText(R.string.guide_download_full_download);
            mDownloadAllSubtitle.setText(allSubtitleText);
        }
    }

    private long getAverageGuideSize() {
        // CITY and COUNTRY have their own averages. Every other location type label uses the
        // region size.
        switch (mGuide.getLocationTypeLabel()) {
            case CITY:
                return AVERAGE_CITY_GUIDE_SIZE_BYTES;
            case COUNTRY:
                return AVERAGE_COUNTRY_GUIDE_SIZE_BYTES;
            default:
                return AVERAGE_REGION_GUIDE_SIZE_BYTES;
        }
    }

    private void startMapUpdate() {
        // Map download from the full-download button is only done for a guide with exactly one
        // available map entry.
        if (mAvailableMapEntries.size() != 1) {
            return;
        }
        downloadMapEntry(mAvailableMapEntries.get(0));
    }

    private void setLastUpdatedLabelText() {
        if (isViewDestroyed()) {
            return;
        }
        final Date lastDownloadedGuide = mGuideDataModel.getLastDownloadedGuide();
        // The "~size | " prefix is written even when no guide download date exists, in which case
        // the text ends after the separator. For a city guide the size is based on 5,000,000
        // bytes.
        mGuideUpdateSubtitle.setText("~" + StringUtils.getReadableFileSize(getAverageGuideSize(), "#") + " | "
                + (lastDownloadedGuide != null ? getString(R.string.data_mgmt_download_last_update,
                getFormattedDate(lastDownloadedGuide)) : ""));
    }

    private String getFormattedDate(Date lastUpdate) {
        // Adds the default time zone's offset at that instant before formatting. For example, with
        // a +2 hour offset an instant at 23:00 UTC is moved two hours later, which can change the
        // printed day.
        final Date offsetDate = new Date(lastUpdate.getTime() +
                TimeZone.getDefault().getOffset(lastUpdate.getTime()));
        return DateFormat.getDateFormat(getActivity()).format(offsetDate);
    }

    private void refreshGuideDataModel() {
        // Reads the model from the current guide list. It can return null, which onCreateView
        // treats as an unusable screen.
        mGuideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(mGuide.getGuideId());
    }

    private void initDescriptionLabel() {
        // A guide name passed in the arguments takes precedence over the guide's own name in the
        // description.
        final String guideName = getArguments().getString("RedesignAbstractDownloadFragment_GuideName", mGuide.getName());
        ((TextView) findViewById(R.id.GuideDownloadFragment_DescriptionText)).setText(
                getString(R.string.guide_download_description_template, guideName));
    }

    public void onEventMainThread(GuideTaskEvent.TaskStartEvent event) {
        // Only task types this fragment started and still counts as pending are handled. The
        // orientation is locked before the guide id is compared, so a pending type for another
        // guide also locks it.
        if (!isPendingTask(event.getTask().getTaskType())) {
            return;
        }
        ActivityHelper.lockOrientation(getActivity());
        TwLog.d(getClass(), "DataController task started, guideId: " + event.getTask().getGuideId() +
                " taskType: " + event.getTask().getTaskType());
        if (event.getTask().getGuideId() != mGuide.getGuideId()) {
            return;
        }
        // The sticky event is removed once it is handled, so the same start event is not delivered
        // again later.
        EventBus.getDefault().removeStickyEvent(event);
        String title = getString(R.string.dialog_wait_title);
        String message = getString(R.string.dialog_wait_text);
        String cancelText = getString(R.string.dialog_cancel);
        boolean indeterminate = true;
        switch (event.getTask().getTaskType()) {
            // Deletion has no cancel button and shows determinate progress. Guide, facilities and
            // map tasks keep the indeterminate default, while images and unknown types use a 0 to
            // 100 range.
            case GUIDE_DELETE:
                cancelText = null;
                indeterminate = false;
                title = getString(R.string.guide_menu_delete);
                message = getString(R.string.dialog_delete_guide, mGuide.getName());
                break;
            case GUIDE_DOWNLOAD_INSTALL:
                title = getString(R.string.service_download_dialog_guide_update_title);
                message = getString(R.string.update_guide_progress_detail);
                break;
            case FACILITIES_DOWNLOAD_INSTALL:
                title = getString(R.string.service_download_dialog_guide_update_title);
                message = getString(R.string.service_download_guide_node_index_database_started, mGuide.getTitle());
                break;
            case MAP_DOWNLOAD_INSTALL:
                title = getString(R.string.guide_download_download_maps);
                message = getString(R.string.service_download_map, mGuide.getName());
                break;
            case IMAGES_DOWNLOAD:
                indeterminate = false;
                title = getString(R.string.guide_download_download_images);
                message = getString(R.string.service_download_photo, mGuide.getName());
                break;
            default:
                indeterminate = false;
                break;
        }
        final IDialogManager dialogManager = getDialogManager();
        // An existing dialog is reused as it is, so a second task starting while one is shown
        // keeps the first task's title and message.
        if (mProgressDialog == null) {
            // a maximum of -1 shows an indeterminate progress
            mProgressDialog = dialogManager.buildProgress(title, message,
                    indeterminate ? -1 : 100, cancelText);
            mProgressDialog.setCancelable(false);
        }
        dialogManager.show(mProgressDialog, "AbstractDownloadActivity_Progress");
    }

    public void onEventMainThread(GuideTaskEvent.TaskFinishEvent event) {
        if (!isPendingTask(event.getTask().getTaskType())) {
            return;
        }
        final String logMessage = "GuideDownload task finished, guideId: " + event.getTask().getGuideId() +
                " taskType: " + event.getTask().getTaskType();
        TwLog.d(getClass(), logMessage);
        if (event.getTask().getGuideId() != mGuide.getGuideId()) {
            return;
        }
        // The counter is lowered and the sticky event removed before the isAdded check, so the
        // pending state stays correct even if the fragment is detached.
        decrementPendingTasks(event.getTask().getTaskType());
        EventBus.getDefault().removeStickyEvent(event);
        refreshGuideDataModel();
        if (!isAdded()) {
            return;
        }
        ActivityHelper.unlockOrientation(getActivity());
        if (mProgressDialog != null) {
            getDialogManager().dismissDialog();
            mProgressDialog = null;
        }
        // A failed task shows an error toast unless it was cancelled. In both cases the labels are
        // not refreshed.
        if (!event.getTask().isSuccess()) {
            if (!event.getTask().isCanceled()) {
                showGenericErrorToast();
            }
            return;
        }
        // Every successful task refreshes the full-download section, since its dates and button
        // label depend on guide, map and photo state.
        setFullDownloadSection();
        switch (event.getTask().getTaskType()) {
            case GUIDE_DELETE:
                // Runs OnGuideDeletedTask with the hosting activity, which must be an
                // AbstractFragmentActivity for the cast to succeed.
                new OnGuideDeletedTask(mGuide, (AbstractFragmentActivity) getActivity())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case IMAGES_DOWNLOAD:
                final String message;
                if (mGuide.isCity()) {
                    message = getString(R.string.service_full_download_guide_done);
                } else {
                    message = getString(R.string.service_download_photo_done, mGuide.getName());
                }
                getDialogManager().showInfo(message);
                break;
            case MAP_DOWNLOAD_INSTALL:
                // With no break, a finished map download shows its info and then falls through to
                // the MAP_DELETE case, which rebuilds the map section in both cases.
                getDialogManager().showInfo(getString(R.string.service_download_map_done, mGuide.getName()));
            case MAP_DELETE:
                setMapDownloadSection();
                break;
            case GUIDE_DOWNLOAD_INSTALL:
                setLastUpdatedLabelText();
                refreshUpdateButton();
                final AlertDialogFragment infoDialog = getDialogManager().buildInfo(null,
                        getString(R.string.service_download_guide_done));
                // When the screen was opened to update, the orientation stays locked until the
                // user dismisses the done dialog. After that the coverflow opens and this screen
                // finishes.
                if (startUpdate) {
                    ActivityHelper.lockOrientation(getActivity());
                    infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityHelper.unlockOrientation(getActivity());
                            startActivity(ActivityHelper.createCoverflowIntent(GuideDownloadFragment.this, mGuide));
                            finish();
                        }
                    });
                }
                getDialogManager().show(infoDialog);
        }
    }

    public void onEventMainThread(GuideTaskEvent.TaskProgressEvent event) {
        if (!isPendingTask(event.getTask().getTaskType())) {
            return;
        }
        if (event.getTask().getGuideId() != mGuide.getGuideId()) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        TwLog.d(getClass(), "DataController task progress updated, guideId: " + event.getTask()
                .getGuideId() + " progress: " + event.getTask().getProgress() + " taskType: " +
                event.getTask().getTaskType());
        // Progress is applied only when a dialog exists. Events that arrive before a start event
        // has built it are consumed without effect.
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(event.getTask().getProgress());
        }
    }

    public void onEventMainThread(NumberOfLocationsWithImagesRetrievedEvent event) {
        // Posted from GetNumberOfLocationsWithImagesTask. It is dropped if the view is gone, and
        // mPhotosSize then stays 0. For example, 40 locations with a 200,000-byte average give
        // 8,000,000 bytes.
        if (isViewDestroyed()) {
            return;
        }
        mPhotosSize = event.numberOfLocations *
                PhotoManager.getInstance().getStandardCardImageFormat().getJpegImageAverageSizeBytes();
        setFullDownloadSection();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        TwLog.d(getClass(), "dialog cancelled: " + dialog);
        if (getActivity() == null) {
            return;
        }
        // Cancelling the progress dialog asks the service, through a cancel intent for this guide,
        // to stop its work. The finish event then reports the task as cancelled, and no error
        // toast is shown.
        final Intent intent = DownloadManagerService.prepareTaskCancelIntent(getActivity(), mGuide);
        getActivity().startService(intent);
    }

    private void fetchMapEntries() {
        if (fetchInProgress) {
            return;
        }
        setFetchInProgress(true);
        // Requests the map entries of the guide's location in the app language, limited to the
        // ZENTATEC provider and the version limit held in resources.
        AvailableMapsRequest request = new AvailableMapsRequest(getActivity(),
                LanguageManager.getInstance().getAppLanguage(),
                mGuide.getLocationId(),
                MapProviderFactory.MapProviderName.ZENTATEC.id,
                getString(R.string.zentatec_max_version));
        showWaitingDialog();
        getAsync(request, new ConnectionListener<AvailableMapsResponse>() {
            @Override
            public void onStart(Request<AvailableMapsResponse> request) {
                // nothing to do here
            }

            @Override
            public void onFinish(Request<AvailableMapsResponse> request, AvailableMapsResponse response) {
                // The flag is cleared before the isAdded check, so a detached fragment can still
                // fetch after it is attached again.
                setFetchInProgress(false);
                if (!isAdded()) {
                    return;
                }
                // The list is replaced even when the API status is not OK. Only the UI refresh is
                // skipped in that case.
                mAvailableMapEntries = new ArrayList<>(response.getEntries());
                dismissWaitingDialog();
                if (isViewDestroyed() || !response.isApiStatusOK()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The map size goes into the full-download estimate only when the one
                        // available entry belongs to the guide's own location.
                        if (mAvailableMapEntries.size() == 1 &&
                                mAvailableMapEntries.get(0).getLocationId() == mGuide.getLocationId()) {
                            mMapSize = mAvailableMapEntries.get(0).getFileSize();
                        }
                        setMapDownloadSection();
                        setFullDownloadSection();
                    }
                });
            }

            @Override
            public void onError(Request<AvailableMapsResponse> request, Exception exception) {
                setFetchInProgress(false);
                dismissWaitingDialog();
                TwLog.e(getClass(), "Request failed! Cause: ", exception);
            }

            @Override
            public void onCancel(Request<AvailableMapsResponse> request) {
                setFetchInProgress(false);
                dismissWaitingDialog();
                TwLog.w(getClass(), "Request cancelled!");
            }
        });
    }

    public synchronized void setFetchInProgress(boolean fetchInProgress) {
        this.fetchInProgress = fetchInProgress;
    }

    @Override
    public void onStatusChanged(NetworkManagerInterface.Status status) {
        // Reconnecting retries the fetch only while no available entries are known. The
        // fetchInProgress guard stops duplicate requests.
        if (NetworkManagerInterface.Status.CONNECTED.equals(status) && mAvailableMapEntries.isEmpty()) {
            fetchMapEntries();
        }
    }

    @Override
    protected void updateExistingEntries() {
        try {
            // Reads the installed map entries for the guide's location from the guide's own
            // database. If the read fails, the previous list is kept.
            mExistingMapEntries = new ArrayList<>(DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES)
                    .getGuideDao().getGuideMapEntries(mGuide.getLocationId()));
        } catch (final SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so that it holds no reference to the fragment, only the guide id and language. It
     * reports its result by posting an EventBus event that is handled on the main thread. Nothing
     * is posted when the query fails.
     */
    private static final class GetNumberOfLocationsWithImagesTask extends AsyncTask<Void, Void, Void> {
        private final int guideId;
        private final Language language;

        private GetNumberOfLocationsWithImagesTask(int guideId, Language language) {
            this.guideId = guideId;
            this.language = language;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                final long count = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES)
                        .getGuideLocationDao().getNumberOfLocationsWithImage(guideId, language);
                EventBus.getDefault().post(new NumberOfLocationsWithImagesRetrievedEvent(count));
            } catch (SQLException e) {
                TwLog.e(getClass(), "Could not access Location table!", e);
            }
            return null;
        }
    }

    /**
     * Carries the count of locations with images from the background task to onEventMainThread,
     * where it is turned into a byte estimate.
     */
    private static final class NumberOfLocationsWithImagesRetrievedEvent {
        final long numberOfLocations;

        private NumberOfLocationsWithImagesRetrievedEvent(long numberOfLocations) {
            this.numberOfLocations = numberOfLocations;
        }
    }
}
