/*
 * Stand-in for the app's backend: the hosts api-v1.fleetapp.example, maintenance.fleetapp.example,
 * stats.fleetdata.example and the resource URLs that pushes carry. A loopback HTTP server that keeps
 * what the app posts and answers from it; the app reaches it through the system property
 * callavex.server, so the paths of all three hosts arrive on one port.
 */
package com.callavex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern STATS = Pattern.compile("/user/([^/]*)/vehicle/[^/]+(/days?(/trips)?)");

    private final HttpServer server;
    private final Map<String, JSONObject> users = new LinkedHashMap<>(); // id -> record
    private final Map<String, JSONObject> resources = new HashMap<>(); // path -> published resource
    private final List<Object[]> received = new ArrayList<>(); // {path, body} of each accepted post

    /** Starts the server on the loopback port (0 picks a free one). */
    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a resource on the server; a GET of path answers it from then on. */
    public synchronized void publish(String path, JSONObject resource) {
        resources.put(path, resource);
    }

    /** The bodies accepted from posts and puts whose path ends with pathEnd, oldest first. */
    public synchronized List<JSONObject> received(String pathEnd) {
        List<JSONObject> list = new ArrayList<>();
        for (Object[] r : received) {
            if (((String) r[0]).endsWith(pathEnd)) {
                list.add((JSONObject) r[1]);
            }
        }
        return list;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] in = ex.getRequestBody().readAllBytes();
        int code = 200;
        String out;
        try {
            if (path.endsWith("/historical")) {
                out = upload(path, ex.getRequestHeaders().getFirst("Content-Type"), in);
            } else {
                JSONObject reply;
                if (ex.getRequestMethod().equals("GET")) {
                    reply = get(path, ex.getRequestURI().getQuery());
                } else {
                    String text = new String(in, StandardCharsets.UTF_8).trim();
                    JSONObject body = text.isEmpty() || text.equals("null") ? new JSONObject() : new JSONObject(text);
                    received.add(new Object[] {path, body});
                    reply = post(path, body);
                    if (reply == null) {
                        received.remove(received.size() - 1);
                    }
                }
                code = reply == null ? 404 : 200;
                out = new JSONObject(reply == null ? "{}" : reply.toString()).put("responseCode", code).toString();
            }
        } catch (Exception e) {
            code = 400;
            out = "{\"responseCode\":400}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject post(String path, JSONObject body) throws JSONException {
        if (path.equals("/user")) {
            return createUser(body);
        }
        String[] p = path.split("/", -1); // "", "user", id, ...
        String tail = path.replaceFirst("^/user/[^/]*", "");
        JSONObject user = p.length > 2 && p[1].equals("user") ? users.get(p[2]) : null;
        if (tail.equals("/report/error")) {
            return new JSONObject(); // reports are kept under any id, as the app may send a fake one
        } else if (user == null) {
            return null;
        } else if (tail.equals("/data")) {
            userData(user, body);
        } else if (tail.equals("/app/settings")) {
            user.put("settings", body);
        } else if (tail.startsWith("/vehicle/device/")) {
            JSONObject device = new JSONObject(body.toString()).put("mac", p[5]);
            JSONArray devices = new JSONArray(), old = user.getJSONArray("devices");
            for (int i = 0; i < old.length(); i++) {
                if (!p[5].equals(old.getJSONObject(i).optString("mac"))) {
                    devices.put(old.get(i));
                }
            }
            user.put("devices", devices.put(device));
            return device;
        } else if (tail.matches("/vehicle/[^/]+")) {
            // a put leaves out km_base and km_oil, so the same vehicle keeps what it had
            JSONObject vehicle = user.optJSONObject("vehicle");
            if (vehicle == null || !p[4].equals(vehicle.optString("vehicle_code"))) {
                vehicle = new JSONObject();
            }
            user.put("vehicle", merge(vehicle, body).put("vehicle_code", p[4]).put("id", p[4]));
            return vehicle;
        } else if (tail.matches("/vehicle/[^/]+/(maintenance|oil)/done")) {
            return nextService(p[2], user, body, p[5].equals("oil"));
        } else if (!tail.equals("/device/") && !tail.equals("/purchase")
                && !tail.matches("/vehicle/[^/]+/(dtcs|alarm|trip/\\d+/summary)")) {
            return null;
        }
        return new JSONObject();
    }

    private JSONObject createUser(JSONObject body) throws JSONException {
        String email = body.optString("email");
        for (JSONObject known : users.values()) {
            if (!email.isEmpty() && email.equals(known.optString("email"))) {
                return userData(known, body); // a known user registering again gets its record back
            }
        }
        String id = String.valueOf(users.size() + 1);
        JSONObject user = new JSONObject().put("id", id).put("city", "").put("gender", "")
                .put("birth_date", JSONObject.NULL).put("devices", new JSONArray())
                .put("settings", new JSONObject().put("bt_auto", false).put("gps_enable", false));
        users.put(id, user);
        return userData(user, body);
    }

    /** Keeps the posted fields, the name also split into first and last name. */
    private static JSONObject userData(JSONObject user, JSONObject body) throws JSONException {
        String name = body.optString("name").trim();
        if (!name.isEmpty()) {
            int space = name.indexOf(' ');
            user.put("first_name", space < 0 ? name : name.substring(0, space));
            user.put("last_name", space < 0 ? "" : name.substring(space + 1).trim());
        }
        return merge(user, body);
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext();) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
        return into;
    }

    /** Next maintenance or oil change from the confirmation, the odometer and the costs posted before. */
    private JSONObject nextService(String uid, JSONObject user, JSONObject done, boolean oil) throws JSONException {
        LocalDateTime date = LocalDateTime.parse(done.getString("date_done").substring(0, 19));
        long km = user.has("vehicle") ? user.getJSONObject("vehicle").optLong("km_base") : 0;
        for (JSONObject trip : summaries(uid).values()) {
            km += Math.round(trip.optDouble("km", 0));
        }
        double min = Double.MAX_VALUE, max = 0, sum = 0;
        int count = 0; // this confirmation is among them
        for (Object[] r : received) {
            if (((String) r[0]).matches("/user/" + Pattern.quote(uid) + "/vehicle/[^/]+/" + (oil ? "oil" : "maintenance") + "/done")) {
                double cost = ((JSONObject) r[1]).optDouble("cost_done", 0);
                min = Math.min(min, cost);
                max = Math.max(max, cost);
                sum += cost;
                count++;
            }
        }
        JSONObject next = new JSONObject();
        if (oil) {
            long expected = done.getLong("next_oil_change_km");
            return next.put("expected_km", expected).put("last_change_km", km).put("remaining_km", expected - km)
                    .put("expected_date", date.plusMonths(6).format(ISO)).put("expected_cost_min", min).put("expected_cost_max", max);
        }
        JSONArray changes = new JSONArray();
        for (String item : done.optString("info_done").split(",")) {
            if (!item.trim().isEmpty()) {
                changes.put(new JSONObject().put("title", item.trim()));
            }
        }
        return next.put("expected_km", km + 10000).put("remaining_km", 10000).put("change_interval", 10000)
                .put("expected_date", date.plusYears(1).format(ISO)).put("expected_cost", sum / count)
                .put("changes_list", changes);
    }

    /** The user's trip summaries, the last one sent for each trip. */
    private Map<String, JSONObject> summaries(String uid) {
        Map<String, JSONObject> trips = new LinkedHashMap<>();
        for (Object[] r : received) {
            if (((String) r[0]).matches("/user/" + Pattern.quote(uid) + "/vehicle/[^/]+/trip/\\d+/summary")) {
                trips.put((String) r[0], (JSONObject) r[1]);
            }
        }
        return trips;
    }

    private JSONObject get(String path, String query) throws JSONException {
        if (resources.containsKey(path)) {
            return resources.get(path);
        }
        Matcher m = STATS.matcher(path);
        if (!m.matches() || !users.containsKey(m.group(1))) {
            return null;
        }
        Map<String, LocalDate> q = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=");
            String[] ymd = kv[1].split("-"); // not zero-padded, and the day may run past the month's end
            q.put(kv[0], LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), 1).plusDays(Integer.parseInt(ymd[2]) - 1));
        }
        LocalDate from = q.containsKey("date") ? q.get("date") : q.get("start_date");
        LocalDate to = q.containsKey("date") ? q.get("date") : q.get("end_date");
        JSONArray days = new JSONArray();
        for (LocalDate d = to; !d.isBefore(from); d = d.minusDays(1)) { // newest first
            days.put(day(m.group(1), d, m.group(3) != null));
        }
        if (m.group(2).startsWith("/days")) {
            return new JSONObject().put("days", days);
        }
        return m.group(3) != null ? days.getJSONObject(0) : new JSONObject().put("day", days.getJSONObject(0));
    }

    /** A day's figures summed from the trip summaries that started on it (UTC), or its trips; a day's or a trip's fuel is km per litre. */
    private JSONObject day(String uid, LocalDate date, boolean trips) throws JSONException {
        JSONArray list = new JSONArray();
        double km = 0, fuel = 0;
        long seconds = 0;
        for (JSONObject s : summaries(uid).values()) {
            long start = s.optLong("date_start", s.optLong("date"));
            if (start == 0 || !LocalDateTime.ofEpochSecond(start, 0, ZoneOffset.UTC).toLocalDate().equals(date)) {
                continue;
            }
            long end = Math.max(start, s.optLong("date_end", start));
            double tripKm = s.optDouble("km", 0), tripFuel = s.optDouble("fuel_consumed", 0);
            km += tripKm;
            fuel += tripFuel;
            seconds += end - start;
            list.put(new JSONObject().put("start_date", iso(start)).put("end_date", iso(end))
                    .put("km", tripKm).put("fuel", tripFuel > 0 ? tripKm / tripFuel : 0).put("duration", end - start)
                    .put("average_speed", end > start ? tripKm * 3600 / (end - start) : 0));
        }
        JSONObject day = new JSONObject().put("date", date.atStartOfDay().format(ISO));
        if (trips) {
            return day.put("trips", list);
        }
        return day.put("count_trips", list.length()).put("km", km).put("fuel", fuel > 0 ? km / fuel : 0).put("time_driving", seconds)
                .put("average_speed", seconds > 0 ? Math.round(km * 3600 / seconds) : 0);
    }

    private static String iso(long epochSeconds) {
        return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC).format(ISO);
    }

    /** The historical upload: one multipart part named file, a zip of JSON packets; answers a word. */
    private String upload(String path, String type, byte[] in) throws IOException {
        String[] p = path.split("/");
        if (p.length < 3 || !users.containsKey(p[2]) || type == null || !type.contains("boundary=")) {
            return "PARAMETER_ERROR";
        }
        String body = new String(in, StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"file\"");
        int start = body.indexOf("\r\n\r\n", Math.max(part, 0)) + 4;
        int end = body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), start);
        if (part < 0 || start < 4 || end < 0) {
            return "PARAMETER_ERROR";
        }
        List<JSONObject> packets = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1)))) {
            while (zip.getNextEntry() != null) {
                packets.add(new JSONObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
            }
        } catch (JSONException e) {
            return "INVALID_JSON";
        } catch (IOException e) {
            return "INVALID_ZIP";
        }
        if (packets.isEmpty()) {
            return "INVALID_ZIP";
        }
        List<String> kept = new ArrayList<>();
        for (JSONObject packet : received(path)) {
            kept.add(packet.toString());
        }
        boolean known = true;
        for (JSONObject packet : packets) {
            if (!kept.contains(packet.toString())) {
                received.add(new Object[] {path, packet});
                known = false;
            }
        }
        return known ? "TRIP_EXISTS" : "OK";
    }
}
