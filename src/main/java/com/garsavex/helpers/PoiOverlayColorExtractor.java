package com.garsavex.helpers;

import android.graphics.Color;
import android.text.TextUtils;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Extracts from a {@link ServerSideChapter} associated {@link Fact}s color values
 * that indicate how the POI corresponding to the chapter should be highlighted in a map.
 * <br>
 * The resulting list may contain zero, one or more colors.
 *
 * @see FactType#POI_IMAGE_OVERLAY
 */
public class PoiOverlayColorExtractor {

    /** Private constructor. */
    private PoiOverlayColorExtractor() {
        // Thrown even through reflection, so no instance can exist.
        throw new InstantiationError("This class should not be instantiated!");
    }

    /**
     * Loads this POI's overlay facts from its guide's database, matched on location, guide, trip
     * and language.
     */
    public static List<Integer> extract(ServerSideChapter poi) {
        if (null == poi) {
            throw new IllegalArgumentException("The poi must not be null!");
        }

        // Chapters that are not POIs are rejected with an exception.
        if (!poi.isPoi()) {
            throw new RuntimeException("The POI must not be null!");
        }

        final List<Fact> factList;
        try {
            factList = DBHelperFactory.getHelper(
                    poi.getGuideId(),
                    DatabaseType.GUIDES
            ).getFactDao().queryBuilder()
                    .where()
                    .eq("locationId", poi.getLocationId())
                    .and()
                    .eq("guideId", poi.getGuideId())
                    .and()
                    .eq("tripId", poi.getTripId())
                    .and()
                    .eq("language", poi.getLanguage())
                    .and()
                    .eq("typeId", FactType.POI_IMAGE_OVERLAY.id)
                    .query();
        } catch (SQLException e) {
            // A database failure produces an empty list, so callers cannot tell failure from a POI
            // without overlays.
            e.printStackTrace();
            return Collections.emptyList();
        }

        return extract(factList);
    }

    /**
     * Filters by type again so collections with mixed fact types can be passed directly.
     */
    public static List<Integer> extract(Collection<Fact> factList) {
        final List<Integer> colors = new ArrayList<>();
        for (Fact fact : factList) {
            if (fact.getTypeId() != FactType.POI_IMAGE_OVERLAY.id) {
                continue;
            }
            Integer color = safeParseColor(fact.getValue());
            if (null != color) {
                colors.add(color);
            } else {
                int poiId = fact.getLocationId();
                TwLog.e(PoiOverlayColorExtractor.class, "Could not add overlay color for POI: " + poiId);
            }
        }
        return colors;
    }

    /**
     * Tries to parse the color from the corresponding {@link String} in a safe way,
     * no exception will be thrown if the passed {@link String} is {@code null} or
     * if it doesn't represent a valid color, instead a message will be logged and
     * the caller (eventually) will receive a {@code null} value.
     *
     * @param colorString the {@link String} representing a color value; may be {@code null}.
     *
     * @return the parsed color value in its {@link Integer} form
     *         or {@code null} if the {@link String} is {@code null}
     *         or if it's not a valid color string, respectively.
     */
    private static Integer safeParseColor(String colorString) {
        // Null and empty strings both return null without calling the parser.
        if (TextUtils.isEmpty(colorString)) {
            TwLog.e(PoiOverlayColorExtractor.class, "Empty color string, could not parse overlay color!");
            return null;
        }
        try {
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            TwLog.e(PoiOverlayColorExtractor.class, "Invalid overlay color string: " + colorString);
            return null;
        }
    }

}
