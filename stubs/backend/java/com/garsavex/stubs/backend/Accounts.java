// Stands in for the app's own backend: accounts kept in memory - sign-up with a verification code, sign-in and
// sign-out with a session cookie, session check, user data, passwords and reset codes, consents, devices and
// the device limit.
package com.garsavex.stubs.backend;

import static com.garsavex.stubs.backend.BackendServer.SESSION_EXPIRED;
import static com.garsavex.stubs.backend.BackendServer.attr;
import static com.garsavex.stubs.backend.BackendServer.children;
import static com.garsavex.stubs.backend.BackendServer.ok;
import static com.garsavex.stubs.backend.BackendServer.parseInt;
import static com.garsavex.stubs.backend.BackendServer.parseLong;

import com.garsavex.stubs.backend.BackendServer.ApiError;
import com.garsavex.stubs.backend.BackendServer.Call;
import com.garsavex.stubs.backend.BackendServer.Xml;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

final class Accounts {

    private static final int USERNAME_ALREADY_TAKEN = 1002, INVALID_USERNAME = 1003, INVALID_PASSWORD = 1004,
            INVALID_CREDENTIALS = 1005, EMAIL_NOT_CONFIRMED = 1006, NO_EMAIL = 1007, SIGNUP_NOT_COMPLETED = 1008,
            TOO_MANY_LINKED_DEVICES = 1009, INVALID_EMAIL = 1010, EMAIL_ALREADY_REGISTERED = 1011,
            INVALID_VERIFICATION_CODE = 1012, INCORRECT_OLD_PASSWORD = 1013, DEVICE_NOT_FOUND = 1024,
            NO_SUCH_USER = 1028;
    private static final String PASSWORD_HINT = "at least 6 characters";
    private static final String PROVIDER_OWN = "garsavex";

    static final class User {
        final long id;
        String email;
        String pendingEmail;
        String username;
        String password;
        String firstName;
        String lastName;
        Long dateOfBirth;
        boolean newsletter;
        /** identity provider -> token (facebook/google); the own provider uses email + password */
        final Map<String, String> identities = new HashMap<>();
        /** Set once sign-up is complete. */
        boolean signedUp;
        /** Current verification code (sign-up, reset, email change, device deactivation); null when none. */
        String code;
        final Map<Integer, Boolean> consents = new TreeMap<>();
        final Map<String, Device> devices = new LinkedHashMap<>();

        User(long id) {
            this.id = id;
        }
    }

    static final class Device {
        final String id;
        final String uaHash;
        int platformId;
        int partnerId;
        String model;
        long lastLoggedIn;
        long lastSynced;
        boolean active;

        Device(String id, String uaHash) {
            this.id = id;
            this.uaHash = uaHash;
        }
    }

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    /** ua_hash -> {device_model, device_os_version, language, android_id} from register_device */
    private final Map<String, String[]> registeredDevices = new HashMap<>();
    /** consents of devices without a signed-in user */
    private final Map<String, Map<Integer, Boolean>> deviceConsents = new HashMap<>();
    private long nextUserId = 1;
    private long nextDeviceId = 1;
    private int deviceLimit = 3;

    Accounts(BackendServer server) {
        this.server = server;
        for (Element e : children(server.content, "user")) {
            User user = newUser();
            user.email = attr(e, "email");
            user.password = attr(e, "password");
            user.username = attr(e, "username");
            user.firstName = attr(e, "firstname");
            user.lastName = attr(e, "lastname");
            user.signedUp = true;
        }
    }

    // ---------------------------------------------------------------- used by the other areas

    synchronized void setDeviceLimit(int limit) {
        deviceLimit = limit;
    }

    synchronized String verificationCode(String email) {
        User user = byEmail(email);
        if (user == null) {
            for (User u : users.values()) if (email.equalsIgnoreCase(u.pendingEmail)) user = u;
        }
        return user != null ? user.code : null;
    }

    /** The user of the request's session cookie, or null. */
    synchronized User sessionUser(Call c) {
        Long id = c.sid != null ? sessions.get(c.sid) : null;
        return id != null ? users.get(id) : null;
    }

    User requireUser(Call c) {
        User user = sessionUser(c);
        if (user == null) throw new ApiError(SESSION_EXPIRED, "Session expired, please sign in again");
        return user;
    }

    synchronized User user(long id) {
        return users.get(id);
    }

