// Stands in for the app's own backend (its XML API server), which cannot be reached from here: a small
// working server on a loopback port for tests and local runs. Entry point, routing and shared helpers.
package com.garsavex.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Serves {@code /{lang?}/{method}/{objectId...}?params}; the method paths are read from the app's
 * {@code src/main/res/values/network_api.xml}. Settings (system properties): {@code backend.port} (main only,
 * 0 = free port), {@code backend.root} (repo root, default: found upwards from the working directory),
 * {@code backend.data} and {@code backend.schema} (SQL run to create every served SQLite file).
 */
public final class BackendServer {

    static final int SESSION_EXPIRED = 1001, INVALID_PARAMETERS = 1027;
    static final Set<String> LANGUAGES = Set.of("en", "de", "fr", "it", "es", "ru");

    final Path root;
    final Path dataDir;
    final Path schemaFile;
    final Element content;
    final long contentModified;
    final long startTime = System.currentTimeMillis();
    final Catalog catalog;
    final Accounts accounts;
    final Sales sales;
    final TripSync trips;
    final GuideDatabases databases;

    private final Map<String, String> methodByPath = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicLong pushIds = new AtomicLong(1);
    /** ua_hash -> {upsell_intent_location_id, upsell_intent_type, upsell_intent_provider} */
    private final Map<String, String[]> upsellIntents = new HashMap<>();
    /** push notification id -> template element */
    private final Map<Long, Element> pushNotifications = new HashMap<>();
    /** ua_hash -> {latitude, longitude, accuracy, provider} */
    private final Map<String, String[]> locations = new HashMap<>();

    private BackendServer(int port) throws Exception {
        String rootSetting = System.getProperty("backend.root");
        root = rootSetting != null ? Paths.get(rootSetting) : findRoot();
        dataDir = Paths.get(System.getProperty("backend.data", root.resolve("stubs/backend/data").toString()));
        schemaFile = Paths.get(System.getProperty("backend.schema", root.resolve("src/main/sql/initial_guidedata.sql").toString()));
        Path contentFile = dataDir.resolve("content.xml");
        content = parseXml(Files.readAllBytes(contentFile));
        contentModified = Files.getLastModifiedTime(contentFile).toMillis();
        Element resources = parseXml(Files.readAllBytes(root.resolve("src/main/res/values/network_api.xml")));
        for (Element string : children(resources, "string")) {
            String value = string.getTextContent().trim();
            if (value.startsWith("/")) {
                methodByPath.put(value, string.getAttribute("name").substring("network_api_".length()));
            }
        }
        catalog = new Catalog(this);
        accounts = new Accounts(this);
        sales = new Sales(this);
        trips = new TripSync(this);
        databases = new GuideDatabases(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static BackendServer start(int port) throws IOException {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not start the stand-in backend", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL as the app should use it (cookies are issued for the host "localhost"). */
    public String url() {
        return "http://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The current sign-up / reset / email-change code of the account with this email, or null. */
    public String verificationCode(String email) {
        return accounts.verificationCode(email);
    }

    /** Number of active devices an account may have before sign-in answers 1009 (default 3). */
    public void setDeviceLimit(int limit) {
        accounts.setDeviceLimit(limit);
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 0));
        System.out.println("Stand-in backend listening on " + backend.url());
    }

    private static Path findRoot() {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            if (Files.isDirectory(dir.resolve("stubs/backend/data"))) {
                return dir;
            }
        }
        throw new IllegalStateException("Repository root (with stubs/backend/data) not found above the working directory; set backend.root");
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange exchange) {
        Call call = null;
        try {
            call = new Call(exchange);
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/files/")) {
                files(call, path.substring("/files/".length()).split("/"));
                return;
            }
            resolve(call, path);
            if (call.method == null) {
                call.sendStatus(404);
                return;
            }
            String reply = dispatch(call);
            if (reply != null) {
                call.sendXml(reply);
            }
        } catch (ApiError e) {
            Xml fail = new Xml().open("response", "status", "FAIL", "err_code", e.code, "message", e.getMessage(),
                    "user_message", e.getMessage());
            if (e.details != null) {
                e.details.accept(fail);
            }
            call.sendXml(fail.finish());
        } catch (NotFound e) {
            if (call != null) call.sendStatus(404);
        } catch (Exception e) {
            e.printStackTrace();
            if (call != null) call.sendStatus(500);
        } finally {
            exchange.close();
        }
    }

