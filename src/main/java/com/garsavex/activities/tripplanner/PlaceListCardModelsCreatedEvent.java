/*
 * Carries the place list card models together with lookups keyed by place list ID: the count of
 * non-separator children, the first non-separator child, and the IDs not yet synced. Each getter
 * returns a new shallow collection, so a subscriber can add or remove entries without changing
 * what other subscribers see, though the elements themselves are shared.
 */
package com.garsavex.activities.tripplanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Event that is fired to indicate that PlaceList card models have been created */
public class PlaceListCardModelsCreatedEvent
{
   private List<? extends PlaceListGridCardModel> mPlaceListCardModels;
   private Map<UUID, Integer> mPlaceListIdToNonSeparatorChildCountMap;
   private Map<UUID, TripPlace> mPlaceListIdToFirstNonSeparatorChildMap;
   private Set<UUID> mUnsyncedPlaceListIds;

   public PlaceListCardModelsCreatedEvent(List<? extends PlaceListGridCardModel> placeListCardModels,
                                          Map<UUID, Integer> placeListIdToNonSeparatorChildCountMap,
                                          Map<UUID, TripPlace> placeListIdToFirstNonSeparatorChildMap,
                                          Set<UUID> unsyncedPlaceListIds)
   {
      mPlaceListCardModels = placeListCardModels;
      mPlaceListIdToNonSeparatorChildCountMap = placeListIdToNonSeparatorChildCountMap;
      mPlaceListIdToFirstNonSeparatorChildMap = placeListIdToFirstNonSeparatorChildMap;
      mUnsyncedPlaceListIds = unsyncedPlaceListIds;
   }

   /**
    * Copying into a new ArrayList also widens the wildcard element type to PlaceListGridCardModel,
    * which the stored list's type would not allow.
    */
   public List<PlaceListGridCardModel> newPlaceListCardModelsCopy()
   {
      return new ArrayList<>(mPlaceListCardModels);
   }

   public Map<UUID, Integer> newPlaceListIdToNonSeparatorChildCountMapCopy()
   {
      return new HashMap<>(mPlaceListIdToNonSeparatorChildCountMap);
   }

   public Map<UUID, TripPlace> newPlaceListIdToFirstNonSeparatorChildMapCopy()
   {
      return new HashMap<>(mPlaceListIdToFirstNonSeparatorChildMap);
   }

   public Set<UUID> newUnsyncedPlaceListIds()
   {
      return new HashSet<>(mUnsyncedPlaceListIds);
   }
}
