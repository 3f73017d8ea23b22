// Stands in for the app's own backend: guide catalogue, packages, guide info, tours, location details,
// reviews, uploads and images, all read from the data folder (stubs/backend/data).
package com.garsavex.stubs.backend;

import static com.garsavex.stubs.backend.BackendServer.INVALID_PARAMETERS;
import static com.garsavex.stubs.backend.BackendServer.attr;
import static com.garsavex.stubs.backend.BackendServer.children;
import static com.garsavex.stubs.backend.BackendServer.ok;
import static com.garsavex.stubs.backend.BackendServer.parseDouble;
import static com.garsavex.stubs.backend.BackendServer.parseInt;
import static com.garsavex.stubs.backend.BackendServer.parseLong;
import static com.garsavex.stubs.backend.BackendServer.text;

import com.garsavex.stubs.backend.BackendServer.ApiError;
import com.garsavex.stubs.backend.BackendServer.Call;
import com.garsavex.stubs.backend.BackendServer.NotFound;
import com.garsavex.stubs.backend.BackendServer.Xml;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

final class Catalog {

    private static final int IMAGE_REJECTED = 1023;
    /** Gallery chapter location ids are media id + this offset. */
    private static final long GALLERY_OFFSET = 1600000000L;

    private final BackendServer server;
    final Map<Integer, Element> guides = new LinkedHashMap<>();
    /** chapter and place ids of every guide -> element; the guide itself under its id */
    final Map<Integer, Element> locations = new HashMap<>();
    final Map<Integer, Integer> guideOfLocation = new HashMap<>();
    final Map<Long, Element> media = new HashMap<>();
    final Map<String, Element> tours = new LinkedHashMap<>();
    final List<Element> packages;
    private final List<Element> affiliates;
    /** Reviews added with add_review: {poiId, reviewId, text, author, creationTime} */
    final List<String[]> reviews = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    /** Photos added with upload_photo: media id -> bytes */
    private final Map<Long, byte[]> uploads = new HashMap<>();
    private final AtomicLong uploadIds = new AtomicLong(800000000L);
    private final AtomicLong reviewIds = new AtomicLong(100);

    Catalog(BackendServer server) {
        this.server = server;
        for (Element guide : children(server.content, "guide")) {
            int guideId = parseInt(guide.getAttribute("id"), 0);
            guides.put(guideId, guide);
            locations.put(guideId, guide);
            guideOfLocation.put(guideId, guideId);
            for (Element chapter : children(guide, "chapter")) {
                locations.put(parseInt(chapter.getAttribute("id"), 0), chapter);
                for (Element place : children(chapter, "place")) {
                    int placeId = parseInt(place.getAttribute("id"), 0);
                    locations.put(placeId, place);
                    guideOfLocation.put(placeId, guideId);
                }
            }
        }
        for (Element m : children(server.content, "media")) media.put(parseLong(m.getAttribute("id"), 0), m);
        for (Element t : children(server.content, "tour")) tours.put(t.getAttribute("full_tour_id"), t);
        packages = children(server.content, "package");
        affiliates = children(server.content, "affiliate");
    }

    List<Element> places(Element guide) {
        List<Element> places = new ArrayList<>();
        for (Element chapter : children(guide, "chapter")) places.addAll(children(chapter, "place"));
        return places;
    }

    Element guide(int guideId) {
        Element guide = guides.get(guideId);
        if (guide == null) throw new ApiError(INVALID_PARAMETERS, "Unknown guide " + guideId);
        return guide;
    }

    String guideName(int guideId, String lang) {
        Element guide = guides.get(guideId);
        return guide == null ? null : text(guide, lang).getAttribute("name");
    }

    String imageUrl(Call c, String route, Object id, String format) {
        return c.base() + "/" + route + "/" + id + format;
    }

    // ---------------------------------------------------------------- catalogue