    /** Splits "/de/get_guide/12" into lang "de", method "get_guide" and objectId "12". */
    private void resolve(Call call, String path) {
        String rest = path;
        int slash = path.indexOf('/', 1);
        if (slash > 0 && LANGUAGES.contains(path.substring(1, slash))) {
            call.lang = path.substring(1, slash);
            rest = path.substring(slash);
        }
        for (int end = rest.length(); end > 0; end = rest.lastIndexOf('/', end - 1)) {
            String method = methodByPath.get(rest.substring(0, end));
            if (method != null) {
                call.method = method;
                call.objectId = end < rest.length() ? decode(rest.substring(end + 1)) : "";
                return;
            }
        }
    }

    private String dispatch(Call c) throws Exception {
        switch (c.method) {
            case "get_server_config": return serverConfig(c);
            case "register_device": return accounts.registerDevice(c);
            case "set_upsell_intent": return setUpsellIntent(c);
            case "get_push_notification_details": return pushNotificationDetails(c);
            case "store_consent": return accounts.storeConsent(c);
            case "store_location": return storeLocation(c);
            case "developer_options_get_server_info": return serverInfo(c);
            case "developer_options": return developerOptions(c);
            case "search_guides": return catalog.searchGuides(c);
            case "get_packages": return catalog.packages(c);
            case "get_guide_info": return catalog.guideInfo(c);
            case "get_image_info": return catalog.imageInfo(c);
            case "get_content_source_info": return catalog.contentSourceInfo(c);
            case "get_location_details": return catalog.locationDetails(c);
            case "get_tour_data": return catalog.tourData(c);
            case "get_related_tours": return catalog.relatedTours(c);
            case "get_available_maps": return catalog.availableMaps(c);
            case "get_guide_map": return catalog.guideMap(c);
            case "get_flight_booking_info": return catalog.flightBookingInfo(c);
            case "add_review": return catalog.addReview(c);
            case "content_feedback": return catalog.contentFeedback(c);
            case "upload_photo": return catalog.uploadPhoto(c);
            case "img_by_mediaid": return catalog.imageByMediaId(c);
            case "location_img": return catalog.locationImage(c);
            case "guide_cover_img": return catalog.guideCoverImage(c);
            case "ext_img": return catalog.externalImage(c);
            case "map_thumbnail": return catalog.mapThumbnail(c);
            case "get_guide": return databases.guide(c);
            case "get_nearmenow": return databases.facilities(c);
            case "user_mgmt_sign_in": return accounts.signIn(c);
            case "user_mgmt_sign_up": return accounts.signUp(c);
            case "user_mgmt_sign_out": return accounts.signOut(c);
            case "user_mgmt_check_session": return accounts.checkSession(c);
            case "user_mgmt_check_user_input": return accounts.checkUserInput(c);
            case "user_mgmt_verify_code": return accounts.verifyCode(c);
            case "user_mgmt_send_signup_email": return accounts.sendSignUpEmail(c);
            case "user_mgmt_send_reset_password_email": return accounts.sendResetPasswordEmail(c);
            case "user_mgmt_send_email_change_email": return accounts.sendEmailChangeEmail(c);
            case "user_mgmt_update_user_data": return accounts.updateUserData(c);
            case "user_mgmt_get_user_data": return accounts.userData(c);
            case "user_mgmt_get_devices": return accounts.devices(c);
            case "user_mgmt_deactivate_device": return accounts.deactivateDevice(c);
            case "tripcloud_add_mobile_sale": return sales.addMobileSale(c);
            case "tripcloud_get_mobile_sales": return sales.mobileSales(c);
            case "tripcloud_link_mobile_sale": return sales.linkMobileSale(c);
            case "tripcloud_restore_purchases": return sales.restorePurchases(c);
            case "tripcloud_transfer_mobile_sales": return sales.transferMobileSales(c);
            case "coupon": return sales.coupon(c);
            case "create_coupon": return sales.createCoupon(c);
            case "create_voucher": return sales.createVoucher(c);
            case "send_voucher": return sales.sendVoucher(c);
            case "tripcloud_sync_trips": return trips.sync(c);
            case "tripcloud_optimize_trip": return trips.optimize(c);
            case "tripcloud_optimize_trip_undo": return trips.undoOptimize(c);
            default: throw new NotFound();
        }
    }

