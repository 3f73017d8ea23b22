/*
 * Holds the SQL text of several views as string constants, with no methods. Most of the queries
 * start from a location mapping table and join location and locationlanguage on location id,
 * guideId and tripId, giving one row per mapped location and language. The remaining queries read
 * the flat location hierarchy and the guide list. Three of the eight strings contain tokens such
 * as $WHERE_CLAUSE$, ^1, ^2 and ^3, which are not valid SQL as they stand and must be replaced in
 * the text before it is run.
 */
package com.garsavex.database.or.annotations;

/**
 * SQL statements of the database views.
 */
public final class DatabaseView {

    /**
     * Returns one row per categoryLocationMapping entry, where childViewId, guideId and tripId
     * match a location and a locationlanguage row in the mapping's own language. Because the joins
     * are inner joins, a mapping with no location, or with no text in that language, is dropped.
     * Several columns are renamed for the reader: name becomes title, count becomes
     * possibleChildCount and seqOrder becomes position. The query has no WHERE or ORDER BY clause,
     * so any filtering or sorting has to be added to this text.
     */
    public static final String sql_server_side_chapter                   =
            "SELECT ll.name as title, ll.categorySubName as categorySubName,\n" +
                    "               ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n" +
                    "               clm.ancestorViewId as ancestorViewId, clm.parentViewId as parentViewId,\n" +
                    "               clm.currentViewId as currentViewId, clm.childViewId as childViewId,\n" +
                    "               clm.guideId as guideId, clm.language as language,\n" +
                    "               clm.count as possibleChildCount, clm.seqOrder as position,\n" +
                    "               clm.iconId as iconId,\n" +
                    "               clm.commonName as commonName,\n" +
                    "               l.score as score,\n" +
                    "               l.path as path,\n" +
                    "               l.locationId as locationId, l.parentId as parentId,\n" +
                    "               l.categoryId as categoryId, l.votes as votes,\n" +
                    "               l.added_to_trip_count as added_to_trip_count,\n" +
                    "               l.hasImage as hasImage,\n" +
                    "               l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
                    "               l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
                    "               l.categorySubId as categorySubId, l.elevation as elevation,\n" +
                    "               l.isPreviewRestrictable as isPreviewRestrictable,\n" +
                    "               clm.tripId as tripId\n" +
                    "        FROM categoryLocationMapping clm\n" +
                    "        JOIN location l ON clm.childViewId = l.locationId AND                            clm.guideId = l.guideId AND                            clm.tripId = l.tripId \n" +
                    "        JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND                                     clm.guideId = ll.guideId AND                                     clm.tripId = ll.tripId AND                                     ll.language = clm.language";
    /**
     * Uses the same three-way join as the chapter query, plus poilistitem joined on locationId
     * alone, and adds its sequence and poilistid columns. A location that appears in several
     * point-of-interest lists therefore gives one row per list item. DISTINCT only removes rows
     * that are identical in every selected column, so the rows for different lists remain. Unlike
     * the chapter query, this one returns childViewId but none of the other view id columns.
     */
    public static final String sql_poi_list_chapter                      =
            "SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,\n" +
                    "           ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n" +
                    "           clm.childViewId as childViewId,\n" +
                    "           clm.guideId as guideId, clm.tripId as tripId, clm.language as language,\n" +
                    "           l.locationId as locationId, l.parentId as parentId,\n" +
                    "           l.categoryId as categoryId, l.votes as votes, l.hasImage as hasImage,\n" +
                    "           l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
                    "           l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
                    "           l.categorySubId as categorySubId, l.elevation as elevation,\n" +
                    "           l.added_to_trip_count as added_to_trip_count,\n" +
                    "           l.isPreviewRestrictable as isPreviewRestrictable,\n" +
                    "           pli.sequence,\n" +
                    "           pli.poilistid\n" +
                    "    FROM categoryLocationMapping clm\n" +
                    "    JOIN location l ON clm.childViewId = l.locationId AND                        clm.guideId = l.guideId AND                        clm.tripId = l.tripId \n" +
                    "    JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND                                 clm.guideId = ll.guideId AND                                 clm.tripId = ll.tripId AND                                 ll.language = clm.language\n" +
                    "    JOIN poilistitem pli on pli.locationId = l.locationId";
    /**
     * The inner query repeats the chapter columns and LEFT JOINs locationfacts, which exposes each
     * fact's value as factValue. Locations without facts still appear, with factValue null. The
     * $WHERE_CLAUSE$ and ^2 tokens sit inside the subquery, so conditions written there can use
     * the l, ll, clm and lf aliases, including factValue. The outer query selects only the listed
     * subquery columns, leaving out factValue, and joins locationfacts a second time, ending at
     * ^1. The outer DISTINCT collapses the repeated rows that one location with several facts
     * would otherwise produce. Both listItemTypeId and itemType come from clm.listTypeId.
     */
    public static final String sql_server_side_chapter_filter            =
            " SELECT DISTINCT\n" +
                    "              subquery.title,\n" +
                    "              subquery.categorySubName,\n" +
                    "              subquery.contentSourceId,\n" +
                    "              subquery.listItemTypeId,\n" +
                    "              subquery.itemType,\n" +
                    "              subquery.ancestorViewId,\n" +
                    "              subquery.parentViewId,\n" +
                    "              subquery.currentViewId,\n" +
                    "              subquery.childViewId,\n" +
                    "              subquery.guideId,\n" +
                    "              subquery.tripId,\n" +
                    "              subquery.language,\n" +
                    "              subquery.locationId,\n" +
                    "              subquery.parentId,\n" +
                    "              subquery.categoryId,\n" +
                    "              subquery.votes,\n" +
                    "              subquery.added_to_trip_count,\n" +
                    "              subquery.hasImage,\n" +
                    "              subquery.latitude,\n" +
                    "              subquery.longitude,\n" +
                    "              subquery.mediaSourceType,\n" +
                    "              subquery.mediaSourceAuthor,\n" +
                    "              subquery.ltpLevel,\n" +
                    "              subquery.categorySubId,\n" +
                    "              subquery.elevation,\n" +
                    "              subquery.possibleChildCount,\n" +
                    "              subquery.iconId,\n" +
                    "              subquery.path,\n" +
                    "              subquery.commonName,\n" +
                    "              subquery.position,\n" +
                    "              subquery.isPreviewRestrictable\n" +
                    "          FROM (\n" +
                    "          SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,\n" +
                    "                 ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n" +
                    "                 clm.listTypeId as itemType,\n" +
                    "                 clm.ancestorViewId as ancestorViewId,\n" +
                    "                 clm.parentViewId as parentViewId,\n" +
                    "                 clm.currentViewId as currentViewId,\n" +
                    "                 clm.childViewId as childViewId,\n" +
                    "                 clm.guideId as guideId, clm.tripId as tripId, clm.language as language,\n" +
                    "                 clm.count as possibleChildCount, clm.seqOrder as position,\n" +
                    "                 clm.iconId as iconId,\n" +
                    "                 l.path as path,\n" +
                    "                 clm.commonName as commonName,\n" +
                    "                 l.locationId as locationId, l.parentId as parentId,\n" +
                    "                 l.guideId as guideId, l.tripId as tripId,\n" +
                    "                 l.categoryId as categoryId, l.votes as votes,\n" +
                    "                 l.added_to_trip_count as added_to_trip_count,\n" +
                    "                 l.hasImage as hasImage,\n" +
                    "                 l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
                    "                 l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
                    "                 l.categorySubId as categorySubId, l.elevation as elevation,\n" +
                    "                  l.isPreviewRestrictable as isPreviewRestrictable,\n" +
                    "                  lf.value as factValue          FROM categoryLocationMapping clm\n" +
                    "          JOIN location l ON clm.childViewId = l.locationId AND clm.guideId = l.guideId AND clm.tripId = l.tripId \n" +
                    "          JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND clm.guideId = ll.guideId AND clm.tripId = ll.tripId AND ll.language = clm.language\n" +
                    "          LEFT JOIN locationfacts lf ON lf.locationid=l.locationid AND lf.guideId = l.guideId AND lf.tripId = l.tripId \n" +
                    "          $WHERE_CLAUSE$\n" +
                    "          ^2\n" +
                    "          ) as subquery\n" +
                    "      LEFT JOIN locationfacts lf ON lf.locationid=subquery.locationid AND lf.guideId=subquery.guideId AND lf.tripId=subquery.tripId ^1";
    /**
     * Returns distinct pairs of categorySubName as value and categorySubId as id, and skips rows
     * whose name is null. The pieces are joined without newlines, so each one begins with spaces
     * to keep keywords apart. The subquery also exposes the view ids, guideId, tripId, language
     * and locationId. Conditions written after the closing parenthesis can therefore filter on
     * those columns even though the outer query returns only value and id.
     */
    public static final String sql_server_side_chapter_child_categories  =
            "SELECT distinct categorySubName as value, categorySubId as id FROM (" +
                    "  SELECT ll.categorySubName as categorySubName," +
                    "  l.categorySubId as categorySubId," +
                    "  clm.parentViewId as parentViewId," +
                    "  clm.currentViewId as currentViewId," +
                    "  clm.childViewId as childViewId," +
                    "  clm.guideId as guideId," +
                    "  clm.tripId as tripId," +
                    "  clm.language as language," +
                    "  l.locationId as locationId" +
                    "  FROM categoryLocationMapping clm" +
                    "  JOIN location l ON clm.childViewId = l.locationId AND                    clm.guideId = l.guideId AND                     clm.tripId = l.tripId" +
                    "  JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND                              clm.guideId = ll.guideId AND                              clm.tripId = ll.tripId AND                              ll.language = clm.language" +
                    "  WHERE ll.categorySubName IS NOT NULL ) ";
    /**
     * Joins FlatLocationHierarchy to LocationLanguage three times, once each for the city, the
     * region and the country. The region and country names are required to be in the city's
     * language, so each row carries the three names in one language. If a name is missing in that
     * language, the inner join drops the row; a city with texts in two languages gives two rows.
     */
    public static final String sql_flat_location_hierarchy               =
            "SELECT flh.locationId as locationId, flh.cityId as cityId,\n" +
                    "           flh.regionId as regionId, flh.countryId as countryId,\n" +
                    "           city.language as language,\n" +
                    "           city.name as cityName,\n" +
                    "           region.name as regionName,\n" +
                    "           country.name as countryName\n" +
                    "         FROM FlatLocationHierarchy flh\n" +
                    "         JOIN LocationLanguage city ON flh.cityId = city.locationId\n" +
                    "         JOIN LocationLanguage region ON flh.regionId = region.locationId\n" +
                    "                                     AND region.language = city.language\n" +
                    "         JOIN LocationLanguage country ON flh.countryId = country.locationId\n" +
                    "                                     AND country.language = city.language";
    /**
     * Lists distinct fact names, type ids and values for mapped locations, with facts matched on
     * location, guide, trip and the text language. Because locationfacts is LEFT JOINed, locations
     * with no facts add one row whose name, id and value are all null, unless the substituted
     * $WHERE_CLAUSE$ excludes it. The token sits after the subquery's closing parenthesis, so
     * conditions there can only use the subquery's aliased columns, such as guideId, language or
     * parentViewId. The results are sorted by fact type id.
     */
    public static final String sql_server_side_chapter_hardfacts_values  =
            "SELECT DISTINCT factName as name, factTypeId as id, factValue as value FROM (" +
                    "  SELECT ll.categorySubName as categorySubName," +
                    "  l.categorySubId as categorySubId," +
                    "  clm.parentViewId as parentViewId," +
                    "  clm.currentViewId as currentViewId," +
                    "  clm.childViewId as childViewId," +
                    "  clm.guideId as guideId," +
                    "  clm.tripId as tripId," +
                    "  clm.language as language," +
                    "  lf.typeId as factTypeId," +
                    "  lf.type as factName," +
                    "  lf.value as factValue," +
                    "  l.locationId as locationId" +
                    "  FROM categoryLocationMapping clm" +
                    "  JOIN location l ON clm.childViewId = l.locationId AND                    clm.guideId = l.guideId AND                    clm.tripId = l.tripId" +
                    "  JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND                              clm.guideId = ll.guideId AND                              clm.tripId = ll.tripId AND                              ll.language = clm.language" +
                    "  LEFT JOIN locationfacts lf ON lf.locationid=l.locationid AND                                lf.guideId = l.guideId AND                                lf.tripId = l.tripId AND                                ll.language = lf.language" +
                    " ) $WHERE_CLAUSE$ " +
                    " ORDER BY id ";
    /**
     * Starts from guidelanguage, so each guide and language pair yields at least one row, and
     * everything else is LEFT JOINed. The guide's own location is the location row whose id equals
     * the guideId. The name comes from the guide_name metadata in that language when it exists,
     * and otherwise from the location's text. tripId comes from the metadata row, so it is null
     * when there is no guide_name entry, and language is null when there is no locationlanguage
     * row.
     */
    public static final String sql_guide_list                            =
            "SELECT DISTINCT \n" +
                    "l.locationId as locationId, gl.guideId as guideId, gl.productType as productType, gmd.tripId as tripId, l.parentId as parentId, l.categoryId as categoryId, l.votes as votes,  \n" +
                    "l.added_to_trip_count as added_to_trip_count, l.hasImage as hasImage,  l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,  \n" +
                    "l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,  l.categorySubId as categorySubId, l.elevation as elevation,\n" +
                    "coalesce(gmd.value,ll.name) as name, \n" +
                    "ll.language as language FROM guidelanguage gl\n" +
                    "LEFT JOIN location l ON l.locationId = gl.guideId AND l.guideId = gl.guideId \n" +
                    "LEFT JOIN locationlanguage ll ON ll.locationId = gl.guideId and ll.language=gl.language\n" +
                    "LEFT JOIN guidemetadata gmd ON gmd.guideId = gl.guideId AND gmd.language = ll.language and  gmd.key='guide_name'\n";

