/*
 * Stand-in for the app's servers: the JSON catalog host, the account/text host, the book archive host and the
 * featured web page, all answered by this one HTTP server (JDK only) at one base URL, paths unchanged.
 * Data comes from data.json beside this file (system property stubs.data overrides the path); registrations,
 * install details and reading progress are kept in memory. Purchase verification always refuses.
 * Start alone (from the project's root): javac -d /tmp/srv stubs/server/*.java && java -cp /tmp/srv stubs.StubServer 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Answers every request through handle and route, which split and percent-decode the path and
 * dispatch on its segments; an exception becomes a 500 reply. The constructor loads users and
 * progress and indexes each catalog node's lineage, brand first, before starting the server, so no
 * request sees a partial index; lookups, catalog filters, counts and search all walk that index.
 * Catalog JSON is rebuilt on each request: node keeps a brand, series or volume only when a book
 * under it passes the filter. Archives and covers are generated in memory, as tar entries and
 * single-colour PNGs.
 */
public final class StubServer {
    private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    /** Child list key and typePath of each level: brands, series, volumes, books. */
    private static final String[] KIDS = {"series", "volumes", "books"}, TYPES = {"brands", "series", "volumes", "books"};

    private final HttpServer http;
    private final Map<String, Object> data;
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    /** Every catalog node by uuid, with its lineage from the brand down to the node itself. */
    private final Map<String, List<Map<String, Object>>> lineage = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> books = new LinkedHashMap<>();
    /** Reading progress by user email, then book uuid: {page, viewport} (1-based) and modified_at. */
    private final Map<String, Map<String, Progress>> progress = new ConcurrentHashMap<>();
    private final List<String> installDetails = Collections.synchronizedList(new ArrayList<>());
    /** Books whose archive is served broken: manifest.json cut off halfway (see breakArchive). */
    private final Set<String> brokenArchives = ConcurrentHashMap.newKeySet();

    record Progress(int page, int viewport, String modifiedAt) {}

