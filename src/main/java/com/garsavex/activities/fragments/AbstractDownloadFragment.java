/*
 * Base fragment for screens that install or remove a guide's map entries through
 * DownloadManagerService. When created, it reads the guide, its name and the existing and
 * available map entry lists. It keeps itself across configuration changes and listens on the
 * default EventBus only while started. Download and delete requests record the task type as
 * pending, set the entry as the guide's pending map entry and start the service; the pending set
 * and both lists are saved with the instance state.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class AbstractDownloadFragment extends AbstractFragment {

    public static final String ARG_GUIDE = "RedesignAbstractDownloadFragment_Guide";
    public static final String ARG_EXISTING_MAP_ENTRIES = "RedesignAbstractDownloadFragment_ExistingMapEntries";
    public static final String ARG_AVAILABLE_MAP_ENTRIES = "RedesignAbstractDownloadFragment_AvailableMapEntries";
    public static final String ARG_GUIDE_NAME = "RedesignAbstractDownloadFragment_GuideName";

    private static final String KEY_PENDING_DOWNLOADS = "KEY_PENDING_DOWNLOADS";

    protected Guide mGuide;
    protected String mGuideName;
    protected ArrayList<LocationMapEntry> mExistingMapEntries;
    protected ArrayList<LocationMapEntry> mAvailableMapEntries;
    /**
     * Task types in progress. As a set it holds each type once, so two downloads followed by one
     * decrement leave no download pending.
     */
    private HashSet<IGuideTask.TaskType> mPendingTasks = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseArguments(savedInstanceState);
        // A retained instance keeps its fields across configuration changes instead of being
        // created again.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers the latest sticky event of each type already posted, so
        // such events sent while the fragment was stopped still arrive; onStop unregisters to pair
        // with it.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    protected Bundle parseArguments(Bundle savedInstanceState) {
        // Saved state takes priority over the arguments for the two lists and the pending set; the
        // guide and its name always come from the arguments.
        Bundle arguments = savedInstanceState;
        if (arguments == null) {
            arguments = getArguments();
        }

        mGuide = (Guide) getArguments().getSerializable(ARG_GUIDE);
        mGuideName = getArguments().getString(ARG_GUIDE_NAME);

        mExistingMapEntries = (ArrayList<LocationMapEntry>) arguments.getSerializable(ARG_EXISTING_MAP_ENTRIES);
        // Missing lists become empty lists, so these fields are not null after parsing.
        mExistingMapEntries = mExistingMapEntries == null ? new ArrayList<LocationMapEntry>() : mExistingMapEntries;
        mAvailableMapEntries = (ArrayList<LocationMapEntry>) arguments.getSerializable(ARG_AVAILABLE_MAP_ENTRIES);
        mAvailableMapEntries = mAvailableMapEntries == null ? new ArrayList<LocationMapEntry>() : mAvailableMapEntries;
        mPendingTasks =  (HashSet<IGuideTask.TaskType>) arguments.getSerializable(KEY_PENDING_DOWNLOADS);
        mPendingTasks =  mPendingTasks == null ? new HashSet<IGuideTask.TaskType>() : mPendingTasks;
        // Returns the bundle it read, so overriding methods can take further keys from the same
        // source.
        return arguments;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_EXISTING_MAP_ENTRIES, mExistingMapEntries);
        outState.putSerializable(ARG_AVAILABLE_MAP_ENTRIES, mAvailableMapEntries);
        outState.putSerializable(KEY_PENDING_DOWNLOADS, mPendingTasks);
    }

    protected abstract void updateExistingEntries();

    public void downloadMapEntry(LocationMapEntry mapEntry) {
        // The type is recorded before the service starts, so isPendingTask reports it at once.
        incrementPendingTasks(IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL);
        mGuide.setPendingMapEntry(mapEntry);
        Intent intent = DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL);
        getActivity().startService(intent);
    }

    public void deleteMapEntry(LocationMapEntry mapEntry) {
        incrementPendingTasks(IGuideTask.TaskType.MAP_DELETE);
        mGuide.setPendingMapEntry(mapEntry);
        // lastUpdated is zeroed before the delete task starts, on the same entry object handed to
        // the guide as pending.
        mapEntry.setLastUpdated(0L);
        Intent intent = DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, IGuideTask.TaskType.MAP_DELETE);
        getActivity().startService(intent);
    }

    protected void showMapManageDialog(LocationMapEntry mapEntry) {
        // The entry is stored on the guide before the question is shown. The question offers
        // update, delete and cancel buttons under a fixed dialog tag.
        mGuide.setPendingMapEntry(mapEntry);
        IDialogManager dm = getDialogManager();
        dm.show(dm.buildQuestion(getString(R.string.dialog_title_manage_map), getString(R.string.multiple_map_download_item_dialog_message, mapEntry.getName()), getString(R.string.data_mgmt_download_btn_update), getString(R.string.data_mgmt_download_btn_delete), getString(R.string.CANCEL)), "AbstractDownloadActivity_MapManageDialog");
    }

    public void incrementPendingTasks(IGuideTask.TaskType tasktype) {
        mPendingTasks.add(tasktype);
    }

    /**
     * Removes the type entirely, however many tasks of that type were started.
     */
    public void decrementPendingTasks(IGuideTask.TaskType tasktype) {
        mPendingTasks.remove(tasktype);
    }

    public boolean isPendingTask(IGuideTask.TaskType tasktype) {
        return mPendingTasks.contains(tasktype);
    }

}
