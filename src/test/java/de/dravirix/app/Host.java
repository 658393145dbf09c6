/*
 * Acts out the host side of a run. It registers a browser package so the app finds a browsable
 * handler, and takes the authorization or end-session intent that the activity started for result.
 * It performs the login page's traffic over plain HTTP with one cookie jar per Browser, then hands
 * a result intent back to the activity as AppAuth's management activity would. Waiting means
 * idling the main looper in await, so any step that posts work needs an await or idleFor after it.
 * Servers started by serve stay in a shared list until stopServers closes them.
 */
package de.dravirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.EndSessionResponse;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of a run, for the example and the tests: a browser installed on the device,
 * and the user's taps and typing on Keycloak's pages, done over HTTP.
 */
public final class Host {
    /**
     * The realm user whose credentials login types into the form and whose shop sessions
     * shopSessionsOf counts; EMAIL must match the address the shop stores for that user.
     */
    public static final String USER = "anna";
    public static final String PASSWORD = "anna-secret-1";
    public static final String EMAIL = "anna@example.com";
    /**
     * Base address that shopSessions queries at the /sessions path.
     */
    public static final String SHOP = "http://localhost:8090";

    private Host() {
    }

    /**
     * The app as installed on a device that has a browser.
     */
    public static class DeviceApp extends App {
        /**
         * The browser is installed before super.onCreate, so anything the app resolves during
         * startup already finds a browsable handler.
         */
        @Override
        public void onCreate() {
            installBrowser(this);
            super.onCreate();
        }
    }

    /**
     * Registers a package and a resolve entry for a VIEW intent with the BROWSABLE category and
     * http or https data, so intent queries from the app find exactly one browser activity.
     */
    static void installBrowser(Context context) {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        shadowOf(context.getPackageManager()).installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "org.example.browser.Browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        // The entry is registered for this exact intent, an http URI with an empty host, which is
        // the form the app's browser lookup is matched against.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), info);
    }