    synchronized String email(long userId) {
        User user = users.get(userId);
        return user != null ? user.email : null;
    }

    synchronized void touchSynced(Call c, User user) {
        Device device = user.devices.get(c.ua);
        if (device != null) device.lastSynced = now();
    }

    synchronized void forgetDevice(String ua) {
        registeredDevices.remove(ua);
        deviceConsents.remove(ua);
        for (User user : users.values()) user.devices.remove(ua);
    }

    synchronized void wipe(long userId) {
        users.remove(userId);
        sessions.values().removeIf(id -> id == userId);
    }

    // ---------------------------------------------------------------- devices

    synchronized String registerDevice(Call c) {
        c.require("mobile_notification_platform_id");
        registeredDevices.put(c.ua, new String[] {c.param("device_model"), c.param("device_os_version"),
                c.param("language"), c.param("android_id")});
        String invalid = c.param("invalid_ua_hash");
        if (invalid != null && !invalid.isEmpty()) forgetDevice(invalid);
        return ok().finish();
    }

    synchronized String storeConsent(Call c) {
        User user = sessionUser(c);
        Map<Integer, Boolean> consents = user != null ? user.consents : deviceConsents.computeIfAbsent(c.ua, k -> new TreeMap<>());
        for (String id : nullToEmpty(c.param("grant")).split(",")) if (!id.isBlank()) consents.put(parseInt(id, -1), true);
        for (String id : nullToEmpty(c.param("revoke")).split(",")) if (!id.isBlank()) consents.put(parseInt(id, -1), false);
        consents.remove(-1);
        return ok().finish();
    }

    private Device currentDevice(Call c, User user) {
        Device device = user.devices.get(c.ua);
        if (device == null) {
            device = new Device(String.valueOf(nextDeviceId++), c.ua);
            user.devices.put(c.ua, device);
        }
        String[] registered = registeredDevices.get(c.ua);
        device.model = registered != null && registered[0] != null ? registered[0] : c.param("device_model");
        device.platformId = parseInt(c.param("platform_id"), 2);
        device.partnerId = parseInt(c.param("partner_id"), -1);
        return device;
    }

    private void deviceList(Xml xml, Call c, User user) {
        xml.open("devices", "device_limit", deviceLimit);
        for (Device d : user.devices.values()) {
            xml.leaf("list", "mobile_device_id", d.id, "platform_id", d.platformId, "partner_id", d.partnerId,
                    "device_model", d.model, "last_logged_in", d.lastLoggedIn, "last_synced", d.lastSynced,
                    "active", d.active ? 1 : 0, "is_current_device", d.uaHash.equals(c.ua) ? 1 : 0);
        }
        xml.close();
    }

    synchronized String devices(Call c) {
        Xml xml = ok();
        deviceList(xml, c, requireUser(c));
        return xml.finish();
    }

    synchronized String deactivateDevice(Call c) {
        User user = users.get(parseLong(c.require("user_id"), -1));
        if (user == null) throw new ApiError(NO_SUCH_USER, "No such user");
        String code = c.param("code");
        boolean allowed = user == sessionUser(c) || code != null && (code.equals(user.code) || code.equals(user.password));
        if (!allowed) throw new ApiError(INVALID_CREDENTIALS, "Not allowed to change this account's devices");
        String deviceId = c.require("mobile_device_id");
        for (Device d : user.devices.values()) {
            if (d.id.equals(deviceId)) {
                d.active = false;
                return ok().finish();
            }
        }
        throw new ApiError(DEVICE_NOT_FOUND, "Device not found");
    }

    // ---------------------------------------------------------------- sign-up

    synchronized String sendSignUpEmail(Call c) {
        String email = c.param("email");
        if (!validEmail(email)) throw new ApiError(INVALID_EMAIL, "Please enter a valid email address");
        User user = byEmail(email);
        if (user != null && user.signedUp) throw new ApiError(EMAIL_ALREADY_REGISTERED, "This email address is already registered");
        if (user == null) {
            user = newUser();
            user.email = email.trim();
        }
        user.newsletter = "1".equals(c.param("newsletter"));
        user.code = newCode();
        return ok().finish();
    }

    synchronized String verifyCode(Call c) {
        User user = byCode(c.require("code"));
        if (user.pendingEmail != null) {
            user.email = user.pendingEmail;
            user.pendingEmail = null;
            user.code = null;
        }
        return ok().attr("user_id", user.id).attr("username", user.username).attr("password_hint", PASSWORD_HINT).finish();
    }

