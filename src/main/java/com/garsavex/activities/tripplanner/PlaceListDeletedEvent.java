package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

/** An event that is fired to indicate that a place list was deleted */
public class PlaceListDeletedEvent
{
   private PlaceList mPlaceList;

   public PlaceListDeletedEvent(PlaceList placeList)
   {
      // Stores the list as given; subscribers get this same instance.
      mPlaceList = placeList;
   }

   public PlaceList getPlaceList()
   {
      return mPlaceList;
   }
}
