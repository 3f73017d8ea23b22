// Stands in for the app's own backend: builds the guide, facilities and phrasebook SQLite files (and the phrase
// audio tar) from the data folder. Each file is created by running the app's schema SQL, then filled with
// parameterized INSERTs that name their columns.
package com.garsavex.stubs.backend;

import static com.garsavex.stubs.backend.BackendServer.attr;
import static com.garsavex.stubs.backend.BackendServer.child;
import static com.garsavex.stubs.backend.BackendServer.children;
import static com.garsavex.stubs.backend.BackendServer.named;
import static com.garsavex.stubs.backend.BackendServer.parseDouble;
import static com.garsavex.stubs.backend.BackendServer.parseInt;
import static com.garsavex.stubs.backend.BackendServer.parseLong;
import static com.garsavex.stubs.backend.BackendServer.text;

import com.garsavex.stubs.backend.BackendServer.Call;
import com.garsavex.stubs.backend.BackendServer.NotFound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;

final class GuideDatabases {

    private static final String SQLITE = "application/x-sqlite";
    private static final int LIST_LOCATION = 1;

    private final BackendServer server;
    private final Set<String> warned = new HashSet<>();

    GuideDatabases(BackendServer server) {
        this.server = server;
    }

    private Element guideOr404(int guideId) {
        Element guide = server.catalog.guides.get(guideId);
        if (guide == null) throw new NotFound();
        return guide;
    }

    /** get_guide/{guideId}: the guide content DB in the request's language. */
    String guide(Call c) throws Exception {
        int guideId = parseInt(c.objectId, -1);
        Element guide = guideOr404(guideId);
        c.send(200, SQLITE, build(db -> fillGuide(db, c, guideId, guide)), server.contentModified);
        return null;
    }

    /** get_nearmenow/{guideId}: the facilities DB; 304 when If-Modified-Since is not older than the data. */
    String facilities(Call c) throws Exception {
        int guideId = parseInt(c.objectId, -1);
        Element guide = guideOr404(guideId);
        if (c.notModified(server.contentModified)) return null;
        String lang = c.lang();
        c.send(200, SQLITE, build(db -> {
            for (Element group : children(guide, "facility_group")) {
                db.insert("FacilityGroup", "language", lang, "facilityGroupId", parseInt(attr(group, "id"), 0),
                        "facilityGroupName", named(group, "name", lang), "seqOrder", parseInt(attr(group, "seq"), 0));
            }
            for (Element type : children(guide, "facility_type")) {
                db.insert("FacilityType", "seqOrder", parseInt(attr(type, "seq"), 0),
                        "facilityTypeId", parseInt(attr(type, "id"), 0), "language", lang,
                        "facilityGroupId", parseInt(attr(type, "group"), 0), "facilityTypeName", named(type, "name", lang),
                        "minZoomLevel", parseInt(attr(type, "min_zoom"), 0));
            }
            for (Element facility : children(guide, "facility")) {
                db.insert("Facility", "guideId", guideId, "tripId", 0, "facilityTypeId", parseInt(attr(facility, "type"), 0),
                        "latitude", parseDouble(attr(facility, "latitude"), 0),
                        "longitude", parseDouble(attr(facility, "longitude"), 0),
                        "facilityName", attr(facility, "name"), "facilityDescription", attr(facility, "description"));
            }
        }), server.contentModified);
        return null;
    }

    /** /files/phrasebook/{lang}/{guideId}.sqlite (the guide info's phrasebook_url). */
    void phrasebook(Call c, int guideId) throws Exception {
        Element guide = guideOr404(guideId);
        if (attr(guide, "phrasebook_lang") == null) throw new NotFound();
        if (c.notModified(server.contentModified)) return;
        String lang = c.lang();
        c.send(200, SQLITE, build(db -> {
            int seq = 0;
            for (Element phrase : children(guide, "phrase")) {
                String source = named(phrase, "phrase", lang), target = attr(phrase, "target");
                db.insert("PhrasebookEntry", "guideId", guideId, "language", lang, "phrase", source,
                        "targetPhraseLanguage", attr(guide, "phrasebook_lang"),
                        "targetPhraseLanguageName", attr(guide, "phrasebook_lang_name"), "targetPhrase", target,
                        "fileName", attr(phrase, "file"), "type", parseInt(attr(phrase, "type"), 2), "seqOrder", ++seq,
                        "commonName", attr(phrase, "common_name"), "phraseNormalized", source.toLowerCase(Locale.ROOT),
                        "targetPhraseNormalized", target.toLowerCase(Locale.ROOT));
            }
            db.insert("PhrasebookUrl", "type", 1, "url", c.base() + "/files/phrasebook/" + lang + "/" + guideId + ".tar");
        }), server.contentModified);
    }

