/*
 * Shows a guide's map entries for download: the entry whose location id equals the guide's own
 * location is pulled out into a full-download header section, and every other entry fills a
 * ListView through MapDownloadListAdapter. updateExistingEntries loads the guide's mapped entries
 * from the core database, merges them with mAvailableMapEntries and refills the adapter; onCreate
 * runs it before onCreateView, so the header can rely on mCombinedEntries and mMainEntry. A click
 * on an entry that was never updated starts a download, any other opens the manage dialog.
 * EventBus main-thread callbacks for this guide's map install and delete tasks show, advance and
 * dismiss one shared progress dialog, then refresh the list and header after success.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.adapters.MapDownloadListAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DateHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class MultipleMapDownloadFragment extends AbstractDownloadFragment implements AdapterView.OnItemClickListener {
	/**
	 * Set by updateExistingEntries when an entry's location id matches the guide's location; stays
	 * null until a match is found and is only overwritten, never reset, on later refreshes.
	 */
	private LocationMapEntry mMainEntry;
	
	// main entry update controls
	private TextView mMainEntrySubTitle;
	private View mMainEntryDownloadedCheck;
	private ProgressDialogFragment mProgressDialog;
	
	
	
	// the entry whose download is currently pending
	private LocationMapEntry mPendingEntry;
	
	
	/**
	 * The main list
	 */
	private ListView mListView;
	
	/**
	 * The main list adapter.
	 */
	private MapDownloadListAdapter mAdapter;
	
	/**
	 * Existing and available entries combined, without the main entry
	 */
	private List<LocationMapEntry> mCombinedEntries;
	
	@Override
	protected void updateExistingEntries() {
		
		// Insertion order keeps existing entries ahead of available ones, and an available entry
		// equal to an existing one (by LocationMapEntry's equals and hashCode) is added only once.
		LinkedHashSet<LocationMapEntry> combinedEntries = new LinkedHashSet<LocationMapEntry>();
		try{
			List<LocationMapGuideMapping> mappings = DBHelperFactory.getHelper(DatabaseType.CORE)
			.getLocationMapGuideMappingDao().queryBuilder().where()
			.eq("guideId", mGuide.getGuideId()).query();

			// obtain a LocationMapEntry for every mapping
			List<Integer> locationIds = new ArrayList<Integer>(mappings.size());
			for (LocationMapGuideMapping mapping : mappings) {
				locationIds.add(mapping.getLocationId());
			}
			// The in-clause matches every location id taken from the guide's mappings; with no
			// mappings the id list is empty and so is the result.
			mExistingMapEntries = new ArrayList<LocationMapEntry>(DBHelperFactory.getHelper(DatabaseType.CORE)
					.getLocationMapEntryDao().queryBuilder().where().in("locationId", locationIds)
					.query());
		}catch(SQLException e){
			// On a query failure both lists become empty and the method returns before touching
			// the adapter, so the list keeps its previous rows and mMainEntry its previous value.
			mExistingMapEntries = new ArrayList<LocationMapEntry>();
			mCombinedEntries = new ArrayList<LocationMapEntry>();
			TwLog.e(getClass(), "Could not fetch entries!", e);
			return;
		}
		
		combinedEntries.addAll(mExistingMapEntries);
		combinedEntries.addAll(mAvailableMapEntries);
		mCombinedEntries = new ArrayList<LocationMapEntry>(combinedEntries);
		// An explicit iterator is needed to remove while looping; if several entries match the
		// guide's location, all are removed and the last one becomes mMainEntry.
		Iterator<LocationMapEntry> lmpIter = mCombinedEntries.iterator();
		while(lmpIter.hasNext()){
			LocationMapEntry lmp = lmpIter.next();
			if(lmp.getLocationId() == mGuide.getLocationId()){
				mMainEntry = lmp;
				lmpIter.remove();
			}
		}
		
		// The adapter must already exist here, which is why onCreate constructs it before the
		// first call.
		mAdapter.getDataSet().clear();
		mAdapter.getDataSet().addAll(mCombinedEntries);
		
		mAdapter.notifyDataSetChanged();
		// mListView is still null on the first call from onCreate, because the view is built only
		// afterwards in onCreateView.
		if (mListView != null) {
			mListView.invalidateViews();
		}
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The header added in initHeader occupies list positions, so with one header position 1
		// maps to adapter item 0.
		final int headerCount = mListView.getHeaderViewsCount();
		onMapEntryClick(mAdapter.getItem(position - headerCount));
	}
	
	private void onMapEntryClick(final LocationMapEntry entry) {
		ActivityHelper.lockOrientation(getActivity());
		// A lastUpdated of 0 marks a map that was never downloaded; the entry is remembered so the
		// finish event can name it in the completion message.
		if (entry.getLastUpdated() == 0) {
			mPendingEntry = entry;
			AnalyticsManager.getInstance().logDownloadMapClicked(mGuide);
			downloadMapEntry(entry);
		}
		else {
			showMapManageDialog(entry);
		}
	}
	
	@Override
	public void onClick(final View v) {
		// Only the full-download container uses this fragment as click listener, and
		// initFullDownloadSection registers it only when mMainEntry is non-null.
		if (v.getId() == R.id.MultipleMapDownloadFragment_FullContainer) {
			onMapEntryClick(mMainEntry);
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAdapter = new MapDownloadListAdapter(getActivity());
		updateExistingEntries();
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mContentView = super.onCreateView(inflater, container, savedInstanceState);
		
		mListView = (ListView) findViewById(R.id.MultipleMapFragment_ListView);
		initHeader();
		// Runs after initHeader, which reads mCombinedEntries and mMainEntry as left by the
		// updateExistingEntries call in onCreate.
		mAdapter.setDataSource(mCombinedEntries);
		// set itemclick on list item
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);

		return mContentView;
	}
	
	/**
	 * Initializes the list header containing the description and the full download section.
	 */
	private void initHeader(){
		final View headerView = getActivity().getLayoutInflater().inflate(R.layout.mupltiple_map_download_fragment_header, mListView, false);
		final TextView individualDownloadText = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_IndividualDescriptionText);
		// With entries present, the description text depends on whether a main entry exists; with
		// none, the text view is hidden.
		if(!mCombinedEntries.isEmpty()){
			String individualDownloadDescription = getString(mMainEntry != null ? R.string.multiple_map_download_description_download_individual_maps : R.string.multiple_map_download_description_download_no_full_available, mGuide.getName());
			individualDownloadText.setText(individualDownloadDescription);
		} else {
			individualDownloadText.setVisibility(View.GONE);
		}
		if(mMainEntry != null){
			initFullDownloadSection(headerView);
		}
		// Passing false makes the header non-selectable, so clicks on it never reach onItemClick;
		// it is added before setAdapter in onCreateView.
		mListView.addHeaderView(headerView, null, false);
	}
	
	/**
	 * Initializes the full download section. Called from initHeader().
	 * @param headerView the inflated list header
	 */
	private void initFullDownloadSection(final View headerView){
		final View mainSectionContainer = headerView.findViewById(R.id.MultipleMapDownloadFragment_FullContainer);
		final TextView mainSectionDescription = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_FullDescriptionText);
		final TextView mainSectionTitle = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_UpdateTitle);
		mMainEntrySubTitle = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_UpdateSubtitle);
		mMainEntryDownloadedCheck = headerView.findViewById(R.id.MultipleMapDownloadFragment_CheckDownloaded);
		final String guideName = mGuide.getName();
		// The guide name fills all three format arguments of the description string.
		String mainSectionDescriptionText = getString(R.string.multiple_map_download_description_main_map_not_downloaded, guideName, guideName, guideName);
		mainSectionTitle.setText(mMainEntry.getName());
		mainSectionContainer.setVisibility(View.VISIBLE);
		mainSectionContainer.setOnClickListener(this);
		mainSectionDescription.setVisibility(View.VISIBLE);
		mainSectionDescription.setText(mainSectionDescriptionText);
		setMainDownloadSectionTexts();
	}

	/**
	 * Sets the texts and the 'downloaded' check of the full map download section.
	 */
	private void setMainDownloadSectionTexts(){
		if(mMainEntry == null){
			return;
		}
		// A positive lastUpdated shows the formatted update date and the check; otherwise the
		// readable file size is shown and the check turns INVISIBLE, keeping its layout space.
		if (mMainEntry.getLastUpdated() > 0) {
			final long lastUpdated = mMainEntry.getLastUpdated();
			final String formattedDate = DateHelper.getFormattedDate(getActivity(), new Date(lastUpdated));
			final String text = getString(R.string.data_mgmt_download_last_update, formattedDate);
			mMainEntrySubTitle.setText(text);
			mMainEntryDownloadedCheck.setVisibility(View.VISIBLE);
		} else{
			final String text = StringUtils.getReadableFileSize(mMainEntry.getFileSize(), "#");
			mMainEntrySubTitle.setText(text);
			mMainEntryDownloadedCheck.setVisibility(View.INVISIBLE);
		}
	}

	
	public void onEventMainThread(final GuideTaskEvent.TaskStartEvent event) {
		// only handle tasks this fragment is waiting for
		if (!isPendingTask(event.getTask().getTaskType())) {
			return;
		}
		
		final IGuideTask task = event.getTask();
		if (event.getTask().getGuideId() == mGuide.getGuideId()) {
			if (task.getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL
					|| task.getTaskType() == IGuideTask.TaskType.MAP_DELETE) {
				
				final LocationMapEntry mapEntry = mGuide.getPendingMapEntry();
				// Removing the sticky event stops it from being delivered again when a subscriber
				// registers later.
				EventBus.getDefault().removeStickyEvent(event);

				String title = this.getString(R.string.dialog_wait_title);
				String message = this.getString(R.string.dialog_wait_text);
				String cancel = this.getString(R.string.dialog_cancel);
				// create message and show progress dialog with a cancel button
				switch (event.getTask().getTaskType()) {
				case MAP_DOWNLOAD_INSTALL:
					title = getString(R.string.guide_download_download_maps);
					message = getString(R.string.service_download_map,
							mapEntry.getName());
					break;
				case MAP_DELETE:
					title = getString(R.string.guide_download_delete_maps);
					message = getString(R.string.dialog_delete_map,
							mapEntry.getName());
					break;
				default:
					break;
				}

				final IDialogManager dialogManager = getDialogManager();
				// The dialog is built only once and reused while it exists; it cannot be dismissed
				// by the user, only by the finish event.
				if (mProgressDialog == null) {
					mProgressDialog = dialogManager.buildProgress(title,
							message, -1, cancel);
					mProgressDialog.setCancelable(false);
				}
				dialogManager.show(mProgressDialog,
						"AbstractDownloadActivity_Progress");
			}
		}
	}
	
	public void onEventMainThread(final GuideTaskEvent.TaskFinishEvent event) {
		
		if (!isPendingTask(event.getTask().getTaskType())) {
			return;
		}
		
		final IGuideTask task = event.getTask();
		if (event.getTask().getGuideId() == mGuide.getGuideId()) {
			if (task.getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL
					|| task.getTaskType() == IGuideTask.TaskType.MAP_DELETE) {
				// The pending count is decreased before the activity check, so it stays accurate
				// even when the fragment is already detached.
				decrementPendingTasks(event.getTask().getTaskType());
				if(getActivity() == null) {
					return;
				}
				
				EventBus.getDefault().removeStickyEvent(event);
				// dismiss progress dialog
				if (mProgressDialog != null) {
					getDialogManager().dismissDialog();
					mProgressDialog = null;
				}
				// Failed tasks show a toast unless they were canceled, and return before the list
				// refresh.
				if (!event.getTask().isSuccess()) {
					if(!task.isCanceled()) {
						showGenericErrorToast();
					}
					return;
				} else if (task.getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL) {
					// mPendingEntry is set in onMapEntryClick only for downloads, which is why it
					// is read and cleared only on a successful install.
					getDialogManager().showInfo(
							getString(R.string.service_download_map_done,
									mPendingEntry.getName()));
					mPendingEntry = null;
				} 
				
				// The list is rebuilt first so mMainEntry holds the new lastUpdated before the
				// header texts are redrawn.
				updateExistingEntries();
				setMainDownloadSectionTexts();
			}
		}
	}
	
	public void onEventMainThread(final GuideTaskEvent.TaskProgressEvent event) {
		if (!isPendingTask(event.getTask().getTaskType())) {
			return;
		}
		
		final IGuideTask task = event.getTask();
		if (event.getTask().getGuideId() == mGuide.getGuideId()) {
			if (task.getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL
					|| task.getTaskType() == IGuideTask.TaskType.MAP_DELETE) {
				EventBus.getDefault().removeStickyEvent(event);
				// update the progress
				if (mProgressDialog != null) {
					// Progress is forwarded only while the dialog built by the start event is
					// still showing.
					mProgressDialog.setProgress(task.getProgress());
				}
			}
		}
		
	}


	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_multiple_map_download;
	}
	
}
