// Stands in for the app's own backend: trip cloud. Stores the place lists, items, their data and mappings it
// receives per user (or per device when nobody is signed in) and returns what changed since the client's
// last_synced; also optimizes a day's order (nearest neighbour) and undoes that.
package com.garsavex.stubs.backend;

import static com.garsavex.stubs.backend.BackendServer.INVALID_PARAMETERS;
import static com.garsavex.stubs.backend.BackendServer.LANGUAGES;
import static com.garsavex.stubs.backend.BackendServer.attr;
import static com.garsavex.stubs.backend.BackendServer.children;
import static com.garsavex.stubs.backend.BackendServer.ok;
import static com.garsavex.stubs.backend.BackendServer.parseDouble;
import static com.garsavex.stubs.backend.BackendServer.parseInt;
import static com.garsavex.stubs.backend.BackendServer.parseLong;

import com.garsavex.stubs.backend.BackendServer.ApiError;
import com.garsavex.stubs.backend.BackendServer.Call;
import com.garsavex.stubs.backend.BackendServer.Xml;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

final class TripSync {

    private static final int TRIP_SYNC_FAILED = 1018, TRIP_OPTIMIZE_UNDO_FAILED = 1020, TRIP_OPTIMIZE_FAILED = 1021;
    /** PlaceListItemType.SEPARATOR; PlaceListItemDataType LATITUDE, LONGITUDE, LOCATION_ID, OPTIMIZE_UNDO_DATA */
    private static final String SEPARATOR = "2", LATITUDE = "2", LONGITUDE = "3", LOCATION_ID = "5", UNDO_DATA = "12";
    /** element kind -> container element */
    private static final Map<String, String> CONTAINERS = new LinkedHashMap<>();

    static {
        CONTAINERS.put("pl", "pls");
        CONTAINERS.put("pl_data", "pl_datas");
        CONTAINERS.put("pli", "plis");
        CONTAINERS.put("pli_data", "pli_datas");
        CONTAINERS.put("pl_to_pli", "pl_to_plis");
    }

    static final class Row {
        final Map<String, String> attrs;
        long rev;

        Row(Map<String, String> attrs) {
            this.attrs = attrs;
        }

        String get(String name) {
            return attrs.get(name);
        }

        boolean deleted() {
            return "1".equals(attrs.get("is_deleted"));
        }
    }

    /** One owner's rows: kind -> key -> row. Revisions are milliseconds, so they keep growing across restarts. */
    static final class Store {
        final Map<String, Map<String, Row>> rows = new HashMap<>();
        long rev;

        Map<String, Row> of(String kind) {
            return rows.computeIfAbsent(kind, k -> new LinkedHashMap<>());
        }

        void touch(Row row) {
            rev = Math.max(rev + 1, System.currentTimeMillis());
            row.rev = rev;
        }
    }

    private final BackendServer server;
    private final Map<String, Store> stores = new HashMap<>();

    TripSync(BackendServer server) {
        this.server = server;
    }

    synchronized void forget(String owner) {
        stores.remove(owner);
    }

    private Store store(Call c, Accounts.User user) {
        return stores.computeIfAbsent(user != null ? "u:" + user.id : "d:" + c.ua, k -> new Store());
    }

    private static String key(String kind, Map<String, String> a) {
        switch (kind) {
            case "pl": return a.get("pl_id");
            case "pl_data": return a.get("pl_id") + ":" + a.get("type_id");
            case "pli": return a.get("pli_id");
            case "pli_data": return a.get("pli_data_id");
            default: return a.get("pl_to_pli_id");
        }
    }

    synchronized String sync(Call c) {
        Accounts.User user = server.accounts.sessionUser(c);
        Element root;
        try {
            root = BackendServer.parseXml(c.body);
        } catch (Exception e) {
            throw new ApiError(TRIP_SYNC_FAILED, "Unreadable trip data");
        }
        if (!root.getTagName().equals("sync")) throw new ApiError(TRIP_SYNC_FAILED, "Unreadable trip data");
        long since = parseLong(attr(root, "last_synced"), 0);
        Store store = store(c, user);
        // validate everything first, so a bad row changes nothing
        List<Object[]> incoming = new ArrayList<>();
        for (Map.Entry<String, String> kind : CONTAINERS.entrySet()) {
            for (Element container : children(root, kind.getValue())) {
                for (Element e : children(container, kind.getKey())) {
                    incoming.add(new Object[] {kind.getKey(), validated(kind.getKey(), e, user)});
                }
            }
        }
        for (Object[] in : incoming) {
            String kind = (String) in[0];
            @SuppressWarnings("unchecked") Map<String, String> attrs = (Map<String, String>) in[1];
            Map<String, Row> rows = store.of(kind);
            Row row = rows.get(key(kind, attrs));
            if (row == null || parseLong(row.get("modified"), 0) <= parseLong(attrs.get("modified"), 0)) {
                row = new Row(attrs);
                rows.put(key(kind, attrs), row);
            }
            store.touch(row);
        }
        if (user != null) server.accounts.touchSynced(c, user);
        return changes(store, since, c.param("guide_id"));
    }