    /** Absolute URLs this server hands out itself: /files/phrasebook/{lang}/{guideId}.sqlite|.tar, /files/voucher/{id}. */
    private void files(Call c, String[] parts) throws Exception {
        if (parts.length == 3 && parts[0].equals("phrasebook") && LANGUAGES.contains(parts[1])) {
            c.lang = parts[1];
            if (parts[2].endsWith(".sqlite")) {
                databases.phrasebook(c, parseInt(parts[2].substring(0, parts[2].length() - 7), -1));
                return;
            } else if (parts[2].endsWith(".tar")) {
                databases.phrasebookAudio(c, parseInt(parts[2].substring(0, parts[2].length() - 4), -1));
                return;
            }
        } else if (parts.length == 2 && parts[0].equals("voucher")) {
            sales.voucherPage(c, parseLong(parts[1], -1));
            return;
        }
        throw new NotFound();
    }

    // ---------------------------------------------------------------- start-up, config, device

    private String serverConfig(Call c) {
        Xml xml = ok();
        xml.copy(child(content, "config"));
        String[] intent;
        synchronized (upsellIntents) {
            intent = "1".equals(c.param("reset_upsell_intent")) ? upsellIntents.remove(c.ua) : upsellIntents.get(c.ua);
        }
        Accounts.User user = accounts.sessionUser(c);
        xml.leaf("user_data", "upsell_intent_location_id", intent != null ? intent[0] : null,
                "upsell_intent_type", intent != null ? intent[1] : null,
                "upsell_intent_provider", intent != null ? intent[2] : null,
                "upsell_intent_email", user != null ? user.email : null);
        for (Element publisher : children(content, "publisher")) {
            xml.copy(publisher);
        }
        return xml.finish();
    }

    private String setUpsellIntent(Call c) {
        String location = c.require("upsell_intent_location_id");
        String type = c.require("upsell_intent_type");
        synchronized (upsellIntents) {
            upsellIntents.put(c.ua, new String[] {location, type, c.param("upsell_intent_provider")});
        }
        return ok().finish();
    }

    private String pushNotificationDetails(Call c) {
        Element template;
        synchronized (pushNotifications) {
            template = pushNotifications.get(parseLong(c.param("push_notification_id"), -1));
        }
        if (template == null) {
            throw new ApiError(INVALID_PARAMETERS, "Unknown push notification");
        }
        return ok().leaf("push_notification", "message", attr(template, "message"), "url", attr(template, "url"),
                "type_id", attr(template, "type_id")).finish();
    }

    private String storeLocation(Call c) {
        String latitude = c.require("latitude"), longitude = c.require("longitude");
        synchronized (locations) {
            locations.put(c.ua, new String[] {latitude, longitude, c.param("accuracy"), c.param("provider")});
        }
        Element config = child(content, "config");
        return ok().attr("store_location_distance", attr(config, "store_location_distance"))
                .attr("store_location_time", attr(config, "store_location_time")).finish();
    }

    private String serverInfo(Call c) {
        Xml xml = ok().attr("branch_name", "stand-in").attr("startup_time", startTime / 1000);
        xml.open("commit").text("stand-in backend (stubs/backend)").close();
        for (Element template : children(content, "push_template")) {
            xml.leaf("push_notification_template", "id", attr(template, "id"));
        }
        return xml.finish();
    }