    private StubServer(int port, Path dataFile) throws IOException {
        data = Json.obj(Json.parse(Files.readString(dataFile, StandardCharsets.UTF_8)));
        for (Object u : Json.list(data.get("users"))) {
            Map<String, Object> user = Json.obj(u);
            users.put(str(user, "email"), user);
            Map<String, Progress> mine = new ConcurrentHashMap<>();
            for (Object p : Json.list(user.get("progress"))) {
                Map<String, Object> pm = Json.obj(p);
                mine.put(str(pm, "book"), new Progress(num(pm, "page"), num(pm, "viewport"), str(pm, "modified_at")));
            }
            progress.put(str(user, "email"), mine);
        }
        for (Object b : Json.list(data.get("brands"))) index(Json.obj(b), new ArrayList<>());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    private void index(Map<String, Object> node, List<Map<String, Object>> above) {
        List<Map<String, Object>> line = new ArrayList<>(above);
        line.add(node);
        lineage.put(str(node, "uuid"), line);
        int level = line.size() - 1;
        if (level == 3) books.put(str(node, "uuid"), node);
        else for (Object k : Json.list(node.get(KIDS[level]))) index(Json.obj(k), line);
    }

    public static StubServer start(int port) throws IOException {
        return start(port, Path.of(System.getProperty("stubs.data", "stubs/server/data.json")));
    }

    public static StubServer start(int port, Path dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** From here on this book's archive is served broken: a valid tar whose manifest.json is cut off halfway. */
    public void breakArchive(String bookUuid) { brokenArchives.add(bookUuid); }

    /** The decoded installation_details cookies received so far, oldest first ("email " in front when signed in). */
    public List<String> installDetails() { return new ArrayList<>(installDetails); }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    // ---------------------------------------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, TEXT, ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        List<String> s = new ArrayList<>();
        for (String seg : ex.getRequestURI().getRawPath().split("/")) if (!seg.isEmpty()) s.add(pct(seg));
        String path = String.join("/", s), base = base(ex);
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if (s.size() == 2 && lineage.containsKey(s.get(0))) { cover(ex, s.get(0), s.get(1)); return; }
        switch (path) {
            case "frankie/client_settings.json" -> {
                if (!method(ex, "GET")) return;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("FEATURED_URL", base + "reader/store.html");
                m.put("CATALOG_URL", base + "api/v5/brands/?depth=3");
                json(ex, 200, m);
                return;
            }
            case "reader/store.html" -> { if (method(ex, "GET")) featured(ex, base, query); return; }
            case "purchase_verification/verify_google_iabv3" -> { if (method(ex, "POST")) verify(ex); return; }
            default -> { }
        }
        if (s.size() < 3 || !s.get(0).equals("api") || !s.get(1).equals("v5")) { notFound(ex); return; }
        List<String> rest = s.subList(3, s.size());
        Map<String, Object> user = user(ex);
        switch (s.get(2)) {
            case "test_authentication" -> {
                if (!method(ex, "GET")) return;
                if (user == null) send(ex, 403, TEXT, "No".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, TEXT, str(user, "name").getBytes(StandardCharsets.UTF_8));
            }
            case "register" -> { if (method(ex, "POST")) register(ex); }
            case "reset_password" -> { if (method(ex, "POST")) resetPassword(ex); }
            case "install_details" -> { if (method(ex, "GET")) installDetails(ex); }
            case "client_strings" -> {
                if (!method(ex, "GET")) return;
                if (rest.equals(List.of("loading"))) json(ex, 200, data.get("loading_strings")); else notFound(ex);
            }
            case "brands" -> {
                if (method(ex, "GET")) tagged(ex, brands(b -> true, depth(query), null, base));
            }
            case "catalogslice" -> {
                if (!method(ex, "GET")) return;
                List<Map<String, Object>> line = rest.size() == 1 ? lineage.get(rest.get(0)) : null;
                if (line == null) { notFound(ex); return; }
                Map<String, Object> target = line.get(line.size() - 1);
                tagged(ex, brands(b -> lineage.get(str(b, "uuid")).contains(target), 3, null, base));
            }
            case "collection" -> {
                if (!method(ex, "GET")) return;
                if (!rest.equals(List.of("brands"))) { notFound(ex); return; }
                // No one signed in: an empty collection; wrong credentials: refused.
                if (user == null) { if (ex.getRequestHeaders().containsKey("Authorization")) forbidden(ex); else json(ex, 200, List.of()); return; }
                Set<String> owned = owned(user);
                json(ex, 200, brands(b -> owned.contains(str(b, "uuid")), depth(query), owned, base));
            }
            case "books" -> {
                if (rest.isEmpty() || !rest.get(0).equals("details") || rest.size() > 2) { notFound(ex); return; }
                if (user == null) { forbidden(ex); return; }
                if (rest.size() == 1) { if (method(ex, "GET")) detailsList(ex, user); }
                else details(ex, user, rest.get(1));
            }
            case "bookmanifest" -> {
                if (!method(ex, "GET")) return;
                Map<String, Object> book = rest.size() == 1 ? books.get(rest.get(0)) : null;
                if (book == null) notFound(ex); else tagged(ex, bookJson(book, base));
            }
            case "search" -> { if (method(ex, "GET")) search(ex, rest, base); }
            case "book" -> {
                if (!method(ex, "GET")) return;
                Map<String, Object> book = rest.size() == 1 ? books.get(rest.get(0)) : null;
                if (book == null) { notFound(ex); return; }
                boolean free = dbl(book, "price") == 0.0, sentAuth = ex.getRequestHeaders().containsKey("Authorization");
                if ((sentAuth && user == null) || (!free && (user == null || !owned(user).contains(rest.get(0))))) {
                    forbidden(ex);
                    return;
                }
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + rest.get(0) + ".tar\"");
                send(ex, 200, "application/x-tar", archive(book, base));
            }
            default -> notFound(ex);
        }
    }

    // ---------------------------------------------------------------------------------------------- accounts