    /** /files/phrasebook/{lang}/{guideId}.tar: uncompressed tar holding one audio file per phrase. */
    void phrasebookAudio(Call c, int guideId) throws Exception {
        Element guide = guideOr404(guideId);
        if (attr(guide, "phrasebook_lang") == null) throw new NotFound();
        if (c.notModified(server.contentModified)) return;
        byte[] audio = Files.readAllBytes(server.dataDir.resolve("audio/silence.wav"));
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        for (Element phrase : children(guide, "phrase")) {
            String file = attr(phrase, "file");
            if (file != null) tarEntry(tar, file, audio);
        }
        tar.write(new byte[1024]);
        c.send(200, "application/x-tar", tar.toByteArray(), server.contentModified);
    }

    static void tarEntry(ByteArrayOutputStream out, String name, byte[] data) throws IOException {
        byte[] header = new byte[512];
        put(header, 0, name, 100);
        put(header, 100, "0000644", 8);
        put(header, 108, "0000000", 8);
        put(header, 116, "0000000", 8);
        put(header, 124, String.format("%011o", data.length), 12);
        put(header, 136, String.format("%011o", System.currentTimeMillis() / 1000), 12);
        java.util.Arrays.fill(header, 148, 156, (byte) ' ');
        header[156] = '0';
        put(header, 257, "ustar", 6);
        put(header, 263, "00", 2);
        int sum = 0;
        for (byte b : header) sum += b & 0xff;
        put(header, 148, String.format("%06o", sum), 7);
        out.write(header);
        out.write(data);
        out.write(new byte[(512 - data.length % 512) % 512]);
    }