    private String developerOptions(Call c) {
        String action = c.objectId.replace("/", "");
        switch (action) {
            case "send_push_notification":
                Element template = null;
                for (Element t : children(content, "push_template")) {
                    if (t.getAttribute("id").equals(c.param("push_notification_template"))) template = t;
                }
                if (template == null) throw new ApiError(INVALID_PARAMETERS, "Unknown push notification template");
                synchronized (pushNotifications) {
                    pushNotifications.put(pushIds.getAndIncrement(), template);
                }
                break;
            case "reset_device":
                sales.forgetDevice(c.ua);
                accounts.forgetDevice(c.ua);
                trips.forget("d:" + c.ua);
                break;
            case "unlink_mobile_sales":
                sales.unlinkAll(parseLong(c.param("user_id"), accounts.requireUser(c).id));
                break;
            case "wipe_user":
                long userId = parseLong(c.param("user_id"), accounts.requireUser(c).id);
                sales.unlinkAll(userId);
                trips.forget("u:" + userId);
                accounts.wipe(userId);
                break;
            case "set_last_visited_ssc_id":
                c.require("ssc_id");
                break;
            default:
                throw new ApiError(INVALID_PARAMETERS, "Unknown developer option " + action);
        }
        return ok().finish();
    }

    // ---------------------------------------------------------------- shared helpers

    static Xml ok() {
        return new Xml().open("response", "status", "OK", "err_code", 0);
    }