    /**
     * Runs the main thread's tasks until the condition holds, for at most 30 seconds.
     */
    public static void await(String what, BooleanSupplier condition) {
        // The condition is tested before any idling, so a condition that already holds returns at
        // once without running queued tasks.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            // Idling runs every task already queued on the main looper; the short sleep gives work
            // on other threads time to post its results before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main thread's tasks for the given time.
     */
    public static void idleFor(long millis) {
        // Built on await with a time condition, so queued tasks keep running while the time
        // passes; for example, idleFor(1000) idles for a little over one second.
        long end = System.currentTimeMillis() + millis;
        await("time to pass", () -> System.currentTimeMillis() > end);
    }

    /**
     * Takes the request that the activity started for result and opens its page in the browser.
     */
    public static Browser openBrowser(Activity activity, int requestCode) {
        ShadowActivity shadow = shadowOf(activity);
        // A one-element array lets the lambda keep the entry that it polled.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes the entry it returns, so the entry is stored the
        // moment it is non-null; a second call would yield the next entry or null.
        await("request " + requestCode, () -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        assertEquals(requestCode, started[0].requestCode);
        // The started intent carries the page intent under the authIntent extra, and the data URI
        // of that page intent is the address the browser opens.
        Intent page = started[0].intent.getParcelableExtra("authIntent");
        assertNotNull("no browser page opened", page);
        return new Browser(activity, started[0], page.getData().toString());
    }

    /**
     * One browser tab for one started request. Its own cookie jar carries the login server's
     * session cookies from the form GET to the POST. It keeps the started intent so that returnTo
     * can answer it.
     */
    public static final class Browser {
        private final Activity activity;
        private final ShadowActivity.IntentForResult started;
        public final String url;
        private final CookieManager cookies = new CookieManager();

        Browser(Activity activity, ShadowActivity.IntentForResult started, String url) {
            this.activity = activity;
            this.started = started;
            this.url = url;
        }

        /**
         * Types the user's name and password into Keycloak's login form and submits it.
         */
        public void login(String user, String password) throws IOException {
            // page[1] is the response body, and the form's action attribute is the first match in
            // it.
            String[] page = request(cookies, "GET", url, null);
            Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page[1]);
            if (!action.find()) {
                fail("no login form: " + page[1]);
            }
            String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&credentialId=";
            // Only &amp; is unescaped, which turns the HTML attribute back into a usable URL;
            // element 0 of the POST's result is the Location header, the redirect to the app.
            returnTo(request(cookies, "POST", action.group(1).replace("&amp;", "&"), form)[0]);
        }

        /**
         * Opens the page, which redirects back to the app at once.
         */
        public void follow() throws IOException {
            // Redirects are not followed, so the Location of this first response is already the
            // redirect back to the app.
            returnTo(request(cookies, "GET", url, null)[0]);
        }

        /**
         * The browser hands the redirect to the app, and the result goes back to the activity as
         * AppAuth's management activity makes it.
         */
        public void returnTo(String redirect) {
            // A missing Location header fails here instead of becoming a null URI further on.
            assertNotNull("no redirect to the app", redirect);
            Uri uri = Uri.parse(redirect);
            // The serialized original request stored under authRequest is needed to build a
            // response tied to that request.
            String request = started.intent.getStringExtra("authRequest");
            Intent result;
            try {
                // An error parameter takes precedence over the request type, so a denied login and
                // a failed logout both come back as an AuthorizationException intent.
                if (uri.getQueryParameter("error") != null) {
                    result = AuthorizationException.fromOAuthRedirect(uri).toIntent();
                } else if ("authorization".equals(started.intent.getStringExtra("authRequestType"))) {
                    result = new AuthorizationResponse.Builder(AuthorizationRequest.jsonDeserialize(request)).fromUri(uri).build().toIntent();
                } else {
                    result = new EndSessionResponse.Builder(EndSessionRequest.jsonDeserialize(request))
                            .setState(uri.getQueryParameter("state")).build().toIntent();
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            // The result is delivered with RESULT_OK even for errors; the activity tells the cases
            // apart by what the result intent contains.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        }
    }

    /**
     * An HTTP request with the given cookies; returns {Location, body}.
     */
    public static String[] request(CookieManager cookies, String method, String address, String form) throws IOException {
        URI uri = URI.create(address);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        // Redirects are left unfollowed so the caller sees the Location header, which on the login
        // server's last step points to the app's custom scheme.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // Cookies stored for this URI are added as request headers; a fresh CookieManager adds
        // none.
        for (Map.Entry<String, List<String>> header : cookies.get(uri, Collections.emptyMap()).entrySet()) {
            for (String value : header.getValue()) {
                connection.addRequestProperty(header.getKey(), value);
            }
        }
        // A non-null form makes the request carry a URL-encoded body; GET callers pass null.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status sends the request, and the response's cookies are stored before the
        // body is read.
        int code = connection.getResponseCode();
        cookies.put(uri, connection.getHeaderFields());
        // For status 400 and above the body comes from the error stream, which may be null; in
        // that case the body is an empty string.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String[]{connection.getHeaderField("Location"), in == null ? "" : read(in)};
    }

    /**
     * Servers started by serve, which JobTest stops after each test through stopServers.
     */
    private static final List<HttpServer> servers = new ArrayList<>();

    /**
     * A server on this machine that answers every request with the given status, body and
     * headers (name, value, ...); its URL.
     */
    public static String serve(int status, String body, String... headers) throws IOException {
        // Port 0 lets the system pick a free port, and the returned URL carries that port.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read completely before the answer is written.
            exchange.getRequestBody().readAllBytes();
            // headers are read in name and value pairs; for example, "Content-Type",
            // "application/json" adds one header.
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is sent in advance, so the body goes out with exactly that content
            // length.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public static void stopServers() {
        // stop(0) closes without waiting for open exchanges, and the list is cleared so the next
        // test starts with none.
        servers.forEach(server -> server.stop(0));
        servers.clear();
    }

    static String read(InputStream in) throws IOException {
        // The stream is closed after reading, and its bytes are decoded as UTF-8.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * The sessions that the shop stand-in holds.
     */
    public static JSONArray shopSessions() throws Exception {
        // The response has to be a JSON object whose data.sessions is an array; any other shape
        // throws a JSONException.
        HttpURLConnection connection = (HttpURLConnection) URI.create(SHOP + "/sessions").toURL().openConnection();
        return new JSONObject(read(connection.getInputStream())).getJSONObject("data").getJSONArray("sessions");
    }

    /**
     * The shop's open sessions of the realm user.
     */
    public static int shopSessionsOf(String email) throws Exception {
        // Each call fetches the list anew, and entries without an email field never match a
        // non-empty address.
        JSONArray sessions = shopSessions();
        int count = 0;
        for (int i = 0; i < sessions.length(); i++) {
            if (email.equals(sessions.getJSONObject(i).optString("email"))) {
                count++;
            }
        }
        return count;
    }
}
