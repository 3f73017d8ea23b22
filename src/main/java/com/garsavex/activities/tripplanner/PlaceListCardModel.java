package com.garsavex.activities.tripplanner;

import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

import java.util.UUID;

/** A basic Place list card model */
public class PlaceListCardModel implements PlaceListGridCardModel
{
   private final UUID mId;
   private String mTitle;
   private String mSubtitle;
   private int mColor;
   private String mHeroImagePath;
   private int mHeroImageResId;
   private int mMapShapeResId;
   private int mMapIconResId;
   private int mContextMenuResId;
   private PlaceListSyncState mPlaceListSyncState;

   /**
    * Construct a card model
    *
    * @param id               ID of the underlying place list
    * @param title            Title of the place list
    * @param subtitle         Subtitle of the place list
    * @param color            Color of the model
    * @param heroImagePath    Path of the hero image
    * @param heroImageResId   Resource ID of the hero image
    * @param mapShapeResId    Resource ID of map shape
    * @param mapIconResId     Resource ID of map icon
    * @param contextMenuResId Resource ID of the context menu
    * @param syncState        Sync state of the place list
    */
   public PlaceListCardModel(UUID id,
         String title,
         String subtitle,
         int color,
         String heroImagePath,
         int heroImageResId,
         int mapShapeResId,
         int mapIconResId,
         int contextMenuResId,
         PlaceListSyncState syncState)
   {
      mId = id;
      mTitle = title;
      mSubtitle = subtitle;
      mColor = color;
      mHeroImagePath = heroImagePath;
      mHeroImageResId = heroImageResId;
      mPlaceListSyncState = syncState;
      // Logs only; both values are still stored, and callers decide which one wins.
      if (!TextUtils.isEmpty(heroImagePath) && heroImageResId != R.drawable.empty)
      {
         // R.drawable.empty is the value meaning "no resource"; any other ID together with a
         // non-empty path triggers this warning.
         TwLog.w(getClass(), "A PlaceListCardModel cannot have both a heroImagePath and a heroImageResId! Ignoring heroImageResId...");
      }

      mMapShapeResId = mapShapeResId;
      mMapIconResId = mapIconResId;
      mContextMenuResId = contextMenuResId;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (o == null || getClass() != o.getClass())
      {
         return false;
      }

      PlaceListCardModel that = (PlaceListCardModel)o;

      return mId.equals(that.mId);
   }

   @Override
   public int hashCode()
   {
      // Hashes on the ID alone so it agrees with equals() when models are used in sets or as map
      // keys.
      return mId.hashCode();
   }

   public String getTitle()
   {
      return mTitle;
   }

   public String getSubtitle()
   {
      return mSubtitle;
   }

   public int getColor()
   {
      return mColor;
   }

   public String getHeroImagePath()
   {
      return mHeroImagePath;
   }

   public int getMapIconResId()
   {
      return mMapIconResId;
   }

   public int getMapShapeResId()
   {
      return mMapShapeResId;
   }

   public int getHeroImageResId()
   {
      return mHeroImageResId;
   }

   public int getContextMenuResId()
   {
      return mContextMenuResId;
   }

   public PlaceListSyncState getPlaceListSyncState()
   {
      return mPlaceListSyncState;
   }

   public void setPlaceListSyncState(PlaceListSyncState placeListSyncState)
   {
      mPlaceListSyncState = placeListSyncState;
   }

   public UUID getId()
   {
      return mId;
   }

   public void setTitle(String title)
   {
      mTitle = title;
   }

   public void setColor(int color)
   {
      mColor = color;
   }

   public void setSubtitle(String subtitle)
   {
      mSubtitle = subtitle;
   }

   public void setHeroImagePath(String heroImagePath)
   {
      mHeroImagePath = heroImagePath;
   }

   public void setHeroImageResId(int heroImageResId)
   {
      mHeroImageResId = heroImageResId;
   }

   public void setMapShapeResId(int mapShapeResId)
   {
      mMapShapeResId = mapShapeResId;
   }

   public void setMapIconResId(int mapIconResId)
   {
      mMapIconResId = mapIconResId;
   }
}
