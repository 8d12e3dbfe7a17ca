/*
 * STAND-IN for the club's server (https://api.service.example/), which can't be had here.
 * A small working replacement on a free local port: it answers the form posts that
 * HttpConnection sends, in the envelope HttpConnection reads, and serves plain files.
 *   mod=newToken      remembers the push token of a device
 *   mod=locationSave  stores the position; answers send_gps_time, send_gps_accuracy, finish
 *   mod=finishTrack   the club's order to end a device's recording (finish on its next report)
 *   mod=saveTrack     stores the track; answers trackId (new), save 1, trackTime (first to last point)
 *   mod=raceData      the race of raceId from stubs/data/races.json (id, autoUpdateTimer, cl, dot, rider, track)
 *   GET /files/NAME   a file of stubs/files with its length
 * Any other mod answers {"result":false,"error":...}.
 */
package stubs;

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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    public static final int SEND_GPS_TIME = 60000;
    public static final int SEND_GPS_ACCURACY = 20;

    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, List<Map<String, String>>> positions = new ConcurrentHashMap<>();
    public final Map<Integer, String> tracks = new ConcurrentHashMap<>();
    public final List<Map<String, String>> requests = new ArrayList<>();
    private final Set<String> finishOrders = new HashSet<>();
    private final Path root;
    private final HttpServer server;
    private int lastTrackId = 0;

    /** Starts on a free port of 127.0.0.1; root is the stubs folder (data/, files/). */
    public ApiServer(Path root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", this::file);
        server.createContext("/", this::api);
        server.start();
    }

    /** The stubs folder of this checkout. */
    public static ApiServer start() throws IOException {
        return new ApiServer(Paths.get(System.getProperty("stubs.dir", "stubs")).toAbsolutePath());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> requests(String mod) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : requests) if (mod.equals(r.get("mod"))) list.add(r);
        return list;
    }

    private void file(HttpExchange ex) throws IOException {
        Path file = root.resolve("files").resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!file.startsWith(root.resolve("files")) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (this) {
            requests.add(form);
        }
        String answer;
        try {
            answer = ok(handle(form));
        } catch (JSONException | IllegalArgumentException e) {
            answer = "{\"result\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject handle(Map<String, String> form) throws JSONException {
        String mod = String.valueOf(form.get("mod"));
        String device = form.getOrDefault("androidId", "");
        switch (mod) {
            case "newToken":
                tokens.put(device, required(form, "token"));
                return new JSONObject().put("save", 1);
            case "locationSave":
                positions.computeIfAbsent(device, k -> new ArrayList<>()).add(form);
                boolean finish;
                synchronized (this) {
                    finish = finishOrders.remove(device);
                }
                return new JSONObject().put("send_gps_time", SEND_GPS_TIME)
                        .put("send_gps_accuracy", SEND_GPS_ACCURACY).put("finish", finish);
            case "finishTrack":
                synchronized (this) {
                    finishOrders.add(device);
                }
                return new JSONObject().put("finish", true);
            case "saveTrack":
                JSONArray track = new JSONArray(required(form, "data"));
                int id;
                synchronized (this) {
                    id = ++lastTrackId;
                }
                tracks.put(id, track.toString());
                return new JSONObject().put("trackId", id).put("save", 1).put("trackTime", trackTime(track));
            case "raceData":
                return race(Integer.parseInt(required(form, "raceId")));
            default:
                throw new IllegalArgumentException("unknown mod " + mod);
        }
    }

    private JSONObject race(int raceId) throws JSONException {
        try {
            JSONArray races = new JSONArray(new String(Files.readAllBytes(root.resolve("data/races.json")), StandardCharsets.UTF_8));
            for (int i = 0; i < races.length(); i++) {
                JSONObject race = races.getJSONObject(i);
                if (race.getInt("id") == raceId) {
                    JSONObject answer = new JSONObject().put("id", raceId).put("autoUpdateTimer", race.getInt("autoUpdateTimer"));
                    for (String key : new String[]{"cl", "dot", "rider", "track"}) {
                        answer.put(key, race.getJSONArray(key).toString());
                    }
                    return answer;
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("no race data: " + e.getMessage());
        }
        throw new IllegalArgumentException("no race " + raceId);
    }

    /** HH:mm:ss between the first and the last point's "t" (yyyy.MM.dd HH:mm:ss). */
    static String trackTime(JSONArray track) throws JSONException {
        long seconds = 0;
        if (track.length() > 1) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            try {
                seconds = (format.parse(track.getJSONObject(track.length() - 1).getString("t")).getTime()
                        - format.parse(track.getJSONObject(0).getString("t")).getTime()) / 1000;
            } catch (ParseException e) {
                throw new IllegalArgumentException("bad point time");
            }
        }
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String required(Map<String, String> form, String key) {
        String value = form.get(key);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("missing " + key);
        return value;
    }

    /** The form as HttpConnection writes it: key=value pairs joined by &, values not encoded. */
    static Map<String, String> parse(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // sent as is
            }
            form.put(pair.substring(0, eq), value);
        }
        return form;
    }

    private static String ok(JSONObject data) throws JSONException {
        return new JSONObject().put("result", true).put("type", "obj").put("data", data.toString()).toString();
    }
}
