/*
 * Runs each POST only when the returned Flowable is subscribed, on the subscribing thread, so
 * callers pick the thread with subscribeOn. The request carries the stored cookies for the URI and
 * a JSON body. The response's cookies are stored, then the status code decides between a
 * DataResponse and one of the exceptions, which reach the subscriber as the Flowable's error.
 */
package de.dravirix.app.loader;

import de.dravirix.app.model.DataResponse;
import de.dravirix.app.model.Status;
import de.dravirix.app.model.exceptions.ServerConnectionException;
import de.dravirix.app.model.exceptions.ServerResponseException;
import de.dravirix.app.model.exceptions.ServerResponseRedirectException;

import io.reactivex.Flowable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * Posts JSON to the shop and turns its answer into a DataResponse (2xx), a
 * ServerResponseRedirectException (3xx), a ServerResponseException (4xx) or a
 * ServerConnectionException (no answer, 5xx or 429). The shop's session cookie is kept.
 */
@Singleton
public class DataLoader extends AbstractLoader {
    /**
     * In-memory cookie store with the default policy, so cookies last only as long as this
     * singleton and the process.
     */
    private final CookieManager cookies = new CookieManager();

    @Inject
    public DataLoader() {
    }

    public Flowable<Object> postDataToServer(String url, Map<String, Object> data) {
        return Flowable.fromCallable(() -> post(url, data));
    }

    private Object post(String url, Map<String, Object> data) throws Exception {
        URI uri = URI.create(url);
        int code;
        String body;
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            // Redirects are not followed, so a 3xx reaches the caller as a
            // ServerResponseRedirectException.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            for (Map.Entry<String, List<String>> header : cookies.get(uri, Collections.emptyMap()).entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                // A null map is sent as {}.
                out.write(new JSONObject(data == null ? new HashMap<>() : data).toString().getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            // Stored only after getResponseCode, when the response headers, Set-Cookie among them,
            // have arrived.
            cookies.put(uri, connection.getHeaderFields());
            // Below 400 the body comes from the input stream and from 400 on from the error
            // stream, which may be null and then reads as empty.
            body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            // An I/O failure carries no HTTP status, so both isHttpNoRetry and isErrorDoRetry are
            // false.
            throw new ServerConnectionException(e.getMessage(), e, null);
        }
        if (code >= 500 || code == 429) {
            String retryAfter = connection.getHeaderField("Retry-After");
            // For example, 503 with Retry-After 120 gives httpStatus 503 and retryAfter 120, so
            // isErrorDoRetry is true; without the header, isHttpNoRetry is true instead.
            throw new ServerConnectionException("HTTP " + code, null, code,
                    retryAfter == null ? null : Integer.valueOf(retryAfter.trim()));
        }
        DataResponse response = body.trim().startsWith("{") ? new DataResponse(new JSONObject(body)) : null;
        // A JSON body supplies the shop's own status; otherwise a 404 with an HTML body, for
        // example, becomes Status(404, "HTTP 404").
        Status status = response != null ? response.getStatus() : new Status(code, "HTTP " + code);
        if (code >= 300 && code < 400) {
            throw new ServerResponseRedirectException(status);
        }
        if (code >= 400) {
            throw new ServerResponseException(status);
        }
        // Reuses the response parsed above; otherwise the body is parsed here, and a JSONException
        // from that ends the Flowable as its error.
        return response != null ? response : new DataResponse(new JSONObject(body));
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
