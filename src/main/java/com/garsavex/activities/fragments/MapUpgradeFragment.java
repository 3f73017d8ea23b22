/*
 * Runs a two-slide wizard that moves stored maps onto a newer map version, either from OSM-style
 * maps to the Zentatec provider or from an older Zentatec version to the one in the app's
 * resources. At startup, checkForMapsUpgrade runs CheckForUpgradeTask in the background. It
 * chooses a MapUpgradePath from the server config, the stored version and preferences, stores the
 * path, and opens MapUpgradeActivity when the device is online and old maps exist. The fragment
 * then reads that stored path and collects the affected location ids.
 * BatchAvailableMapEntriesFetcher loads matching map entries in the background into a checkable
 * list. Pressing Upgrade sends the first checked entry to DownloadManagerService, and each
 * MAP_DOWNLOAD_INSTALL finish event from EventBus removes that entry and starts the next one until
 * the list is empty. The path must be stored in preferences before onCreateView runs; otherwise
 * the fragment finishes at once.
 */
package com.garsavex.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapUpgradeActivity;
import com.garsavex.adapters.MapUpgradeListAdapter;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.map.provider.zentatec.ZentatecMapProvider;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.AvailableMapsRequest;
import com.garsavex.network.api.AvailableMapsResponse;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class MapUpgradeFragment extends AbstractFragment implements BestAvailableLocationListener,
      MapProvider.MapProviderInitializationListener, CompoundButton.OnCheckedChangeListener,
      DialogInterface.OnDismissListener, MapProvider.MapViewEventListener
{
   /**
    * Delay in milliseconds between the map view being created and ZoomToTargetSlow being run
    * through mHandler.
    */
   private static final int MAP_ZOOM_DELAY = 1500;

   // excluded from map upgrades
   private static final int USA_LOCATION_ID = 675;

   /**
    * CheckForUpgradeTask picks the path and preferences persist it between starts.
    * isProviderChange decides whether the map intro slide (slide 0) and the live map are shown.
    */
   public enum MapUpgradePath
   {
      OSM_TO_ZENTATEC(true),
      ZENTATEC_TO_ZENTATEC(false);

      boolean mIsProviderChange;

      MapUpgradePath(boolean isProviderChange)
      {
         mIsProviderChange = isProviderChange;
      }

      public boolean isProviderChange()
      {
         return mIsProviderChange;
      }
   }

   /**
    * 0 is the map intro slide and 1 is the selection list. onSlideChange only acts on these two
    * values, and the Previous and Next buttons move the index by one.
    */
   private int mCurrentSlideIndex;
   private ViewGroup mMapContainer;
   private MapProvider mMapProvider;
   private ViewGroup mSlide1Container;
   private ViewGroup mSlide2Container;
   private TextView mSlide2TotalDownloadSize;
   private TextView mSlide2UpgradeProgress;
   private TextView mSlide2SuccessfulMessage;
   private ListView mUpgradeableEntriesListView;
   private Button mPreviousButton;
   private Button mNextButton;
   private Button mCloseButton;
   private Button mUpgradeButton;

   /**
    * Recomputed from zero by updateTotalDownloadSize on every selection change, finished download
    * or failure.
    */
   private long mTotalSelectedSize;
   private MapUpgradeListAdapter mAdapter;
   private TextView mListItemCount;

   private BatchAvailableMapEntriesFetcher mAvailableMapsFetcher;
   /**
    * True while the fetcher runs. onMapProviderInitialized uses it to keep the waiting dialog up
    * until the list data is in, and onPostExecute resets it.
    */
   private boolean mIsFetchingAvailableEntries;

   /**
    * Posted with a delay from onMapViewCreated and removed in onDestroyView, so it cannot run
    * against a map whose view is gone.
    */
   private ZoomToTargetSlow mZoomInToTargetSlow;
   private Handler mHandler;

   /**
    * Filled on the fetcher's background thread and read in onPostExecute. Being a set, an entry
    * equal to one already added is not added a second time.
    */
   private Set<LocationMapEntry> mUpgradeableEntries;

   /**
    * Together with mCurrentUpgradeItem this feeds the "item of total" progress text. It is set
    * once when Upgrade is pressed and is not reduced as downloads finish.
    */
   private int mTotalItemsToUpgrade;
   private int mCurrentUpgradeItem;

   private MapUpgradePath mCurrentUpgradePath;
   private UserSharedPreferences mPreferences;
   private Set<Integer> mUpgradeableLocationIds;
   /**
    * Holds the version stored before onCreateView overwrites that preference with the max version.
    * It is later passed to purgeOutdatedZentatecMapFilesAsync so the old version's files can be
    * found.
    */
   private String mZentatecOldVersion;
   private String mZentatecMaxVersion;

   /**
    * Runs on the thread-pool executor so this check does not queue behind other AsyncTasks on the
    * default serial executor.
    */
   public static void checkForMapsUpgrade(MainActivity activity)
   {
      CheckForUpgradeTask task = new CheckForUpgradeTask(activity);
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   @Override
   public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);

      mHandler = new Handler();
      mZoomInToTargetSlow = new ZoomToTargetSlow();
      mPreferences = UserSharedPreferences.get();

      mCurrentUpgradePath = mPreferences.getCurrentMapsUpgradePath();
      // A null path means there is nothing to upgrade. The fragment closes before any view is
      // wired or any listener is registered.
      if (mCurrentUpgradePath == null)
      {
         finish();
         return mContentView;
      }

      int titleResId = mCurrentUpgradePath.isProviderChange()
            ? R.string.map_upgrade_fragment_slide_1_title
            : R.string.map_upgrade_fragment_slide_2_title;
      setTitle(titleResId);

      mUpgradeableLocationIds = getUpgradeableLocationIds(mCurrentUpgradePath);
      mUpgradeableEntries = new HashSet<LocationMapEntry>();
      // This read must come before the preference is overwritten further down. Once that happens,
      // the preference holds the max version and the old one would be lost.
      if (mZentatecOldVersion == null)
         mZentatecOldVersion = mPreferences.getZentatecCurrentVersion();
      mZentatecMaxVersion = getString(R.string.zentatec_max_version);
      mTotalSelectedSize = 0;
      mCurrentSlideIndex = 0;

      mMapContainer = (ViewGroup) mContentView.findViewById(R.id.MapUpgradeFragment_MapContainer);
      mSlide1Container = (ViewGroup) mContentView.findViewById(R.id.MapUpgradeFragment_Slide1);
      mSlide2Container = (ViewGroup) mContentView.findViewById(R.id.MapUpgradeFragment_Slide2);
      mSlide2TotalDownloadSize = (TextView) mContentView
            .findViewById(R.id.MapUpgradeFragment_Slide2_Total_Size);
      mSlide2UpgradeProgress = (TextView) mContentView
            .findViewById(R.id.MapUpgradeFragment_Slide2_UpgradeProgress);
      mSlide2SuccessfulMessage = (TextView) mContentView
            .findViewById(R.id.MapUpgradeFragment_Slide2_SuccessfulMessage);

      mUpgradeableEntriesListView = (ListView) mContentView
            .findViewById(R.id.MapUpgradeFragment_Slide2_MapSelectionList);

      mPreviousButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Previous);
      mPreviousButton.setOnClickListener(this);
      mNextButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Next);
      mNextButton.setOnClickListener(this);
      mUpgradeButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Upgrade);
      mUpgradeButton.setOnClickListener(this);
      mCloseButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Close);
      mCloseButton.setOnClickListener(this);

      mListItemCount = (TextView) mContentView
            .findViewById(R.id.AbstractListActivity__ItemCount);
      // Every fetched entry starts checked, so the first total size is the sum over all entries.
      // Toggling a checkbox calls onCheckedChanged on this fragment.
      mAdapter = new MapUpgradeListAdapter(getActivity());
      mAdapter.setItemsCheckable(true);
      mAdapter.setAllItemsPrechecked(true);
      mAdapter.setListView(mUpgradeableEntriesListView);
      mAdapter.setOnCheckedChangeListener(this);

      // (re-) store zentatec max version so that wizard does not show multiple
      // times in case of map upgrade failures with an errorneous network
      mPreferences.setZentatecCurrentVersion(mZentatecMaxVersion);

      mMapProvider = MapProviderFactory.getMapProvider(getApplicationContext());
      // ZENTATEC_TO_ZENTATEC has no intro slide and starts on the list. The provider-change path
      // starts on the map slide unless the wizard was already shown for this max version.
      if (!mCurrentUpgradePath.isProviderChange())
      {
         mCurrentSlideIndex = 1;
      }
      else
      {
         // download path advanced for this version of zentatec maps entries?
         if (mPreferences.mapVersionUpgradeWizardShown(mZentatecMaxVersion))
         {
            mCurrentSlideIndex = 1;
         }

         // Map view events are only needed when the intro map is displayed, which happens only on
         // the provider-change path.
         mMapProvider.addMapViewEventListener(this);
      }

      // With no ids the fetcher is never started, so mIsFetchingAvailableEntries stays false and
      // slide 0 offers Close instead of Next.
      if (!mUpgradeableLocationIds.isEmpty())
      {
         mIsFetchingAvailableEntries = true;
         mAvailableMapsFetcher = new BatchAvailableMapEntriesFetcher();
         mAvailableMapsFetcher.execute();
      }

      onSlideChange(mCurrentSlideIndex);

      // do not show upgrade wizard more than once
      mPreferences.setMapVersionUpgradeWizardShown(mZentatecMaxVersion);

      // wait for map or options
      showWaitingDialog();

      // initialize reports back through onMapProviderInitialized. An already initialized provider
      // gets the same call directly, so both cases follow one path. The waiting dialog is later
      // dismissed by onMapViewCreated, onMapProviderInitialized or the fetcher's onPostExecute.
      if (!mMapProvider.isInitialized())
      {
         mMapProvider.initialize(this);
      }
      else
      {
         onMapProviderInitialized();
      }

      // Sticky registration delivers the latest sticky event of each subscribed type right away,
      // so a download that finished before the view existed is still handled.
      EventBus.getDefault().registerSticky(this);
      return mContentView;
   }

   @Override
   public void onDestroyView()
   {
      // Unregistered first so no finish event reaches onEventMainThread after the views below are
      // nulled.
      EventBus.getDefault().unregister(this);

      if (mHandler != null)
      {
         mHandler.removeCallbacks(mZoomInToTargetSlow);
         mHandler = null;
      }

      // Views are released here. The fetcher's onPostExecute checks the list view for null and
      // skips the UI work once the view is gone.
      mMapContainer = null;
      mSlide1Container = null;
      mSlide2Container = null;
      mSlide2TotalDownloadSize = null;
      mSlide2UpgradeProgress = null;
      mUpgradeableEntriesListView = null;
      mSlide2SuccessfulMessage = null;

      mPreviousButton = null;
      mNextButton = null;
      mCloseButton = null;
      mUpgradeButton = null;
      mListItemCount = null;

      super.onDestroyView();
   }

   @Override
   public void onDestroy()
   {
      // The provider and the fetcher outlive the view and are only released when the fragment
      // itself is destroyed.
      if (mMapProvider != null)
      {
         mMapProvider.destroy();
      }

      if (mAvailableMapsFetcher != null)
      {
         // A cancelled AsyncTask does not call onPostExecute, so a late fetch result does not
         // touch this fragment.
         mAvailableMapsFetcher.cancel(true);
      }

      super.onDestroy();
   }

   /**
    * Delivered by EventBus on the main thread. Only map download-install tasks move the upgrade
    * queue forward; other task types are ignored.
    */
   public void onEventMainThread(GuideTaskEvent.TaskFinishEvent taskFinishEvent)
   {
      if (taskFinishEvent.getTask().getTaskType() != IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL)
         return;

      // On failure the checked entries stay in the list and the path stays stored, so pressing
      // Upgrade again retries the remaining entries.
      if (!taskFinishEvent.getTask().isSuccess())
      {
         handleFailure();
         dismissWaitingDialog();
         return;
      }

      // The checked items act as a queue whose head is the entry just downloaded, because upgrade
      // is always started with index 0. For example, with A, B and C checked, finishing A leaves B
      // and C: their sizes are summed, the count shows 2, and B is sent next.
      List<LocationMapEntry> entriesToUpgrade = mAdapter.getCheckedItems();
      LocationMapEntry finished = entriesToUpgrade.remove(0);

      // Removing the finished entry from the adapter's data set takes it out of the displayed
      // list.
      mAdapter.getDataSet().remove(finished);
      mAdapter.notifyDataSetChanged();

      updateTotalDownloadSize(entriesToUpgrade);
      updateItemCount(entriesToUpgrade.size());

      if (!entriesToUpgrade.isEmpty())
      {
         upgrade(entriesToUpgrade.get(0));

         // On the OSM path, map timestamps are cleared after each finished download while others
         // are still pending.
         if (MapUpgradePath.OSM_TO_ZENTATEC.equals(mCurrentUpgradePath))
         {
            try
            {
               removeOsmDatabaseEntries();
            }
            catch (SQLException e)
            {
               e.printStackTrace();
            }
         }
      }
      else
      {
         // all selected map upgrades are installed
         dismissWaitingDialog();

         // nothing left to upgrade next time we start
         mPreferences.setCurrentMapsUpgradePath(null);

         // Replaces the list and progress text with the success message. Dismissing the dialog
         // that follows triggers onDismiss, which closes the wizard.
         mUpgradeableEntriesListView.setVisibility(View.INVISIBLE);
         mSlide2UpgradeProgress.setVisibility(View.GONE);
         mSlide2SuccessfulMessage.setVisibility(View.VISIBLE);
         mListItemCount.setVisibility(View.GONE);

         String title = getString(R.string.map_upgrade_fragment_title_successful);
         String message = getString(R.string.map_upgrade_fragment_message_successful);
         String buttonLabel = getString(R.string.dialog_ok);

         getDialogManager().showQuestion(title, message, buttonLabel, null).setOnDismissListener(this);

         // check at ids of old maps that have records in database
         if (MapUpgradePath.OSM_TO_ZENTATEC.equals(mCurrentUpgradePath))
         {
            try
            {
               removeOsmDatabaseEntries();
            }
            catch (SQLException e)
            {
               TwLog.e(getClass(), "Could not remove OSM DB entries!", e);
            }
         }
         // we cannot tell if those versions still exist in the db, therefore
         // remove files explicitly
         else if (MapUpgradePath.ZENTATEC_TO_ZENTATEC.equals(mCurrentUpgradePath))
         {
            // The stored version is written before the purge so the next check compares equal to
            // the max version and does not pick ZENTATEC_TO_ZENTATEC again.
            mPreferences.setZentatecCurrentVersion(mZentatecMaxVersion);
            // The directories are located with the version captured in onCreateView, not with the
            // preference, which now holds the max version.
            purgeOutdatedZentatecMapFilesAsync(mZentatecOldVersion);
         }
      }
   }

   /**
    * Shows the total size again in place of the progress line and recomputes it over the entries
    * still checked.
    */
   private void handleFailure()
   {
      mSlide2TotalDownloadSize.setVisibility(View.VISIBLE);
      mSlide2UpgradeProgress.setVisibility(View.INVISIBLE);

      Collection<LocationMapEntry> entriesToUpgrade = mAdapter.getCheckedItems();
      updateTotalDownloadSize(entriesToUpgrade);
   }

   @Override
   public void onClick(@NotNull View v)
   {
      switch (v.getId())
      {
      case R.id.MapUpgradeFragment_Button_Previous:
         // Previous is only visible on slide 1 of the provider-change path and Next only on slide
         // 0, so the index stays within 0 and 1.
         mCurrentSlideIndex -= 1;
         onSlideChange(mCurrentSlideIndex);

         break;
      case R.id.MapUpgradeFragment_Button_Next:
         mCurrentSlideIndex += 1;
         onSlideChange(mCurrentSlideIndex);

         break;
      case R.id.MapUpgradeFragment_Button_Upgrade:
         // Only the first checked entry is started here. The others are started one at a time from
         // onEventMainThread as each download finishes.
         List<LocationMapEntry> entriesToUpgrade = mAdapter.getCheckedItems();
         if (!entriesToUpgrade.isEmpty())
         {
            // Orientation stays locked while the chained downloads run. The counters are reset so
            // progress starts at 1 of the number checked.
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();

            mTotalItemsToUpgrade = entriesToUpgrade.size();
            mCurrentUpgradeItem = 0;

            mSlide2TotalDownloadSize.setVisibility(View.INVISIBLE);
            mSlide2UpgradeProgress.setVisibility(View.VISIBLE);

            upgrade(entriesToUpgrade.get(0));
         }
         else
         {
            Toast.makeText(getActivity(), R.string.map_upgrade_fragment_no_entries_selected,
                  Toast.LENGTH_LONG).show();
         }

         break;
      case R.id.MapUpgradeFragment_Button_Close:
         finish();

         break;
      default:
         break;
      }
   }

   /**
    * The counter is incremented before the text is set, so the first call shows 1 of N. The entry
    * is wrapped in a Guide that carries its location id, the current language and the entry itself
    * as the pending map. The service's finish event then comes back to onEventMainThread.
    */
   private void upgrade(LocationMapEntry entryToDownload)
   {
      mCurrentUpgradeItem++;
      updateDownloadProgress(mCurrentUpgradeItem, mTotalItemsToUpgrade,
            entryToDownload.getName());

      // fake guide
      Guide guide = new Guide();
      guide.setLocationId(entryToDownload.getLocationId());
      guide.setLanguage(getLanguage());
      guide.setName(entryToDownload.getName());
      guide.setPendingMapEntry(entryToDownload);

      Intent downloadIntent = DownloadManagerService.prepareTaskStartIntent(
            getActivity(), guide, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL);
      getActivity().startService(downloadIntent);
   }

   /**
    * Clears the map timestamp of every purchase state in every downloaded guide's database.
    * getAllGuidesWithOsmMaps treats a non-null timestamp as the OSM marker, so afterwards these
    * guides no longer count as having OSM maps. The first SQL failure stops the loop and leaves
    * later guides unchanged.
    */
   private static void removeOsmDatabaseEntries() throws SQLException
   {
      List<Integer> guideIds = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideLanguageDao()
            .getDistinctGuideIds();
      for (Integer guideId : guideIds)
      {
         GuidePurchaseStateDao pstateDao = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES)
               .getGuidePurchaseStateDao();

         List<GuidePurchaseState> pstates = pstateDao.queryForAll();
         for (GuidePurchaseState pstate : pstates)
         {
            pstate.setTimestampMap(null);
            pstateDao.update(pstate);
         }
      }
   }

   private void onSlideChange(int slideIndex)
   {
      switch (slideIndex)
      {
      case 0:
         mSlide1Container.setVisibility(View.VISIBLE);

         // With no upgradeable ids the list slide would be empty, so Close replaces Next.
         if (mUpgradeableLocationIds.isEmpty())
         {
            mCloseButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.GONE);
         }
         else
         {
            mCloseButton.setVisibility(View.GONE);
            mNextButton.setVisibility(View.VISIBLE);
         }

         mSlide2Container.setVisibility(View.GONE);
         mPreviousButton.setVisibility(View.INVISIBLE);
         mUpgradeButton.setVisibility(View.INVISIBLE);

         break;
      case 1:
         mSlide1Container.setVisibility(View.GONE);
         mSlide2Container.setVisibility(View.VISIBLE);
         mUpgradeButton.setVisibility(View.VISIBLE);

         mNextButton.setVisibility(View.GONE);
         mCloseButton.setVisibility(View.VISIBLE);
         // ZENTATEC_TO_ZENTATEC has no slide 0 to go back to, so Previous stays hidden on that
         // path.
         if (!mCurrentUpgradePath.isProviderChange())
         {
            mPreviousButton.setVisibility(View.INVISIBLE);
         }
         else
         {
            mPreviousButton.setVisibility(View.VISIBLE);
         }

         break;
      default:
         break;
      }
   }

   @Override
   public void onMapProviderInitialized()
   {
      // On the provider-change path the map is displayed, and onMapViewCreated later dismisses the
      // dialog. Otherwise the dialog is dismissed here only if the fetch is already done; if not,
      // the fetcher's onPostExecute dismisses it.
      if (mCurrentUpgradePath.isProviderChange())
      {
         mMapProvider.displayMap(mMapContainer, 0);
      }
      else if (!mIsFetchingAvailableEntries)
      {
         dismissWaitingDialog();
      }
   }

   @Override
   public void onLocationChanged(Location location)
   {
      // Locations are forwarded only to a provider that has finished initializing.
      if (mMapProvider != null && mMapProvider.isInitialized())
      {
         mMapProvider.notifyLocationChanged(location);
      }
   }

   /**
    * A null path gives an empty set. OSM_TO_ZENTATEC collects guide ids whose purchase states
    * carry a map timestamp, except the excluded id. ZENTATEC_TO_ZENTATEC collects the location ids
    * of all stored map entries. The set merges ids that appear more than once.
    */
   private static Set<Integer> getUpgradeableLocationIds(MapUpgradePath path)
   {
      Set<Integer> upgradeableLocationIds = new HashSet<Integer>();
      if (path == null)
      {
         return upgradeableLocationIds;
      }

      switch (path)
      {
      case OSM_TO_ZENTATEC:
         List<GuidePurchaseState> universalMapGuides = getAllGuidesWithOsmMaps();
         for (GuidePurchaseState guidePurchaseState : universalMapGuides)
         {
            int id = guidePurchaseState.getGuideId();
            if (id != USA_LOCATION_ID)
            {
               upgradeableLocationIds.add(guidePurchaseState.getGuideId());
            }
         }
         break;
      case ZENTATEC_TO_ZENTATEC:
         // Every stored Zentatec entry is offered for upgrade, whatever its version.
         List<LocationMapEntry> allEntries = getAllLocationMapEntries();
         for (LocationMapEntry locationMapEntry : allEntries)
         {
            upgradeableLocationIds.add(locationMapEntry.getLocationId());
         }
         break;
      }

      return upgradeableLocationIds;
   }

   /**
    * Scans each downloaded guide's own database, found by its distinct guide id, for purchase
    * states with a map timestamp. An SQLException stops the scan and returns whatever was
    * collected before it.
    */
   private static List<GuidePurchaseState> getAllGuidesWithOsmMaps()
   {
      List<GuidePurchaseState> resultSet = new ArrayList<GuidePurchaseState>();
      try
      {
         List<Integer> guideIds = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideLanguageDao()
               .getDistinctGuideIds();

         for (Integer guideId : guideIds)
         {
            GuidePurchaseStateDao pstateDao = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES)
                  .getGuidePurchaseStateDao();

            List<GuidePurchaseState> pstates = pstateDao.queryForAll();
            if (pstates != null && !pstates.isEmpty())
            {
               // osm maps have a timestamp in guide purchase state
               for (GuidePurchaseState guidePurchaseState : pstates)
               {
                  if (guidePurchaseState.getTimestampMap() != null)
                  {
                     resultSet.add(guidePurchaseState);
                  }
               }
            }
         }
      }
      catch (SQLException e)
      {
         TwLog.w(MapUpgradeFragment.class, "Could not retrieve GuidePurchaseStates!");
         e.printStackTrace();
      }

      return resultSet;
   }

   /**
    * A failed or null query gives an empty list, so callers can iterate without a null check.
    */
   private static List<LocationMapEntry> getAllLocationMapEntries()
   {
      List<LocationMapEntry> entries = null;
      try
      {
         entries = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().queryForAll();
      }
      catch (SQLException e)
      {
         TwLog.w(MapUpgradeFragment.class, "Could not retrieve location map entries!", e);
      }

      return entries == null ? new ArrayList<LocationMapEntry>() : entries;
   }

   /**
    * Reads the path from preferences, so CheckForUpgradeTask stores the path before calling this.
    * For OSM_TO_ZENTATEC it returns true as soon as a guide other than the excluded id has a map
    * timestamp. For ZENTATEC_TO_ZENTATEC it asks the map entry DAO about entries older than the
    * max version.
    */
   public static boolean hasOldMaps(Context context)
   {
      UserSharedPreferences prefs = UserSharedPreferences.get();
      MapUpgradePath path = prefs.getCurrentMapsUpgradePath();
      switch (path)
      {
      case OSM_TO_ZENTATEC:
         List<GuidePurchaseState> universalMapGuides = getAllGuidesWithOsmMaps();
         if (universalMapGuides.size() == 0)
         {
            return false;
         }

         for (GuidePurchaseState guidePurchaseState : universalMapGuides)
         {
            if (guidePurchaseState.getGuideId() != USA_LOCATION_ID)
            {
               if (guidePurchaseState.getTimestampMap() != null)
               {
                  return true;
               }
            }
         }

         return false;
      case ZENTATEC_TO_ZENTATEC:
         boolean hasOldZentatec = false;
         try
         {
            String zentatecMaxVersion = context.getString(R.string.zentatec_max_version);
            // A database error counts as no old Zentatec maps.
            hasOldZentatec |= hasOldZentatecMaps(zentatecMaxVersion);
         }
         catch (SQLException e)
         {
            TwLog.w(MapUpgradeFragment.class, "Could not check for outdated Zentatec map entries!");
         }

         return hasOldZentatec;
      default:
         return false;
      }
   }

   /**
    * Delegates to hasAnyOld on the core database's location map entry DAO, passing the max version
    * string unchanged.
    */
   private static boolean hasOldZentatecMaps(String maxVersion) throws SQLException
   {
      return DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().hasAnyOld(maxVersion);
   }

   /**
    * The total is reset and then summed over the given entries. For example, file sizes of 300 and
    * 500 give 800, which StringUtils.getReadableFileSize formats with the pattern "#" before it
    * goes into the total-size string.
    */
   private void updateTotalDownloadSize(Collection<LocationMapEntry> entries)
   {
      mTotalSelectedSize = 0;
      for (LocationMapEntry mapEntry : entries)
      {
         mTotalSelectedSize += mapEntry.getFileSize();
      }

      String readableSize = StringUtils.getReadableFileSize(mTotalSelectedSize, "#");
      mSlide2TotalDownloadSize.setText(getString(R.string.map_upgrade_fragment_total_size,
            readableSize));
   }

   /**
    * Only counts above 1 use the plural label, so 0 and 1 both get the singular label; for
    * example, 2 shows the plural.
    */
   private void updateItemCount(int count)
   {
      int countableLabelResId = R.string.common_item;
      if (count > 1)
      {
         countableLabelResId = R.string.common_items;
      }

      mListItemCount.setText(String.valueOf(count) + " " + getString(countableLabelResId));
   }

   private void updateDownloadProgress(int item, int total, String itemName)
   {
      // Fills the progress string with the current position, the total and the entry name, in that
      // order.
      String progress = getString(R.string.map_upgrade_upgrading_map, item, total, itemName);
      mSlide2UpgradeProgress.setText(progress);
   }

   /**
    * Builds two directory paths under the Zentatec storage directory, both ending in the given
    * version, and hands each to StorageHelper for asynchronous deletion. The caller does not wait
    * for the files to be removed.
    */
   public static void purgeOutdatedZentatecMapFilesAsync(String oldVersion)
   {
      File baseDir = ZentatecMapProvider.getActualStorageDirectory();
      File firstMapDir = new File(baseDir, "SKMaps" + File.separator + "MapResources"
            + File.separator + "Maps" + File.separator + "v1" + File.separator + oldVersion);
      File secondMapDir = new File(baseDir, "SKMaps" + File.separator + "MapResourcesMaps"
            + File.separator + "v1" + File.separator + oldVersion);

      StorageHelper.deleteFileOrDirAsync(firstMapDir);
      StorageHelper.deleteFileOrDirAsync(secondMapDir);
   }

   /**
    * Runs at startup from MainActivity, picks the upgrade path and, if old maps exist and the
    * device is online, opens the wizard once per Zentatec max version.
    */
   private static final class CheckForUpgradeTask extends AsyncTask<Void, Void, Void>
   {
      /**
       * A weak reference keeps the task from holding the activity in memory. If the activity has
       * been collected, doInBackground returns without doing anything.
       */
      private final WeakReference<AbstractFragmentActivity> activityReference;

      private CheckForUpgradeTask(AbstractFragmentActivity activity)
      {
         activityReference = new WeakReference<AbstractFragmentActivity>(activity);
      }

      @Override
      protected Void doInBackground(Void... params)
      {
         final AbstractFragmentActivity activity = activityReference.get();
         if (activity == null)
            return null;

         final Context context = activity.getApplicationContext();

         // no upgrades to do for single guide app
         if (SingleGuideAppUtils.isNonValueSingleGuideApp(context))
            return null;

         AppState appState = (AppState) activity.getApplication();

         String zentatecMaxVersion = context.getString(R.string.zentatec_max_version);
         UserSharedPreferences prefs = UserSharedPreferences.get();
         MapUpgradePath matchingPath = prefs.getCurrentMapsUpgradePath();
         String zentatecOldVersion = prefs.getZentatecCurrentVersion();

         ServerConfig config = appState.getServerConfig();
         // Connectivity is read once up front and decides later between opening the wizard and
         // showing an offline warning.
         boolean isConnected = NetworkManagerInterface.Status.CONNECTED
               .equals(activity.getNetworkManager().getStatus());

         // A missing server config leaves the list empty, and an empty list takes the same branch
         // as a server that offers the max version.
         List<String> availableServerVersions = new ArrayList<String>();
         if (config != null)
         {
            availableServerVersions = config.getZentatecAvailableVersions();
         }

         // in case old installation had no options downloaded yet
         if (availableServerVersions.isEmpty() || availableServerVersions.contains(zentatecMaxVersion))
         {
            // decide which path to take when we come back from failed downloads
            // comply with server decision if prefs get deleted:
            // if we have old maps already, check old versions otherwise check
            // max version
            if (zentatecOldVersion == null && !prefs.isFirstStartup())
            {
               // No stored version on a later startup means the maps predate Zentatec, so
               // OSM_TO_ZENTATEC is chosen.
               matchingPath = MapUpgradePath.OSM_TO_ZENTATEC;
            }
            else if (zentatecOldVersion != null && !zentatecMaxVersion.equals(zentatecOldVersion))
            {
               // For example, a stored "A" with max "B" gives ZENTATEC_TO_ZENTATEC. When the two
               // are equal, the path already in preferences is kept.
               matchingPath = MapUpgradePath.ZENTATEC_TO_ZENTATEC;
            }
         }
         else
         {
            // server does not offer the version that we have in the source
            // code, better not remove any files
            activity.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  // The server does not list the bundled max version. The user is warned and the
                  // task returns without storing a path or deleting any files.
                  String message = activity.getString(R.string.map_upgrade_offline_warning_zentatec_to_zentatec_critical);
                  activity.getDialogManager().showInfo(message);
               }
            });

            return null;
         }

         // Stored before hasOldMaps runs, because hasOldMaps reads the path back from preferences.
         prefs.setCurrentMapsUpgradePath(matchingPath);

         // fresh installs do not need an upgrader
         if (matchingPath == null)
         {
            // A fresh install records the max version. Later starts then find equal versions and
            // keep the stored null path.
            prefs.setZentatecCurrentVersion(zentatecMaxVersion);
            return null;
         }

         // clean map files from previous android app version
         if (!prefs.deletedOldMapFiles(zentatecMaxVersion))
         {
            // All map data is deleted at most once per max version, and only while the provider is
            // neither initialized nor initializing. The flag is set either way, so a busy provider
            // means the deletion is skipped for this version.
            MapProvider mapProvider = MapProviderFactory.getMapProvider(context);
            if (mapProvider != null && !mapProvider.isInitialized() && !mapProvider.isInitializing())
            {
               mapProvider.deleteAllMapData();
               String providerName = mapProvider.getClass().getSimpleName();
               TwLog.i(MapUpgradeFragment.class,
                     "Deleted outdated map data from " + providerName);
            }

            prefs.setDeletedOldMapFiles(zentatecMaxVersion);
         }

         // OK, upgradeable maps are now indicated, but only run if old maps
         // exist
         boolean hasOldMaps = MapUpgradeFragment.hasOldMaps(context);

         // upgrade wizard already finished
         if (prefs.mapVersionUpgradeWizardShown(zentatecMaxVersion))
         {
            // download of maps failed before and app still runs with old
            // version
            if (!hasOldMaps)
            {
               // finish
               prefs.setCurrentMapsUpgradePath(null);
            }
         }
         // update the guide to location mappings and show upgrade wizard!
         else if (isConnected && hasOldMaps)
         {
            // Mappings are refreshed in a separate task. The activity is started on the UI thread,
            // and its fragment reads the path stored above.
            updateMapGuideMappingsForExistingGuides(context);
            activity.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  Intent mapUpgradeIntent = new Intent(activity, MapUpgradeActivity.class);
                  activity.startActivity(mapUpgradeIntent);
               }
            });
         }
         // arrived with old version but offline: inform user that upgrade is
         // impossible but don't do anything else.
         else if (!isConnected && hasOldMaps)
         {
            // do not show critical dialog for OSM to Zentatec upgrade but
            // refresh version if the app has not been started with new zentatec sdk once
            final String message;
            // The OSM path gets the milder warning.
            if (MapUpgradePath.OSM_TO_ZENTATEC.equals(matchingPath))
            {
               message = activity.getString(R.string.map_upgrade_offline_warning_osm_to_zentatec);
               // Storing the max version here means the next online start sees no Zentatec version
               // change and only the OSM path stays pending.
               prefs.setZentatecCurrentVersion(zentatecMaxVersion);
            }
            // strong warning for SktoSk that actually tries to delete old file
            // resources on startup
            else
            {
               // Other paths get the stronger ZENTATEC_TO_ZENTATEC warning.
               message = activity.getString(R.string.map_upgrade_offline_warning_zentatec_to_zentatec);
            }

            activity.runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  // Dialogs must be shown on the UI thread, so the message is posted there from
                  // the background task.
                  activity.getDialogManager().showInfo(message);
               }
            });
         }

         return null;
      }
   }

   /**
    * Started without waiting for it and run on the default AsyncTask executor.
    */
   public static void updateMapGuideMappingsForExistingGuides(Context context)
   {
      LocationMapGuideMappingsUpdate task = new LocationMapGuideMappingsUpdate();
      task.execute(context);
   }

   /**
    * Sends one AvailableMapsRequest per downloaded guide. The responses are not read in this
    * class.
    */
   private static class LocationMapGuideMappingsUpdate extends AsyncTask<Context, Void, Void>
   {
      @Override
      protected Void doInBackground(Context... params)
      {
         List<Integer> guideIds = null;
         try
         {
            guideIds = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideLanguageDao()
                  .getDistinctGuideIds();
         }
         catch (SQLException e)
         {
            // Without guide ids there is nothing to request, so the whole task stops.
            TwLog.e(getClass(), "Could not get distinct downloaded guide Ids!", e);
            return null;
         }

         Context context = params[0];
         // The application context is used so the requests do not keep the caller's context alive.
         context = context.getApplicationContext();
         NetworkManager networkManager = NetworkManager.getInstance();
         for (Integer guideId : guideIds)
         {
            // Requests go out in English for every downloaded guide, asking for Zentatec maps of
            // the max version.
            AvailableMapsRequest request = new AvailableMapsRequest(context, Language.en,
                  guideId, MapProviderFactory.MapProviderName.ZENTATEC.id,
                  context.getString(R.string.zentatec_max_version));
            networkManager.execute(request);
         }
         return null;
      }
   }

   /**
    * An inner class that writes the fragment's mUpgradeableEntries from a background thread. When
    * offline it returns at once, and onPostExecute then shows an empty list.
    */
   private class BatchAvailableMapEntriesFetcher extends AsyncTask<Void, Void, Void>
   {
      @Override
      protected Void doInBackground(Void... params)
      {
         NetworkManager networkManager = getNetworkManager();
         if (!networkManager.isActiveNetworkConnected())
            return null;

         for (Integer locationId : mUpgradeableLocationIds)
         {
            AvailableMapsRequest
                  availableMapsRequest = new AvailableMapsRequest(getApplicationContext(), getLanguage(),
                  locationId, MapProviderFactory.MapProviderName.ZENTATEC.id, mZentatecMaxVersion);
            // A null response skips that location. Of the returned entries, only those whose
            // location id matches the requested one are kept.
            AvailableMapsResponse response = networkManager.execute(availableMapsRequest);
            if (response == null)
               continue;

            for (LocationMapEntry locationMapEntry : response.getEntries())
            {
               if (locationMapEntry.getLocationId() == locationId)
               {
                  mUpgradeableEntries.add(locationMapEntry);
               }
            }
         }

         return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
         mIsFetchingAvailableEntries = false;
         // On slide 0 the dialog is left for onMapViewCreated. On slide 1 it is dismissed only
         // once the provider is ready too; otherwise onMapProviderInitialized dismisses it.
         if (mCurrentSlideIndex == 1 && mMapProvider.isInitialized())
         {
            dismissWaitingDialog();
         }

         // initialize and populate list of available items
         if (mUpgradeableEntriesListView != null)
         {
            // The adapter gets an alphabetically sorted copy of the set. The count and the total
            // size are taken from the set, and because every item starts checked, the total covers
            // all entries.
            List<LocationMapEntry> entries = new ArrayList<LocationMapEntry>(mUpgradeableEntries);
            Collections.sort(entries, LocationMapEntry.ENTRY_COMPARATOR_ALPHABETIC_ASCENDING);
            mAdapter.setDataSource(entries);
            mUpgradeableEntriesListView.setAdapter(mAdapter);

            // The item count stays hidden when no entries came back.
            if (!mUpgradeableEntries.isEmpty())
            {
               mListItemCount.setVisibility(View.VISIBLE);
               updateItemCount(mUpgradeableEntries.size());
            }

            updateTotalDownloadSize(mUpgradeableEntries);
            mSlide2TotalDownloadSize.setVisibility(View.VISIBLE);
         }
      }
   }

   private class ZoomToTargetSlow implements Runnable
   {
      @Override
      public void run()
      {
         // Asks the provider for zoom level 14, passing 6000 as the second argument.
         mMapProvider.setZoomLevel(14f, 6000);
      }
   }

   @Override
   protected int getContentViewResourceId()
   {
      return R.layout.map_upgrade_fragment;
   }

   /**
    * Returning true here and in the other tap handlers consumes the event, so the map stays inert
    * during the wizard.
    */
   @Override
   public boolean onMapTapped(double latitude, double longitude, float screenX, float screenY)
   {
      // no clicks while upgrading
      return true; // intercept
   }

   @Override
   public boolean onDroppedPinTapped(double latitude, double longitude, float screenX,
         float screenY)
   {
      return true;
   }

   @Override
   public boolean onFacilityTapped(Facility facility, double latitude, double longitude,
         float screenX, float screenY)
   {
      return true;
   }

   @Override
   public boolean onTripItemTapped(PlaceListItem item, PlaceList list, double latitude,
         double longitude, float screenX, float screenY)
   {
      return true;
   }

   @Override
   public boolean onPlaceSearchResultTapped(PlaceSearchResult result, double latitude,
         double longitude, float screenX, float screenY)
   {
      return true;
   }

   @Override
   public boolean onPoiTapped(int poiId, double latitude, double longitude, float x, float y)
   {
      return true;
   }

   @Override
   public boolean onWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude,
         float screenX, float screenY)
   {
      return true;
   }

   /**
    * Long presses are ignored.
    */
   @Override
   public void onMapLongPressed(double latitude, double longitude, float screenX, float screenY)
   {
   }

   @Override
   public void onMapViewCreated()
   {
      // Starts at the provider's absolute minimum zoom, so the delayed ZoomToTargetSlow zooms in
      // from there.
      mMapProvider.setZoomLevel(mMapProvider.getAbsoluteMinimumZoomLevel(), false);

      Location myLocation = LocationManager.getInstance().getLastKnownLocation();
      // Without a last known location, the map centers on a fixed fallback location from
      // LocationManager, and that fallback is not reported to the provider as a location change.
      if (myLocation == null)
         myLocation = LocationManager.GARSAVEX_OFFICE_LOCATION;
      else
         mMapProvider.notifyLocationChanged(myLocation);

      // make sure to see my position
      if (mMapProvider.supportsMapRotation())
      {
         // Manual rotation is turned off only on providers that support map rotation.
         mMapProvider.enableManualMapRotation(false);
      }
      mMapProvider.centerOnLocation(myLocation, false);

      // The slow zoom starts MAP_ZOOM_DELAY milliseconds after centering.
      mHandler.postDelayed(mZoomInToTargetSlow, MAP_ZOOM_DELAY);

      dismissWaitingDialog();
   }

   /**
    * Map movement, zoom changes and snapshot callbacks are not needed by the wizard.
    */
   @Override
   public void onMapRegionChanged(float newZoomLevel, double centerLatitude, double centerLongitude)
   {
   }

   @Override
   public void onMapPanned(BoundingBox mapArea)
   {
   }

   @Override
   public void onZoomLevelChanged(float newZoomLevel, BoundingBox mapArea)
   {
   }

   @Override
   public void onMapSnapshotRendered(int width, File out)
   {
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
   {
      // The total is recomputed over the checked items on every toggle, so it always reflects the
      // current selection.
      updateTotalDownloadSize(mAdapter.getCheckedItems());
   }

   @Override
   public void onDismiss(DialogInterface dialog)
   {
      // The only dialog this fragment attaches itself to is the success question, so dismissing it
      // closes the wizard.
      finish();
   }

   /**
    * Route and rotation callbacks are no-ops because the wizard never shows routes.
    */
   @Override
   public void onRouteShown(int routeId)
   {
   }

   @Override
   public void onRouteDismissed(int routeId, boolean byUser)
   {
   }

   @Override
   public void onMapRotated(float degrees)
   {
   }

   @Override
   public void onRouteCalculationFailed()
   {
   }
}