    /** Checks ids (UUIDs), color and language of a row and returns its attributes. */
    private static Map<String, String> validated(String kind, Element e, Accounts.User user) {
        Map<String, String> attrs = new LinkedHashMap<>();
        NamedNodeMap list = e.getAttributes();
        for (int i = 0; i < list.getLength(); i++) attrs.put(list.item(i).getNodeName(), list.item(i).getNodeValue());
        try {
            for (String id : new String[] {"pl_id", "pli_id", "pli_data_id", "pl_to_pli_id"}) {
                if (attrs.containsKey(id)) UUID.fromString(attrs.get(id));
            }
            if (key(kind, attrs) == null) throw new IllegalArgumentException("row without id");
            if (kind.equals("pl")) {
                String color = attrs.getOrDefault("color", "#ff000000");
                attrs.put("color", String.format("#%08x", Long.parseLong(color.replace("#", ""), 16) & 0xffffffffL));
                if (!LANGUAGES.contains(attrs.get("language"))) throw new IllegalArgumentException("language");
                attrs.put("user_id", String.valueOf(user != null ? user.id : 0));
            }
        } catch (IllegalArgumentException ex) {
            throw new ApiError(TRIP_SYNC_FAILED, "Invalid " + kind + " row: " + ex.getMessage());
        }
        return attrs;
    }

    private String changes(Store store, long since, String guideParam) {
        Map<String, Row> pls = store.of("pl"), mappings = store.of("pl_to_pli");
        Set<String> guideLists = new HashSet<>();
        for (Row pl : pls.values()) {
            if (guideParam == null || guideParam.equals(pl.get("guide_id"))) guideLists.add(pl.get("pl_id"));
        }
        Set<String> mappedItems = new HashSet<>(), guideItems = new HashSet<>();
        for (Row m : mappings.values()) {
            mappedItems.add(m.get("pli_id"));
            if (guideLists.contains(m.get("pl_id"))) guideItems.add(m.get("pli_id"));
        }
        Xml xml = ok().attr("last_synced", store.rev);
        for (Map.Entry<String, String> kind : CONTAINERS.entrySet()) {
            xml.open(kind.getValue());
            for (Row row : store.of(kind.getKey()).values()) {
                if (row.rev <= since) continue;
                String list = row.get("pl_id"), item = row.get("pli_id");
                boolean inGuide = list != null ? guideLists.contains(list) : guideItems.contains(item) || !mappedItems.contains(item);
                if (!inGuide) continue;
                xml.open(kind.getKey());
                for (Map.Entry<String, String> a : row.attrs.entrySet()) xml.attr(a.getKey(), a.getValue());
                xml.close();
            }
            xml.close();
        }
        return xml.finish();
    }

    // ---------------------------------------------------------------- optimize

    /** tripcloud_optimize_trip?day={separator pli_id}&transport_type=car|bicycle|pedestrian */
    synchronized String optimize(Call c) {
        String transport = c.require("transport_type");
        if (!transport.equals("car") && !transport.equals("bicycle") && !transport.equals("pedestrian")) {
            throw new ApiError(INVALID_PARAMETERS, "Unknown transport type " + transport);
        }
        Store store = store(c, server.accounts.sessionUser(c));
        List<Row> day = dayMappings(store, c.require("day"));
        if (day == null) throw new ApiError(TRIP_OPTIMIZE_FAILED, "Unknown day");
        StringBuilder undo = new StringBuilder();
        List<String> sequences = new ArrayList<>();
        for (Row m : day) {
            undo.append(undo.length() > 0 ? ";" : "").append(m.get("pl_to_pli_id")).append(':').append(m.get("sequence"));
            sequences.add(m.get("sequence"));
        }
        // nearest neighbour from the day's first place; places without coordinates keep their order at the end
        List<Row> located = new ArrayList<>(), unlocated = new ArrayList<>();
        for (Row m : day) (coordinates(store, m.get("pli_id")) != null ? located : unlocated).add(m);
        List<Row> order = new ArrayList<>();
        while (!located.isEmpty()) {
            double[] from = order.isEmpty() ? null : coordinates(store, order.get(order.size() - 1).get("pli_id"));
            Row next = from == null ? located.get(0) : located.stream().min(Comparator.comparingDouble(
                    m -> distance(from, coordinates(store, m.get("pli_id"))))).get();
            located.remove(next);
            order.add(next);
        }
        order.addAll(unlocated);
        for (int i = 0; i < order.size(); i++) update(store, order.get(i), "sequence", sequences.get(i));
        Map<String, String> data = new LinkedHashMap<>();
        Row previous = undoRow(store, c.param("day"));
        data.put("pli_data_id", previous != null ? previous.get("pli_data_id") : UUID.randomUUID().toString());
        data.put("pli_id", c.param("day"));
        data.put("is_deleted", "0");
        data.put("type_id", UNDO_DATA);
        data.put("value", undo.toString());
        data.put("modified", String.valueOf(System.currentTimeMillis() / 1000));
        Row row = new Row(data);
        store.of("pli_data").put(data.get("pli_data_id"), row);
        store.touch(row);
        return ok().finish();
    }

