/*
 * Maps trip-planner models to what their cards and map markers show: colours, drawable and menu
 * resource ids, hero image paths, price text and sync messages. Most lookups switch on the
 * PlaceListItemType of the item behind a TripPlace. They fall back to an empty drawable, a null
 * path or an empty string when the item or its data is missing. newPlaceListCardModel joins these
 * lookups into one PlaceListCardModel. All state is in constants, and every method is static.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A collection of static methods describing how certain TripPlannerObjects appear in the UI
 */
public class TripPlannerDecorationHelper {

    /**
     * Palette for new trips in a fixed order; the LinkedHashSet keeps that order, which
     * getLeastUsedColor relies on to break ties.
     */
    public static final Set<Integer> TRIP_COLORS =
            new LinkedHashSet<>(Arrays.asList(
                    0xFFD44000,
                    0xFF326EE8,
                    0xFF2CAF85,
                    0xFFFF9501,
                    0xFF99161B));

    /**
     * Colour for the my-pins list; it is not in TRIP_COLORS, so getLeastUsedColor neither counts
     * nor returns it.
     */
    static final int MY_PINS_TRIP_COLOR = Color.BLACK;

    private TripPlannerDecorationHelper() {
        // Throwing here blocks instantiation even through reflection, since every member is
        // static.
        throw new IllegalAccessError(
                "This should never be instantiated");
    }

    /**
     * Tours get a themed card colour from resources; locations, pins and any other type get 0,
     * which as an ARGB int is fully transparent.
     */
    public static int getItemCardBackgroundColor(PlaceListItemType type, Context context) {
        int backgroundColor;
        switch (type) {
            case TOUR:
                backgroundColor = ContextCompat.getColor(context, R.color.tour_card_background);
                break;
            case GARSAVEX_LOCATION:
            default:
                backgroundColor = 0; // no color
                break;
        }
        return backgroundColor;
    }

    /**
     * Tours get the tour drawable behind the price; every other type gets the white one.
     */
    public static int getItemCardPriceBackgroundResId(PlaceListItemType type) {
        switch (type) {
            case TOUR:
                return R.drawable.bg_toast_tour_card;
            case GARSAVEX_LOCATION:
            default:
                return R.drawable.bg_toast_white;
        }
    }