    String searchGuides(Call c) {
        Xml xml = ok();
        for (Map.Entry<Integer, Element> entry : guides.entrySet()) {
            Element g = entry.getValue();
            Element t = text(g, c.lang());
            xml.leaf("list", "id", entry.getKey(), "name", attr(t, "name"), "common_name", attr(g, "common_name"),
                    "parents_name", attr(t, "parents_name"), "keywords", attr(t, "keywords"),
                    "country_code", attr(g, "country_code"), "latitude", attr(g, "latitude"),
                    "longitude", attr(g, "longitude"), "votes", attr(g, "votes"),
                    "added_to_trip_count", attr(g, "added_to_trip_count"),
                    "guide_location_count", places(g).size(), "guide_location_count_communicated", places(g).size(),
                    "type_id", attr(g, "type_id"), "type_name", attr(t, "type_name"),
                    "typegroup_id", attr(g, "typegroup_id"), "trip_id", 0,
                    "main_publisher_id", attr(g, "main_publisher_id"), "iapp_id", attr(g, "iapp_id"),
                    "inapp_id_miniapp", attr(g, "iapp_id"), "product_type_id", attr(g, "product_type_id"),
                    "market_product_code", attr(g, "market_product_code"), "price", attr(g, "price"),
                    "discount", "", "bookshelf_icon_large", imageUrl(c, "guide_cover_img", entry.getKey(), "/240"),
                    "guide_major_update_date", attr(g, "major_update"));
        }
        return xml.finish();
    }

    String packages(Call c) {
        String currency = c.param("currency");
        double rate = currency == null || currency.equals("EUR") ? 1 : exchangeRate(currency);
        Set<String> typeIds = c.param("type_ids") == null ? null : Set.of(c.param("type_ids").split(","));
        Xml xml = ok();
        for (Element p : packages) {
            String typeId = attr(p, "type_id");
            if (typeIds != null && typeId != null && !typeIds.contains(typeId)) continue;
            xml.open("list");
            for (int i = 0; i < p.getAttributes().getLength(); i++) {
                String name = p.getAttributes().item(i).getNodeName(), value = p.getAttributes().item(i).getNodeValue();
                if (rate != 1 && name.equals("price")) value = String.format(Locale.US, "%.2f", parseDouble(value, 0) * rate);
                if (rate != 1 && name.equals("currency")) value = currency;
                xml.attr(name, value);
            }
            for (Element description : children(p, "product_description")) xml.copy(description);
            xml.close();
        }
        return xml.finish();
    }

    /** Rate from the config's exchange_rates_EUR ("USD:1.08;GBP:0.85"); 1 when unknown. */
    private double exchangeRate(String currency) {
        String rates = attr(BackendServer.child(server.content, "config"), "exchange_rates_EUR");
        for (String pair : rates == null ? new String[0] : rates.split(";")) {
            String[] kv = pair.split(":");
            if (kv.length == 2 && kv[0].equals(currency)) return parseDouble(kv[1], 1);
        }
        return 1;
    }

    String guideInfo(Call c) {
        int guideId = parseInt(c.objectId, -1);
        Element g = guide(guideId);
        long cover = parseLong(attr(g, "cover_media"), 0);
        String phrasebookUrl = attr(g, "phrasebook_lang") == null ? ""
                : c.base() + "/files/phrasebook/" + c.lang() + "/" + guideId + ".sqlite";
        Xml xml = ok().attr("cover_media_id", cover).attr("cover_media_author", attr(media.get(cover), "author"))
                .attr("sunrise", attr(g, "sunrise")).attr("sunset", attr(g, "sunset"))
                .attr("timezone_id", attr(g, "timezone_id")).attr("phrasebook_url", phrasebookUrl);
        for (Element chapter : children(g, "chapter")) {
            Element t = text(chapter, c.lang());
            xml.leaf("location", "location_id", attr(chapter, "id"), "location_name", attr(t, "name"),
                    "location_type", attr(t, "type_name"));
        }
        for (Element description : children(g, "product_description")) xml.copy(description);
        return xml.finish();
    }

    String imageInfo(Call c) {
        Element m = mediaOf(parseLong(c.require("location_id"), -1));
        if (m == null) throw new ApiError(INVALID_PARAMETERS, "Unknown image");
        return ok().leaf("location_image", "author", attr(m, "author")).finish();
    }

    /** Media for a media id, a gallery chapter id (media id + offset) or a location with an image. */
    private Element mediaOf(long id) {
        if (id >= GALLERY_OFFSET) return media.get(id - GALLERY_OFFSET);
        Element location = id <= Integer.MAX_VALUE ? locations.get((int) id) : null;
        if (location != null) {
            String ref = location.getTagName().equals("guide") ? attr(location, "cover_media") : attr(location, "media");
            return ref == null ? null : media.get(parseLong(ref, 0));
        }
        return media.get(id);
    }