    synchronized String undoOptimize(Call c) {
        Store store = store(c, server.accounts.sessionUser(c));
        Row undo = undoRow(store, c.require("day"));
        if (undo == null) throw new ApiError(TRIP_OPTIMIZE_UNDO_FAILED, "Nothing to undo for this day");
        for (String entry : undo.get("value").split(";")) {
            String[] idSequence = entry.split(":");
            Row m = idSequence.length == 2 ? store.of("pl_to_pli").get(idSequence[0]) : null;
            if (m != null) update(store, m, "sequence", idSequence[1]);
        }
        update(store, undo, "is_deleted", "1");
        return ok().finish();
    }

    /** Mappings after the day's separator in its list, up to the next separator; null when the day is unknown. */
    private static List<Row> dayMappings(Store store, String dayId) {
        Row separator = store.of("pli").get(dayId);
        if (separator == null || separator.deleted() || !SEPARATOR.equals(separator.get("type_id"))) return null;
        Row dayMapping = null;
        for (Row m : store.of("pl_to_pli").values()) if (!m.deleted() && dayId.equals(m.get("pli_id"))) dayMapping = m;
        if (dayMapping == null) return null;
        List<Row> list = new ArrayList<>();
        for (Row m : store.of("pl_to_pli").values()) {
            if (!m.deleted() && m.get("pl_id").equals(dayMapping.get("pl_id"))) list.add(m);
        }
        list.sort(Comparator.comparingInt(m -> parseInt(m.get("sequence"), 0)));
        List<Row> day = new ArrayList<>();
        for (Row m : list.subList(list.indexOf(dayMapping) + 1, list.size())) {
            Row item = store.of("pli").get(m.get("pli_id"));
            if (item != null && SEPARATOR.equals(item.get("type_id"))) break;
            day.add(m);
        }
        return day;
    }

    private static Row undoRow(Store store, String dayId) {
        for (Row d : store.of("pli_data").values()) {
            if (!d.deleted() && dayId.equals(d.get("pli_id")) && UNDO_DATA.equals(d.get("type_id"))) return d;
        }
        return null;
    }

    /** Latitude/longitude from the item's data, or from the guide place it names; null when unknown. */
    private double[] coordinates(Store store, String itemId) {
        String lat = null, lon = null, locationId = null;
        for (Row d : store.of("pli_data").values()) {
            if (d.deleted() || !itemId.equals(d.get("pli_id"))) continue;
            if (LATITUDE.equals(d.get("type_id"))) lat = d.get("value");
            if (LONGITUDE.equals(d.get("type_id"))) lon = d.get("value");
            if (LOCATION_ID.equals(d.get("type_id"))) locationId = d.get("value");
        }
        if ((lat == null || lon == null) && locationId != null) {
            Element place = server.catalog.locations.get(parseInt(locationId, -1));
            lat = attr(place, "latitude");
            lon = attr(place, "longitude");
        }
        return lat == null || lon == null ? null : new double[] {parseDouble(lat, 0), parseDouble(lon, 0)};
    }

    private static double distance(double[] a, double[] b) {
        double dLat = a[0] - b[0], dLon = (a[1] - b[1]) * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        return dLat * dLat + dLon * dLon;
    }

    private static void update(Store store, Row row, String name, String value) {
        row.attrs.put(name, value);
        row.attrs.put("modified", String.valueOf(System.currentTimeMillis() / 1000));
        store.touch(row);
    }
}