    private Map<String, Object> user(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        Map<String, Object> u = colon < 0 ? null : users.get(pair.substring(0, colon));
        return u != null && str(u, "password").equals(pair.substring(colon + 1)) ? u : null;
    }

    private Set<String> owned(Map<String, Object> user) {
        Set<String> s = new HashSet<>();
        for (Object o : Json.list(user.get("owned"))) s.add((String) o);
        return s;
    }

    /** 200 with an empty body on success, 200 with the error text otherwise. */
    private void register(HttpExchange ex) throws IOException {
        Map<String, String> f = form(body(ex));
        String name = f.getOrDefault("name", "").trim(), email = f.getOrDefault("email", "").trim();
        String password = f.getOrDefault("password", ""), error = null;
        if (name.isEmpty()) error = "name: This field is required.";
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) error = "email: Enter a valid email address.";
        else if (password.length() < 6) error = "password: Ensure this field has at least 6 characters.";
        else if (!password.equals(f.get("confirm_password"))) error = "confirm_password: The passwords do not match.";
        else if (!"checked".equals(f.get("tos"))) error = "tos: You must accept the terms of service.";
        synchronized (users) {
            if (error == null && users.containsKey(email)) error = "email: An account with this email already exists.";
            if (error == null) {
                Map<String, Object> u = new LinkedHashMap<>();
                u.put("email", email);
                u.put("name", name);
                u.put("password", password);
                u.put("owned", new ArrayList<>());
                u.put("newsletter", "checked".equals(f.get("newsletter_opt_in")));
                u.put("source", f.get("source"));
                users.put(email, u);
                progress.put(email, new ConcurrentHashMap<>());
            }
        }
        send(ex, 200, TEXT, (error == null ? "" : error).getBytes(StandardCharsets.UTF_8));
    }

    /** 200 with an empty body when a reset mail would go out, 200 with the error text (asterisks around it) otherwise. */
    private void resetPassword(HttpExchange ex) throws IOException {
        String email = form(body(ex)).getOrDefault("email", "").trim();
        String error = email.isEmpty() ? "* email: This field is required. *"
                : users.containsKey(email) ? "" : "* email: No account uses this email address. *";
        send(ex, 200, TEXT, error.getBytes(StandardCharsets.UTF_8));
    }

    private void installDetails(HttpExchange ex) throws IOException {
        String value = null;
        for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : cookie.split(";")) {
                String p = part.trim();
                if (p.startsWith("installation_details=")) value = pct(p.substring("installation_details=".length()));
            }
        if (value == null || value.isEmpty()) { send(ex, 400, TEXT, "Missing installation_details cookie".getBytes(StandardCharsets.UTF_8)); return; }
        Map<String, Object> user = user(ex);
        installDetails.add(user == null ? value : str(user, "email") + " " + value);
        send(ex, 200, TEXT, new byte[0]);
    }

    private void verify(HttpExchange ex) throws IOException {
        Map<String, String> f = form(body(ex));
        if (user(ex) == null) { forbidden(ex); return; }
        String signed = f.get("signed_data");
        Object purchase;
        try {
            purchase = signed == null || f.get("signature") == null ? null : Json.parse(signed);
        } catch (RuntimeException e) {
            purchase = null;
        }
        if (!(purchase instanceof Map)) { send(ex, 400, TEXT, "signed_data and signature are required".getBytes(StandardCharsets.UTF_8)); return; }
        String product = String.valueOf(((Map<?, ?>) purchase).get("productId"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("valid", false);
        m.put(product + "_permission_granted", false);
        m.put(product + "_message", "The purchase of " + product + " could not be verified.");
        json(ex, 200, m);
    }

    // ---------------------------------------------------------------------------------------------- progress

    private Map<String, Object> detailsJson(String bookUuid, Progress p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("book_uuid", bookUuid);
        m.put("current_page", p == null ? 1 : p.page());
        m.put("current_viewport", p == null ? 1 : p.viewport());
        m.put("modified_at", p == null ? "1970-01-01 00:00:00" : p.modifiedAt());
        m.put("hidden", false);
        m.put("unread", p == null);
        m.put("isDirty", false);
        return m;
    }

    private void detailsList(HttpExchange ex, Map<String, Object> user) throws IOException {
        Map<String, Progress> mine = progress.get(str(user, "email"));
        Set<String> uuids = new java.util.TreeSet<>(owned(user));
        uuids.addAll(mine.keySet());
        List<Object> out = new ArrayList<>();
        for (String u : uuids) out.add(detailsJson(u, mine.get(u)));
        json(ex, 200, out);
    }

    private void details(HttpExchange ex, Map<String, Object> user, String uuid) throws IOException {
        if (!books.containsKey(uuid)) { notFound(ex); return; }
        Map<String, Progress> mine = progress.get(str(user, "email"));
        if (ex.getRequestMethod().equals("GET")) { json(ex, 200, detailsJson(uuid, mine.get(uuid))); return; }
        if (!method(ex, "POST")) return;
        Map<String, String> f = form(body(ex));
        int page, viewport;
        try {
            page = Integer.parseInt(f.getOrDefault("current_page", ""));
            viewport = Integer.parseInt(f.getOrDefault("current_viewport", ""));
        } catch (NumberFormatException e) {
            send(ex, 400, TEXT, "current_page and current_viewport must be whole numbers".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (page < 1 || viewport < 1 || page > num(books.get(uuid), "page_count")) {
            send(ex, 400, TEXT, "current_page or current_viewport out of range (1-based)".getBytes(StandardCharsets.UTF_8));
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        mine.put(uuid, new Progress(page, viewport, sdf.format(new Date())));
        send(ex, 200, TEXT, new byte[0]);
    }

    // ---------------------------------------------------------------------------------------------- catalog

    private static int depth(Map<String, String> query) {
        try {
            return Math.max(0, Math.min(3, Integer.parseInt(query.getOrDefault("depth", "3"))));
        } catch (NumberFormatException e) {
            return 3;
        }
    }

    /** The brands holding at least one book that passes keep, each cut down to those books, nested depth levels deep. */
    private List<Object> brands(Predicate<Map<String, Object>> keep, int depth, Set<String> owned, String base) {
        List<Object> out = new ArrayList<>();
        for (Object b : Json.list(data.get("brands"))) {
            Map<String, Object> r = node(Json.obj(b), 0, keep, depth, owned, base);
            if (r != null) out.add(r);
        }
        return out;
    }

    private List<Map<String, Object>> booksUnder(Map<String, Object> node) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : books.values()) if (lineage.get(str(b, "uuid")).contains(node)) out.add(b);
        return out;
    }

    private Map<String, Object> node(Map<String, Object> n, int level, Predicate<Map<String, Object>> keep, int depth,
                                     Set<String> owned, String base) {
        if (level == 3) return keep.test(n) ? bookJson(n, base) : null;
        List<Map<String, Object>> under = booksUnder(n);
        if (under.stream().noneMatch(keep)) return null;
        List<Object> kids = new ArrayList<>();
        if (level < depth)
            for (Object k : Json.list(n.get(KIDS[level]))) {
                Map<String, Object> r = node(Json.obj(k), level + 1, keep, depth, owned, base);
                if (r != null) kids.add(r);
            }
        int free = 0, fresh = 0, mine = 0;
        for (Map<String, Object> b : under) {
            if (dbl(b, "price") == 0.0) free++;
            if (bool(b, "is_new")) fresh++;
            if (owned != null && owned.contains(str(b, "uuid"))) mine++;
        }
        String uuid = str(n, "uuid");
        List<Map<String, Object>> line = lineage.get(uuid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uuid", uuid);
        m.put("name", str(n, "name"));
        m.put("cover_image", base + uuid + "/cover");
        m.put("typePath", TYPES[level]);
        m.put("sort_key", str(n, "name").toLowerCase(Locale.ROOT));
        if (level == 0) {
            m.put("books_count", under.size());
            m.put("free_books_count", free);
            m.put("new_books_count", fresh);
            m.put("owned_books_count", mine);
        } else if (level == 1) {
            m.put("large_image", base + uuid + "/large");
            m.put("brand_uuid", str(line.get(0), "uuid"));
            m.put("books_count", under.size());
            m.put("free_books", free);
            m.put("new_books_count", fresh);
            m.put("owned_books_count", mine);
        } else {
            m.put("number", num(n, "number"));
            m.put("series_uuid", str(line.get(1), "uuid"));
            m.put("books_count", under.size());
            m.put("free_books_count", free);
            m.put("new_books_count", fresh);
            m.put("owned_books_count", mine);
        }
        m.put(KIDS[level], kids);
        return m;
    }

    private Map<String, Object> bookJson(Map<String, Object> b, String base) {
        String uuid = str(b, "uuid");
        List<Map<String, Object>> line = lineage.get(uuid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("book_uuid", uuid);
        m.put("title", str(b, "title"));
        m.put("cover_image", base + uuid + "/cover");
        m.put("description", str(b, "description"));
        m.put("more_info_url", b.get("more_info_url"));
        m.put("issue_number", String.valueOf(num(b, "issue_number")));
        m.put("archive_url", base + "api/v5/book/" + uuid);
        m.put("version", str(b, "version"));
        m.put("modified_at", str(b, "modified_at"));
        m.put("release_date", str(b, "release_date"));
        m.put("sort_key", String.format(Locale.ROOT, "%s %04d", str(line.get(1), "name"), num(b, "issue_number")).toLowerCase(Locale.ROOT));
        StringBuilder search = new StringBuilder(str(b, "title") + " " + str(line.get(0), "name"));
        for (Object c : Json.list(b.get("creators"))) search.append(' ').append(str(Json.obj(c), "name"));
        m.put("search_text", search.toString().toLowerCase(Locale.ROOT));
        m.put("page_count", num(b, "page_count"));
        m.put("brand_uuid", str(line.get(0), "uuid"));
        m.put("series_uuid", str(line.get(1), "uuid"));
        m.put("volume_uuid", str(line.get(2), "uuid"));
        m.put("book_uuid_google", b.get("google"));
        m.put("is_rtl", bool(b, "is_rtl"));
        m.put("is_new", bool(b, "is_new"));
        m.put("is_geo_restricted", bool(b, "is_geo_restricted"));
        m.put("country_restrictions", b.getOrDefault("country_restrictions", List.of()));
        m.put("is_approved", true);
        m.put("price", dbl(b, "price"));
        m.put("next_in_series", b.get("next_in_series"));
        m.put("publisher", line.get(0).get("publisher"));
        m.put("typePath", "books");
        m.put("creators", b.get("creators"));
        return m;
    }

    /**
     * The query is a path segment, decoded once. Hits are the items of the given type whose text holds the query
     * (case-insensitive). With a uuid, type/uuid name that item; the answer is it with its matching children as children.
     */
    private void search(HttpExchange ex, List<String> rest, String base) throws IOException {
        int level = rest.isEmpty() ? -1 : Arrays.asList(TYPES).indexOf(rest.get(0));
        if (level < 0 || rest.size() < 2 || rest.size() > 3) { notFound(ex); return; }
        List<Map<String, Object>> scope = rest.size() == 3 ? lineage.get(rest.get(1)) : null;
        if (rest.size() == 3 && scope == null) { notFound(ex); return; }
        if (scope != null) level = scope.size();
        String q = rest.get(rest.size() - 1).toLowerCase(Locale.ROOT);
        List<Object> hits = new ArrayList<>();
        for (List<Map<String, Object>> line : lineage.values()) {
            if (line.size() != level + 1 || (scope != null && !line.contains(scope.get(scope.size() - 1)))) continue;
            Map<String, Object> item = line.get(level);
            Map<String, Object> r = node(item, level, b -> true, 3, null, base);
            String text = level == 3 ? str(r, "search_text") : str(item, "name").toLowerCase(Locale.ROOT);
            if (text.contains(q)) hits.add(r);
        }
        if (scope == null) { json(ex, 200, hits); return; }
        int scopeLevel = scope.size() - 1;
        Map<String, Object> holder = node(scope.get(scopeLevel), scopeLevel, b -> true, scopeLevel, null, base);
        holder.put("children", hits);
        json(ex, 200, List.of(holder));
    }

    // ---------------------------------------------------------------------------------------------- archives and images

    private static int colour(Map<String, Object> n) {
        Object c = n.get("colour");
        return c instanceof String s && s.startsWith("#") ? Integer.parseInt(s.substring(1), 16) : (str(n, "uuid").hashCode() & 0xffffff);
    }

    /** Page n of a book: the book's colour, lighter or darker step by step. */
    private static int pageColour(int rgb, int page) {
        int shift = (page % 5) * 24 - 48, out = 0;
        for (int i = 16; i >= 0; i -= 8) out |= Math.max(0, Math.min(255, ((rgb >> i) & 0xff) + shift)) << i;
        return out;
    }

    /** manifest.json (the keys BookBean reads, snake_case) at the tar root, then pages/NNN.png, one solid colour each. */
    private byte[] archive(Map<String, Object> b, String base) throws IOException {
        Map<String, Object> cat = bookJson(b, base), m = new LinkedHashMap<>();
        for (String k : new String[]{"book_uuid", "title", "description", "cover_image", "modified_at", "release_date", "sort_key",
                "search_text", "brand_uuid", "series_uuid", "volume_uuid", "book_uuid_google", "next_in_series", "creators",
                "page_count", "price", "is_rtl", "is_new", "is_geo_restricted"})
            if (cat.get(k) != null) m.put(k, cat.get(k));
        int count = num(b, "page_count"), w = num(b, "width"), h = num(b, "height");
        m.put("book_version", num(b, "version"));
        m.put("book_archive", cat.get("archive_url"));
        m.put("issue_number", num(b, "issue_number"));
        m.put("is_free", dbl(b, "price") == 0.0);
        m.put("series_sort_key", str(lineage.get(str(b, "uuid")).get(1), "name").toLowerCase(Locale.ROOT));
        List<Object> pages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A right-to-left book lists its pages from the last to the first: the reader's pager order.
            int n = bool(b, "is_rtl") ? count - i : i + 1;
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("title", "Page " + n);
            p.put("src_image", String.format(Locale.ROOT, "pages/%03d.png", n));
            p.put("mime_type", "image/png");
            p.put("width", w);
            p.put("height", h);
            p.put("sort_order", i);
            p.put("is_preview", n <= 3);
            p.put("skip", false);
            // Two guided-view panels: the top and the bottom half of the page.
            p.put("viewports", List.of(Map.of("pos_x", 0, "pos_y", 0, "width", w, "height", h / 2),
                    Map.of("pos_x", 0, "pos_y", h / 2, "width", w, "height", h - h / 2)));
            pages.add(p);
        }
        m.put("pages", pages);
        long mtime = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            mtime = sdf.parse(str(b, "modified_at")).getTime() / 1000;
        } catch (java.text.ParseException | NullPointerException ignored) { }
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        byte[] manifest = Json.write(m).getBytes(StandardCharsets.UTF_8);
        if (brokenArchives.contains(str(b, "uuid"))) manifest = Arrays.copyOf(manifest, manifest.length / 2);
        tarEntry(tar, "manifest.json", manifest, mtime);
        for (int i = 0; i < count; i++)
            tarEntry(tar, str(Json.obj(pages.get(i)), "src_image"), png(w, h, pageColour(colour(b), i)), mtime);
        tar.write(new byte[1024]);
        return tar.toByteArray();
    }

    /** One ustar entry: a 512-byte header, the data, zero padding to a 512-byte boundary. */
    private static void tarEntry(ByteArrayOutputStream out, String name, byte[] body, long mtime) throws IOException {
        byte[] h = new byte[512];
        put(h, 0, name);
        put(h, 100, "0000644");
        put(h, 108, "0000000");
        put(h, 116, "0000000");
        put(h, 124, String.format("%011o", body.length));
        put(h, 136, String.format("%011o", mtime));
        Arrays.fill(h, 148, 156, (byte) ' ');
        h[156] = '0';
        put(h, 257, "ustar");
        put(h, 263, "00");
        put(h, 265, "stub");
        put(h, 297, "stub");
        int sum = 0;
        for (byte x : h) sum += x & 0xff;
        put(h, 148, String.format("%06o", sum));
        h[155] = ' ';
        out.write(h);
        out.write(body);
        out.write(new byte[(512 - body.length % 512) % 512]);
    }

    private static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, h, at, b.length);
    }

    /** A w x h PNG of one colour (8-bit RGB, filter 0 on every row). */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    /** {uuid}/cover, {uuid}/cover_w_{width} (the app appends the width) and {uuid}/large; 2:3 portrait. */
    private void cover(HttpExchange ex, String uuid, String name) throws IOException {
        if (!method(ex, "GET")) return;
        int w;
        if (name.equals("cover")) w = 300;
        else if (name.equals("large")) w = 900;
        else if (name.matches("cover_w_\\d{1,4}")) w = Math.max(1, Math.min(2000, Integer.parseInt(name.substring(8))));
        else { notFound(ex); return; }
        List<Map<String, Object>> line = lineage.get(uuid);
        send(ex, 200, "image/png", png(w, w * 3 / 2, colour(line.get(line.size() - 1))));
    }

    // ---------------------------------------------------------------------------------------------- featured page

    private void featured(HttpExchange ex, String base, Map<String, String> query) throws IOException {
        String device = query.getOrDefault("device", "phone");
        int width;
        try {
            width = Integer.parseInt(query.getOrDefault("width", "1080"));
        } catch (NumberFormatException e) {
            width = 1080;
        }
        int speed;
        try {
            speed = Integer.parseInt(String.valueOf(ex.getRequestHeaders().getFirst("conn_speed")));
        } catch (NumberFormatException e) {
            speed = -1;
        }
        // Slow links get smaller covers.
        int coverW = Math.max(60, Math.min(speed >= 0 && speed < 500 ? 150 : 300, width / (device.equals("tablet") ? 5 : 3)));
        StringBuilder banners = new StringBuilder(), feat = new StringBuilder(), fresh = new StringBuilder();
        List<String> newUuids = new ArrayList<>();
        int n = 0;
        for (List<Map<String, Object>> line : lineage.values()) {
            if (line.size() != 2) continue;
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> b : booksUnder(line.get(1))) ids.add("'" + str(b, "uuid") + "'");
            banners.append(String.format("<a class=\"banner\" id=\"banner%d\" href=\"#\" onclick=\"AlteVan.handleBannerClick(JSON.stringify([%s]));return false;\"><img src=\"%s%s/large\" alt=\"\"><span>%s</span></a>\n",
                    n++, String.join(",", ids), base, str(line.get(1), "uuid"), esc(str(line.get(1), "name"))));
        }
        List<String> featuredIds = new ArrayList<>();
        for (Object o : Json.list(data.get("featured"))) {
            Map<String, Object> b = books.get((String) o);
            if (b == null) continue;
            featuredIds.add("'" + o + "'");
            feat.append(tile("handleFeaturedBookClick", b, base, coverW));
        }
        for (Map<String, Object> b : books.values())
            if (bool(b, "is_new")) { newUuids.add(str(b, "uuid")); fresh.append(tile("handleNewBookClick", b, base, coverW)); }
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">\n"
                + "<title>Featured</title><style>body{margin:0;font-family:sans-serif;background:#111;color:#eee}"
                + ".banner{display:none}.banner.current{display:block}.banner img{width:100%}.tile{display:inline-block;margin:4px;color:#eee}"
                + "a{color:#9cf}</style></head>\n<body data-device=\"" + esc(device) + "\" data-width=\"" + width + "\">\n"
                + "<div id=\"large\">\n" + banners + "</div>\n"
                + "<h2>Featured</h2><div id=\"small\">\n" + feat + "</div>\n"
                + "<a href=\"#\" onclick=\"AlteVan.handleFeaturedMoreClick(JSON.stringify([" + String.join(",", featuredIds) + "]));return false;\">More featured</a>\n"
                + "<h2>New</h2><div id=\"new\">\n" + fresh + "</div>\n"
                + "<a href=\"#\" onclick=\"AlteVan.handleNewMoreClick();return false;\">More new books (" + newUuids.size() + ")</a>\n"
                + "<p><a href=\"#\" onclick=\"AlteVan.handleTargetClick('" + base + "reader/store.html?device=" + esc(device) + "');return false;\">Open the store in the browser</a></p>\n"
                + "<script>\nfunction Swiper(sel){this.items=document.querySelectorAll(sel);}\n"
                + "Swiper.prototype.slide=function(n){for(var i=0;i<this.items.length;i++)this.items[i].classList.toggle('current',i===n);};\n"
                + "window.large_swiper=new Swiper('#large .banner');window.small_swiper=new Swiper('#small .tile');\n"
                + "window.large_swiper.slide(0);\n</script>\n</body></html>\n";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String tile(String call, Map<String, Object> b, String base, int w) {
        return String.format("<a class=\"tile\" href=\"#\" onclick=\"AlteVan.%s('%s');return false;\"><img src=\"%s%s/cover_w_%d\" width=\"%d\" alt=\"\"><br>%s</a>\n",
                call, str(b, "uuid"), base, str(b, "uuid"), w, w, esc(str(b, "title")));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---------------------------------------------------------------------------------------------- HTTP helpers

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/";
    }

    private static boolean method(HttpExchange ex, String m) throws IOException {
        if (ex.getRequestMethod().equals(m)) return true;
        ex.getResponseHeaders().set("Allow", m);
        send(ex, 405, TEXT, ("Use " + m).getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, TEXT, ("Not found: " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8));
    }

    private static void forbidden(HttpExchange ex) throws IOException {
        send(ex, 403, TEXT, "Authentication credentials were not provided or are not valid for this item.".getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int status, Object v) throws IOException {
        send(ex, status, JSON, Json.write(v).getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON answer with an ETag (hash of the body); 304 with no body when If-None-Match names it. */
    private static void tagged(HttpExchange ex, Object v) throws Exception {
        byte[] body = Json.write(v).getBytes(StandardCharsets.UTF_8);
        StringBuilder tag = new StringBuilder("\"");
        for (byte b : Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(body), 10)) tag.append(String.format("%02x", b));
        String etag = tag.append('"').toString();
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        send(ex, 200, JSON, body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** application/x-www-form-urlencoded (also used for the query string). */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null)
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    /** Percent-decoding once, as for a path segment ('+' stays '+'). */
    private static String pct(String s) {
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream run = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '%' && i + 2 < s.length()) {
                run.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
                continue;
            }
            out.append(run.toString(StandardCharsets.UTF_8)).append(s.charAt(i));
            run.reset();
        }
        return out.append(run.toString(StandardCharsets.UTF_8)).toString();
    }

    private static String str(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? null : v.toString(); }

    private static int num(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? 0 : ((Number) v).intValue(); }

    private static double dbl(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? 0.0 : ((Number) v).doubleValue(); }

    private static boolean bool(Map<String, Object> m, String k) { return Boolean.TRUE.equals(m.get(k)); }

    // ---------------------------------------------------------------------------------------------- JSON

    /** A small JSON reader (objects as LinkedHashMap, arrays as ArrayList, integers as Long) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.err("trailing text");
            return v;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object o) { return o == null ? List.of() : (List<Object>) o; }

        private RuntimeException err(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            if (i >= s.length()) throw err("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String k = string();
                    ws();
                    if (s.charAt(i++) != ':') throw err("':' expected");
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw err("'}' expected");
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw err("']' expected");
                return l;
            }
            if (c == '"') return string();
            for (String lit : new String[]{"true", "false", "null"})
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit.equals("true")); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw err("value expected");
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw err("string expected");
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) b.append(',');
                    write(b, l.get(k));
                }
                b.append(']');
            } else if (v instanceof String str) {
                b.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else b.append(v);
        }
    }
}
