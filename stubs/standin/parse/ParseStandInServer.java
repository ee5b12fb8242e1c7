/*
 * Stand-in for the Parse server (a push server, not rebuilt here): an HTTP server on 127.0.0.1
 * that answers the one call the app's push subscription makes. A POST to /1/classes/_Installation
 * saves the installation it sends, with its Add and AddUnique operations applied, and answers 201
 * with the new objectId and createdAt.
 */
package standin.parse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stores each installation from a valid POST in a list guarded by the instance lock, and
 * getInstallations returns a copy of that list. Unlike Parse Server, it ignores the request
 * headers, so it checks no application id or keys, and it answers a GET with 405 instead of
 * running a query.
 */
public class ParseStandInServer {

    private final HttpServer mServer;
    private final List<JSONObject> mInstallations = new ArrayList<JSONObject>();

    public ParseStandInServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/1/classes/_Installation", this::saveInstallation);
        mServer.start();
    }

    /** The server's root, such as http://127.0.0.1:40123 */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized List<JSONObject> getInstallations() {
        return new ArrayList<JSONObject>(mInstallations);
    }

    private void saveInstallation(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "{\"code\":119,\"error\":\"only POST is answered\"}");
            return;
        }
        try {
            JSONObject sent = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject installation = new JSONObject();
            for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                String key = keys.next();
                installation.put(key, applyOperation(sent.get(key)));
            }
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject saved = new JSONObject()
                    .put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10))
                    .put("createdAt", iso.format(new Date()));
            installation.put("objectId", saved.get("objectId")).put("createdAt", saved.get("createdAt"));
            synchronized (this) {
                mInstallations.add(installation);
            }
            exchange.getResponseHeaders().add("Location",
                    getUrl() + "/1/classes/_Installation/" + saved.getString("objectId"));
            respond(exchange, 201, saved.toString());
        } catch (JSONException e) {
            respond(exchange, 400, "{\"code\":107,\"error\":\"invalid JSON\"}");
        }
    }

    /** A new object has nothing to add to, so Add and AddUnique leave just their objects. */
    private static Object applyOperation(Object value) throws JSONException {
        if (!(value instanceof JSONObject) || !((JSONObject) value).has("__op")) {
            return value;
        }
        JSONObject operation = (JSONObject) value;
        String op = operation.getString("__op");
        JSONArray objects = operation.optJSONArray("objects");
        if ("AddUnique".equals(op)) {
            JSONArray unique = new JSONArray();
            List<String> seen = new ArrayList<String>();
            for (int i = 0; i < objects.length(); i++) {
                if (!seen.contains(String.valueOf(objects.get(i)))) {
                    seen.add(String.valueOf(objects.get(i)));
                    unique.put(objects.get(i));
                }
            }
            return unique;
        }
        // Any other operation, such as Increment, is stored as JSON null, where Parse Server would
        // store the amount given.
        return "Add".equals(op) ? objects : JSONObject.NULL;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
