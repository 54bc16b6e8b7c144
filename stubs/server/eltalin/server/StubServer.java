/*
 * Server stand-in for the app's backend (the real one can't be had). It runs on 127.0.0.1 at a
 * free port, keeps its state in memory, seeds it from stubs/server/data.json, and answers the
 * calls listed in shared/endpoints.md by doing their work. Redirect sends the app's requests here.
 */
package eltalin.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

    public static final String PORT_PROPERTY = "eltalin.server.port";
    static final String DATA_FILE = "stubs/server/data.json";
    /** The account fields that login and validateKey return, in the app's order. */
    static final String[] PROFILE_FIELDS = {"username", "referralUrl", "name", "email", "paytm", "ifsc", "bank",
            "branch", "account", "payee", "pan", "aadhaar", "gender", "profession", "country", "phone", "sponsor",
            "sponsor_bonus", "avatar", "dob"};

    static final String SESSION_EXPIRED = "Your session has expired. Please log in again.";

    private static StubServer running;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    JSONObject data;
    final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    /** Device push tokens, each with its device's id. */
    final Map<String, String> tokens = new HashMap<>();
    /** Device ids, each with the username of the account that last logged in from it. */
    private final Map<String, String> deviceAccounts = new HashMap<>();
    private final Map<String, List<JSONObject>> pushes = new HashMap<>();
    private final Map<String, Runnable> devices = new HashMap<>();
    private final Map<String, Integer> trackingHits = new HashMap<>();

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                Call call = new Call(exchange);
                if (call.path.startsWith("/ads/")) {
                    boolean served = call.path.startsWith("/ads/media/") || call.path.startsWith("/ads/track/");
                    Call.reply(exchange, served ? 200 : 404, "video/mp4", adFile(call.path));
                } else if (call.path.startsWith("/img/")) {
                    Call.reply(exchange, 200, "image/png", image(call.path));
                } else if (call.path.startsWith("/play/")) {
                    Call.reply(exchange, 200, "text/html; charset=utf-8", Games.page(call.file).getBytes(StandardCharsets.UTF_8));
                } else {
                    Object answer;
                    synchronized (this) {
                        call.account = accounts.get(sessions.get(call.param("loginKey")));
                        answer = route(call);
                    }
                    if (answer == null) {
                        Call.reply(exchange, 404, "text/plain", new byte[0]);
                    } else {
                        Call.reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Call.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        reset();
    }

    /** Starts the server once per class loader and points the redirect at it. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            running = new StubServer();
        }
        System.setProperty(PORT_PROPERTY, String.valueOf(running.http.getAddress().getPort()));
        Redirect.install();
        return running;
    }

    /** Forgets every change and seeds the state again from the data file. */
    public synchronized void reset() throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            accounts.clear();
            sessions.clear();
            tokens.clear();
            deviceAccounts.clear();
            pushes.clear();
            devices.clear();
            trackingHits.clear();
            JSONArray seeded = data.getJSONArray("accounts");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject account = seeded.getJSONObject(i);
                accounts.put(account.getString("username"), account);
            }
        } catch (org.json.JSONException e) {
            throw new IOException(DATA_FILE, e);
        }
    }

    /** The seeded data, which the handlers change as the app uses them. */
    public synchronized JSONObject data() {
        return data;
    }

    public synchronized JSONObject account(String username) {
        return accounts.get(username);
    }

    /** Issues a login key for the account, as a login does. */
    public synchronized String newSession(String username) {
        String key = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(key, username);
        return key;
    }

    /** Links the calling device to the account that logs in, registers or validates a key from it. */
    void linkDevice(Call call, String username) {
        deviceAccounts.put(call.param("deviceId"), username);
    }

    /**
     * Queues a push for each device of the account, as the real backend sends it through FCM: the
     * data, and a notification block when a title is given.
     */
    public synchronized void push(JSONObject account, JSONObject data, String title, String body) throws org.json.JSONException {
        JSONObject push = new JSONObject().put("data", data);
        if (title != null) {
            push.put("notification", new JSONObject().put("title", title).put("body", body));
        }
        for (Map.Entry<String, String> device : tokens.entrySet()) {
            if (account.getString("username").equals(deviceAccounts.get(device.getValue()))) {
                pushes.computeIfAbsent(device.getKey(), token -> new ArrayList<>()).add(push);
                Runnable wake = devices.get(device.getKey());
                if (wake != null) {
                    wake.run();
                }
            }
        }
    }

    /**
     * The ad component's server: a media file for each /ads/media/ path (its bytes made from the
     * path), and a count of the hits of every /ads/track/ path.
     */
    private synchronized byte[] adFile(String path) {
        trackingHits.merge(path, 1, Integer::sum);
        byte[] media = new byte[path.startsWith("/ads/media/") ? 4096 : 0];
        for (int i = 0; i < media.length; i++) {
            media[i] = (byte) path.charAt(i % path.length());
        }
        return media;
    }

    /** The picture for an image path: a square in a colour made from the path. */
    private static byte[] image(String path) throws IOException {
        java.awt.image.BufferedImage square = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (path.hashCode() & 0xBFBFBF);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                square.setRGB(x, y, colour);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(square, "png", png);
        return png.toByteArray();
    }

    /** How often the path under /ads/ was asked for. */
    public synchronized int hits(String path) {
        return trackingHits.getOrDefault(path, 0);
    }

    /** Whether a device has registered the token with an account. */
    public synchronized boolean isRegistered(String token) {
        return tokens.containsKey(token);
    }

    /** FCM's side: a device that is told when pushes wait for its token. */
    public synchronized void connect(String token, Runnable wake) {
        devices.put(token, wake);
    }

    /** FCM's side: the pushes waiting for the token, oldest first. */
    public synchronized List<JSONObject> takePushes(String token) {
        List<JSONObject> waiting = pushes.remove(token);
        return waiting == null ? new ArrayList<>() : waiting;
    }

    private Object route(Call call) throws Exception {
        switch (call.file) {
            case "login":
                return Accounts.login(this, call);
            case "updateSponsor":
                return call.account == null ? refuseText(SESSION_EXPIRED) : Accounts.updateSponsor(this, call);
            case "profile":
                return call.account == null ? refuse(SESSION_EXPIRED) : Accounts.profilePhp(this, call);
            case "referrals_new":
                return call.account == null ? refuse(SESSION_EXPIRED) : Accounts.members(this, Accounts.team(this, call.account));
            case "sponsor":
                return call.account == null ? refuse(SESSION_EXPIRED) : Accounts.members(this,
                        call.account.optString("sponsor").isEmpty() ? java.util.Collections.emptyList()
                                : java.util.Collections.singletonList(account(call.account.getString("sponsor"))));
            case "offer":
                return Home.offers(this, call);
            case "notification":
                return Home.notification(this, call);
            case "tournament":
                return Home.tournaments(this);
            case "activeZone":
                return call.account == null ? refuse(SESSION_EXPIRED) : Home.activeZone(this, call);
            case "wallet":
                return call.account == null ? refuseText(SESSION_EXPIRED) : Wallet.wallet(this, call);
            case "invoice":
                return call.account == null ? refuse(SESSION_EXPIRED) : ok().put("data", Wallet.invoices(call.account));
            case "earnCoinTask":
                return call.account == null ? refuse(SESSION_EXPIRED) : Wallet.earnTasks(this, call);
            case "quiz":
                return call.account == null ? refuse(SESSION_EXPIRED) : Quizzes.quiz(this, call);
            case "user":
                if ("registerToken".equals(call.action())) {
                    tokens.put(call.param("token"), call.param("deviceId"));
                    return ok();
                }
                return call.account == null ? refuse(SESSION_EXPIRED) : Quizzes.balance(call.account);
            case "ticket":
                return call.account == null ? refuse(SESSION_EXPIRED) : Tickets.ticket(this, call);
            case "gamezone":
                return Games.games(this);
            case "addReward":
                return call.account == null ? refuseText(SESSION_EXPIRED) : Games.addReward(this, call);
            case "get":
                return "tournamentMarquee".equals(call.action()) ? ok().put("data", data.getString("marquee")) : null;
            default:
                return null;
        }
    }

    static JSONObject ok() throws org.json.JSONException {
        return new JSONObject().put("status", 200);
    }

    /** A refusal whose "err" is a list of messages. */
    static JSONObject refuse(String... messages) throws org.json.JSONException {
        return new JSONObject().put("status", 400).put("err", new JSONArray(java.util.Arrays.asList(messages)));
    }

    /** A refusal whose "err" is one message, as some endpoints send it. */
    static JSONObject refuseText(String message) throws org.json.JSONException {
        return new JSONObject().put("status", 400).put("err", message);
    }
}
