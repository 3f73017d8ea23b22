/*
 * Writes a small guide database before each test: guide 4711 with an Attractions chapter holding
 * two places, plus one fact. It reads the data back through the guide, chapter and location DAOs
 * as the screens do. location writes a location with its English texts, and mapping writes a
 * CategoryLocationMapping row linking a view to a child. The Guide read at the end of setup is
 * shared by all tests, and tearDown drops the cached helpers.
 */
package com.garsavex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceSortCriterion;
import com.garsavex.models.Fact;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A guide database with one chapter and two places, read back as the guide screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideDatabaseTest {

    private static final int GUIDE = 4711;
    /**
     * The chapter is stored under the core attractions constant as its location id.
     */
    private static final int CHAPTER = ServerSideChapter.CORE_CHAPTER_ATTRACTIONS;

    private Guide guide;

    @Before
    public void writeGuideDatabase() throws Exception {
        DatabaseHelper helper = DBHelperFactory.getHelper(GUIDE, DatabaseType.GUIDES);
        SQLiteDatabase db = helper.getWritableDatabase();
        insert(db, "GuideLanguage", "guideId", GUIDE, "language", "en", "name", "Testcity", "productType", 1,
                "lastDownloadedGuide", 1700000000);
        insert(db, "GuideMetaData", "guideId", GUIDE, "tripId", 0, "language", "en", "key", "guide_name", "value", "Testcity");
        location(db, GUIDE, 0, "Testcity", 0);
        location(db, CHAPTER, GUIDE, "Attractions", 0);
        // Cathedral scores 90 and Art Museum 80; the tests expect the Cathedral first.
        location(db, 5001, GUIDE, "Cathedral", 90);
        location(db, 5002, GUIDE, "Art Museum", 80);
        // The first mapping links the guide (current) to the chapter with list type 0 and count 2,
        // the number of places below it. The next two link the chapter to each place with list
        // type 1 and count 0.
        mapping(db, 0, 0, GUIDE, CHAPTER, 0, 2);
        mapping(db, 0, GUIDE, CHAPTER, 5001, 1, 0);
        mapping(db, 0, GUIDE, CHAPTER, 5002, 1, 0);
        // Only the Cathedral gets a fact, so its fact list should hold exactly one entry.
        insert(db, "LocationFacts", "locationId", 5001, "language", "en", "type", "Address", "guideId", GUIDE,
                "tripId", 0, "typeId", 23, "value", "Main Square 1", "seqOrder", 1);
        // Read last so the Guide is built from every row written above.
        guide = helper.getGuideDao().getGuide(GUIDE, 0, Language.en);
    }

    @After
    public void tearDown() {
        DBHelperFactory.removeHelpers();
    }

    @Test
    public void chapterPlacesTextsAndFactsAreReadThroughTheDaos() throws Exception {
        assertEquals("Testcity", guide.getName());
        List<ServerSideChapter> chapters = guide.getServerSideChapters();
        // Only one chapter is mapped below the guide.
        assertEquals(1, chapters.size());
        assertEquals("Attractions", chapters.get(0).getTitle());

        List<ServerSideChapter> places = chapters.get(0).getChildChapters();
        assertEquals(2, places.size());
        assertEquals("Cathedral", places.get(0).getTitle());
        assertEquals("Art Museum", places.get(1).getTitle());
        // The teaser comes from the LocationLanguage row that location wrote, "About " plus the
        // name.
        assertEquals("About Cathedral", places.get(0).getTexts(Language.en).getTeaser());

        GuideLocation place = DBHelperFactory.getHelper(GUIDE, DatabaseType.GUIDES).getGuideLocationDao()
                .getGuideLocationWithId(guide, 5001);
        assertEquals("Cathedral", place.getName());
        List<Fact> facts = place.getFacts(Language.en);
        assertEquals(1, facts.size());
        assertEquals("Main Square 1", facts.get(0).getValue());
    }

    @Test
    public void childChaptersArePagedByOffsetAndLimit() throws Exception {
        ServerSideChapter chapter = guide.getServerSideChapters().get(0);

        // FilteringSscGridFragment pages with (offset, limit)
        List<ServerSideChapter> firstPage = chapter.getChildChapters(0, 1);
        // Offset 1 with limit 1 skips the first place, so each page holds one place, in the same
        // order as the full list.
        List<ServerSideChapter> secondPage = chapter.getChildChapters(1, 1);

        assertEquals(1, firstPage.size());
        assertEquals("Cathedral", firstPage.get(0).getTitle());
        assertEquals(1, secondPage.size());
        assertEquals("Art Museum", secondPage.get(0).getTitle());
    }

    @Test
    public void placesSortedByDistanceLoadWithoutAKnownLocation() throws Exception {
        // FilteringSscGridFragment passes the last known location, which is null before any fix
        List<GuideLocation> places = DBHelperFactory.getHelper(GUIDE, DatabaseType.GUIDES).getGuideLocationDao()
                .getFilteredAndOrderedLocations(guide, null, PlaceSortCriterion.DISTANCE, true,
                        Collections.<LocationTypeFilterOption>emptySet(), "/" + GUIDE + "/", false, "", false, 10, 0);

        // Only membership is checked, not order, since no distance can be computed without a
        // location. The path "/4711/" matches the path location writes for every row.
        List<String> names = new ArrayList<>();
        for (GuideLocation place : places) names.add(place.getName());
        assertTrue(names.toString(), names.contains("Cathedral") && names.contains("Art Museum"));
    }

    /**
     * Every location shares tripId 0, guideId 4711 and path "/4711/"; score is the only per-place
     * value besides id, parent and name.
     */
    private static void location(SQLiteDatabase db, int id, int parent, String name, int score) {
        insert(db, "Location", "locationId", id, "tripId", 0, "guideId", GUIDE, "parentId", parent, "score", score,
                "path", "/" + GUIDE + "/");
        insert(db, "LocationLanguage", "locationId", id, "guideId", GUIDE, "tripId", 0, "language", "en",
                "name", name, "teaser", "About " + name);
    }

    /**
     * Arguments follow the view chain: ancestor, parent, current and child view ids, then list
     * type and count. Every row gets seqOrder 1.
     */
    private static void mapping(SQLiteDatabase db, int ancestor, int parent, int current, int child, int listType,
                                int count) {
        insert(db, "CategoryLocationMapping", "guideId", GUIDE, "tripId", 0, "listTypeId", listType, "language", "en",
                "ancestorViewId", ancestor, "parentViewId", parent, "currentViewId", current, "childViewId", child,
                "count", count, "seqOrder", 1);
    }

    /**
     * Pairs are read two at a time, so the arguments must alternate column name and value. A
     * failed insert throws instead of returning -1.
     */
    private static void insert(SQLiteDatabase db, String table, Object... columnValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnValues.length; i += 2) {
            values.put((String) columnValues[i], String.valueOf(columnValues[i + 1]));
        }
        db.insertOrThrow(table, null, values);
    }
}
