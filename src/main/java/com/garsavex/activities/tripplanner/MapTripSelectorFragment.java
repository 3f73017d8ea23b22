/*
 * Lets the user choose which place lists with geo coordinates the map shows, and reports each
 * change of choice as a MapPlaceListsSelectedEvent on the default EventBus. onCreate restores the
 * guide ID, user ID, all lists and selected lists, and it must run before onCreateView, because
 * onCreateView builds one row model per list, marked selected when the selected list contains it.
 * Tapping a row toggles that list in the selected list, while the select all and select none
 * buttons replace the whole selection. After each change the row models and button states are
 * updated to match.
 */
package com.garsavex.activities.tripplanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.models.PlaceList;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/** A Fragment to allow the user to choose which trips to show in a map */
public class MapTripSelectorFragment extends AbstractFragment
      implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
      BaseRecyclerViewAdapter.OnItemSecondaryActionListener
{
   static final String KEY_GUIDE_ID = "KEY_GUIDE_ID";
   static final String KEY_USER_ID = "KEY_USER_ID";
   static final String KEY_ALL_PLACE_LISTS_WITH_GEO_COORDINATES = "KEY_ALL_PLACE_LISTS_WITH_GEO_COORDINATES";
   static final String KEY_SELECTED_PLACE_LISTS = "KEY_SELECTED_PLACE_LISTS";

   /**
    * With 3 lists the select all / none button container is hidden; with 4 or more it is shown.
    */
   private static final int MIN_LIST_COUNT_FOR_BUTTONS = 4;

   private Toolbar mFakeAppBar;
   private RecyclerView mRecyclerView;
   private PlaceListLinearEntryModelAdapter mAdapter;
   private Button mSelectAll;
   private Button mSelectNone;
   private ArrayList<PlaceList> mAllPlaceListsWithGeoCoordinates;
   private ArrayList<PlaceList> mSelectedPlaceLists;
   private int mGuideId;
   private long mUserId;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      mAdapter = new PlaceListLinearEntryModelAdapter(getActivity());
      mAdapter.setOnItemPrimaryActionListener(this);
      mAdapter.setOnItemSecondaryActionListener(this);

      parseArguments(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      mContentView = super.onCreateView(inflater, container, savedInstanceState);

      mFakeAppBar = (Toolbar)findViewById(R.id.MapTripSelectorFragment_FakeAppBar);
      AppCompatActivity activity = (AppCompatActivity)getActivity();
      activity.setSupportActionBar(mFakeAppBar);
      ActionBar actionBar = activity.getSupportActionBar();
      if (actionBar != null)
      {
         actionBar.setHomeButtonEnabled(true);
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setTitle(R.string.trip_planner_select_trips);
      }

      mRecyclerView = (RecyclerView)findViewById(R.id.MapTripSelectorFragment_RecyclerView);
      mSelectAll = (Button)findViewById(R.id.MapTripSelectorFragment_SelectAll);
      mSelectNone = (Button)findViewById(R.id.MapTripSelectorFragment_SelectNone);
      mSelectAll.setOnClickListener(this);
      mSelectNone.setOnClickListener(this);

      List<PlaceListLinearEntryModel> models = createModels();
      // There is one model per list, so the row count here equals the size of the all-lists list.
      findViewById(R.id.MapTripSelectorFragment_ButtonContainer).setVisibility(models.size() >= MIN_LIST_COUNT_FOR_BUTTONS ? View.VISIBLE : View.GONE);

      configureRecyclerView();

      mAdapter.setDataSource(createModels());
      mRecyclerView.setAdapter(mAdapter);

      updateButtonStates();

      return mContentView;
   }

   /** Update the states of the select all / select none buttons */
   private void updateButtonStates()
   {
      // Example: with 5 lists and 5 selected, select all is disabled; with 0 selected, select none
      // is disabled; anything in between enables both.
      int allPlaceListsCount = mAllPlaceListsWithGeoCoordinates.size();
      int selectedListsCount = mSelectedPlaceLists.size();
      mSelectAll.setEnabled(selectedListsCount < allPlaceListsCount);
      mSelectNone.setEnabled(selectedListsCount > 0);
   }

   /** Create models for the view corresponding to {@code mAllPlaceListsWithGeoCoordinates} */
   private List<PlaceListLinearEntryModel> createModels()
   {
      int count = mAllPlaceListsWithGeoCoordinates.size();
      List<PlaceListLinearEntryModel> models = new ArrayList<>(count);
      for (int i = 0; i < count; i++)
      {
         PlaceList placeList = mAllPlaceListsWithGeoCoordinates.get(i);
         // Models are built in the same order as mAllPlaceListsWithGeoCoordinates, so an adapter
         // position is also an index into that list, which onItemPrimaryAction relies on.
         models.add(new PlaceListLinearEntryModel(
               placeList.getName(),
               placeList.getColor(),
               mSelectedPlaceLists.contains(placeList)));
      }

      return models;
   }

   @Override
   public void onDestroyView()
   {
      // Only view references are dropped; the adapter and the list state survive so a recreated
      // view can rebuild from them.
      mRecyclerView = null;
      mFakeAppBar = null;
      mSelectAll = null;
      mSelectNone = null;
      super.onDestroyView();
   }

   @Override
   protected int getContentViewResourceId()
   {
      return R.layout.fragment_map_trip_selector;
   }

   /** Configure the RecyclerView */
   private void configureRecyclerView()
   {
      mRecyclerView.setHasFixedSize(true);
      mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      mRecyclerView.setItemAnimator(new DefaultItemAnimator());
   }

   /** Parses the arguments of the Fragment */
   private void parseArguments(Bundle savedInstanceState)
   {
      // Saved state wins over the arguments, so a selection changed by the user survives
      // recreation instead of reverting to the initial one.
      Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
      // -1 means absent; a missing guide ID, user ID or list stops creation with an
      // IllegalArgumentException.
      mGuideId = bundle.getInt(KEY_GUIDE_ID, -1);
      if (mGuideId == -1)
      {
         throw new IllegalArgumentException("Must pass guide ID!");
      }

      mUserId = bundle.getLong(KEY_USER_ID, -1);
      if (mUserId == -1)
      {
         throw new IllegalArgumentException("Must pass user ID!");
      }

      mAllPlaceListsWithGeoCoordinates = (ArrayList<PlaceList>)bundle.getSerializable(KEY_ALL_PLACE_LISTS_WITH_GEO_COORDINATES);
      if (mAllPlaceListsWithGeoCoordinates == null)
      {
         throw new IllegalArgumentException("All lists must not be null!");
      }

      mSelectedPlaceLists = (ArrayList<PlaceList>)bundle.getSerializable(KEY_SELECTED_PLACE_LISTS);
      if (mSelectedPlaceLists == null)
      {
         throw new IllegalArgumentException("Selected lists must not be null!");
      }
   }

   @Override
   public void onSaveInstanceState(@NonNull Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putInt(KEY_GUIDE_ID, mGuideId);
      outState.putLong(KEY_USER_ID, mUserId);
      outState.putSerializable(KEY_ALL_PLACE_LISTS_WITH_GEO_COORDINATES, mAllPlaceListsWithGeoCoordinates);
      outState.putSerializable(KEY_SELECTED_PLACE_LISTS, mSelectedPlaceLists);
   }

   @Override
   public void onClick(View view)
   {
      // Any click that is not select all is treated as select none.
      boolean addAll = (view.getId() == R.id.MapTripSelectorFragment_SelectAll);

      // Clearing first means select all never adds a list twice.
      mSelectedPlaceLists.clear();
      if (addAll)
      {
         mSelectedPlaceLists.addAll(mAllPlaceListsWithGeoCoordinates);
      }
      // Subscribers take their own copy of the selection through newPlaceListsCopy.
      EventBus.getDefault().post(new MapPlaceListsSelectedEvent(mSelectedPlaceLists));

      // The row models hold their own selected flags, so they must be set separately from
      // mSelectedPlaceLists to keep the rows in step.
      for (PlaceListLinearEntryModel model : mAdapter.getDataSource())
      {
         model.setIsSelected(addAll);
      }

      mAdapter.notifyDataSetChanged();

      updateButtonStates();
   }

   @Override
   public void onSecondaryAction(int position)
   {
      // A secondary action on a row toggles it exactly like a tap.
      onItemPrimaryAction(position);
   }

   @Override
   public void onItemPrimaryAction(int position)
   {
      PlaceListLinearEntryModel model = mAdapter.getItem(position);
      // The model and the place list are looked up by the same position, which holds only while
      // the rows keep the order createModels gave them.
      PlaceList listAtPosition = mAllPlaceListsWithGeoCoordinates.get(position);
      // The row's current flag decides the direction: an unselected row is added to the selection,
      // a selected one is removed.
      boolean newSelected = (!model.isSelected());
      if (newSelected)
      {
         mSelectedPlaceLists.add(listAtPosition);
      }
      else
      {
         mSelectedPlaceLists.remove(listAtPosition);
      }
      EventBus.getDefault().post(new MapPlaceListsSelectedEvent(mSelectedPlaceLists));

      model.setIsSelected(newSelected);
      // Only the toggled row is redrawn, unlike select all / none, which redraws every row.
      mAdapter.notifyItemChanged(position);

      updateButtonStates();
   }
}