    /**
     * Produces rows shaped like the chapter query for locations listed in guidelocationmapping,
     * and fills the chapter-only columns with constants. listItemTypeId is 1 and
     * possibleChildCount is 0. Position is 0 minus votes, so sorting by position ascending puts
     * the most-voted location first; for example, 12 votes gives -12, which sorts before 3 votes
     * at -3. ^3 and ^2 supply the ancestor and parent view ids, and ^1 must become a
     * comma-separated id list inside the IN clause. locationlanguage is not restricted by
     * language, so each language of a location gives its own row.
     */
    public static final String sql_favorite_places_chapter =
            "SELECT ll.name as title, ll.description as text,  ll.categorySubName as categorySubName,  ll.authorid as contentSourceId,  1 as listItemTypeId, ^3 as ancestorViewId, ^2 as parentViewId,  "+
            "1000000103 as currentViewId, glm.locationId as childViewId,  glm.guideId as guideId, glm.tripId as tripId, ll.language as language,  0 as possibleChildCount, 0 - l.votes as position,  "+
            "l.locationId as locationId,  l.guideId as guideId,  l.tripId as tripId,  l.parentId as parentId,  l.isPreviewRestrictable as isPreviewRestrictable, l.categoryId as categoryId, l.votes as votes, l.hasImage as hasImage,  "+
            "l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,  l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,  "+
            "l.categorySubId as categorySubId, l.elevation as elevation  FROM guidelocationmapping glm  JOIN location l ON glm.locationId = l.locationId AND                     glm.guideId = l.guideId AND                     glm.tripId = l.tripId  "+
            "JOIN locationlanguage ll ON glm.locationId = ll.locationId AND                             glm.guideId = ll.guideId AND                             glm.tripId = ll.tripId  WHERE glm.locationId in ( ^1 ) ";

}
