// Stands in for the app's own backend: mobile sales (guides and packages) recorded per user and device, their
// restore, linking and transfer, coupon checks and redemptions, shared coupons and vouchers. Whether anything was
// paid is not decided here (the billing stand-in answers unpaid); every hmac is accepted.
package com.garsavex.stubs.backend;

import static com.garsavex.stubs.backend.BackendServer.INVALID_PARAMETERS;
import static com.garsavex.stubs.backend.BackendServer.attr;
import static com.garsavex.stubs.backend.BackendServer.children;
import static com.garsavex.stubs.backend.BackendServer.ok;
import static com.garsavex.stubs.backend.BackendServer.parseInt;
import static com.garsavex.stubs.backend.BackendServer.parseLong;

import com.garsavex.stubs.backend.BackendServer.ApiError;
import com.garsavex.stubs.backend.BackendServer.Call;
import com.garsavex.stubs.backend.BackendServer.NotFound;
import com.garsavex.stubs.backend.BackendServer.Xml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

final class Sales {

    private static final int INVALID_EMAIL = 1010, INVALID_PRODUCT_PARAMETERS = 1014, INVALID_MOBILE_SALE_ID = 1016,
            NO_SUCH_USER = 1028, COUPON_NOT_FOUND = 1029, COUPON_ALREADY_REDEEMED = 1031, COUPON_EXPIRED = 1032,
            COUPON_NOT_VALID_FOR_THIS_LOCATION = 1033;
    private static final int TYPE_PREVIEW = 1, TYPE_BASIC_FREE = 3;

    static final class Sale {
        final long id;
        final String requestId;
        long userId;
        String uaHash;
        int guideId;
        int couponId;
        int purchaseTypeId;
        String productId;
        String transactionId;
        String purchaseToken;
        long created;
        long modified;

        Sale(long id, String requestId) {
            this.id = id;
            this.requestId = requestId;
        }
    }

    /** A coupon code: from the data folder or made by create_coupon. */
    static final class Coupon {
        String code;
        int couponId;
        Set<Integer> locations = new HashSet<>();
        boolean neverRedeem;
        String discountProductId;
        long expires;
        String message;
    }

    private final BackendServer server;
    private final Map<Long, Sale> sales = new LinkedHashMap<>();
    private final Map<String, Coupon> coupons = new LinkedHashMap<>();
    /** redemptions: owner key ("u:id" / "d:ua") -> coupon codes */
    private final Map<String, Set<String>> redeemed = new LinkedHashMap<>();
    /** voucher id -> {from_email, sent (0/1)} */
    private final Map<Long, String[]> vouchers = new LinkedHashMap<>();
    private long nextSaleId = 1;
    private long nextCouponId = 900;
    private long nextVoucherId = 1;

