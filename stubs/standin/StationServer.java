/*
 * Stand-in for the station's servers, on 127.0.0.1, working from station-server.json and
 * notifications.xml beside this file:
 * - HTTP on 8642, the radio CMS: POST /vp/shop/product-codes/client/redeem/ (format, codes, reset)
 *   redeems or resets a voucher and keeps its state; GET /resources/notifications.xml and
 *   /resources/icon.png; the now-playing documents GET /nowplaying/<feed>/unique.xml (Unique
 *   playoutItem), /nowplaying/<feed>/nowplaying.xml (Manx and Rhema) and
 *   /nowplaying/<feed>/audiomatch.json (UBC audio match).
 * - The now-playing socket server on 8643: a client sends a feed name on its first line and is
 *   sent that feed's item as a JSON line whenever it changes; each later line is a subscription
 *   command ("subscribe <topic>" or "unsubscribe <topic>"), answered with a confirmation and the
 *   client's subscriptions.
 * Each feed's current item follows the clock through the feed's playlist.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationServer {

    public static final int HTTP_PORT = 8642;
    public static final int SOCKET_PORT = 8643;
    private static final Path FOLDER = Paths.get("stubs", "standin");

    private final JSONObject vouchers;
    private final JSONObject feeds;
    private volatile String notifications;
    private final HttpServer httpServer;
    private final ServerSocket serverSocket;
    private final Set<Socket> clients = new CopyOnWriteArraySet<>();

    public static StationServer start() throws IOException, JSONException {
        return new StationServer();
    }

    private StationServer() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(FOLDER.resolve("station-server.json")), StandardCharsets.UTF_8));
        vouchers = data.getJSONObject("vouchers");
        feeds = data.getJSONObject("feeds");
        notifications = new String(Files.readAllBytes(FOLDER.resolve("notifications.xml")), StandardCharsets.UTF_8);

        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.createContext("/", this::handle);
        httpServer.start();

        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), SOCKET_PORT));
        startThread(this::acceptClients);
    }

    public void stop() throws IOException {
        httpServer.stop(0);
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /** The notifications file served from now on. */
    public void setNotifications(String notifications) {
        this.notifications = notifications;
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "StationServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        try {
            if (path.equals("/vp/shop/product-codes/client/redeem/") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    form.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
                }
                String code = form.getOrDefault("codes", "");
                JSONObject answer = new JSONObject().put(code, redeem(code, "1".equals(form.get("reset"))));
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/resources/notifications.xml")) {
                send(exchange, 200, "text/xml", notifications.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/resources/icon.png")) {
                send(exchange, 200, "image/png", Files.readAllBytes(FOLDER.resolve("image.png")));
            } else if (parts.length == 4 && parts[1].equals("nowplaying") && feeds.has(parts[2])) {
                JSONObject item = currentItem(parts[2]);
                String title = escape(item.getString("title"));
                String artist = escape(item.getString("artist"));
                int duration = item.getInt("duration");
                String document;
                if (parts[3].equals("unique.xml")) {
                    document = "<playout><playoutItem title=\"" + title + "\" artist=\"" + artist + "\" duration=\"" + duration + "\"/></playout>";
                } else if (parts[3].equals("nowplaying.xml")) {
                    document = "<nowplaying><title>" + title + "</title><artist>" + artist + "</artist><duration>" + duration + "</duration></nowplaying>";
                } else if (parts[3].equals("audiomatch.json")) {
                    document = new JSONObject().put("title", item.getString("title")).put("artist", item.getString("artist")).put("duration", duration).toString();
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                send(exchange, 200, parts[3].endsWith(".json") ? "application/json" : "text/xml", document.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Redeems the voucher (reset false) or makes it unredeemed again (reset true). A refunded
     * voucher stays refunded; a redeemed one asked to redeem again is a repeat.
     */
    private synchronized JSONObject redeem(String code, boolean reset) throws JSONException {
        JSONObject voucher = vouchers.optJSONObject(code);
        if (voucher == null) {
            return new JSONObject().put("ok", false).put("status", "unknown").put("message", "The code is not a voucher.");
        }
        long now = System.currentTimeMillis() / 1000;
        String status = voucher.getString("status");
        JSONObject answer = new JSONObject();
        if (status.equals("refunded")) {
            answer.put("ok", false).put("status", "refunded").put("message", "The voucher was refunded.");
        } else if (!reset && status.equals("redeemed")) {
            answer.put("ok", false).put("status", "repeat").put("message", "The voucher was already redeemed.");
        } else if (!reset) {
            voucher.put("status", "redeemed").put("redeemed_timestamp", now).remove("unredeemed_timestamp");
            answer.put("ok", true).put("status", "redeemed").put("message", "Redeemed.");
        } else {
            if (status.equals("redeemed")) {
                voucher.put("status", "unredeemed").put("unredeemed_timestamp", now);
            }
            answer.put("ok", true).put("status", "unredeemed").put("message", "Not redeemed.");
        }
        answer.put("product_code", voucher.getString("product_code"))
            .put("product_title", voucher.getString("product_title"))
            .put("instance_title", voucher.getString("instance_title"));
        for (String date : new String[]{"purchased", "expires", "redeemed", "unredeemed", "refunded"}) {
            if (voucher.has(date + "_timestamp")) {
                long timestamp = voucher.getLong(date + "_timestamp");
                answer.put(date + "_timestamp", timestamp)
                    .put(date, new SimpleDateFormat("d MMM yyyy HH:mm", Locale.UK).format(new Date(timestamp * 1000)));
            }
        }
        return answer;
    }

    /** The feed's playlist item for this moment, with the feed's station id. */
    private JSONObject currentItem(String feed) throws JSONException {
        JSONArray playlist = feeds.getJSONObject(feed).getJSONArray("playlist");
        int total = 0;
        for (int i = 0; i < playlist.length(); i++) {
            total += playlist.getJSONObject(i).getInt("duration");
        }
        long second = (System.currentTimeMillis() / 1000) % total;
        for (int i = 0; ; i++) {
            JSONObject item = playlist.getJSONObject(i);
            second -= item.getInt("duration");
            if (second < 0) {
                return new JSONObject(item.toString()).put("station_id", feeds.getJSONObject(feed).getString("station_id"));
            }
        }
    }

    private void acceptClients() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                clients.add(client);
                startThread(() -> serveClient(client));
            } catch (IOException e) {
                // Closed by stop()
            }
        }
    }

    private void serveClient(Socket client) {
        try (Socket socket = client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            String feed = reader.readLine();
            if (feed == null || !feeds.has(feed.trim())) {
                return;
            }
            startThread(() -> pushItems(socket, writer, feed.trim()));
            Set<String> subscriptions = new TreeSet<>();
            String command;
            while ((command = reader.readLine()) != null) {
                String[] words = command.trim().split("\\s+", 2);
                if (words.length == 2 && words[0].equals("subscribe")) {
                    subscriptions.add(words[1]);
                } else if (words.length == 2 && words[0].equals("unsubscribe")) {
                    subscriptions.remove(words[1]);
                }
                synchronized (writer) {
                    writer.println(new JSONObject().put("type", "confirmation").put("command", command.trim()));
                    writer.println(new JSONObject().put("type", "subscription").put("subscriptions", new JSONArray(subscriptions)));
                }
            }
        } catch (IOException | JSONException e) {
            // The client went away
        } finally {
            clients.remove(client);
        }
    }

    /** Sends the feed's item whenever it changes, and a keep-alive every ten seconds. */
    private void pushItems(Socket socket, PrintWriter writer, String feed) {
        String last = "";
        long lastSent = System.currentTimeMillis();
        try {
            while (!socket.isClosed()) {
                String item = currentItem(feed).toString();
                synchronized (writer) {
                    if (!item.equals(last)) {
                        writer.println(item);
                        last = item;
                        lastSent = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - lastSent > 10000) {
                        writer.println(new JSONObject().put("type", "keep-alive"));
                        lastSent = System.currentTimeMillis();
                    }
                }
                Thread.sleep(250);
            }
        } catch (InterruptedException | JSONException e) {
            // Stopped
        }
    }
}