    synchronized String checkUserInput(Call c) {
        long userId = parseLong(c.param("user_id"), 0);
        String username = c.param("username"), password = c.param("password");
        if (username != null) checkUsername(username, userId);
        if (password != null) checkPassword(password);
        return ok().finish();
    }

    synchronized String signUp(Call c) {
        User user = users.get(parseLong(c.require("user_id"), -1));
        if (user == null || user.code == null || !user.code.equals(c.param("code"))) {
            throw new ApiError(INVALID_VERIFICATION_CODE, "Invalid verification code");
        }
        String provider = c.require("provider");
        String username = c.param("username") != null ? c.param("username") : user.username;
        if (username == null) throw new ApiError(INVALID_USERNAME, "Please choose a username");
        checkUsername(username, user.id);
        if (provider.equals(PROVIDER_OWN)) {
            checkPassword(c.param("password"));
            user.password = c.param("password");
        } else {
            user.identities.put(provider, c.require("token"));
        }
        user.username = username.trim();
        user.signedUp = true;
        user.code = null;
        // the new account is signed in on this device right away
        currentDevice(c, user).active = true;
        startSession(c, user);
        return ok().finish();
    }

    // ---------------------------------------------------------------- sign-in / session

    synchronized String signIn(Call c) {
        String provider = c.require("provider");
        String email = c.param("email");
        User user;
        if (provider.equals(PROVIDER_OWN)) {
            if (email == null || email.isBlank()) throw new ApiError(NO_EMAIL, "Please enter your email address");
            user = byEmail(email);
            if (user == null) throw new ApiError(INVALID_CREDENTIALS, "Wrong email address or password");
            if (user.password == null) {
                if (!user.signedUp) throw new ApiError(EMAIL_NOT_CONFIRMED, "Please confirm your email address first");
                throw new ApiError(INVALID_CREDENTIALS, "This account signs in with another provider");
            }
            if (!user.password.equals(c.param("password"))) throw new ApiError(INVALID_CREDENTIALS, "Wrong email address or password");
        } else {
            String token = c.require("token");
            user = null;
            for (User u : users.values()) if (token.equals(u.identities.get(provider))) user = u;
            if (user == null && email != null) {
                user = byEmail(email);
                if (user != null) user.identities.put(provider, token);
            }
            if (user == null) {
                if ("1".equals(c.param("no_create"))) throw new ApiError(NO_SUCH_USER, "No account for this sign-in");
                user = newUser();
                user.email = email;
                user.identities.put(provider, token);
            }
        }
        User finalUser = user;
        if (!user.signedUp) {
            if (user.code == null) user.code = newCode();
            throw new ApiError(SIGNUP_NOT_COMPLETED, "Please complete your sign-up",
                    xml -> xml.attr("user_id", finalUser.id).attr("code", finalUser.code));
        }
        if (c.param("newsletter") != null) user.newsletter = "1".equals(c.param("newsletter"));
        Device device = currentDevice(c, user);
        if (!device.active) {
            long active = user.devices.values().stream().filter(d -> d.active).count();
            if (active >= deviceLimit) {
                if (user.code == null) user.code = newCode();
                throw new ApiError(TOO_MANY_LINKED_DEVICES, "Too many devices are linked to this account", xml -> {
                    synchronized (this) {
                        deviceList(xml.attr("user_id", finalUser.id).attr("code", finalUser.code), c, finalUser);
                    }
                });
            }
            device.active = true;
        }
        startSession(c, user);
        if (user.code == null) user.code = newCode();
        Xml xml = ok().attr("user_id", user.id).attr("code", user.code);
        deviceList(xml, c, user);
        return xml.finish();
    }

    private void startSession(Call c, User user) {
        user.devices.get(c.ua).lastLoggedIn = now();
        String sid = newToken();
        sessions.put(sid, user.id);
        c.header("Set-Cookie", "SID=" + sid + "; Domain=" + c.host() + "; Path=/");
    }