    private static void put(byte[] header, int offset, String value, int length) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, header, offset, Math.min(bytes.length, length));
    }

    // ---------------------------------------------------------------- guide content

    private void fillGuide(Db db, Call c, int guideId, Element guide) throws SQLException {
        String lang = c.lang();
        Element guideText = text(guide, lang);
        String path = "/" + guideId + "/";
        List<Element> places = server.catalog.places(guide);
        location(db, guideId, guide, 0, path, guideText, lang);
        db.insert("GuideLanguage", "guideId", guideId, "language", lang, "name", attr(guideText, "name"),
                "productType", parseInt(attr(guide, "product_type_id"), 1), "lastDownloadedGuide", System.currentTimeMillis() / 1000);
        meta(db, guideId, lang, "guide_name", attr(guideText, "name"));
        meta(db, guideId, lang, "country_code", attr(guide, "country_code"));
        meta(db, guideId, lang, "guide_location_count_communicated", String.valueOf(places.size()));
        for (Element m : children(guide, "meta")) meta(db, guideId, lang, attr(m, "key"), attr(m, "value"));

        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (Element chapter : children(guide, "chapter")) {
            int chapterId = parseInt(attr(chapter, "id"), 0);
            List<Element> chapterPlaces = children(chapter, "place");
            location(db, guideId, chapter, guideId, path, text(chapter, lang), lang);
            db.insert("CategoryLocationMapping", "guideId", guideId, "tripId", 0,
                    "listTypeId", parseInt(attr(chapter, "list_type"), 0), "language", lang, "ancestorViewId", 0,
                    "parentViewId", 0, "currentViewId", guideId, "childViewId", chapterId, "count", chapterPlaces.size(),
                    "seqOrder", parseInt(attr(chapter, "seq"), 0));
            int seq = 0;
            for (Element place : chapterPlaces) {
                int placeId = parseInt(attr(place, "id"), 0);
                double lat = parseDouble(attr(place, "latitude"), 0), lon = parseDouble(attr(place, "longitude"), 0);
                minLat = Math.min(minLat, lat);
                maxLat = Math.max(maxLat, lat);
                minLon = Math.min(minLon, lon);
                maxLon = Math.max(maxLon, lon);
                location(db, guideId, place, guideId, path + chapterId + "/", text(place, lang), lang);
                db.insert("CategoryLocationMapping", "guideId", guideId, "tripId", 0, "listTypeId", LIST_LOCATION,
                        "language", lang, "ancestorViewId", 0, "parentViewId", guideId, "currentViewId", chapterId,
                        "childViewId", placeId, "count", 0, "seqOrder", ++seq);
                placeDetails(db, c, guideId, place, placeId, lang);
            }
        }
        if (!places.isEmpty()) {
            db.insert("MapBoundaries", "GuideId", guideId, "UpperLeftLatitude", maxLat, "UpperLeftLongitude", minLon,
                    "BottomRightLatitude", minLat, "BottomRightLongitude", maxLon, "MaxZoomLevel", 16, "MapFileSize", 0);
        }
        for (Element type : children(server.content, "location_type")) {
            db.insert("LocationType", "locationTypeId", parseInt(attr(type, "id"), 0),
                    "locationTypeGroupId", parseInt(attr(type, "group"), 0), "language", lang, "name", named(type, "name", lang));
        }
        for (Element group : children(server.content, "location_type_group")) {
            db.insert("LocationTypeGroup", "locationTypeGroupId", parseInt(attr(group, "id"), 0), "language", lang,
                    "name", named(group, "name", lang));
        }
    }

    private void location(Db db, int guideId, Element e, int parentId, String path, Element text, String lang)
            throws SQLException {
        int id = parseInt(attr(e, "id"), 0);
        boolean isPlace = e.getTagName().equals("place");
        boolean isGuide = e.getTagName().equals("guide");
        String image = isGuide ? attr(e, "cover_media") : attr(e, "media");
        Element media = image == null ? null : server.catalog.media.get(parseLong(image, 0));
        db.insert("Location", "locationId", id, "tripId", 0, "guideId", guideId, "parentId", parentId,
                "categoryId", parseInt(attr(e, "typegroup_id"), 0), "votes", parseInt(attr(e, "votes"), 0),
                "added_to_trip_count", parseInt(attr(e, "added_to_trip_count"), 0), "hasImage", media != null ? 1 : 0,
                "latitude", parseDouble(attr(e, "latitude"), 0), "longitude", parseDouble(attr(e, "longitude"), 0),
                "elevation", parseInt(attr(e, "elevation"), 0), "mediaSourceAuthor", attr(media, "author"),
                "ltpLevel", 0, "categorySubId", parseInt(attr(e, "type_id"), 0), "isPreviewRestrictable",
                parseInt(attr(e, "preview_restrictable"), isPlace ? 1 : 0),
                "path", path, "score", parseInt(attr(e, "score"), 0));
        db.insert("LocationLanguage", "locationId", id, "guideId", guideId, "tripId", 0, "language", lang,
                "name", attr(text, "name"), "teaser", attr(text, "teaser"), "description", attr(text, "description"),
                "categorySubName", attr(text, "type_name"), "authorId", parseInt(attr(e, "author"), 0),
                "parentsName", attr(text, "parents_name"));
        if (isPlace) {
            db.insert("LocationPath", "locationId", id, "guideId", guideId, "path", path);
            db.insert("FlatLocationHierarchy", "locationId", id, "cityId", guideId, "regionId", 0, "countryId", 0);
            db.insert("guidelocationmapping", "locationId", id, "guideId", guideId, "tripId", 0);
        }
    }

    private void placeDetails(Db db, Call c, int guideId, Element place, int placeId, String lang) throws SQLException {
        int seq = 0;
        for (Element fact : children(place, "fact")) {
            db.insert("LocationFacts", "locationId", placeId, "language", lang, "type", attr(fact, "type"),
                    "guideId", guideId, "tripId", 0, "typeId", parseInt(attr(fact, "type_id"), 0),
                    "value", attr(fact, "value"), "seqOrder", ++seq, "authorId", parseInt(attr(place, "author"), 0));
        }
        String mediaId = attr(place, "media");
        Element media = mediaId == null ? null : server.catalog.media.get(parseLong(mediaId, 0));
        if (media != null) {
            db.insert("LocationMedia", "tripId", 0, "guideId", guideId, "locationId", placeId,
                    "mediaUrl", server.catalog.imageUrl(c, "img_by_mediaid", mediaId, "/600x400"), "mediaTypeId", 1,
                    "mediaAuthor", attr(media, "author"), "mediaSource", "stand-in", "seqOrder", 1, "prefetchLevel", 1,
                    "mediaCategory", 0, "mediaId", parseLong(mediaId, 0));
        }
        List<String[]> reviews = new ArrayList<>();
        for (Element r : children(place, "review")) {
            reviews.add(new String[] {null, attr(r, "id"), attr(r, "text"), attr(r, "author"), attr(r, "time")});
        }
        synchronized (server.catalog.reviews) {
            for (String[] r : server.catalog.reviews) {
                if (r[0].equals(String.valueOf(placeId))) reviews.add(r);
            }
        }
        for (String[] r : reviews) {
            db.insert("LocationReviews", "locationId", placeId, "reviewText", r[2], "creationTime", r[4], "authorName", r[3],
                    "reviewId", parseInt(r[1], 0), "authorId", 0, "guideId", guideId, "tripId", 0);
        }
        Element wiki = child(place, "wiki");
        if (wiki != null) {
            db.insert("LocationChapters", "locationId", placeId, "guideId", guideId, "tripId", 0, "language", lang,
                    "typeId", 1, "chapterText", attr(wiki, "text"), "url", attr(wiki, "url"), "authorId", 10);
        }
    }

    private static void meta(Db db, int guideId, String lang, String key, String value) throws SQLException {
        db.insert("GuideMetaData", "guideId", guideId, "tripId", 0, "language", lang, "key", key, "value", value);
    }

    // ---------------------------------------------------------------- building a file

    interface Filler {
        void fill(Db db) throws SQLException;
    }

    /** Creates a file from the schema SQL, fills it in one transaction and returns its bytes. */
    private byte[] build(Filler filler) throws Exception {
        if (!Files.isRegularFile(server.schemaFile)) {
            throw new IllegalStateException("Schema SQL not found: " + server.schemaFile + " (set backend.schema)");
        }
        String schema = Files.readString(server.schemaFile);
        Path file = Files.createTempFile("stand-in-backend", ".sqlite");
        try {
            try (Connection connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new Properties())) {
                try (Statement st = connection.createStatement()) {
                    st.executeUpdate(schema);
                    try (ResultSet rs = st.executeQuery("PRAGMA user_version")) {
                        if (rs.next() && rs.getInt(1) > 1) st.executeUpdate("PRAGMA user_version = 1");
                    }
                }
                connection.setAutoCommit(false);
                filler.fill(new Db(connection));
                connection.commit();
            }
            return Files.readAllBytes(file);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /** Inserts rows by column name; columns the schema lacks are left out (reported once). */
    final class Db {
        private final Connection connection;
        private final Map<String, Set<String>> columns = new HashMap<>();

        Db(Connection connection) {
            this.connection = connection;
        }

        void insert(String table, Object... columnValues) throws SQLException {
            Set<String> known = columns(table, columnValues);
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (int i = 0; i + 1 < columnValues.length; i += 2) {
                String name = (String) columnValues[i];
                if (known.contains(name.toLowerCase(Locale.ROOT))) {
                    names.add('"' + name + '"');
                    values.add(columnValues[i + 1]);
                } else {
                    warn("column " + table + "." + name + " is not in the schema; left out");
                }
            }
            String sql = "INSERT INTO \"" + table + "\" (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
            try (PreparedStatement st = connection.prepareStatement(sql)) {
                for (int i = 0; i < values.size(); i++) st.setObject(i + 1, values.get(i));
                st.executeUpdate();
            }
        }

        private Set<String> columns(String table, Object[] columnValues) throws SQLException {
            Set<String> known = columns.get(table);
            if (known != null) return known;
            known = new HashSet<>();
            try (PreparedStatement st = connection.prepareStatement("SELECT name FROM pragma_table_info(?)")) {
                st.setString(1, table);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) known.add(rs.getString(1).toLowerCase(Locale.ROOT));
                }
            }
            if (known.isEmpty()) {
                // The schema has no such table (an older schema file): create it from the columns inserted.
                warn("table " + table + " is not in the schema; created with the inserted columns");
                List<String> names = new ArrayList<>();
                for (int i = 0; i < columnValues.length; i += 2) {
                    names.add('"' + (String) columnValues[i] + '"');
                    known.add(((String) columnValues[i]).toLowerCase(Locale.ROOT));
                }
                try (Statement st = connection.createStatement()) {
                    st.executeUpdate("CREATE TABLE \"" + table + "\" (" + String.join(", ", names) + ")");
                }
            }
            columns.put(table, known);
            return known;
        }
    }

    private void warn(String message) {
        synchronized (warned) {
            if (warned.add(message)) System.err.println("stand-in backend: " + message);
        }
    }
}
