package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

/** An event that is fired to indicate that a place list was created */
public class PlaceListCreatedEvent
{
   private PlaceList mPlaceList;

   public PlaceListCreatedEvent(PlaceList placeList)
   {
      // Stores the list as given; subscribers get this same instance.
      mPlaceList = placeList;
   }

   public PlaceList getPlaceList()
   {
      return mPlaceList;
   }
}
