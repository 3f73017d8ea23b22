package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

import java.util.ArrayList;
import java.util.List;

/** An event that is fired to specify which place lists should be shown in the map */
public class MapPlaceListsSelectedEvent
{
   private List<PlaceList> mPlaceLists;

   public MapPlaceListsSelectedEvent(List<PlaceList> placeLists)
   {
      mPlaceLists = placeLists;
   }

   /**
    * Returns a fresh list each call, so a subscriber can modify its copy without touching the
    * sender's list or other subscribers' copies.
    */
   public List<PlaceList> newPlaceListsCopy()
   {
      return new ArrayList<>(mPlaceLists);
   }
}