    String contentSourceInfo(Call c) {
        String id = c.require("content_source_id");
        for (Element source : children(server.content, "content_source")) {
            if (source.getAttribute("id").equals(id)) {
                return ok().attr("title", attr(source, "title")).attr("description", attr(source, "description")).finish();
            }
        }
        throw new ApiError(INVALID_PARAMETERS, "Unknown content source " + id);
    }

    // ---------------------------------------------------------------- tours and location details

    /** Location ids a tour matches for a request: the ids themselves, or all places of a guide or chapter. */
    private List<Integer> expand(int locationId) {
        Element location = locations.get(locationId);
        if (location == null) return List.of(locationId);
        List<Integer> ids = new ArrayList<>(List.of(locationId));
        List<Element> places = location.getTagName().equals("guide") ? places(location) : children(location, "place");
        for (Element place : places) ids.add(parseInt(place.getAttribute("id"), 0));
        return ids;
    }

    private void tour(Xml xml, Call c, Element t, List<Integer> wanted) {
        List<Integer> tourLocations = Arrays.stream(t.getAttribute("locations").split(","))
                .map(s -> parseInt(s, 0)).collect(Collectors.toList());
        String matched = tourLocations.stream().filter(id -> wanted == null || wanted.contains(id))
                .map(String::valueOf).collect(Collectors.joining(","));
        xml.leaf("tour", "full_tour_id", attr(t, "full_tour_id"), "tour_provider_id", attr(t, "provider"),
                "id", attr(t, "id"), "name", attr(t, "name"), "description", attr(t, "description"),
                "category", attr(t, "category"), "image", imageUrl(c, "img_by_mediaid", attr(t, "media"), "/600x400"),
                "price_number", attr(t, "price"), "url", attr(t, "url"), "duration", attr(t, "duration"),
                "rating", attr(t, "rating"), "rating_count", attr(t, "rating_count"),
                "available_languages", attr(t, "languages"), "is_highlight", attr(t, "highlight"),
                "locations_matched", matched, "locations_total", tourLocations.size());
    }

    private List<Element> toursFor(List<Integer> locationIds) {
        List<Element> found = new ArrayList<>();
        for (Element t : tours.values()) {
            for (String id : t.getAttribute("locations").split(",")) {
                if (locationIds.contains(parseInt(id, 0))) {
                    found.add(t);
                    break;
                }
            }
        }
        return found;
    }

    String locationDetails(Call c) {
        int locationId = parseInt(c.objectId, -1);
        if (!locations.containsKey(locationId)) throw new ApiError(INVALID_PARAMETERS, "Unknown location " + locationId);
        List<Integer> wanted = expand(locationId);
        Xml xml = ok().leaf("tours", "offset", 1, "repeat", 3);
        for (Element t : toursFor(wanted)) tour(xml, c, t, wanted);
        for (Element a : affiliates) {
            if (wanted.contains(parseInt(a.getAttribute("location"), 0))) {
                xml.leaf("affiliate", "affiliate_id", attr(a, "affiliate_id"), "url", attr(a, "url"),
                        "rating", attr(a, "rating"), "review_text", attr(a, "review_text"),
                        "from_price", attr(a, "from_price"), "from_price_currency", attr(a, "from_price_currency"));
            }
        }
        return xml.finish();
    }

    String tourData(Call c) {
        Xml xml = ok();
        for (String id : c.require("full_tour_ids").split(",")) {
            Element t = tours.get(id.trim());
            if (t != null) tour(xml, c, t, null);
        }
        return xml.finish();
    }

    String relatedTours(Call c) {
        List<Integer> wanted = new ArrayList<>();
        for (String id : c.require("location_ids").split(",")) wanted.addAll(expand(parseInt(id, -1)));
        Xml xml = ok();
        for (Element t : toursFor(wanted)) tour(xml, c, t, wanted);
        return xml.finish();
    }

    /** The stand-in ships no offline maps: the list is empty and a map blueprint cannot be had. */
    String availableMaps(Call c) {
        guide(parseInt(c.objectId, -1));
        return ok().finish();
    }

    String guideMap(Call c) {
        throw new ApiError(INVALID_PARAMETERS, "No offline map for location " + c.objectId);
    }

    String flightBookingInfo(Call c) {
        throw new ApiError(INVALID_PARAMETERS, "Flight booking is disabled on this server");
    }

    // ---------------------------------------------------------------- contributions

