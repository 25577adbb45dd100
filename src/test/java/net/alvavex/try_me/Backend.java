package net.alvavex.try_me;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import com.loopj.android.http.RequestHandle;

import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;

import org.robolectric.RuntimeEnvironment;

import stubserver.TryMeServer;

/**
 * Runs the REST replacement on the port that the app's service_url names, and drives the paused
 * main looper until what a test waits for has happened.
 */
public final class Backend {
    public static final int PORT = 8089;
    private static TryMeServer server;

    private Backend() {
    }

    /** A fresh server, seeded anew. */
    public static void restart() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = TryMeServer.start(PORT);
    }

    /** Ends what one test's app process started, as a process end would, and frees the port. */
    public static void end() {
        com.parse.ParseReset.reset();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Idles until the app's requests are all answered and their callbacks have run. */
    public static void answered() throws Exception {
        @SuppressWarnings("unchecked")
        Map<?, List<RequestHandle>> sent = (Map<?, List<RequestHandle>>) field(field(TryMeRestClient.class, "asyncHttpClient"), "requestMap");
        until(() -> sent.get(RuntimeEnvironment.getApplication()).stream().allMatch(RequestHandle::isFinished));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app starts, once it has started one. */
    public static Intent nextStarted() {
        final Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The device's part: the YouTube app is installed, so videos play. */
    public static void installYouTube() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.youtube";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Stores a logged-in seed user, as a login would have. */
    public static User logIn(String email, String token) {
        User user = new User(RuntimeEnvironment.getApplication());
        user.setIsLogin(true);
        user.setEmail(email);
        user.setToken(token);
        user.save();
        return user;
    }

    /** A REST call to parse-server with the master key; answers the body. */
    public static String parse(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "tryme");
        c.setRequestProperty("X-Parse-Master-Key", "tryme-master");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /** The objectId of the android config row. */
    public static String parseConfigId() throws IOException {
        String rows = parse("GET", "classes/config?where=%7B%22os%22%3A%22android%22%7D", null);
        return new com.google.gson.JsonParser().parse(rows).getAsJsonObject().getAsJsonArray("results")
                .get(0).getAsJsonObject().get("objectId").getAsString();
    }

    /** A call to the REST replacement as the app makes it; answers the parsed reply. */
    public static JsonObject api(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("X-API-Token", token);
        }
        if (body != null) {
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JsonParser().parse(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /**
     * Has the replacement answer requests under the path with an HTML page and this status, not
     * JSON, as a gateway in front of it would, until noPage; counts the answers.
     */
    public static AtomicInteger page(String path, int status) throws Exception {
        AtomicInteger answered = new AtomicInteger();
        ((HttpServer) field(server, "http")).createContext("/" + path, ex -> {
            byte[] page = "<html><body>Bad Gateway</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(status, page.length);
            ex.getResponseBody().write(page);
            ex.close();
            answered.incrementAndGet();
        });
        return answered;
    }

    public static void noPage(String path) throws Exception {
        ((HttpServer) field(server, "http")).removeContext("/" + path);
    }

    /** The replacement's state, for what it keeps but answers nowhere. */
    public static Object store() throws Exception {
        return field(server, "db");
    }

    /** A private field of an object, or a static one of a class. */
    public static Object field(Object o, String name) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }
}
