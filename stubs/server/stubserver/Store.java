/*
 * Store: the in-memory state of the Try Me stand-in server (see TryMeServer). This is a small
 * working stand-in for the app's REST backend that exists only for this build's tests and start
 * command. State is loaded from a seed file (stubs/server/seed.json, or the path in the system
 * property "tryme.seed") and is never written back. Field names here are the seed file's keys.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    static final String[] ADDRESS_KEYS = {"state", "city", "district", "post_code", "home_no", "building", "moo_no", "lane", "road"};

    /** A member. Passwords are kept in plain text: this is test data only. */
    static final class User {
        String id, email, password, facebookId, token;
        boolean facebookVerified, profileCompleted;
        String firstName = "", lastName = "", gender = "", birthday = "", idCard = "", phone = "";
        String picture = "", referenceCode = "", referrer = "";
        int credits;
        JsonArray address = new JsonArray();
        Set<String> favorites = new LinkedHashSet<>();
        Map<String, Redeem> redeems = new LinkedHashMap<>();
        Set<String> inboxRead = new LinkedHashSet<>();      // "<type>:<id>"; for points/feedback: claimed/answered
        Set<String> inboxDeleted = new LinkedHashSet<>();
        List<JsonElement> answers = new ArrayList<>();    // questionnaires, feedback, shares, purchases, rewards
    }

    /** One user's redeem of one campaign. status: active, unused, used, awaiting_delivery, delivered. */
    static final class Redeem {
        String status = "active", code, deliveryType, destination;
        JsonElement question, demographic;
        long time;
        boolean hidden;  // removed from the user's redeem history
    }

    static final class Campaign {
        String objectId, title, description, cover, picture, brand, redeemType, eventLocation = "";
        long createdAt;
        boolean isSponsor;
        int stock;
        List<String> codes = new ArrayList<>(), deliveryType = new ArrayList<>(), customLocation = new ArrayList<>();
        JsonArray question = new JsonArray();
        JsonObject demographic, conditions = new JsonObject(), purchase;
        Map<String, String> codeOwner = new HashMap<>();  // normalised code -> user id
    }

    static final class Reward {
        String objectId, title, description, picture, eventLocation = "", createdAt = "";
        int point;
        List<String> deliveryType = new ArrayList<>();
    }

    static final class InboxTemplate {
        String type, id, message, body = "";
        int points;
        String key() { return type + ":" + id; }
    }

    static final class Video {
        String id, text, campaign;
        boolean tryToday;
    }

    static final class TryTodayItem {
        String picture, title, description, detail;
    }

    static final class TryToday {
        String background;
        List<TryTodayItem> items = new ArrayList<>();
    }

    List<User> users = new ArrayList<>();
    List<Campaign> campaigns = new ArrayList<>();
    List<Reward> rewards = new ArrayList<>();
    List<InboxTemplate> inbox = new ArrayList<>();
    List<Video> videos = new ArrayList<>();
    TryToday tryToday = new TryToday();
    // runtime only
    Map<String, String[]> videoTokens = new HashMap<>();  // videoToken -> {userId, campaignId, "watched"/""}
    Map<String, byte[]> uploads = new HashMap<>();        // file name -> bytes
    int nextUser = 100, nextUpload = 1, tryTodayTurn;

    static Store load(Path seed) throws IOException {
        Store s;
        try (Reader in = new InputStreamReader(Files.newInputStream(seed), StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(in, Store.class);
        }
        for (User u : s.users) fixUser(u);
        for (Campaign c : s.campaigns) {
            if (c.conditions == null) c.conditions = new JsonObject();
            if (c.question == null) c.question = new JsonArray();
            if (c.codes == null) c.codes = new ArrayList<>();
            if (c.deliveryType == null) c.deliveryType = new ArrayList<>();
            if (c.customLocation == null) c.customLocation = new ArrayList<>();
            if (c.eventLocation == null) c.eventLocation = "";
            if (c.purchase == null) {
                c.purchase = new JsonObject();
                c.purchase.addProperty("isAllowPurchase", false);
                c.purchase.addProperty("message", "");
            }
            c.codeOwner = new HashMap<>();
        }
        for (User u : s.users)
            for (Map.Entry<String, Redeem> e : u.redeems.entrySet()) {
                Campaign c = s.campaign(e.getKey());
                if (c != null && e.getValue().code != null) c.codeOwner.put(normCode(e.getValue().code), u.id);
            }
        if (s.tryToday == null) s.tryToday = new TryToday();
        if (s.tryToday.items == null) s.tryToday.items = new ArrayList<>();
        s.videoTokens = new HashMap<>();
        s.uploads = new HashMap<>();
        s.nextUser = 100;
        s.nextUpload = 1;
        return s;
    }

    /** Fills defaults so that every user has all fields and exactly two address entries. */
    static void fixUser(User u) {
        u.firstName = nz(u.firstName); u.lastName = nz(u.lastName); u.gender = nz(u.gender);
        u.birthday = nz(u.birthday); u.idCard = nz(u.idCard); u.phone = nz(u.phone); u.picture = nz(u.picture);
        u.referenceCode = nz(u.referenceCode); u.referrer = nz(u.referrer);
        u.address = twoAddresses(u.address);
        if (u.favorites == null) u.favorites = new LinkedHashSet<>();
        if (u.redeems == null) u.redeems = new LinkedHashMap<>();
        if (u.inboxRead == null) u.inboxRead = new LinkedHashSet<>();
        if (u.inboxDeleted == null) u.inboxDeleted = new LinkedHashSet<>();
        if (u.answers == null) u.answers = new ArrayList<>();
    }

    static String nz(String s) { return s == null ? "" : s; }

    /** Exactly two address objects, each with all nine keys as strings ("" when unset). */
    static JsonArray twoAddresses(JsonArray in) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < 2; i++) {
            JsonObject src = in != null && in.size() > i && in.get(i).isJsonObject() ? in.get(i).getAsJsonObject() : new JsonObject();
            JsonObject a = new JsonObject();
            for (String k : ADDRESS_KEYS) {
                JsonElement v = src.get(k);
                a.addProperty(k, v == null || v.isJsonNull() ? "" : v.getAsString().trim());
            }
            out.add(a);
        }
        return out;
    }

    static String normCode(String code) {
        return code == null ? "" : code.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    User userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users) if (token.equals(u.token)) return u;
        return null;
    }

    User userByEmail(String email) {
        for (User u : users) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User userByFacebook(String id) {
        for (User u : users) if (u.facebookId != null && u.facebookId.equals(id)) return u;
        return null;
    }

    User userByReference(String code) {
        for (User u : users) if (u.referenceCode.equalsIgnoreCase(code.trim())) return u;
        return null;
    }

    Campaign campaign(String id) {
        for (Campaign c : campaigns) if (c.objectId.equals(id)) return c;
        return null;
    }

    Reward reward(String id) {
        for (Reward r : rewards) if (r.objectId.equals(id)) return r;
        return null;
    }

    InboxTemplate inboxItem(String type, String id) {
        String t = "points".equals(type) ? "point" : type;
        for (InboxTemplate i : inbox) if (i.type.equals(t) && i.id.equals(id)) return i;
        return null;
    }

    Redeem redeem(User u, Campaign c) {
        Redeem r = u.redeems.get(c.objectId);
        if (r == null) {
            r = new Redeem();
            u.redeems.put(c.objectId, r);
        }
        return r;
    }
}
