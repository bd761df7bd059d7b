/* Stand-in for the bank's API server (the app's backend, not to be had here): a small HTTP server
 * on 127.0.0.1, on a port chosen at start, serving the device, balance and transactions of
 * stubs/bank-data.json. Runs and tests start it and point the app's rootURL setting at it. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BankServer {
    public static final String DATA_FILE = "stubs/bank-data.json";

    private final HttpServer server;
    private final String deviceId;
    private final String deviceToken;
    private final String balance;
    private final List<JSONObject> transactions = new ArrayList<JSONObject>();
    private final Map<JSONObject, Calendar> dates = new HashMap<JSONObject, Calendar>();
    private final Set<String> authTokens = ConcurrentHashMap.newKeySet();

    private BankServer(JSONObject data) throws IOException, JSONException {
        deviceId = data.getJSONObject("device").getString("id");
        deviceToken = data.getJSONObject("device").getString("token");
        balance = data.getString("balance");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray list = data.getJSONArray("transactions");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            Calendar date = Calendar.getInstance();
            date.set(Calendar.HOUR_OF_DAY, 12);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            if (t.has("daysAgo")) {
                date.add(Calendar.DATE, -t.getInt("daysAgo"));
            } else {
                date.set(Calendar.DAY_OF_MONTH, 1);
                date.add(Calendar.MONTH, -t.getInt("monthsAgo"));
                date.set(Calendar.DAY_OF_MONTH, t.getInt("day"));
            }
            JSONObject out = new JSONObject()
                    .put("id", t.getInt("id"))
                    .put("tag", t.getString("tag"))
                    .put("date", utc.format(date.getTime()))
                    .put("description", t.getString("statement"))
                    .put("statement", t.getString("statement"))
                    .put("amount", t.getDouble("amount"));
            transactions.add(out);
            dates.put(out, date);
        }
        Collections.sort(transactions, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return dates.get(b).compareTo(dates.get(a));
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the data file and returns it. */
    public static BankServer start() throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        return new BankServer(new JSONObject(text));
    }

    /** The root URL the app's rootURL setting is pointed at. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (method.equals("POST") && path.equals("/auth/verifydeviceguid")) {
                String token = body.isEmpty() ? "" : new JSONObject(body).optString("devicetoken");
                if (!deviceId.equals(exchange.getRequestHeaders().getFirst("deviceid")) || !deviceToken.equals(token)) {
                    reply(exchange, 401, new JSONObject().put("error", "unknown device"));
                    return;
                }
                String authToken = UUID.randomUUID().toString();
                authTokens.add(authToken);
                exchange.getResponseHeaders().set("x-balance", balance);
                reply(exchange, 200, new JSONObject().put("auth_token", authToken));
            } else if (method.equals("GET") && path.equals("/api/v2/pulse")) {
                String token = exchange.getRequestHeaders().getFirst("auth-token");
                if (token == null || !authTokens.contains(token)) {
                    reply(exchange, 401, new JSONObject().put("error", "not signed in"));
                    return;
                }
                reply(exchange, 200, new JSONObject().put("result", pulse()));
            } else if (method.equals("GET") && path.equals("/api/v2/transactions")) {
                synchronized (transactions) {
                    reply(exchange, 200, new JSONObject().put("result", new JSONArray(transactions)));
                }
            } else if (method.equals("PUT") && path.equals("/api/v2/transactions/tag")) {
                Map<String, String> form = new HashMap<String, String>();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                JSONObject t = find(form.get("externalId"));
                if (t == null) {
                    reply(exchange, 404, new JSONObject().put("error", "no such transaction"));
                    return;
                }
                synchronized (transactions) {
                    t.put("tag", form.get("tag"));
                }
                reply(exchange, 200, new JSONObject().put("result", t));
            } else if (method.equals("POST") && path.equals("/pay/account/transaction/location")) {
                JSONObject request = new JSONObject(body);
                JSONObject t = find(request.optString("transactionId"));
                if (t == null) {
                    reply(exchange, 404, new JSONObject().put("error", "no such transaction"));
                    return;
                }
                synchronized (transactions) {
                    t.put("latitude", request.getDouble("latitude")).put("longitude", request.getDouble("longitude"));
                }
                reply(exchange, 200, new JSONObject().put("result", t));
            } else {
                reply(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private JSONObject find(String id) {
        for (JSONObject t : transactions) {
            if (t.optString("id").equals(id)) {
                return t;
            }
        }
        return null;
    }

    /**
     * This month's spending, and the typical spending to the same day of the month in the earlier
     * months that have transactions; no trend without an earlier month.
     */
    private JSONObject pulse() throws JSONException {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH);
        int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
        double total = 0;
        Map<Integer, Double> earlier = new HashMap<Integer, Double>();
        for (JSONObject t : transactions) {
            Calendar date = dates.get(t);
            int month = date.get(Calendar.YEAR) * 12 + date.get(Calendar.MONTH);
            double spent = t.getDouble("amount") < 0 ? -t.getDouble("amount") : 0;
            if (month == thisMonth) {
                total += spent;
            } else if (month < thisMonth) {
                double sofar = earlier.containsKey(month) ? earlier.get(month) : 0;
                earlier.put(month, sofar + (date.get(Calendar.DAY_OF_MONTH) <= today ? spent : 0));
            }
        }
        JSONObject result = new JSONObject().put("total", total);
        if (!earlier.isEmpty()) {
            double typical = 0;
            for (double spent : earlier.values()) {
                typical += spent / earlier.size();
            }
            result.put("trend", typical).put("difference", total - typical);
            if (typical > 0) {
                result.put("velocity", total / typical);
            }
        }
        return result;
    }

    private static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
