// Stand-in for the device's radio web API: a small HTTP server on loopback over a data file (radio-data.json), used by the tests and the start command.
package com.renmeren.roseradio.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * In-memory radio web API under {@code /radio/v1/}. State is loaded once from the classpath resource
 * {@code /radio-data.json}; mutations (plays, favorites, own channels, uploaded files) live in memory only.
 */
public class RadioWebApiStandIn {
    private static final String PREFIX = "/radio/v1/";
    private static final int DEFAULT_SIZE = 30;
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_PART = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"file\"");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final String host;
    private final int requestedPort;
    private List<JsonObject> genres, regions, languages;
    private final Map<Integer, JsonObject> channels = new LinkedHashMap<>();
    private final Map<Integer, Integer> parentOf = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private int nextChannelId = 1, nextFileId = 1;
    private HttpServer server;
    private ExecutorService executor;

    private static final class User {
        String accessKey, email, userId;
        List<Integer> recent = new ArrayList<>(), favorites = new ArrayList<>();
        List<JsonObject> channels = new ArrayList<>();
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        HttpError(int code) { super(null, null, false, false); this.code = code; }
    }

    public RadioWebApiStandIn(String host, int port) {
        this.host = host;
        this.requestedPort = port;
        reset();
    }

    /** Drops every change (plays, favorites, own channels, files) and loads the data file again. */
    public synchronized void reset() {
        channels.clear();
        parentOf.clear();
        users.clear();
        files.clear();
        nextChannelId = 1;
        nextFileId = 1;
        JsonObject data;
        try (InputStream in = RadioWebApiStandIn.class.getResourceAsStream("/radio-data.json")) {
            if (in == null) throw new IllegalStateException("classpath resource /radio-data.json not found");
            data = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        genres = objects(data.getAsJsonArray("genres"));
        regions = objects(data.getAsJsonArray("regions"));
        languages = objects(data.getAsJsonArray("languages"));
        for (JsonObject r : regions) parentOf.put(id(r), intOf(r, "parentId"));
        for (JsonObject c : objects(data.getAsJsonArray("channels"))) channels.put(id(c), c);
        List<User> list = gson.fromJson(data.get("users"), new TypeToken<List<User>>() {}.getType());
        for (User u : list) users.put(u.accessKey, u);
        Stream.concat(channels.values().stream(), list.stream().flatMap(u -> u.channels.stream()))
                .forEach(c -> nextChannelId = Math.max(nextChannelId, id(c) + 1));
    }

    public synchronized void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(host, requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio-web-api-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public synchronized int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public String baseUrl() {
        return "http://" + host + ":" + port() + PREFIX;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            int code = 200;
            String type = "application/json; charset=utf-8";
            byte[] out;
            try {
                Object result = route(ex, body);
                if (result instanceof byte[] bytes) {
                    type = "image/jpeg";
                    out = bytes;
                } else {
                    // the data file writes this server's own address as {host}
                    out = gson.toJson((JsonElement) result).replace("{host}", host + ":" + port()).getBytes(UTF_8);
                }
            } catch (HttpError e) {
                code = e.code;
                out = "{}".getBytes(UTF_8);
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 500;
                out = "{}".getBytes(UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        }
    }

    private synchronized Object route(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith(PREFIX)) throw new HttpError(404);
        String[] seg = path.substring(PREFIX.length()).split("/");
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        User caller = users.get(bearer(ex));
        switch (seg[0]) {
            case "genre":
                only(method, "GET");
                return page(genres.stream().map(RadioWebApiStandIn::ref).toList(), q, "radioGenres");
            case "language":
                only(method, "GET");
                return page(languages.stream().map(RadioWebApiStandIn::ref).toList(), q, "radioLanguages");
            case "country": {
                only(method, "GET");
                List<JsonObject> list = regionsUnder(0).stream().map(r -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", id(r));
                    o.addProperty("name", r.get("name").getAsString());
                    return o;
                }).toList();
                return page(list, q, "radioCountries");
            }
            case "region":
                only(method, "GET");
                return page(regionsUnder(intParam(q, "parentId")).stream().map(RadioWebApiStandIn::ref).toList(),
                        q, "radioRegions");
            case "channel":
                only(method, "GET");
                if (seg.length == 2) return single(seg[1], caller);
                if (seg.length > 2) throw new HttpError(404);
                return page(view(searchChannels(q), caller), q, "radioChannels");
            case "popular":
                only(method, "GET");
                return page(view(channels.values().stream()
                        .sorted(Comparator.comparingInt((JsonObject c) -> intOf(c, "popularPoint")).reversed())
                        .toList(), caller), q, "radioChannels");
            case "recommend":
                only(method, "GET");
                return page(view(channels.values().stream()
                        .filter(c -> c.has("recommended") && c.get("recommended").getAsBoolean())
                        .toList(), caller), q, "radioChannels");
            case "file": {
                only(method, "GET");
                byte[] bytes = seg.length == 2 ? files.get(parseIntOr(seg[1], -1)) : null;
                if (bytes == null) throw new HttpError(404);
                return bytes;
            }
            case "my":
                if (caller == null) throw new HttpError(401);
                if (seg.length != 2) throw new HttpError(404);
                return my(seg[1], method, q, body, ex.getRequestHeaders().getFirst("Content-Type"), caller);
            default:
                throw new HttpError(404);
        }
    }

    // ---- user endpoints ----

    private Object my(String what, String method, Map<String, String> q, byte[] body, String contentType, User u) {
        switch (what) {
            case "recent":
                only(method, "GET");
                return page(view(u.recent.stream().map(id -> find(id, u)).filter(c -> c != null).toList(), u),
                        q, "radioChannels");
            case "favorite":
                if (method.equals("GET")) {
                    return page(view(u.favorites.stream().map(id -> find(id, u)).filter(c -> c != null).toList(), u),
                            q, "radioChannels");
                }
                only(method, "POST");
                JsonObject fav = radioChannel(body);
                int favId = intOf(fav, "id");
                if (find(favId, u) == null) throw new HttpError(404);
                u.favorites.remove(Integer.valueOf(favId));
                if (fav.has("favorite") && fav.get("favorite").getAsBoolean()) u.favorites.add(0, favId);
                return new JsonObject();
            case "play":
                only(method, "POST");
                int playId = intOf(radioChannel(body), "id");
                if (find(playId, u) == null) throw new HttpError(404);
                u.recent.remove(Integer.valueOf(playId));
                u.recent.add(0, playId);
                return new JsonObject();
            case "channel":
                return ownChannel(method, q, body, u);
            case "file": {
                only(method, "POST");
                byte[] bytes = filePart(contentType, body);
                if (bytes == null) throw new HttpError(400);
                int fileId = nextFileId++;
                files.put(fileId, bytes);
                JsonObject file = new JsonObject(), out = new JsonObject();
                file.addProperty("id", fileId);
                out.add("file", file);
                return out;
            }
            default:
                throw new HttpError(404);
        }
    }

    private Object ownChannel(String method, Map<String, String> q, byte[] body, User u) {
        switch (method) {
            case "GET":
                return page(view(u.channels, u), q, "radioChannels");
            case "POST": {
                JsonObject in = radioChannel(body);
                if (text(in, "title") == null || text(in, "url") == null) throw new HttpError(400);
                int id = nextChannelId++;
                JsonObject c = new JsonObject();
                c.addProperty("id", id);
                c.addProperty("key", "own" + id);
                c.add("retryUrl", null);
                c.addProperty("sort", u.channels.size() + 1);
                c.addProperty("status", "ACTIVE");
                c.add("imageUrl", null);
                c.add("bitrate", null);
                c.add("codec", null);
                c.addProperty("fileId", 0);
                c.addProperty("popularPoint", 0);
                c.addProperty("favorite", false);
                c.addProperty("memberChannel", true);
                c.addProperty("online", false);
                applyEdit(c, in);
                u.channels.add(c);
                return new JsonObject();
            }
            case "PUT": {
                JsonObject in = radioChannel(body);
                JsonObject c = u.channels.stream().filter(o -> id(o) == intOf(in, "id")).findFirst()
                        .orElseThrow(() -> new HttpError(404));
                applyEdit(c, in);
                return new JsonObject();
            }
            case "DELETE": {
                Set<Integer> ids = new HashSet<>();
                for (String s : q.getOrDefault("ids", "").split(",")) {
                    if (!s.isBlank()) ids.add(parseIntOr(s.trim(), -1));
                }
                if (!u.channels.removeIf(c -> ids.contains(id(c)))) throw new HttpError(404);
                u.recent.removeAll(ids);
                u.favorites.removeAll(ids);
                return new JsonObject();
            }
            default:
                throw new HttpError(405);
        }
    }

    /** Copies the editable fields of a request channel onto an own channel; absent fields stay as they are. */
    private void applyEdit(JsonObject c, JsonObject in) {
        for (String f : new String[] {"title", "url"}) {
            if (in.has(f) && !in.get(f).isJsonNull() && text(in, f) == null) throw new HttpError(400);
        }
        for (String f : new String[] {"title", "url"}) {
            if (text(in, f) != null) c.addProperty(f, text(in, f));
        }
        int fileId = intOf(in, "fileId");
        if (fileId > 0) {
            c.addProperty("fileId", fileId);
            c.addProperty("imageUrl", baseUrl() + "file/" + fileId);
        }
        copyRefs(c, in, "genres", genres);
        copyRefs(c, in, "regions", regions);
        copyRefs(c, in, "languages", languages);
    }

    private static void copyRefs(JsonObject c, JsonObject in, String field, List<JsonObject> source) {
        if (!in.has(field) || !in.get(field).isJsonArray()) {
            if (!c.has(field)) c.add(field, new JsonArray());
            return;
        }
        JsonArray out = new JsonArray();
        for (JsonObject wanted : objects(in.getAsJsonArray(field))) {
            source.stream().filter(s -> id(s) == intOf(wanted, "id")).findFirst().ifPresent(s -> out.add(ref(s)));
        }
        c.add(field, out);
    }

    // ---- channel queries ----

    private List<JsonObject> searchChannels(Map<String, String> q) {
        int regionId = intParam(q, "regionId"), genreId = intParam(q, "genreId"), languageId = intParam(q, "languageId");
        String title = q.getOrDefault("title", "").toLowerCase(Locale.ROOT);
        Comparator<JsonObject> order = "NAME_ASC".equals(q.get("sortType"))
                ? Comparator.comparing((JsonObject c) -> c.get("title").getAsString(), String.CASE_INSENSITIVE_ORDER)
                : Comparator.comparingInt((JsonObject c) -> intOf(c, "sort"));
        return channels.values().stream()
                .filter(c -> genreId == 0 || refIds(c, "genres").contains(genreId))
                .filter(c -> languageId == 0 || refIds(c, "languages").contains(languageId))
                .filter(c -> regionId == 0 || refIds(c, "regions").stream()
                        .anyMatch(r -> r == regionId || parentOf.getOrDefault(r, 0) == regionId))
                .filter(c -> title.isEmpty() || c.get("title").getAsString().toLowerCase(Locale.ROOT).contains(title))
                .sorted(order)
                .toList();
    }

    private JsonObject single(String idText, User caller) {
        JsonObject c = find(parseIntOr(idText, -1), caller);
        if (c == null) throw new HttpError(404);
        JsonObject out = new JsonObject();
        out.addProperty("last", true);
        JsonArray arr = new JsonArray();
        view(List.of(c), caller).forEach(arr::add);
        out.add("radioChannels", arr);
        return out;
    }

    /** A public channel, or one of the user's own channels, by id; null when neither exists. */
    private JsonObject find(int id, User u) {
        JsonObject c = channels.get(id);
        if (c != null || u == null) return c;
        return u.channels.stream().filter(o -> id(o) == id).findFirst().orElse(null);
    }

    /** Copies of the channels with "favorite" computed for the caller. */
    private static List<JsonObject> view(List<JsonObject> list, User caller) {
        return list.stream().map(c -> {
            JsonObject copy = c.deepCopy();
            copy.addProperty("favorite", caller != null && caller.favorites.contains(id(c)));
            return copy;
        }).collect(Collectors.toList());
    }

    private List<JsonObject> regionsUnder(int parentId) {
        return regions.stream().filter(r -> intOf(r, "parentId") == parentId).toList();
    }

    private static JsonObject page(List<JsonObject> items, Map<String, String> q, String key) {
        int size = intParam(q, "size") > 0 ? intParam(q, "size") : DEFAULT_SIZE;
        int page = Math.max(0, intParam(q, "page"));
        int from = (int) Math.min((long) page * size, items.size()), to = Math.min(from + size, items.size());
        JsonArray arr = new JsonArray();
        items.subList(from, to).forEach(arr::add);
        JsonObject out = new JsonObject();
        out.addProperty("last", (long) (page + 1) * size >= items.size());
        out.add(key, arr);
        return out;
    }

    // ---- small helpers ----

    private static void only(String method, String allowed) {
        if (!method.equals(allowed)) throw new HttpError(405);
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    private static int intParam(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isBlank()) return 0;
        int n = parseIntOr(v.trim(), Integer.MIN_VALUE);
        if (n == Integer.MIN_VALUE) throw new HttpError(400);
        return n;
    }

    private static int parseIntOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonObject radioChannel(byte[] body) {
        try {
            JsonElement root = JsonParser.parseString(new String(body, UTF_8));
            JsonElement c = root.isJsonObject() ? root.getAsJsonObject().get("radioChannel") : null;
            if (c == null || !c.isJsonObject()) throw new HttpError(400);
            return c.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new HttpError(400);
        }
    }

    private static List<JsonObject> objects(JsonArray arr) {
        List<JsonObject> out = new ArrayList<>();
        if (arr != null) arr.forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private static JsonObject ref(JsonObject source) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(source));
        o.add("name", source.get("name"));
        o.addProperty("sort", intOf(source, "sort"));
        return o;
    }

    private static Set<Integer> refIds(JsonObject c, String field) {
        return objects(c.getAsJsonArray(field)).stream().map(RadioWebApiStandIn::id).collect(Collectors.toSet());
    }

    private static int id(JsonObject o) {
        return intOf(o, "id");
    }

    private static int intOf(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (e == null || e.isJsonNull()) return 0;
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            throw new HttpError(400);
        }
    }

    private static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e != null && e.isJsonPrimitive() && !e.getAsString().isBlank() ? e.getAsString() : null;
    }

    /** Bytes of the multipart part named "file", or null when there is none. */
    private static byte[] filePart(String contentType, byte[] body) {
        Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!m.find()) return null;
        byte[] delim = ("--" + m.group(1)).getBytes(ISO_8859_1), blank = "\r\n\r\n".getBytes(ISO_8859_1);
        for (int pos = indexOf(body, delim, 0); pos >= 0; ) {
            int start = pos + delim.length, next = indexOf(body, delim, start), headEnd = indexOf(body, blank, start);
            if (next < 0) break;
            if (headEnd >= 0 && headEnd < next
                    && FILE_PART.matcher(new String(body, start, headEnd - start, ISO_8859_1)).find()) {
                return Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)); // drop CRLF before delimiter
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
