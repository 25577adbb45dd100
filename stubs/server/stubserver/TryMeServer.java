/*
 * TryMeServer: a small working stand-in for the Try Me app's REST backend. It exists only for this
 * build's tests and start command; it is not the real service and has no hardening.
 *
 * Plain JDK HttpServer + Gson. State is in memory (see Store), seeded from stubs/server/seed.json
 * (system property "tryme.seed" overrides the path, relative to the working directory).
 * Answers are HTTP 200 with {"status":"ok"|"error"|"redirect","message":...,"data":...}, except the
 * HTML pages (v1.4/helps, v1.4/news/view/<id>) and the images (/images/<name>.png, /uploads/<file>).
 * Unknown paths also answer 200 with status "error". The user is found from the X-API-Token header.
 *
 * In tests: TryMeServer s = TryMeServer.start(8089); ... s.stop();
 * Standalone: java -cp <gson.jar>:<classes> stubserver.TryMeServer [port]   (default 8089)
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubserver.Store.Campaign;
import stubserver.Store.InboxTemplate;
import stubserver.Store.Redeem;
import stubserver.Store.Reward;
import stubserver.Store.User;
import stubserver.Store.Video;

public class TryMeServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Store db;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();

    public static TryMeServer start(int port) throws IOException {
        String seed = System.getProperty("tryme.seed", "stubs/server/seed.json");
        TryMeServer server = new TryMeServer(port, Store.load(Paths.get(seed)));
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        TryMeServer server = start(port);
        System.out.println("Try Me stand-in server listening on http://localhost:" + server.port() + "/");
    }

    public void stop() {
        http.stop(0);
    }

    /** The bound port (useful when started with port 0). */
    public int port() {
        return http.getAddress().getPort();
    }

    private TryMeServer(int port, Store db) throws IOException {
        this.db = db;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::exchange);

        on("POST", "v1.4/oauth", this::login);
        on("POST", "v1.4/oauth/facebook", this::facebook);
        on("POST", "v1.4/account/register", r -> register(r, false));
        on("POST", "v1.4/account/forget-password", this::forgetPassword);
        on("POST", "v1.4/questionnaires", this::questionnaires);
        on("GET", "v1.4/account/profile", r -> ok("", profile(r, me(r))));
        on("PUT", "v1.4/account/update", this::updateProfile);
        on("POST", "v1.4/account/upload-picture-profile", this::uploadPicture);
        on("PUT", "v1.4/account/favorite-campaign/*", r -> favorite(r, true));
        on("PUT", "v1.4/account/un-favorite-campaign/*", r -> favorite(r, false));

        on("GET", "v1.4/campaign/get", this::campaignList);
        on("GET", "v1.4/campaigns/*", r -> ok("", campaignJson(r, me(r), campaign(r))));
        on("GET", "v1.4/campaign/count-redeem/*", r -> ok("", new JsonPrimitive(Math.max(0, campaign(r).stock))));
        on("POST", "v1.4/campaign/verify-redeem/*", r -> verify(r, "no_code_required"));
        on("POST", "v1.4/campaign/verify-redeem-code/*", r -> verify(r, "require_code"));
        on("POST", "v1.4/campaign/verify-question/*", r -> verify(r, "require_question"));
        on("POST", "v1.4/campaign/confirm-redeem/*", this::confirmRedeem);
        on("POST", "v1.4/campaign/buy/*", this::buy);
        on("POST", "v1.4/campaign/share", this::share);
        on("GET", "v1.4/campaign/get-redeem-history", this::history);
        on("DELETE", "v1.4/campaign/delete-redeem-history/*", this::deleteHistory);

        on("GET", "v1.4/video/get-link", this::videoLink);
        on("POST", "v1.4/video/verify-watched", this::verifyWatched);
        on("GET", "v1.4/trytoday", this::tryToday);
        on("GET", "v1.4/trytoday/getOne/*", this::tryTodayOne);

        on("GET", "v1.4/inbox/get", this::inbox);
        on("GET", "v1.4/news/view/*", this::newsView);
        on("DELETE", "v1.4/news/delete/*/*", this::deleteInboxItem);
        on("POST", "v1.3/account/get-point", this::getPoint);
        on("POST", "v1.3/feedback/send", this::sendFeedback);

        on("GET", "v1.4/reward/get", this::rewardList);
        on("POST", "v1.4/reward/use/*", this::useReward);

        on("GET", "v1.4/helps", r -> html("Help", "<p>Watch a short video, then redeem your free sample.</p>"
                + "<ul><li>Campaigns: open one, watch its video, then enter a code, answer questions or just press the button.</li>"
                + "<li>Inbox: read news, collect points and tell us what you think.</li>"
                + "<li>Rewards: spend your points on rewards.</li></ul>"));
        on("GET", "images/*", this::image);
        on("GET", "uploads/*", this::upload);
    }

    // ---------------------------------------------------------------- plumbing

    private interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.handler = handler;
        }
    }

    /** A business error: answered as HTTP 200 {"status":"error","message":...}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    /** A non-JSON answer (HTML page or image). */
    private static final class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** One request: path arguments, query, body (JSON, form or multipart fields) and upload. */
    private static final class Req {
        String method, path, token, base;
        List<String> args = new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        byte[] file;

        String arg(int i) {
            return args.get(i);
        }

        /** A body field as text ("" when absent or null). */
        String str(String key) {
            JsonElement v = body.get(key);
            return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
        }
    }

    private void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void exchange(HttpExchange ex) throws IOException {
        Object answer;
        try {
            Req r = parse(ex);
            synchronized (db) {
                answer = dispatch(r);
            }
        } catch (Fail f) {
            answer = error(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answer = error("Server error: " + e);
        }
        byte[] bytes;
        String type;
        if (answer instanceof Raw) {
            bytes = ((Raw) answer).bytes;
            type = ((Raw) answer).type;
        } else {
            bytes = GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(Req r) throws Exception {
        String[] parts = r.path.split("/", -1);
        boolean pathKnown = false;
        for (Route route : routes) {
            if (route.parts.length != parts.length) continue;
            List<String> args = new ArrayList<>();
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                if (route.parts[i].equals("*")) {
                    match = !parts[i].isEmpty();
                    args.add(parts[i]);
                } else {
                    match = route.parts[i].equals(parts[i]);
                }
            }
            if (!match) continue;
            pathKnown = true;
            if (route.method.equals(r.method)) {
                r.args = args;
                return route.handler.handle(r);
            }
        }
        return error(pathKnown ? "Method " + r.method + " is not allowed for " + r.path : "Unknown path: " + r.method + " " + r.path);
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        r.path = path.startsWith("/") ? path.substring(1) : path;
        r.token = ex.getRequestHeaders().getFirst("X-API-Token");
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null && !host.isEmpty() ? host : "localhost:" + ex.getLocalAddress().getPort());
        r.query = form(ex.getRequestURI().getRawQuery());
        byte[] raw = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        String text = new String(raw, StandardCharsets.UTF_8);
        if (type.startsWith("multipart/form-data")) {
            multipart(r, raw, ex.getRequestHeaders().getFirst("Content-Type"));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            for (Map.Entry<String, String> e : form(text).entrySet()) r.body.addProperty(e.getKey(), e.getValue());
        } else if (!text.trim().isEmpty()) {
            try {
                JsonElement json = GSON.fromJson(text, JsonElement.class);
                if (json == null || !json.isJsonObject()) throw new Fail("The request body must be a JSON object");
                r.body = json.getAsJsonObject();
            } catch (JsonParseException e) {
                throw new Fail("The request body is not valid JSON");
            }
        }
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String s) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    /** Splits a multipart body: the part named "file" goes to r.file, other parts to r.body. */
    private static void multipart(Req r, byte[] raw, String contentType) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) throw new Fail("Multipart body without boundary");
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;  // closing delimiter
            int next = indexOf(raw, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(raw, headerEnd + 4, Math.max(headerEnd + 4, next - 2));  // minus CRLF
            String name = headerValue(headers, "name");
            if ("file".equals(name)) r.file = content;
            else if (name != null) r.body.addProperty(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String headerValue(String headers, String key) {
        for (String part : headers.split("[;\r\n]")) {
            part = part.trim();
            if (part.startsWith(key + "=")) return part.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static JsonObject ok(String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("message", message);
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("message", message);
        return o;
    }

    private static Raw html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body style=\"font-family:sans-serif\"><h2>" + esc(title) + "</h2>"
                + body + "</body></html>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The signed-in user, from the X-API-Token header. */
    private User me(Req r) {
        User u = db.userByToken(r.token);
        if (u == null) throw new Fail("Your session has expired. Please log in again.");
        return u;
    }

    private Campaign campaign(Req r) {
        Campaign c = db.campaign(r.arg(0));
        if (c == null) throw new Fail("Campaign not found");
        return c;
    }

    /** An image name from the seed becomes a URL on this server; uploads keep their own path. */
    private static String imageUrl(Req r, String name) {
        if (name == null || name.isEmpty()) return "";
        if (name.startsWith("http://") || name.startsWith("https://")) return name;
        return r.base + (name.startsWith("/") ? name : "/images/" + name + ".png");
    }

    private static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        for (String s : list) a.add(new JsonPrimitive(s));
        return a;
    }

    private static String require(Req r, String key, String message) {
        String v = r.str(key).trim();
        if (v.isEmpty()) throw new Fail(message);
        return v;
    }

    // ---------------------------------------------------------------- accounts

    private Object login(Req r) {
        String email = require(r, "email", "Please enter your email");
        String password = require(r, "password", "Please enter your password");
        User u = db.userByEmail(email);
        if (u == null) throw new Fail("Invalid email or password");
        if (u.password == null) throw new Fail("This account signs in with Facebook");
        if (!u.password.equals(password)) throw new Fail("Invalid email or password");
        if (u.token == null) u.token = UUID.randomUUID().toString();
        JsonObject data = new JsonObject();
        data.addProperty("jwt", u.token);
        return ok("Welcome back, " + u.firstName, data);
    }

    /** Facebook sign-in (no "address" in the body) or Facebook registration (with "address"). */
    private Object facebook(Req r) {
        if (r.body.has("address")) return register(r, true);
        String id = require(r, "id", "Facebook id is missing");
        User u = db.userByFacebook(id);
        if (u == null) {
            JsonObject o = ok("Please register to continue", null);
            o.addProperty("status", "redirect");
            return o;
        }
        String verified = r.str("verified").toLowerCase(Locale.ROOT);  // "" when Graph did not send it: keep the stored flag
        if (verified.equals("true") || verified.equals("false")) u.facebookVerified = verified.equals("true");
        if (!u.facebookVerified)
            return ok("Please verify your Facebook account before signing in", null);
        if (u.token == null) u.token = UUID.randomUUID().toString();
        JsonObject data = new JsonObject();
        data.addProperty("first_name", u.firstName);
        data.addProperty("last_name", u.lastName);
        data.addProperty("picture_url", imageUrl(r, u.picture));
        data.addProperty("jwt", u.token);
        data.addProperty("is_first", !u.profileCompleted);
        return ok("Welcome, " + u.firstName, data);
    }

    private Object register(Req r, boolean viaFacebook) {
        String email = require(r, "email", "Please enter your email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email");
        if (db.userByEmail(email) != null) throw new Fail("This email is already registered");
        User u = new User();
        if (viaFacebook) {
            u.facebookId = require(r, "id", "Facebook id is missing");
            if (db.userByFacebook(u.facebookId) != null) throw new Fail("This Facebook account is already registered");
            u.facebookVerified = "true".equalsIgnoreCase(r.str("verified"));
        } else {
            u.password = require(r, "password", "Please enter a password");
            if (u.password.length() < 6) throw new Fail("The password must have at least 6 characters");
        }
        applyProfile(r, u);
        String referrer = r.str("referrer").trim();
        if (!referrer.isEmpty() && db.userByReference(referrer) == null) throw new Fail("Referrer code not found");
        u.referrer = referrer;
        u.email = email;
        u.id = "u" + db.nextUser++;
        u.token = UUID.randomUUID().toString();
        u.referenceCode = "TRY" + u.id.toUpperCase(Locale.ROOT);
        u.picture = "avatar-" + u.id;
        u.profileCompleted = !viaFacebook;
        Store.fixUser(u);
        db.users.add(u);
        JsonObject data = new JsonObject();
        data.addProperty("jwt", u.token);
        return ok("Registration complete. Please sign in with " + (viaFacebook ? "Facebook" : "your email") + ".", data);
    }

    /** Validates and copies the profile fields sent by register and update. */
    private static void applyProfile(Req r, User u) {
        String first = require(r, "first_name", "Please enter your first name");
        String last = require(r, "last_name", "Please enter your last name");
        String birthday = require(r, "birthday", "Please enter your birth date");
        if (parseDate(birthday) == null) throw new Fail("The birth date must look like 1990-12-31");
        String phone = require(r, "phone_number", "Please enter your phone number");
        String gender = r.str("gender");
        if (!gender.isEmpty() && !gender.equals("male") && !gender.equals("female")) throw new Fail("Unknown gender: " + gender);
        String idCard = r.str("id_card").trim();
        if (!idCard.isEmpty() && !idCard.matches("\\d{13}")) throw new Fail("The ID card number must have 13 digits");
        JsonArray address = Store.twoAddresses(r.body.get("address") != null && r.body.get("address").isJsonArray()
                ? r.body.getAsJsonArray("address") : null);
        JsonObject first0 = address.get(0).getAsJsonObject();
        for (String k : new String[]{"home_no", "road", "district", "city", "state", "post_code"})
            if (first0.get(k).getAsString().isEmpty()) throw new Fail("Please complete your first address (" + k + ")");
        u.firstName = first;
        u.lastName = last;
        u.birthday = birthday;
        u.phone = phone;
        u.gender = gender;
        u.idCard = idCard;
        u.address = address;
    }

    private static Calendar parseDate(String s) {
        if (!s.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(s));
            return c;
        } catch (ParseException e) {
            return null;
        }
    }

    private static int age(String birthday) {
        Calendar born = parseDate(birthday), now = Calendar.getInstance();
        if (born == null) return 0;
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) age--;
        return age;
    }

    private Object forgetPassword(Req r) {
        String email = require(r, "email", "Please enter your email");
        User u = db.userByEmail(email);
        if (u == null) throw new Fail("No account uses this email");
        if (u.password == null) throw new Fail("This account signs in with Facebook and has no password");
        return ok("We have sent a link to reset your password to " + u.email, null);
    }

    private Object questionnaires(Req r) {
        User u = me(r);
        JsonElement answer = r.body.get("answer");
        if (answer == null || !answer.isJsonArray() || answer.getAsJsonArray().size() == 0) throw new Fail("Please choose at least one answer");
        for (JsonElement a : answer.getAsJsonArray())
            if (!a.isJsonPrimitive() || !a.getAsString().matches("[1-5]")) throw new Fail("Unknown answer: " + a);
        u.answers.add(record("questionnaire", r.body));
        return ok("Thank you for your answers", null);
    }

    private static JsonObject record(String kind, JsonElement what) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("time", System.currentTimeMillis() / 1000);
        o.add("data", what);
        return o;
    }

    private JsonObject profile(Req r, User u) {
        JsonObject p = new JsonObject();
        p.addProperty("email", u.email);
        p.addProperty("first_name", u.firstName);
        p.addProperty("last_name", u.lastName);
        p.addProperty("picture_url", imageUrl(r, u.picture));
        p.addProperty("id_card", u.idCard);
        p.addProperty("phone_number", u.phone);
        p.addProperty("gender", u.gender);
        p.addProperty("credits", u.credits);
        p.addProperty("birthday", u.birthday);
        p.addProperty("reference_code", u.referenceCode);
        p.addProperty("referrer", u.referrer);
        p.add("address", Store.twoAddresses(u.address));
        return p;
    }

    private Object updateProfile(Req r) {
        User u = me(r);
        applyProfile(r, u);
        u.profileCompleted = true;
        return ok("Your profile has been saved", profile(r, u));
    }

    private Object uploadPicture(Req r) {
        User u = me(r);
        byte[] f = r.file;
        boolean png = f != null && f.length > 8 && (f[0] & 0xff) == 0x89 && f[1] == 'P' && f[2] == 'N' && f[3] == 'G';
        boolean jpg = f != null && f.length > 3 && (f[0] & 0xff) == 0xFF && (f[1] & 0xff) == 0xD8;
        if (!png && !jpg) {
            JsonObject o = error("Please upload a JPEG or PNG picture");
            o.add("data", new JsonObject());  // the client reads data before the status
            return o;
        }
        String name = u.id + "-" + db.nextUpload++ + (png ? ".png" : ".jpg");
        db.uploads.put(name, f);
        u.picture = "/uploads/" + name;
        JsonObject data = new JsonObject();
        data.addProperty("url", imageUrl(r, u.picture));
        return ok("Your profile picture has been updated", data);
    }

    private Object upload(Req r) {
        byte[] bytes = db.uploads.get(r.arg(0));
        if (bytes == null) throw new Fail("Unknown path: GET " + r.path);
        return new Raw(r.arg(0).endsWith(".png") ? "image/png" : "image/jpeg", bytes);
    }

    /** A small solid-colour PNG; the colour comes from the name. */
    private Object image(Req r) throws IOException {
        String name = r.arg(0).replaceAll("\\.png$", "");
        byte[] png = images.get(name);
        if (png == null) {
            BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
            for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            images.put(name, png);
        }
        return new Raw("image/png", png);
    }

    // ---------------------------------------------------------------- campaigns

    private JsonObject campaignJson(Req r, User u, Campaign c) {
        Redeem red = u.redeems.get(c.objectId);
        JsonObject o = new JsonObject();
        o.addProperty("objectId", c.objectId);
        o.addProperty("title", c.title);
        o.addProperty("description", c.description);
        o.addProperty("cover_url", imageUrl(r, c.cover));
        o.addProperty("picture_url", imageUrl(r, c.picture));
        JsonObject brand = new JsonObject();
        brand.addProperty("picture_url", imageUrl(r, c.brand));
        o.add("brand_collection", brand);
        JsonObject created = new JsonObject();
        created.addProperty("sec", c.createdAt);
        o.add("createdAt", created);
        o.addProperty("redeem_type", c.redeemType);
        o.addProperty("redeem_status", red == null ? "active" : red.status);
        o.addProperty("is_favorite", u.favorites.contains(c.objectId));
        o.addProperty("isSponsor", c.isSponsor);
        o.add("deliveryType", strings(c.deliveryType));
        o.add("customLocation", strings(c.customLocation));
        o.addProperty("eventLocation", c.eventLocation);
        o.add("question", c.question);
        o.add("demographic", c.demographic);
        o.add("conditions", c.conditions);
        o.add("purchase", c.purchase);
        return o;
    }

    private Object campaignList(Req r) {
        User u = me(r);
        List<Campaign> list = new ArrayList<>(db.campaigns);
        list.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        JsonArray a = new JsonArray();
        for (Campaign c : list) a.add(campaignJson(r, u, c));
        return ok("", a);
    }

    private Object favorite(Req r, boolean add) {
        User u = me(r);
        Campaign c = campaign(r);
        if (add) u.favorites.add(c.objectId);
        else u.favorites.remove(c.objectId);
        return ok(add ? "Added to your favourites" : "Removed from your favourites", null);
    }

    /** verify-redeem, verify-redeem-code and verify-question: checks the rules, then reserves the right. */
    private Object verify(Req r, String type) {
        User u = me(r);
        Campaign c = campaign(r);
        if (c.redeemType.equals("read_only")) throw new Fail("This campaign is for information only");
        if (!c.redeemType.equals(type)) throw new Fail("This campaign cannot be redeemed this way");
        Redeem before = u.redeems.get(c.objectId);
        if (before != null && !before.status.equals("active")) throw new Fail("You have already redeemed this campaign");
        if (c.stock <= 0) throw new Fail("Sorry, this campaign is out of stock");
        checkConditions(u, c);
        JsonElement demographic = r.body.get("demographic");
        if (demographic != null && demographic.isJsonObject()) checkDemographic(c, demographic.getAsJsonObject());
        String delivery = r.str("deliveryType"), destination = r.str("destination").trim();
        if (!c.deliveryType.isEmpty()) {
            if (!c.deliveryType.contains(delivery)) throw new Fail("Please choose where to receive it");
            if (delivery.equals("atLocation") && destination.isEmpty()) throw new Fail("Please fill in your address");
            if (delivery.equals("atCustomLocation") && !c.customLocation.isEmpty() && !c.customLocation.contains(destination))
                throw new Fail("Please choose a pickup place");
        }
        String code = null;
        if (type.equals("require_code")) code = checkCode(u, c, r.str("code"));
        if (type.equals("require_question")) checkAnswers(c, r.body.get("question"));

        Redeem red = db.redeem(u, c);
        red.code = code;
        if (code != null) c.codeOwner.put(Store.normCode(code), u.id);
        red.question = r.body.get("question");
        red.demographic = demographic;
        red.deliveryType = delivery.isEmpty() ? null : delivery;
        red.destination = delivery.isEmpty() ? null : destination;
        red.time = System.currentTimeMillis() / 1000;
        red.hidden = false;
        JsonObject data = new JsonObject();
        if (delivery.equals("atLocation")) {  // sent by post: the right is used now
            red.status = "awaiting_delivery";
            c.stock--;
            data.addProperty("success_message", "We will send " + c.title + " to: " + destination);
        } else {
            red.status = "unused";
            data.addProperty("success_message", "Your e-coupon for " + c.title + " is ready"
                    + (delivery.isEmpty() ? "" : " (" + (destination.isEmpty() ? delivery : destination) + ")"));
        }
        data.addProperty("campaign_status", red.status);
        return ok("Verified", data);
    }

    private static void checkConditions(User u, Campaign c) {
        JsonElement age = c.conditions.get("age"), gender = c.conditions.get("gender");
        if (age != null && age.isJsonObject() && age.getAsJsonObject().get("require").getAsBoolean()) {
            int min = age.getAsJsonObject().get("min").getAsInt(), max = age.getAsJsonObject().get("max").getAsInt();
            int years = age(u.birthday);
            if (years < min || years > max)
                throw new Fail(max >= 120 ? "This campaign is for members aged " + min + " and over"
                        : "This campaign is for members aged " + min + " to " + max);
        }
        if (gender != null && gender.isJsonObject() && gender.getAsJsonObject().get("require").getAsBoolean()) {
            String value = gender.getAsJsonObject().get("value").getAsString();
            if (!value.equals(u.gender)) throw new Fail("This campaign is for " + value + " members only");
        }
    }

    private static void checkDemographic(Campaign c, JsonObject answer) {
        if (c.demographic == null || !c.demographic.get("question").isJsonObject()) return;
        JsonObject q = c.demographic.getAsJsonObject("question");
        String given = answer.has("answer") ? answer.get("answer").getAsString() : "";
        if (given.isEmpty()) throw new Fail("Please answer: " + q.get("title").getAsString());
        List<String> choices = new ArrayList<>();
        for (JsonElement e : q.getAsJsonArray("choice")) choices.add(e.getAsString());
        for (String part : given.split("\\|"))
            if (!choices.contains(part)) throw new Fail("Unknown answer: " + part);
    }

    private static String checkCode(User u, Campaign c, String code) {
        String norm = Store.normCode(code);
        if (norm.isEmpty()) throw new Fail("Please enter the code");
        for (String own : c.codes) {
            if (!Store.normCode(own).equals(norm)) continue;
            String owner = c.codeOwner.get(norm);
            if (owner != null && !owner.equals(u.id)) throw new Fail("This code has already been used");
            return own;
        }
        throw new Fail("This code is not valid for this campaign");
    }

    private static void checkAnswers(Campaign c, JsonElement given) {
        if (given == null || !given.isJsonArray()) throw new Fail("Please answer all questions");
        JsonArray answers = given.getAsJsonArray();
        if (answers.size() != c.question.size()) throw new Fail("Please answer all questions");
        for (int i = 0; i < c.question.size(); i++) {
            JsonObject q = c.question.get(i).getAsJsonObject(), a = answers.get(i).getAsJsonObject();
            String title = q.get("title").getAsString();
            String answer = a.has("answer") ? a.get("answer").getAsString().trim() : "";
            if (!a.has("title") || !a.get("title").getAsString().equals(title)) throw new Fail("Unexpected question: " + a.get("title"));
            if (answer.isEmpty()) throw new Fail("Please answer: " + title);
            if (!q.get("type").getAsString().equals("objective")) continue;
            boolean multiple = q.has("isMultiple") && q.get("isMultiple").getAsBoolean();
            String[] parts = answer.split("\\|");
            if (!multiple && parts.length > 1) throw new Fail("Choose only one answer for: " + title);
            List<String> choices = new ArrayList<>();
            for (JsonElement e : q.getAsJsonArray("choice")) choices.add(e.getAsString());
            for (String p : parts) if (!choices.contains(p)) throw new Fail("Unknown answer \"" + p + "\" for: " + title);
        }
    }

    private Object confirmRedeem(Req r) {
        User u = me(r);
        Campaign c = campaign(r);
        Redeem red = u.redeems.get(c.objectId);
        if (red == null || red.status.equals("active")) throw new Fail("Please verify this campaign first");
        if (!red.status.equals("unused")) throw new Fail("You have already used this right");
        if (c.stock <= 0) throw new Fail("Sorry, this campaign is out of stock");
        c.stock--;
        red.status = "used";
        red.time = System.currentTimeMillis() / 1000;
        JsonObject data = new JsonObject();
        data.addProperty("success_message", "Enjoy your " + c.title + "!"
                + (red.code != null ? " Code: " + red.code : "")
                + (red.destination != null && !red.destination.isEmpty() ? " Pick it up at: " + red.destination : ""));
        return ok("Used", data);
    }

    private Object buy(Req r) {
        User u = me(r);
        Campaign c = campaign(r);
        if (!c.purchase.get("isAllowPurchase").getAsBoolean()) throw new Fail("This product is not for sale");
        u.answers.add(record("purchase", new JsonPrimitive(c.objectId)));
        return ok("Thank you for your order of " + c.title + ". We will call you at " + u.phone + " to arrange payment and delivery.", null);
    }

    private Object share(Req r) {
        User u = me(r);
        Campaign c = db.campaign(r.str("campaign"));
        if (c == null) throw new Fail("Campaign not found");
        u.answers.add(record("share", r.body));
        return ok("Thank you for sharing " + c.title, null);
    }

    private Object history(Req r) {
        User u = me(r);
        List<Map.Entry<String, Redeem>> list = new ArrayList<>(u.redeems.entrySet());
        list.sort((a, b) -> Long.compare(b.getValue().time, a.getValue().time));
        JsonObject data = new JsonObject();
        for (Map.Entry<String, Redeem> e : list) {
            Campaign c = db.campaign(e.getKey());
            if (c == null || e.getValue().hidden || e.getValue().status.equals("active")) continue;
            JsonObject camp = new JsonObject(), item = new JsonObject();
            camp.addProperty("objectId", c.objectId);
            camp.addProperty("title", c.title);
            camp.addProperty("cover_url", imageUrl(r, c.cover));
            item.add("campaign", camp);
            item.addProperty("status", e.getValue().status);
            data.add(c.objectId, item);
        }
        return ok("", data.size() == 0 ? new JsonArray() : data);  // an empty list shows "no history"
    }

    private Object deleteHistory(Req r) {
        User u = me(r);
        Redeem red = u.redeems.get(r.arg(0));
        if (red == null || red.hidden || red.status.equals("active")) throw new Fail("This campaign is not in your history");
        red.hidden = true;
        return ok("Removed from your history", null);
    }

    // ---------------------------------------------------------------- videos and try today

    private Object videoLink(Req r) {
        JsonObject data = new JsonObject();
        String campaignId = r.query.get("campaignId");
        Video video = null;
        if (campaignId != null) {
            User u = me(r);
            Campaign c = db.campaign(campaignId);
            if (c == null) throw new Fail("Campaign not found");
            for (Video v : db.videos) if (campaignId.equals(v.campaign)) video = v;
            if (video == null) video = firstTryTodayVideo();
            String token = UUID.randomUUID().toString();
            db.videoTokens.put(token, new String[]{u.id, c.objectId, ""});
            data.addProperty("videoToken", token);
        } else {
            List<Video> today = new ArrayList<>();
            for (Video v : db.videos) if (v.tryToday) today.add(v);
            if (today.isEmpty()) throw new Fail("Video default not found");
            // random=afterLogin takes the try-today videos in turn; no parameter gives the first one
            video = r.query.containsKey("random") ? today.get(db.tryTodayTurn++ % today.size()) : today.get(0);
        }
        if (video == null) throw new Fail("Video default not found");
        data.addProperty("id", video.id);
        data.addProperty("text", video.text);
        return ok("", data);
    }

    private Video firstTryTodayVideo() {
        for (Video v : db.videos) if (v.tryToday) return v;
        return db.videos.isEmpty() ? null : db.videos.get(0);
    }

    private Object verifyWatched(Req r) {
        User u = me(r);
        String[] t = db.videoTokens.get(r.str("videoToken"));
        if (t == null || !t[0].equals(u.id)) throw new Fail("Invalid video token");
        t[2] = "watched";
        return ok("Thank you for watching", null);
    }

    private Object tryToday(Req r) {
        JsonObject data = new JsonObject();
        data.addProperty("background", imageUrl(r, db.tryToday.background));
        JsonArray content = new JsonArray();
        for (Store.TryTodayItem i : db.tryToday.items) {
            JsonObject o = new JsonObject();
            o.addProperty("picture_url", imageUrl(r, i.picture));
            o.addProperty("title", i.title);
            o.addProperty("description", i.description);
            content.add(o);
        }
        data.add("content", content);
        return ok("", data);
    }

    private Object tryTodayOne(Req r) {
        int index;
        try {
            index = Integer.parseInt(r.arg(0));
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= db.tryToday.items.size()) throw new Fail("Item not found");
        Store.TryTodayItem i = db.tryToday.items.get(index);
        JsonObject o = new JsonObject();
        o.addProperty("picture_url", imageUrl(r, i.picture));
        o.addProperty("title", i.title);
        o.addProperty("description", i.detail != null ? i.detail : i.description);
        return ok("", o);
    }

    // ---------------------------------------------------------------- inbox

    private Object inbox(Req r) {
        User u = me(r);
        JsonArray a = new JsonArray();
        for (InboxTemplate t : db.inbox) {
            if (u.inboxDeleted.contains(t.key())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("action", t.key());
            o.addProperty("message", t.message);
            o.addProperty("is_read", u.inboxRead.contains(t.key()) ? "read" : "un_read");
            a.add(o);
        }
        return ok("", a);
    }

    private Object newsView(Req r) {
        InboxTemplate t = db.inboxItem("news", r.arg(0));
        User u = db.userByToken(r.token);
        if (t == null || (u != null && u.inboxDeleted.contains(t.key()))) return html("Not found", "<p>This news item does not exist.</p>");
        if (u != null) u.inboxRead.add(t.key());
        return html(t.message, "<img src=\"" + imageUrl(r, "news-" + t.id) + "\" width=\"100%\"><p>" + esc(t.body) + "</p>");
    }

    private Object deleteInboxItem(Req r) {
        User u = me(r);
        InboxTemplate t = db.inboxItem(r.arg(1), r.arg(0));
        if (t == null || u.inboxDeleted.contains(t.key())) throw new Fail("Item not found");
        u.inboxDeleted.add(t.key());
        return ok("Deleted", null);
    }

    private Object getPoint(Req r) {
        User u = me(r);
        InboxTemplate t = db.inboxItem("point", r.str("point"));
        if (t == null || u.inboxDeleted.contains(t.key())) throw new Fail("Item not found");
        if (u.inboxRead.contains(t.key())) throw new Fail("You have already received these points");
        u.credits += t.points;
        u.inboxRead.add(t.key());
        JsonObject data = new JsonObject();
        data.addProperty("credits", u.credits);
        return ok("You received " + t.points + " points", data);
    }

    private Object sendFeedback(Req r) {
        User u = me(r);
        InboxTemplate t = db.inboxItem("feedback", r.str("campaign"));
        if (t == null || u.inboxDeleted.contains(t.key())) throw new Fail("Item not found");
        if (u.inboxRead.contains(t.key())) throw new Fail("You have already sent your feedback");
        double rating;
        try {
            rating = Double.parseDouble(r.str("rating"));
        } catch (NumberFormatException e) {
            throw new Fail("Please give a rating");
        }
        if (rating < 0 || rating > 5) throw new Fail("The rating must be between 0 and 5");
        u.answers.add(record("feedback", r.body));
        u.inboxRead.add(t.key());
        return ok("Thank you for your feedback", null);
    }

    // ---------------------------------------------------------------- rewards

    private Object rewardList(Req r) {
        JsonArray a = new JsonArray();
        for (Reward w : db.rewards) {
            JsonObject o = new JsonObject();
            o.addProperty("objectId", w.objectId);
            o.addProperty("title", w.title);
            o.addProperty("description", w.description);
            o.addProperty("picture_url", imageUrl(r, w.picture));
            o.addProperty("point", w.point);
            o.add("deliveryType", strings(w.deliveryType));
            o.addProperty("eventLocation", w.eventLocation);
            o.addProperty("createdAt", w.createdAt);
            a.add(o);
        }
        return ok("", a);
    }

    private Object useReward(Req r) {
        User u = me(r);
        Reward w = db.reward(r.arg(0));
        if (w == null) throw new Fail("Reward not found");
        if (!w.deliveryType.contains(r.str("deliveryType"))) throw new Fail("Please choose where to receive the reward");
        if (r.str("destination").trim().isEmpty()) throw new Fail("Please choose where to receive the reward");
        if (u.credits < w.point) throw new Fail("You do not have enough points: you have " + u.credits + ", this reward needs " + w.point);
        u.credits -= w.point;
        u.answers.add(record("reward", r.body));
        JsonObject data = new JsonObject();
        data.addProperty("credits", u.credits);
        return ok("You redeemed " + w.title, data);
    }
}