    String addReview(Call c) {
        int poiId = parseInt(c.objectId, -1);
        Element place = locations.get(poiId);
        if (place == null || !place.getTagName().equals("place")) throw new ApiError(INVALID_PARAMETERS, "Unknown place " + poiId);
        String review = c.require("review").trim();
        Accounts.User user = server.accounts.sessionUser(c);
        long id = reviewIds.incrementAndGet();
        synchronized (reviews) {
            reviews.add(new String[] {String.valueOf(poiId), String.valueOf(id), review,
                    user != null && user.username != null ? user.username : "Anonymous",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())});
        }
        return ok().leaf("comment", "id", id).finish();
    }

    String contentFeedback(Call c) {
        Element root;
        try {
            root = BackendServer.parseXml(c.body);
        } catch (Exception e) {
            throw new ApiError(INVALID_PARAMETERS, "Unreadable feedback");
        }
        if (!root.getTagName().equals("content_feedback") || !locations.containsKey(parseInt(attr(root, "location_id"), -1))) {
            throw new ApiError(INVALID_PARAMETERS, "Feedback for an unknown location");
        }
        synchronized (feedback) {
            feedback.add(new String(c.body, StandardCharsets.UTF_8));
        }
        return ok().finish();
    }

    String uploadPhoto(Call c) {
        byte[] image = multipartFile(c);
        if (image == null || image.length == 0) throw new ApiError(INVALID_PARAMETERS, "No FileData part");
        boolean jpeg = image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
        if ("1".equals(c.param("check_image")) && !jpeg) throw new ApiError(IMAGE_REJECTED, "Not a JPEG image");
        long id = uploadIds.incrementAndGet();
        synchronized (uploads) {
            uploads.put(id, image);
        }
        return ok().leaf("fileupload", "id", id).finish();
    }

    /** Body of the first part of a multipart/form-data request. */
    private static byte[] multipartFile(Call c) {
        String type = c.exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return null;
        byte[] boundary = ("\r\n--" + type.substring(at + 9).replace("\"", "").split(";")[0]).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = c.body;
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (start < 0) return null;
        start += 4;
        int end = indexOf(body, boundary, start);
        return Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- images (the size part of the path is ignored)

    private long leadingId(String objectId) {
        String first = objectId.split("/")[0];
        if (first.endsWith(".tmp")) first = first.substring(0, first.length() - 4);
        long id = parseLong(first, -1);
        if (id < 0) throw new NotFound();
        return id;
    }

    private String sendFile(Call c, String fileName) throws Exception {
        Path file = server.dataDir.resolve("images").resolve(fileName);
        if (!Files.isRegularFile(file)) throw new NotFound();
        long modified = Files.getLastModifiedTime(file).toMillis();
        if (c.notModified(modified)) return null;
        c.send(200, fileName.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file), modified);
        return null;
    }

    String imageByMediaId(Call c) throws Exception {
        long id = leadingId(c.objectId);
        byte[] upload;
        synchronized (uploads) {
            upload = uploads.get(id);
        }
        if (upload != null) {
            c.send(200, "image/jpeg", upload, 0);
            return null;
        }
        Element m = media.get(id);
        if (m == null) throw new NotFound();
        return sendFile(c, m.getAttribute("file"));
    }

    String locationImage(Call c) throws Exception {
        long id = leadingId(c.objectId);
        Element m = id >= GALLERY_OFFSET || locations.containsKey((int) id) ? mediaOf(id) : null;
        if (m == null) throw new NotFound();
        return sendFile(c, m.getAttribute("file"));
    }

    String guideCoverImage(Call c) throws Exception {
        Element guide = guides.get((int) leadingId(c.objectId));
        if (guide == null) throw new NotFound();
        return sendFile(c, media.get(parseLong(attr(guide, "cover_media"), 0)).getAttribute("file"));
    }

    /** External images cannot be fetched from here: a placeholder stands in for any valid URL. */
    String externalImage(Call c) throws Exception {
        String url = c.require("url");
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw new NotFound();
        return sendFile(c, "placeholder.jpg");
    }

    String mapThumbnail(Call c) throws Exception {
        String[] parts = c.objectId.split("/");
        double latitude = parts.length >= 2 ? parseDouble(parts[0], 999) : 999;
        double longitude = parts.length >= 2 ? parseDouble(parts[1], 999) : 999;
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) throw new NotFound();
        return sendFile(c, "map.png");
    }
}
