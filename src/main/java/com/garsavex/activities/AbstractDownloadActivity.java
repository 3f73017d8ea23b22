/*
 * Hosts one download-related fragment, chosen by subclasses through getFragmentClass, and routes
 * dialog button clicks to it. onCreate reads the Guide and an optional guide name from the
 * launching Intent and sets up the toolbar. It then adds the fragment once, tagged with its
 * class's simple name, and downloadMapEntry and deleteMapEntry later find it by that same tag.
 * Dialog clicks either cancel a running download through DownloadManagerService or, for the map
 * management dialog, download, delete or drop the guide's pending map entry. newIntent stores the
 * extras under the keys that parseArguments reads.
 */
package com.garsavex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogFragmentCallbacks;
import com.garsavex.activities.fragments.AbstractDownloadFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

/**
 * Subclasses may choose to display different Fragment types, that display information about data available for download
 */
public abstract class AbstractDownloadActivity extends AbstractFragmentActivity implements DialogFragmentCallbacks {

    public static final String DIALOG_TAG_PROGRESS = "AbstractDownloadActivity_Progress";

    public static final String DIALOG_TAG_MAP_MANAGE = "AbstractDownloadActivity_MapManageDialog";

    protected String mGuideName;

    protected Guide mGuide;

    private String mZentatecMaxVersion;

    abstract protected Class<? extends AbstractFragment> getFragmentClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_download);

        // Read before any dialog can fire, because the map dialog listener compares each pending
        // entry's version with this value.
        mZentatecMaxVersion = getString(R.string.zentatec_max_version);
        // Must run before setupMainFragment. It throws IllegalArgumentException when the Guide
        // extra is missing, which ends onCreate before any fragment is added.
        parseArguments(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setupMainFragment();
    }

    protected void parseArguments(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        mGuide = (extras != null) ? (Guide) extras.getSerializable("RedesignAbstractDownloadFragment_Guide") : null;

        // Also covers missing extras, since mGuide is null then. Past this check extras is known
        // to be non-null, which the getString call below relies on.
        if (mGuide == null) {
            throw new IllegalArgumentException("You must provide Guide extra to this activity!");
        }

        // Optional.
        mGuideName = extras.getString("RedesignAbstractDownloadFragment_GuideName", mGuide.getName());
    }

    private void setupMainFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Class<? extends AbstractFragment> fragmentClass = getFragmentClass();
        String mainFragmentTag = fragmentClass.getSimpleName();

        // After a configuration change the fragment manager restores the earlier fragment under
        // this tag, so this lookup keeps a second copy from being added.
        Fragment mainFragment = fragmentManager.findFragmentByTag(mainFragmentTag);
        if (mainFragment == null) {
            Fragment fragment;
            try {
                // newInstance needs an accessible no-argument constructor. On failure there is
                // only a log and a stack trace and no fragment is added, so downloadMapEntry and
                // deleteMapEntry then do nothing.
                fragment = fragmentClass.newInstance();
                fragment.setArguments(getIntent().getExtras());
                fragmentManager.beginTransaction()
                               .add(R.id.GuideDownloadActivity_MainFragmentContainer, fragment, mainFragmentTag)
                               .commit();
                // Runs the add at once, so the fragment can be found by its tag as soon as
                // onCreate returns.
                fragmentManager.executePendingTransactions();
            } catch (InstantiationException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                e.printStackTrace();
            }
        }
    }

    @Override
    public DialogInterface.OnClickListener getOnClickListener(String fragmentTag) {
        TwLog.d(getClass(), "getOnClickListener: " + fragmentTag);
        // The map dialog gets the shared field listener. Every other tag, such as the progress
        // dialog, gets a new listener that reacts only to the negative button.
        if (DIALOG_TAG_MAP_MANAGE.equals(fragmentTag)) {
            return mMapDialogOnClickListener;
        } else {
            return new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TwLog.d(getClass(), "onClick, dialog: " + which);
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            TwLog.d(getClass(), "Cancelling dialog: " + dialog);
                            // When user clicks Cancel button while downloading progress is displayed,
                            // the download task is cancelled through the download service.
                            Intent intent = DownloadManagerService.prepareTaskCancelIntent(getActivity(), mGuide);
                            getActivity().startService(intent);
                            break;

                        default:
                            break;
                    }
                }
            };
        }
    }

    @Override
    public DialogInterface.OnCancelListener getOnCancelListener(String fragmentTag) {
        return null;
    }

    @Override
    public DialogInterface.OnDismissListener getOnDismissListener(String fragmentTag) {
        return null;
    }

    private DialogInterface.OnClickListener mMapDialogOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // With no pending entry, no button can act, so a generic error toast is shown and the
            // click is otherwise ignored.
            LocationMapEntry pendingMapEntry = mGuide.getPendingMapEntry();
            if (pendingMapEntry == null) {
                showGenericErrorToast();
                return;
            }

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    AnalyticsManager.getInstance().logDownloadMapClicked(mGuide);
                    if (getNetworkManager().isActiveNetworkConnected()) {
                        // check update
                        if (mZentatecMaxVersion.equals(pendingMapEntry.getVersion())
                                && pendingMapEntry.getLastUpdated() >= pendingMapEntry.getLastGenerated()) {
                            // Reached when the entry's version equals the configured maximum and
                            // it was updated no earlier than it was generated. For example, with
                            // equal versions, lastUpdated 200 and lastGenerated 150 show this
                            // message, while lastGenerated 250 starts a download instead.
                            getDialogManager().showInfo(getString(R.string.multiple_map_entry_update_not_necessary_title),
                                    getString(R.string.multiple_map_entry_update_not_necessary_message));
                        } else {
                            downloadMapEntry(pendingMapEntry);
                        }
                    } else {
                        getDialogManager().showError(getString(R.string.common_network_error));
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    deleteMapEntry(pendingMapEntry);
                    break;

                default:
                    // Any other button, such as neutral, clears the pending entry. The positive
                    // and negative branches leave it set.
                    mGuide.setPendingMapEntry(null);
                    break;
            }
        }
    };

    protected void downloadMapEntry(LocationMapEntry mapEntry) {
        // Finds the main fragment by the same simple-name tag used when it was added, and does
        // nothing if it was never added.
        AbstractDownloadFragment fragment = (AbstractDownloadFragment) getSupportFragmentManager().findFragmentByTag(getFragmentClass().getSimpleName());
        if (fragment != null) {
            fragment.downloadMapEntry(mapEntry);
        }
    }

    protected void deleteMapEntry(LocationMapEntry mapEntry) {
        AbstractDownloadFragment fragment = (AbstractDownloadFragment) getSupportFragmentManager().findFragmentByTag(getFragmentClass().getSimpleName());
        if (fragment != null) {
            fragment.deleteMapEntry(mapEntry);
        }
    }

    /**
     * Create correct Intent to launch this activity.
     *
     * @param guide to download.
     * @return Intent to launch this Activity.
     */
    protected static Intent newIntent(Guide guide) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("RedesignAbstractDownloadFragment_Guide", guide);
        bundle.putSerializable("RedesignAbstractDownloadFragment_GuideName", guide.getTitle());
        intent.putExtras(bundle);

        return intent;
    }
}