    static Element parseXml(byte[] bytes) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bytes)).getDocumentElement();
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) list.add((Element) n);
        }
        return list;
    }

    static Element child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Attribute value, or null when absent. */
    static String attr(Element e, String name) {
        return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** The {@code <text lang>} child for the language, else the English one, else the first. */
    static Element text(Element owner, String lang) {
        Element english = null, first = null;
        for (Element t : children(owner, "text")) {
            if (t.getAttribute("lang").equals(lang)) return t;
            if (t.getAttribute("lang").equals("en")) english = t;
            if (first == null) first = t;
        }
        return english != null ? english : first;
    }

    /** A per-language attribute such as name_de, falling back to name_en. */
    static String named(Element e, String prefix, String lang) {
        String value = attr(e, prefix + "_" + lang);
        return value != null ? value : attr(e, prefix + "_en");
    }

    static int parseInt(String s, int fallback) {
        try {
            return s == null || s.isEmpty() ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static long parseLong(String s, long fallback) {
        try {
            return s == null || s.isEmpty() ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static double parseDouble(String s, double fallback) {
        try {
            return s == null || s.isEmpty() ? fallback : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static Map<String, String> parseParams(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq)).toLowerCase(Locale.US);
            if (!name.isEmpty()) params.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    /** An API error answered as {@code <response status="FAIL" err_code=...>}; details may add attributes/children. */
    static final class ApiError extends RuntimeException {
        final int code;
        final Consumer<Xml> details;

        ApiError(int code, String message) {
            this(code, message, null);
        }

        ApiError(int code, String message, Consumer<Xml> details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    /** Answered with HTTP 404 and no body. */
    static final class NotFound extends RuntimeException {
    }

    /** One request: path parts, query and form parameters, session cookie and the device's ua_hash. */
    static final class Call {
        final HttpExchange exchange;
        final Map<String, String> query;
        final Map<String, String> form;
        final byte[] body;
        final String sid;
        final String ua;
        String lang;
        String method;
        String objectId = "";

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            query = parseParams(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parseParams(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
            String sessionId = null;
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("SID")) sessionId = kv[1];
                }
            }
            sid = sessionId;
            String uaHash = param("ua_hash");
            ua = uaHash != null && !uaHash.isEmpty() ? uaHash : "anonymous";
        }

        /** Form value, else query value, else null. */
        String param(String name) {
            String value = form.get(name);
            return value != null ? value : query.get(name);
        }

        String require(String name) {
            String value = param(name);
            if (value == null || value.isEmpty()) throw new ApiError(INVALID_PARAMETERS, "Missing parameter " + name);
            return value;
        }

        String lang() {
            return lang != null ? lang : "en";
        }

        /** Host without port, as named by the client (the cookie domain). */
        String host() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) return "localhost";
            return host.startsWith("[") ? host.substring(0, host.indexOf(']') + 1) : host.split(":")[0];
        }

        /** "http://host:port" as the client reached this server; used for absolute URLs in replies. */
        String base() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
        }

        void header(String name, String value) {
            exchange.getResponseHeaders().add(name, value);
        }

        void sendXml(String xml) {
            send(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), 0);
        }

        void sendStatus(int status) {
            try {
                exchange.sendResponseHeaders(status, -1);
            } catch (IOException ignored) {
                // client went away
            }
        }

        void send(int status, String contentType, byte[] data, long lastModified) {
            try {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                if (lastModified > 0) exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
                exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
                exchange.getResponseBody().write(data);
            } catch (IOException ignored) {
                // client went away
            }
        }

        /** Answers 304 and returns true when If-Modified-Since is at or after lastModified (compared in seconds). */
        boolean notModified(long lastModified) {
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            long sinceMillis = since == null ? -1 : parseHttpDate(since);
            if (sinceMillis < 0 || sinceMillis / 1000 < lastModified / 1000) return false;
            sendStatus(304);
            return true;
        }
    }

    static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    /** Parses the app's "EEE, dd MMM yyyy HH:mm:ss zzz" in any zone; -1 when unreadable. */
    static long parseHttpDate(String value) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH).parse(value.trim()).getTime();
        } catch (Exception e) {
            try {
                return ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            } catch (Exception e2) {
                return -1;
            }
        }
    }

    /** Minimal XML writer; attributes with null values are left out. */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        private final ArrayDeque<String> open = new ArrayDeque<>();
        private boolean inTag;

        Xml open(String name, Object... keyValues) {
            endTag();
            sb.append('<').append(name);
            open.push(name);
            inTag = true;
            for (int i = 0; i + 1 < keyValues.length; i += 2) attr((String) keyValues[i], keyValues[i + 1]);
            return this;
        }

        Xml attr(String name, Object value) {
            if (!inTag) throw new IllegalStateException("attribute " + name + " outside a start tag");
            if (value != null) sb.append(' ').append(name).append("=\"").append(escape(value.toString())).append('"');
            return this;
        }

        Xml leaf(String name, Object... keyValues) {
            return open(name, keyValues).close();
        }

        Xml text(String text) {
            endTag();
            sb.append(escape(text));
            return this;
        }

        Xml close() {
            String name = open.pop();
            if (inTag) {
                sb.append("/>");
                inTag = false;
            } else {
                sb.append("</").append(name).append('>');
            }
            return this;
        }

        /** Writes a data element with all its attributes and child elements. */
        Xml copy(Element e) {
            return copyAs(e, e.getTagName());
        }

        Xml copyAs(Element e, String tag) {
            open(tag);
            NamedNodeMap attributes = e.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                attr(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            for (Element child : children(e, null)) copy(child);
            return close();
        }

        String finish() {
            while (!open.isEmpty()) close();
            return sb.toString();
        }

        private void endTag() {
            if (inTag) {
                sb.append('>');
                inTag = false;
            }
        }

        private static String escape(String s) {
            StringBuilder out = new StringBuilder(s.length());
            for (char ch : s.toCharArray()) {
                switch (ch) {
                    case '&': out.append("&amp;"); break;
                    case '<': out.append("&lt;"); break;
                    case '>': out.append("&gt;"); break;
                    case '"': out.append("&quot;"); break;
                    case '\n': out.append("&#10;"); break;
                    case '\r': out.append("&#13;"); break;
                    case '\t': out.append("&#9;"); break;
                    default: if (ch >= 0x20) out.append(ch);
                }
            }
            return out.toString();
        }
    }
}