    /**
     * Resolves a card's image source by item type. With no TripPlace or no mapped item, the
     * location image path for guideId is used. Locations need LOCATION_ID data and give null
     * without it. Tours use the attached tour's image URL, pins use a map thumbnail for their
     * coordinates, and other types give null.
     */
    public static String getHeroImagePath(TripPlace tripPlace, int guideId, Context context) {
        PlaceListItem placeListItem = null;

        if (tripPlace != null) {
            placeListItem = tripPlace.getMapping().getPlaceListItem();
        }

        if (placeListItem == null) {
            return PhotoManager.getLocationImagePath(context, guideId,
                    PhotoManager.getInstance().getStandardCardImageFormat());
        } else {
            switch (placeListItem.getType()) {
                case GARSAVEX_LOCATION: {
                    Integer locationId =
                            placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID);
                    if (locationId == null) {
                        return null;
                    } else {
                        return PhotoManager.getLocationImagePath(context,
                                locationId,
                                PhotoManager.getInstance().getStandardCardImageFormat());
                    }
                }
                case TOUR: {
                    // With no tour attached, control breaks out of the switch and the method
                    // returns null.
                    if (tripPlace.getTour() != null) {
                        return PhotoManager.getFormattedExternalImageUrl(context,
                                tripPlace.getTour().imageUrl,
                                PhotoManager.getInstance().getStandardCardImageFormat());
                    }
                }

               break;

                // The pin's own latitude and longitude pick a map thumbnail instead of a photo.
                case PIN:
                    Location locationForStaticMapUrl =
                            tripPlace.getMapping().getPlaceListItem().getAndroidLocation();
                    double latitude = locationForStaticMapUrl.getLatitude();
                    double longitude = locationForStaticMapUrl.getLongitude();
                    return PhotoManager.getMapThumbnailPath(context, latitude, longitude);
                default:
                    return null;
            }
            return null;
        }
    }

    /**
     * Every type, and a null item, yields the empty drawable.
     */
    public static int getHeroImageResId(PlaceListItem placeListItem) {
        if (placeListItem == null) {
            return R.drawable.empty;
        }

        switch (placeListItem.getType()) {
            case GARSAVEX_LOCATION:
            case TOUR:
            case PIN:
            default:
                return R.drawable.empty;
        }
    }

    /**
     * Only pins get a marker shape background; everything else, including null, gets the empty
     * drawable.
     */
    public static int getMapShapeResId(PlaceListItem placeListItem) {
        if (placeListItem == null) {
            return R.drawable.empty;
        }

        switch (placeListItem.getType()) {
            case GARSAVEX_LOCATION:
            case TOUR:
                return R.drawable.empty;
            case PIN:
                return R.drawable.ic_custom_pin_background;
            default:
                return R.drawable.empty;
        }
    }

    /**
     * Only a tour item with an attached tour gets a price, its euro price formatted as local
     * currency; everything else, including a null TripPlace, gets an empty string.
     */
    public static String getPriceText(TripPlace tripPlace, Context context) {
        PlaceListItem placeListItem = null;

        if (tripPlace != null) {
            placeListItem = tripPlace.getMapping().getPlaceListItem();
        }

        if (placeListItem == null) {
            return "";
        }

        switch (placeListItem.getType()) {
            case TOUR: {
                // If the tour is missing, this case falls through to the empty-string return
                // below.
                if (tripPlace.getTour() != null) {
                    return PriceDecorationHelper.formatEuroPriceAsLocal(tripPlace.getTour().getPriceEuros(),
                            context,
                            false);
                }
            }
            case GARSAVEX_LOCATION:
            case PIN:
            default:
                return "";
        }


    }

    /**
     * Marker icon drawn over the shape from getMapShapeResId: pins choose an icon by pin type, and
     * other types get the empty drawable.
     */
    static int getMapIconResId(PlaceListItem placeListItem) {
        if (placeListItem == null) {
            return R.drawable.empty;
        }

        switch (placeListItem.getType()) {
            case GARSAVEX_LOCATION:
            case TOUR:
                return R.drawable.empty;
            case PIN:
                Integer pinType = placeListItem.getIntData(PlaceListItemDataType.PIN_TYPE_ID);
                // A pin with no PIN_TYPE_ID data is treated as pin type 0.
                if (pinType == null) {
                    pinType = 0;
                }

                return getCustomPinIconResId(pinType);
            default:
                return R.drawable.empty;
        }
    }

    public static int getCustomPinIconResId(int pinTypeId) {
        return PlaceItemPinType.getById(pinTypeId).getDrawableResId();
    }

    /**
     * Returns the TRIP_COLORS entry used by the fewest lists. For example, lists coloured first,
     * first, second give counts 2, 1, 0, 0, 0, so the third colour is returned. With no lists, all
     * counts are zero and the first colour wins.
     */
    public static int getLeastUsedColor(List<PlaceList> placeLists) {
        Map<Integer, Integer> counts = new LinkedHashMap<>();

        // Let's initialize them all to zero for simplicity...
        for (Integer tripColor : TRIP_COLORS) {
            counts.put(tripColor, 0);
        }

        // Only colors from TRIP_COLORS are counted; other colors are ignored
        for (PlaceList placeList : placeLists) {
            int tripColorArgb = placeList.getColor();
            Integer colorCount = counts.get(tripColorArgb);
            if (colorCount != null) {
                counts.put(tripColorArgb, colorCount + 1);
            }
        }

        List<Map.Entry<Integer, Integer>> sortedColors = new ArrayList<>(counts.entrySet());
        // Collections.sort is stable, so colours with equal counts stay in TRIP_COLORS order and
        // the earliest one wins a tie.
        Collections.sort(sortedColors, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> lhs, Map.Entry<Integer, Integer> rhs) {
                return lhs.getValue().compareTo(rhs.getValue());
            }
        });

        // The map always holds all five palette colours, so index 0 exists even when placeLists is
        // empty.
        return sortedColors.get(0).getKey();
    }

    /**
     * Zero locations give a null subtitle. A count of 1 uses the singular string and any other
     * count the plural, with the count as the format argument.
     */
    private static String getPlaceListCardSubtitle(int locationCount, Context context) {
        if (locationCount == 0) {
            return null;
        }

        int resId;
        if (locationCount == 1) {
            resId = R.string.common_location_count_single;
        } else {
            resId = R.string.common_location_count_multiple;
        }

        return context.getString(resId, locationCount);
    }

    /**
     * The my-pins list gets its own context menu; every other list gets the standard one.
     */
    private static int getPlaceListCardContextMenuResId(PlaceList placeList) {
        if (placeList.isMyPinsList()) {
            return R.menu.menu_card_place_list_my_pins;
        }

        return R.menu.menu_card_place_list;
    }

    /**
     * heroImageTripPlace may be null. In that case every image lookup takes its fallback, and the
     * image path comes from the list's guide id. The sync state comes from the unsaved flag and
     * the list's user id.
     */
    public static PlaceListCardModel newPlaceListCardModel(PlaceList placeList,
                                                           boolean isPlaceListUnsaved,
                                                           TripPlace heroImageTripPlace,
                                                           int itemCount,
                                                           Context context) {
        PlaceListItem heroImageItem = null;
        if (heroImageTripPlace != null) {
            heroImageItem = heroImageTripPlace.getMapping().getPlaceListItem();
        }

        String name;
        // The my-pins list shows a fixed localized name instead of its stored name.
        if (placeList.isMyPinsList()) {
            name = context.getString(R.string.trip_planner_my_pins_name);
        } else {
            name = placeList.getName();
        }

        return new PlaceListCardModel(placeList.getPlaceListId(),
                name,
                getPlaceListCardSubtitle(itemCount, context),
                placeList.getColor(),
                getHeroImagePath(heroImageTripPlace, placeList.getGuideId(), context),
                getHeroImageResId(heroImageItem),
                getMapShapeResId(heroImageItem),
                getMapIconResId(heroImageItem),
                getPlaceListCardContextMenuResId(placeList),
                getPlaceListSyncState(isPlaceListUnsaved, placeList.getUserId()));
    }

    /**
     * A user id of 0 gives NEVER_SYNCED whatever the unsaved flag says; otherwise the flag picks
     * UNSYNCED or SYNCED.
     */
    public static PlaceListSyncState getPlaceListSyncState(boolean isPlaceListUnsaved,
                                                           long userId) {
        if (userId == 0) {
            return PlaceListSyncState.NEVER_SYNCED;
        } else if (isPlaceListUnsaved) {
            return PlaceListSyncState.UNSYNCED;
        } else {
            return PlaceListSyncState.SYNCED;
        }
    }

    /**
     * Builds the message from the time elapsed. For example, a sync 90,000 ms ago gives 90 s,
     * which is 1 minute, so the duration text for 90 s goes into the message. Anything under 60 s
     * gives the less-than-a-minute string.
     */
    public static String getPlaceListsLastSyncedMessage(long timeMillisLastSynced, Context context) {
        long timeMillis = System.currentTimeMillis();
        // Integer division truncates, so 59,999 ms counts as 59 seconds.
        long deltaSeconds = (timeMillis - timeMillisLastSynced) / 1000;

        long deltaMinutes = deltaSeconds / 60;
        if (deltaMinutes == 0) {
            return context.getString(R.string.common_last_synced_notification_less_than_a_minute);
        }

        String durationString = DecorationHelper.getDurationText(context.getResources(),
                deltaSeconds,
                false,
                false);
        return context.getString(R.string.common_last_synced_notification,
                durationString);
    }
}