    Sales(BackendServer server) {
        this.server = server;
        for (Element e : children(server.content, "coupon")) {
            Coupon coupon = new Coupon();
            coupon.code = e.getAttribute("code").toUpperCase(Locale.ROOT);
            coupon.couponId = parseInt(attr(e, "coupon_id"), 0);
            for (String id : e.getAttribute("locations").split(",")) if (!id.isBlank()) coupon.locations.add(parseInt(id, 0));
            coupon.neverRedeem = "1".equals(attr(e, "never_redeem"));
            coupon.discountProductId = attr(e, "discount_product_id");
            coupon.expires = parseLong(attr(e, "expires"), 0);
            coupon.message = attr(e, "message");
            coupons.put(coupon.code, coupon);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String owner(Call c, Accounts.User user) {
        return user != null ? "u:" + user.id : "d:" + c.ua;
    }

    private Element packageOf(int couponId) {
        for (Element p : server.catalog.packages) if (parseInt(attr(p, "coupon_id"), -1) == couponId) return p;
        return null;
    }

    // ---------------------------------------------------------------- sales

    synchronized String addMobileSale(Call c) {
        String requestId = c.require("request_id");
        for (Sale existing : sales.values()) {
            if (requestId.equals(existing.requestId)) return saleReply(existing);
        }
        int guideId = parseInt(c.param("location_id"), 0);
        int couponId = parseInt(c.param("coupon_id"), 0);
        if (guideId != 0 && !server.catalog.guides.containsKey(guideId)) {
            throw new ApiError(INVALID_PRODUCT_PARAMETERS, "Unknown guide " + guideId);
        }
        if (guideId == 0 && packageOf(couponId) == null) throw new ApiError(INVALID_PRODUCT_PARAMETERS, "Neither a guide nor a package");
        long userId = parseLong(c.param("linked_user_id"), 0);
        if (userId > 0 && server.accounts.user(userId) == null) throw new ApiError(NO_SUCH_USER, "No such user");
        Sale sale = new Sale(nextSaleId++, requestId);
        sale.userId = userId;
        sale.uaHash = c.ua;
        sale.guideId = guideId;
        sale.couponId = couponId;
        sale.purchaseTypeId = parseInt(c.param("mobile_purchase_type_id"), 0);
        sale.productId = c.param("product_id");
        sale.transactionId = c.param("transaction_id");
        sale.purchaseToken = c.param("purchase_token");
        sale.created = sale.modified = now();
        sales.put(sale.id, sale);
        return saleReply(sale);
    }

    private String saleReply(Sale sale) {
        return ok().attr("mobile_sale_id", sale.id).attr("linked_user_id", sale.userId)
                .attr("linked_user_email", server.accounts.email(sale.userId)).finish();
    }

    /** Sales named by id, plus the signed-in user's sales and this device's sales changed after modified_since. */
    synchronized String mobileSales(Call c) {
        Set<Long> ids = new HashSet<>();
        for (String id : String.valueOf(c.param("mobile_sale_ids")).split(";")) ids.add(parseLong(id, -1));
        long since = parseLong(c.param("modified_since"), 0);
        Accounts.User user = server.accounts.sessionUser(c);
        List<Sale> found = new ArrayList<>();
        for (Sale sale : sales.values()) {
            // a free preview is not listed: the app takes every sale listed here for a bought guide
            boolean owned = user != null && sale.userId == user.id || sale.uaHash.equals(c.ua);
            if (sale.purchaseTypeId != TYPE_PREVIEW && (ids.contains(sale.id) || owned && sale.modified > since)) found.add(sale);
        }
        Xml xml = ok().attr("timestamp", now());
        saleLists(xml, c, found, false);
        return xml.finish();
    }

    private void saleLists(Xml xml, Call c, List<Sale> list, boolean withTimestamp) {
        xml.open("guides");
        for (Sale sale : list) {
            if (sale.guideId == 0) continue;
            Element guide = server.catalog.guides.get(sale.guideId);
            xml.leaf("list", "guide_id", sale.guideId, "location_type_id", attr(guide, "type_id"),
                    "name", server.catalog.guideName(sale.guideId, c.lang()), "linked_user_id", sale.userId,
                    "linked_user_email", server.accounts.email(sale.userId), "mobile_sale_id", sale.id,
                    "timestamp", withTimestamp ? sale.created : null);
        }
        xml.close().open("packages");
        for (Sale sale : list) {
            if (sale.guideId != 0) continue;
            Element p = packageOf(sale.couponId);
            xml.leaf("list", "name", attr(p, "product_title"), "coupon_id", withTimestamp ? null : sale.couponId,
                    "mobile_sale_id", sale.id, "linked_user_id", sale.userId,
                    "linked_user_email", server.accounts.email(sale.userId), "notification", withTimestamp ? null : "",
                    "uses_left", withTimestamp ? null : usesLeft(sale, p), "timestamp", withTimestamp ? sale.created : null);
        }
        xml.close();
    }

    /** Uses per client minus the guide sales made with the package's coupon by the same owner; -1 = unlimited. */
    private int usesLeft(Sale packageSale, Element p) {
        int uses = parseInt(attr(p, "uses_per_client"), -1);
        if (uses <= 0) return -1;
        for (Sale sale : sales.values()) {
            boolean sameOwner = packageSale.userId != 0 ? sale.userId == packageSale.userId : sale.uaHash.equals(packageSale.uaHash);
            if (sale.guideId != 0 && sale.couponId == packageSale.couponId && sameOwner) uses--;
        }
        return Math.max(uses, 0);
    }

    synchronized String linkMobileSale(Call c) {
        Accounts.User user = server.accounts.requireUser(c);
        int guideId = parseInt(c.require("guide_id"), 0);
        long saleId = parseLong(c.param("mobile_sale_id"), 0);
        Sale sale;
        if (saleId > 0) {
            sale = sales.get(saleId);
            if (sale == null || sale.guideId != guideId) throw new ApiError(INVALID_MOBILE_SALE_ID, "Invalid mobile sale id");
        } else {
            if (!server.catalog.guides.containsKey(guideId)) throw new ApiError(INVALID_PRODUCT_PARAMETERS, "Unknown guide " + guideId);
            sale = new Sale(nextSaleId++, null);
            sale.uaHash = c.ua;
            sale.guideId = guideId;
            sale.purchaseTypeId = TYPE_BASIC_FREE;
            sale.created = now();
            sales.put(sale.id, sale);
        }
        sale.userId = user.id;
        sale.modified = now();
        return saleReply(sale);
    }

    synchronized String restorePurchases(Call c) {
        String[] products = split(c.param("product_id")), transactions = split(c.param("transaction_id")),
                tokens = split(c.param("purchase_token")), dates = split(c.param("purchase_date"));
        Accounts.User user = server.accounts.sessionUser(c);
        List<Sale> restored = new ArrayList<>();
        for (int i = 0; i < products.length; i++) {
            String transaction = i < transactions.length ? transactions[i] : "", token = i < tokens.length ? tokens[i] : "";
            Sale sale = null;
            for (Sale s : sales.values()) {
                if (!transaction.isEmpty() && transaction.equals(s.transactionId) || !token.isEmpty() && token.equals(s.purchaseToken)) sale = s;
            }
            if (sale == null) {
                int guideId = 0, couponId = 0;
                for (Map.Entry<Integer, Element> g : server.catalog.guides.entrySet()) {
                    if (products[i].equals(attr(g.getValue(), "iapp_id"))) guideId = g.getKey();
                }
                for (Element p : server.catalog.packages) {
                    if (products[i].equals(attr(p, "iapp_id"))) couponId = parseInt(attr(p, "coupon_id"), 0);
                }
                if (guideId == 0 && couponId == 0) continue;
                sale = new Sale(nextSaleId++, null);
                sale.userId = user != null ? user.id : 0;
                sale.uaHash = c.ua;
                sale.guideId = guideId;
                sale.couponId = couponId;
                sale.productId = products[i];
                sale.transactionId = transaction;
                sale.purchaseToken = token;
                sale.created = parseLong(i < dates.length ? dates[i] : null, now());
                sale.modified = now();
                sales.put(sale.id, sale);
            }
            if (!restored.contains(sale)) restored.add(sale);
        }
        Xml xml = ok();
        saleLists(xml, c, restored, true);
        return xml.finish();
    }

    private static String[] split(String list) {
        return list == null || list.isEmpty() ? new String[0] : list.split(";", -1);
    }

    synchronized String transferMobileSales(Call c) {
        String from = c.require("from_ua_hash");
        int count = 0;
        for (Sale sale : sales.values()) {
            if (sale.userId == 0 && from.equals(sale.uaHash) && !from.equals(c.ua)) {
                sale.uaHash = c.ua;
                sale.modified = now();
                count++;
            }
        }
        String message = count == 0 ? "There are no purchases to transfer." : count + " purchase(s) transferred to this device.";
        return ok().attr("count_transferred", count).attr("user_message", message).finish();
    }

    synchronized void forgetDevice(String ua) {
        sales.values().removeIf(sale -> sale.userId == 0 && ua.equals(sale.uaHash));
        redeemed.remove("d:" + ua);
    }

    synchronized void unlinkAll(long userId) {
        for (Sale sale : sales.values()) {
            if (sale.userId == userId) {
                sale.userId = 0;
                sale.modified = now();
            }
        }
    }

    // ---------------------------------------------------------------- coupons

    /** coupon/{has_valid|redeem|notification}[/{locationId}] */
    synchronized String coupon(Call c) {
        String[] parts = c.objectId.split("/");
        int locationId = parts.length > 1 ? parseInt(parts[1], 0) : 0;
        String owner = owner(c, server.accounts.sessionUser(c));
        Set<String> mine = redeemed.computeIfAbsent(owner, k -> new HashSet<>());
        String code = c.param("code");
        switch (parts[0]) {
            case "notification":
                return ok().finish();
            case "has_valid":
                if (code == null || code.isEmpty()) {
                    // a coupon this client redeemed earlier and has not used for a guide yet
                    for (String redeemedCode : mine) {
                        Coupon coupon = coupons.get(redeemedCode);
                        if (coupon != null && applies(coupon, locationId) && !used(coupon, owner)) return couponReply(coupon);
                    }
                    throw new ApiError(COUPON_NOT_FOUND, "No valid coupon");
                }
                Coupon coupon = check(code, locationId);
                if (mine.contains(coupon.code) && used(coupon, owner)) throw new ApiError(COUPON_ALREADY_REDEEMED, "Coupon already redeemed");
                return couponReply(coupon);
            case "redeem":
                coupon = check(c.require("code"), locationId);
                if (mine.contains(coupon.code) && (used(coupon, owner) || coupon.neverRedeem)) {
                    throw new ApiError(COUPON_ALREADY_REDEEMED, "Coupon already redeemed");
                }
                mine.add(coupon.code);
                return couponReply(coupon);
            default:
                throw new NotFound();
        }
    }

    private Coupon check(String code, int locationId) {
        Coupon coupon = coupons.get(code.trim().toUpperCase(Locale.ROOT));
        if (coupon == null) throw new ApiError(COUPON_NOT_FOUND, "Coupon not found");
        if (coupon.expires > 0 && coupon.expires < now()) throw new ApiError(COUPON_EXPIRED, "Coupon expired");
        if (!applies(coupon, locationId)) throw new ApiError(COUPON_NOT_VALID_FOR_THIS_LOCATION, "Coupon not valid for this guide");
        return coupon;
    }

    private static boolean applies(Coupon coupon, int locationId) {
        return coupon.locations.isEmpty() || locationId == 0 || coupon.locations.contains(locationId);
    }

    /** True when the owner already has a guide sale made with this coupon. */
    private boolean used(Coupon coupon, String owner) {
        for (Sale sale : sales.values()) {
            String saleOwner = sale.userId != 0 ? "u:" + sale.userId : "d:" + sale.uaHash;
            if (sale.couponId == coupon.couponId && sale.guideId != 0 && saleOwner.equals(owner)) return true;
        }
        return false;
    }

    private static String couponReply(Coupon coupon) {
        return ok().attr("message", coupon.message).attr("user_message", coupon.message).attr("coupon_id", coupon.couponId)
                .attr("never_redeem", coupon.neverRedeem ? 1 : 0).attr("discount_product_id", coupon.discountProductId)
                .finish();
    }

    /** create_coupon: a shareable code for one guide. */
    synchronized String createCoupon(Call c) {
        int locationId = parseInt(c.require("location_id"), 0);
        String name = server.catalog.guideName(locationId, c.lang());
        if (name == null) throw new ApiError(INVALID_PARAMETERS, "Unknown guide " + locationId);
        Coupon coupon = new Coupon();
        do {
            coupon.code = "SHARE" + (1000 + nextCouponId);
            coupon.couponId = (int) nextCouponId++;
        } while (coupons.containsKey(coupon.code));
        coupon.locations.add(locationId);
        coupon.message = "A free " + name + " guide";
        coupons.put(coupon.code, coupon);
        String text = "Use the code " + coupon.code + " for a free " + name + " guide.";
        return ok().attr("coupon", coupon.code).attr("app_link", c.base() + "/coupon/" + coupon.code)
                .attr("info_text", text).attr("dialog_title_text", "Share " + name).attr("facebook_text", text)
                .attr("facebook_title", name).attr("facebook_caption", coupon.code).attr("facebook_description", text)
                .finish();
    }

    // ---------------------------------------------------------------- vouchers

    synchronized String createVoucher(Call c) {
        String email = c.param("from_email");
        if (email == null || !email.contains("@")) throw new ApiError(INVALID_EMAIL, "Please enter a valid email address");
        boolean preview = "1".equals(c.param("preview"));
        long id = preview ? 0 : nextVoucherId++;
        if (!preview) vouchers.put(id, new String[] {email, "0"});
        return ok().attr("preview_link", c.base() + "/files/voucher/" + id).attr("voucher_id", id).finish();
    }

    synchronized String sendVoucher(Call c) {
        String email = c.param("from_email");
        if (email == null || !email.contains("@")) throw new ApiError(INVALID_EMAIL, "Please enter a valid email address");
        boolean any = false;
        for (String[] voucher : vouchers.values()) {
            if (voucher[0].equalsIgnoreCase(email) && voucher[1].equals("0")) {
                voucher[1] = "1";
                any = true;
            }
        }
        if (!any) throw new ApiError(INVALID_PARAMETERS, "No voucher to send for " + email);
        return ok().finish();
    }

    /** /files/voucher/{id}: a plain page for the voucher preview link (also for a not yet created preview). */
    synchronized void voucherPage(Call c, long id) {
        String[] voucher = vouchers.get(id);
        String from = voucher != null ? voucher[0] : "you";
        String html = "<html><body><h1>A gift for you</h1><p>All guides, from " + from.replace("<", "&lt;") + ".</p></body></html>";
        c.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), 0);
    }
}