    synchronized String signOut(Call c) {
        if (c.sid != null) sessions.remove(c.sid);
        c.header("Set-Cookie", "SID=deleted; Domain=" + c.host() + "; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        return ok().finish();
    }

    synchronized String checkSession(Call c) {
        requireUser(c);
        return ok().finish();
    }

    // ---------------------------------------------------------------- user data and passwords

    synchronized String userData(Call c) {
        User user = requireUser(c);
        Xml xml = ok().attr("user_id", user.id).attr("username", user.username).attr("email", user.email)
                .attr("firstname", user.firstName).attr("lastname", user.lastName)
                .attr("date_of_birth", user.dateOfBirth != null ? user.dateOfBirth : 0)
                .attr("profile_pic", "").attr("has_password", user.password != null ? 1 : 0)
                .attr("password_hint", PASSWORD_HINT);
        for (Map.Entry<Integer, Boolean> consent : user.consents.entrySet()) {
            xml.leaf("consent", "consent_type_id", consent.getKey(), "granted", consent.getValue() ? 1 : 0);
        }
        return xml.finish();
    }

    synchronized String updateUserData(Call c) {
        User user;
        String password = c.param("password");
        if (c.param("user_id") != null && c.param("code") != null) {
            // password reset with the emailed code, no session needed
            user = users.get(parseLong(c.param("user_id"), -1));
            if (user == null || !c.param("code").equals(user.code)) throw new ApiError(INVALID_VERIFICATION_CODE, "Invalid verification code");
            checkPassword(password);
            user.password = password;
            user.code = null;
            return ok().finish();
        }
        user = requireUser(c);
        if (password != null) {
            if (user.password != null && !user.password.equals(c.param("old_password"))) {
                throw new ApiError(INCORRECT_OLD_PASSWORD, "The current password is not correct");
            }
            checkPassword(password);
        }
        String username = c.param("username");
        if (username != null) checkUsername(username, user.id);
        if (password != null) user.password = password;
        if (username != null) user.username = username.trim();
        if (c.param("firstname") != null) user.firstName = c.param("firstname");
        if (c.param("lastname") != null) user.lastName = c.param("lastname");
        if (c.param("newsletter") != null) user.newsletter = "1".equals(c.param("newsletter"));
        String birth = c.param("date_of_birth");
        if (birth != null) user.dateOfBirth = birth.isEmpty() ? null : parseLong(birth, 0);
        return ok().finish();
    }

    synchronized String sendResetPasswordEmail(Call c) {
        String email = c.param("email");
        if (!validEmail(email)) throw new ApiError(INVALID_EMAIL, "Please enter a valid email address");
        User user = byEmail(email);
        if (user == null) throw new ApiError(NO_SUCH_USER, "No account with this email address");
        user.code = newCode();
        return ok().finish();
    }

    synchronized String sendEmailChangeEmail(Call c) {
        User user = requireUser(c);
        String email = c.param("new_email");
        if (!validEmail(email)) throw new ApiError(INVALID_EMAIL, "Please enter a valid email address");
        if (byEmail(email) != null) throw new ApiError(EMAIL_ALREADY_REGISTERED, "This email address is already registered");
        user.pendingEmail = email.trim();
        user.code = newCode();
        return ok().finish();
    }

    // ---------------------------------------------------------------- helpers

    private User newUser() {
        User user = new User(nextUserId++);
        users.put(user.id, user);
        return user;
    }

    private User byEmail(String email) {
        if (email == null) return null;
        for (User user : users.values()) if (email.trim().equalsIgnoreCase(user.email)) return user;
        return null;
    }

    private User byCode(String code) {
        for (User user : users.values()) if (code.equals(user.code)) return user;
        throw new ApiError(INVALID_VERIFICATION_CODE, "Invalid verification code");
    }

    private void checkUsername(String username, long userId) {
        String name = username.trim();
        if (!name.matches("[\\p{L}\\p{N}._-]{3,30}")) {
            throw new ApiError(INVALID_USERNAME, "Usernames have 3 to 30 letters, digits, '.', '_' or '-'");
        }
        for (User user : users.values()) {
            if (user.id != userId && name.equalsIgnoreCase(user.username)) {
                throw new ApiError(USERNAME_ALREADY_TAKEN, "This username is already taken");
            }
        }
    }

    private static void checkPassword(String password) {
        if (password == null || password.trim().length() < 6) throw new ApiError(INVALID_PASSWORD, "Passwords need " + PASSWORD_HINT);
    }

    private static boolean validEmail(String email) {
        return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** A 6-digit code no other account currently holds. */
    private String newCode() {
        while (true) {
            String code = String.format("%06d", random.nextInt(1000000));
            if (users.values().stream().noneMatch(u -> code.equals(u.code))) return code;
        }
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
