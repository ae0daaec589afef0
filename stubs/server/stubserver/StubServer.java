// Stand-in for the studio's server APIs (the consumer REST API and the studio's XML API): it runs
// in memory on com.sun.net.httpserver, seeded from seed.json beside it with dates relative to now.
// Tests and the start command start it in-process on a port they choose. Checkout stands in for
// billing: it declines every payment until a test calls approveBilling().
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

    public final JsonObject data;
    private final HttpServer http;
    /** The method and path of each request, in order. */
    public final List<String> calls = new ArrayList<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private boolean billingApproved;
    private int nextId = 9000;

    /** An answer other than success: the HTTP status and the message the body carries. */
    static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public StubServer(int port) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String list : new String[]{"classes", "enrollments", "appointments"}) {
            for (JsonElement e : data.getAsJsonArray(list)) {
                placeInTime(e.getAsJsonObject());
            }
        }
        for (JsonElement e : data.getAsJsonArray("visits")) {
            JsonObject visit = e.getAsJsonObject();
            visit.addProperty("signedIn", false);
            JsonObject cls = find("classes", visit.get("classId").getAsInt());
            cls.addProperty("booked", cls.get("booked").getAsInt() + 1);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Billing stand-in: only a test's own call lets a payment through. */
    public synchronized void approveBilling() {
        billingApproved = true;
    }

    /** Issues a token for the user, as the token endpoint does after a sign-in. */
    public synchronized String tokenFor(long userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    /** The entry of a seeded list with that id (classes, clients, services, users, ...). */
    public synchronized JsonObject find(String list, Object id) {
        JsonObject found = first(list, o -> o.get("id").getAsString().equals(String.valueOf(id)));
        if (found == null) {
            throw new Refused(404, "No such entry in " + list + ": " + id);
        }
        return found;
    }

    public synchronized List<JsonObject> all(String list, Predicate<JsonObject> filter) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (filter.test(e.getAsJsonObject())) {
                result.add(e.getAsJsonObject());
            }
        }
        return result;
    }

    JsonObject first(String list, Predicate<JsonObject> filter) {
        List<JsonObject> found = all(list, filter);
        return found.isEmpty() ? null : found.get(0);
    }

    private void placeInTime(JsonObject item) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (item.has("inMinutes")) {
            start.add(Calendar.MINUTE, item.get("inMinutes").getAsInt());
        } else {
            String[] time = item.get("time").getAsString().split(":");
            start.add(Calendar.DAY_OF_YEAR, item.get("day").getAsInt());
            start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            start.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        }
        item.addProperty("start", start.getTimeInMillis());
        item.addProperty("end", start.getTimeInMillis() + item.get("minutes").getAsLong() * 60000);
    }

    static String format(long millis) {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(millis));
    }

    static long parseDate(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text).getTime();
        } catch (ParseException e) {
            throw new Refused(400, "Bad date: " + text);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        calls.add(exchange.getRequestMethod() + " " + path);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer;
        String type = "application/json";
        try {
            if (path.startsWith("/rest/")) {
                JsonElement result = rest(exchange.getRequestMethod(), path.substring(6).split("/"),
                        query, body, exchange.getRequestHeaders());
                answer = result == null ? "{}" : result.toString();
            } else if (path.startsWith("/xml/")) {
                answer = xml(path.substring(5), parseXml(body), exchange.getRequestHeaders());
                type = "text/xml";
            } else {
                throw new Refused(404, "Unknown path " + path);
            }
        } catch (RuntimeException e) {
            code = e instanceof Refused ? ((Refused) e).code : 500;
            JsonObject error = new JsonObject();
            error.addProperty("message", e.getMessage());
            answer = error.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    // The value is form-decoded, so '+' becomes a space, but the key is kept raw.
                    // A pair without '=' is dropped, and a repeated key keeps its last value.
                    // Standard form decoding also decodes the key.
                    query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    // ---------------------------------------------------------------- accounts and tokens

    /** The user of the bearer token, or null without one; an unknown token is refused. */
    private Long tokenUser(Headers headers) {
        String auth = headers.getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        // The bearer scheme name must match "Bearer " exactly here and is removed wherever it
        // appears. A header without it is looked up whole. Under HTTP authentication the scheme
        // name is case-insensitive, so a header starting with "bearer " is refused with 401 here.
        Long user = tokens.get(auth.replace("Bearer ", ""));
        if (user == null) {
            throw new Refused(401, "Invalid token");
        }
        return user;
    }

    /** The user named in the request, who must hold the token it carries. */
    private long caller(String userId, Headers headers) {
        Long user = tokenUser(headers);
        long named = Long.parseLong(userId);
        if (user == null ? named != 0 : user != named) {
            throw new Refused(403, "The token does not belong to this user");
        }
        return named;
    }

    /** Whether the account holds the studio client (an account holds at most one at each site). */
    private static boolean holds(JsonObject user, JsonObject client) {
        return user.has("clientIds") && user.getAsJsonArray("clientIds").contains(client.get("id"));
    }

    /** The studio client of the user at the site (the first one for null), or null. */
    JsonObject client(long userId, Integer siteId) {
        JsonObject user = first("users", u -> u.get("id").getAsLong() == userId);
        return user == null ? null : first("clients", c -> holds(user, c)
                && (siteId == null || c.get("siteId").getAsInt() == siteId));
    }

    private JsonObject requireClient(long userId, Integer siteId) {
        JsonObject client = client(userId, siteId);
        if (client == null) {
            throw new Refused(403, "No client at this site");
        }
        return client;
    }

    private static String id(JsonObject o) {
        return o.get("id").getAsString();
    }

    // ---------------------------------------------------------------- classes and rules

    private JsonObject location(int siteId) {
        for (JsonElement site : data.getAsJsonArray("sites")) {
            if (site.getAsJsonObject().get("siteId").getAsInt() == siteId) {
                return site.getAsJsonObject().getAsJsonArray("locations").get(0).getAsJsonObject();
            }
        }
        throw new Refused(404, "No such site " + siteId);
    }

    private int siteOfLocation(int siteLocationId) {
        for (JsonElement site : data.getAsJsonArray("sites")) {
            for (JsonElement loc : site.getAsJsonObject().getAsJsonArray("locations")) {
                if (loc.getAsJsonObject().get("siteLocationId").getAsInt() == siteLocationId) {
                    return site.getAsJsonObject().get("siteId").getAsInt();
                }
            }
        }
        throw new Refused(404, "No such location " + siteLocationId);
    }

    List<JsonObject> visitsOf(JsonObject client, JsonObject cls) {
        return all("visits", v -> client != null && v.get("clientId").getAsString().equals(id(client))
                && (cls == null || (v.has("classId") && v.get("classId").getAsInt() == cls.get("id").getAsInt())));
    }

    JsonObject waitlistEntry(JsonObject client, JsonObject cls) {
        return first("waitlist", w -> client != null && w.get("clientId").getAsString().equals(id(client))
                && w.get("classId").getAsInt() == cls.get("id").getAsInt());
    }

    private int count(JsonObject o, String field) {
        return o.has(field) ? o.get(field).getAsInt() : 0;
    }

    private boolean flag(JsonObject o, String field, boolean otherwise) {
        return o.has(field) ? o.get(field).getAsBoolean() : otherwise;
    }

    /** A pass of the client that pays for a visit of the program, or null. */
    JsonObject pass(JsonObject client, int programId) {
        return client == null ? null : first("passes", p -> p.get("clientId").getAsString().equals(id(client))
                && p.get("remaining").getAsInt() > 0 && covers(p, programId));
    }

    private boolean covers(JsonObject pass, int programId) {
        return find("services", pass.get("serviceId").getAsInt()).getAsJsonArray("programIds").contains(new JsonPrimitive(programId));
    }

    /** The status id of the class for the client (see the status ids of the class screen). */
    int status(JsonObject cls, JsonObject client) {
        long now = System.currentTimeMillis();
        boolean full = count(cls, "booked") >= count(cls, "capacity");
        boolean waitlistOpen = count(cls, "waitlistCapacity") > all("waitlist",
                w -> w.get("classId").getAsInt() == cls.get("id").getAsInt()).size();
        boolean hasPass = client == null || pass(client, cls.get("programId").getAsInt()) != null;
        if (cls.get("start").getAsLong() < now) {
            return 9;
        } else if (!visitsOf(client, cls).isEmpty()) {
            if (!flag(cls, "cancelAllowed", true)) {
                return 12;
            }
            return cls.get("start").getAsLong() - now < data.get("lateCancelHours").getAsLong() * 3600000 ? 14 : 2;
        } else if (waitlistEntry(client, cls) != null) {
            return 13;
        } else if (flag(cls, "canceled", false) || !flag(cls, "bookOnline", true)) {
            return 11;
        } else if (flag(cls, "prerequisites", false)) {
            return 10;
        } else if (cls.get("start").getAsLong() - now > data.get("bookingWindowDays").getAsLong() * 86400000) {
            return 4;
        } else if (overlaps(cls, client, "visits")) {
            return 3;
        } else if (overlaps(cls, client, "waitlist")) {
            return 7;
        } else if (full) {
            return waitlistOpen ? (hasPass ? 6 : 17) : 5;
        }
        return hasPass ? 1 : 8;
    }

    /** Whether the client holds a class visit or waitlist place (list) of another class at a time
     * that overlaps the class. */
    private boolean overlaps(JsonObject cls, JsonObject client, String list) {
        for (JsonObject booking : all(list, b -> client != null && b.get("clientId").getAsString().equals(id(client))
                && b.has("classId") && b.get("classId").getAsInt() != cls.get("id").getAsInt())) {
            JsonObject other = find("classes", booking.get("classId").getAsInt());
            if (other.get("start").getAsLong() < cls.get("end").getAsLong() && other.get("end").getAsLong() > cls.get("start").getAsLong()) {
                return true;
            }
        }
        return false;
    }

    JsonObject visitJson(JsonObject visit) {
        JsonObject cls = visit.has("classId") ? find("classes", visit.get("classId").getAsInt())
                : find("enrollments", visit.get("enrollmentId").getAsInt());
        JsonObject json = new JsonObject();
        json.addProperty("siteVisitId", visit.get("id").getAsLong());
        json.add("classId", visit.get("classId"));
        json.addProperty("name", cls.get("name").getAsString());
        json.addProperty("startDateTime", format(cls.get("start").getAsLong()));
        json.addProperty("endDateTime", format(cls.get("end").getAsLong()));
        return json;
    }

    /** A class as the REST API's FavoriteClass: the XML API's fields, its status for the client and
     * the client's visits. */
    JsonObject classJson(JsonObject cls, JsonObject client) {
        JsonObject json = classData(cls, null, null);
        json.remove("clients");
        json.remove("mergedMessages");
        for (String field : new String[]{"name", "programId", "sessionTypeId"}) {
            json.add(field, cls.get(field));
        }
        JsonObject status = new JsonObject();
        status.addProperty("id", status(cls, client));
        json.add("status", status);
        json.addProperty("isCanceled", flag(cls, "canceled", false));
        json.addProperty("isWaitlistable", count(cls, "waitlistCapacity") > 0);
        JsonArray visits = new JsonArray();
        for (JsonObject visit : visitsOf(client, cls)) {
            visits.add(visitJson(visit));
        }
        json.add("visits", visits);
        return json;
    }

    private static boolean inRange(JsonObject item, Map<String, String> query) {
        long start = item.get("start").getAsLong();
        return (!query.containsKey("startDate") || start >= parseDate(query.get("startDate")))
                && (!query.containsKey("endDate") || start <= parseDate(query.get("endDate")));
    }

    private static boolean listed(Map<String, String> query, String name, JsonElement value) {
        return !query.containsKey(name) || Arrays.asList(query.get(name).split(",")).contains(value.getAsString());
    }

    private static <T> List<T> limit(List<T> list, String limit) {
        return limit == null ? list : list.subList(0, Math.min(list.size(), Integer.parseInt(limit)));
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static Comparator<JsonObject> byStart() {
        return Comparator.comparingLong(o -> o.get("start").getAsLong());
    }

    private List<JsonObject> classes(Predicate<JsonObject> filter, Map<String, String> query, JsonObject client) {
        List<JsonObject> found = all("classes", c -> filter.test(c) && inRange(c, query));
        found.sort(byStart());
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject cls : limit(found, query.getOrDefault("count", query.get("limit")))) {
            result.add(classJson(cls, client));
        }
        return result;
    }

    private JsonObject pricingOption(JsonObject service) {
        JsonObject json = new JsonObject();
        for (String field : new String[]{"id", "name", "price"}) {
            json.add(field, service.get(field));
        }
        return json;
    }

    private JsonObject book(JsonObject client, JsonObject item, String idField) {
        if (item.get("start").getAsLong() < System.currentTimeMillis()) {
            throw new Refused(409, "The class is already over");
        }
        if (first("visits", v -> v.get("clientId").getAsString().equals(id(client)) && v.has(idField)
                && v.get(idField).getAsInt() == item.get("id").getAsInt()) != null) {
            throw new Refused(409, "The client is already booked");
        }
        if (count(item, "booked") >= count(item, "capacity")) {
            throw new Refused(409, "The class is full");
        }
        JsonObject pass = pass(client, item.get("programId").getAsInt());
        if (pass == null) {
            throw new Refused(402, "The client has no pass for this class");
        }
        pass.addProperty("remaining", pass.get("remaining").getAsInt() - 1);
        item.addProperty("booked", count(item, "booked") + 1);
        JsonObject visit = new JsonObject();
        visit.addProperty("id", nextId++);
        visit.addProperty("clientId", id(client));
        visit.addProperty(idField, item.get("id").getAsInt());
        visit.addProperty("serviceId", pass.get("serviceId").getAsInt());
        visit.addProperty("signedIn", false);
        data.getAsJsonArray("visits").add(visit);
        return visit;
    }

    void cancelVisit(JsonObject client, long visitId) {
        JsonObject visit = first("visits", v -> v.get("id").getAsLong() == visitId
                && v.get("clientId").getAsString().equals(id(client)));
        if (visit == null) {
            throw new Refused(404, "No such visit");
        }
        JsonObject cls = find("classes", visit.get("classId").getAsInt());
        boolean late = status(cls, client) == 14;
        data.getAsJsonArray("visits").remove(visit);
        cls.addProperty("booked", count(cls, "booked") - 1);
        JsonObject pass = first("passes", p -> p.get("clientId").getAsString().equals(id(client))
                && p.get("serviceId").equals(visit.get("serviceId")));
        if (!late && pass != null) {
            pass.addProperty("remaining", pass.get("remaining").getAsInt() + 1);
        }
    }

    JsonObject joinWaitlist(JsonObject client, JsonObject cls) {
        int status = status(cls, client);
        if (status != 6 && status != 17) {
            throw new Refused(409, "The class has no open waitlist for this client");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextId++);
        entry.addProperty("clientId", id(client));
        entry.addProperty("classId", cls.get("id").getAsInt());
        data.getAsJsonArray("waitlist").add(entry);
        return entry;
    }

    /** Pays for the services: declined unless billing was approved; a purchase adds the passes. */
    private void checkout(JsonObject client, JsonArray items, double paid) {
        double total = 0;
        for (JsonElement item : items) {
            total += find("services", item.getAsInt()).get("price").getAsDouble();
        }
        if (items.size() == 0 || Math.abs(total - paid) > 0.005) {
            throw new Refused(400, "The payment does not match the total of " + total);
        }
        if (!billingApproved) {
            throw new Refused(402, "The payment was declined");
        }
        for (JsonElement item : items) {
            JsonObject pass = new JsonObject();
            pass.addProperty("clientId", id(client));
            pass.addProperty("serviceId", item.getAsInt());
            pass.addProperty("remaining", find("services", item.getAsInt()).get("count").getAsInt());
            data.getAsJsonArray("passes").add(pass);
        }
    }

    // ---------------------------------------------------------------- XML API

    /** The parameters of a flat XML body: <Request><Name>value</Name>...</Request>. */
    static Map<String, String> parseXml(String body) {
        Map<String, String> params = new HashMap<>();
        // This stub reads the body with one regular expression rather than an XML parser, unlike a
        // conforming XML reader. Attributes are ignored. Only elements whose content holds no tag
        // are read, wherever they are nested. A repeated name keeps its last value. CDATA sections
        // are not handled. Of the numeric character references, only &#39; is decoded.
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
        while (m.find()) {
            params.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
        }
        return params;
    }

    /** The element of a JSON value: field startDateTime becomes StartDateTime (id becomes ID), and
     * each item of a list (Visits) an element of the singular name (Visit). */
    static String toXml(String name, JsonElement value) {
        String element = name.equals("id") ? "ID" : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        StringBuilder xml = new StringBuilder("<").append(element).append('>');
        if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                xml.append(toXml(element.substring(0, element.length() - 1), item));
            }
        } else if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : value.getAsJsonObject().entrySet()) {
                xml.append(toXml(field.getKey(), field.getValue()));
            }
        } else {
            xml.append(value.getAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        return xml.append("</").append(element).append('>').toString();
    }

    private JsonObject named(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        return o;
    }

    /** A booking as the XML API's Visit: a class visit, a waitlist place or an appointment. */
    JsonObject xmlVisit(JsonObject booking, String list) {
        JsonObject item = list.equals("appointments") ? booking : find("classes", booking.get("classId").getAsInt());
        JsonObject visit = new JsonObject();
        visit.add("id", booking.get("id"));
        visit.add(list.equals("appointments") ? "appointmentID" : "classID", item.get("id"));
        visit.add("name", item.get("name"));
        visit.addProperty("startDateTime", format(item.get("start").getAsLong()));
        visit.addProperty("endDateTime", format(item.get("end").getAsLong()));
        if (item.has("staff")) {
            visit.add("staff", named(item.get("staff").getAsString()));
        }
        visit.add("location", named(location(item.get("siteId").getAsInt()).get("name").getAsString()));
        visit.addProperty("confirmed", !list.equals("waitlist"));
        if (booking.has("signedIn")) {
            visit.add("signedIn", booking.get("signedIn"));
        }
        return visit;
    }

    /** The services as the XML API's Service; with the fields the client's list adds. */
    private JsonArray services(Predicate<JsonObject> filter, boolean forClient) {
        JsonArray services = new JsonArray();
        for (JsonObject s : all("services", filter)) {
            JsonObject service = new JsonObject();
            for (String field : forClient ? new String[]{"id", "name", "price", "locationID", "typeGroup", "description", "categoryId"}
                    : new String[]{"id", "name", "price", "locationID"}) {
                if (s.has(field)) {
                    service.add(field.equals("categoryId") ? "categoryID" : field, s.get(field));
                }
            }
            services.add(service);
        }
        return services;
    }

    private String xml(String operation, Map<String, String> params, Headers headers) {
        Long user = tokenUser(headers);
        JsonObject client = first("clients", c -> id(c).equals(params.get("ClientID")));
        if (params.containsKey("ClientID") && (client == null || user == null
                || !holds(first("users", u -> u.get("id").getAsLong() == user), client))) {
            throw new Refused(403, "The token does not belong to this client");
        }
        int site = Integer.parseInt(params.get("SiteID"));
        JsonObject result = new JsonObject();
        switch (operation) {
            case "GetClientSchedule": {
                long from = parseDate(params.get("StartDate"));
                long to = parseDate(params.get("EndDate"));
                JsonArray visits = new JsonArray();
                for (String list : new String[]{"visits", "waitlist", "appointments"}) {
                    for (JsonObject booking : all(list, b -> b.get("clientId").getAsString().equals(id(client)) && !b.has("enrollmentId"))) {
                        JsonObject visit = xmlVisit(booking, list);
                        long start = parseDate(visit.get("startDateTime").getAsString());
                        if (start >= from && start <= to) {
                            visits.add(visit);
                        }
                    }
                }
                result.add("visits", visits);
                break;
            }
            case "GetServices": {
                JsonObject item = !params.containsKey("ClassID") ? null : first("classes", c -> id(c).equals(params.get("ClassID")));
                JsonObject paidFor = item != null ? item : params.containsKey("ClassID") ? find("enrollments", params.get("ClassID"))
                        : params.containsKey("AppointmentID") ? find("appointments", params.get("AppointmentID")) : null;
                result.add("services", services(s -> s.get("siteId").getAsInt() == site
                        && (paidFor == null || s.getAsJsonArray("programIds").contains(paidFor.get("programId")))
                        && listed(params, "CategoryIDs", s.get("categoryId")), false));
                break;
            }
            case "GetClassSchedule": {
                JsonObject description = find("descriptions", params.get("ClassScheduleID"));
                JsonArray days = new JsonArray();
                for (JsonElement offset : description.getAsJsonArray("dayOffsets")) {
                    Calendar day = Calendar.getInstance();
                    day.add(Calendar.DAY_OF_YEAR, offset.getAsInt());
                    days.add(day.get(Calendar.DAY_OF_WEEK));
                }
                JsonObject schedule = new JsonObject();
                schedule.add("id", description.get("id"));
                schedule.add("daysOfWeek", days);
                result.add("classSchedule", schedule);
                break;
            }
            case "GetClasses": {
                List<JsonObject> classes = all("classes", c -> c.get("siteId").getAsInt() == site
                        && c.get("descriptionId").getAsString().equals(params.get("ClassDescriptionID"))
                        && c.get("start").getAsLong() >= parseDate(params.get("StartDate"))
                        && c.get("start").getAsLong() <= parseDate(params.get("EndDate")));
                classes.sort(byStart());
                JsonArray found = new JsonArray();
                for (JsonObject cls : classes) {
                    found.add(classData(cls, client, null));
                }
                result.add("classes", found);
                break;
            }
            case "AddClientsToClasses": {
                JsonArray classes = new JsonArray();
                boolean booked = false;
                for (String classId : params.get("ClassIDs").split(",")) {
                    JsonObject cls = find("classes", classId);
                    try {
                        book(client, cls, "classId");
                        classes.add(classData(cls, client, null));
                        booked = true;
                    } catch (Refused e) {
                        classes.add(classData(cls, client, e.getMessage()));
                    }
                }
                result.addProperty("status", booked ? "Success" : "Failed");
                result.add("classes", classes);
                break;
            }
            case "GetWaitlistEntries": {
                JsonArray entries = new JsonArray();
                for (JsonObject w : all("waitlist", w -> w.get("clientId").getAsString().equals(id(client)))) {
                    JsonObject entry = new JsonObject();
                    entry.add("id", w.get("id"));
                    entry.add("classID", w.get("classId"));
                    entries.add(entry);
                }
                result.add("waitlistEntries", entries);
                break;
            }
            case "CheckIn": {
                JsonObject visit = first("visits", v -> id(v).equals(params.get("VisitID")) && v.get("clientId").getAsString().equals(id(client)));
                if (visit == null) {
                    throw new Refused(404, "No such visit");
                }
                visit.addProperty("signedIn", true);
                JsonArray visits = new JsonArray();
                visits.add(xmlVisit(visit, "visits"));
                result.add("visits", visits);
                break;
            }
            case "GetServicesForClient":
                result.add("services", services(s -> s.get("siteId").getAsInt() == site && !flag(s, "notForClients", false), true));
                break;
            default:
                throw new Refused(404, "Unknown operation " + operation);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "Success");
        for (Map.Entry<String, JsonElement> field : result.entrySet()) {
            answer.add(field.getKey(), field.getValue());
        }
        return toXml(operation + "Response", answer);
    }

    /** A class as the XML API's Class; with the message of a booking that failed. */
    public JsonObject classData(JsonObject cls, JsonObject client, String failure) {
        JsonObject description = find("descriptions", cls.get("descriptionId").getAsInt());
        JsonObject program = find("programs", description.get("programId").getAsInt()).deepCopy();
        program.remove("siteId");
        JsonObject classDescription = new JsonObject();
        for (String field : new String[]{"id", "name", "description"}) {
            classDescription.add(field, description.get(field));
        }
        classDescription.add("program", program);
        JsonObject json = new JsonObject();
        json.add("id", cls.get("id"));
        json.add("classScheduleId", cls.get("descriptionId"));
        json.add("classDescription", classDescription);
        json.addProperty("startDateTime", format(cls.get("start").getAsLong()));
        json.addProperty("endDateTime", format(cls.get("end").getAsLong()));
        json.add("location", location(cls.get("siteId").getAsInt()));
        if (cls.has("staff")) {
            json.add("staff", named(cls.get("staff").getAsString()));
        }
        json.add("capacity", cls.get("capacity"));
        json.addProperty("totalBooked", count(cls, "booked"));
        JsonArray clients = new JsonArray();
        if (client != null) {
            JsonObject clientId = new JsonObject();
            clientId.add("id", client.get("id"));
            clients.add(clientId);
        }
        json.add("clients", clients);
        JsonArray messages = new JsonArray();
        if (failure != null) {
            messages.add(failure);
        }
        json.add("mergedMessages", messages);
        return json;
    }

    private static JsonObject ratingJson(JsonObject rating) {
        JsonObject json = rating.deepCopy();
        json.remove("clientId");
        return json;
    }

    // ---------------------------------------------------------------- sign-in

    private JsonObject userJson(JsonObject user) {
        JsonObject json = new JsonObject();
        for (String field : new String[]{"id", "username", "email"}) {
            json.add(field, user.get(field));
        }
        return json;
    }

    private static boolean named(JsonObject o, String name) {
        return name.equalsIgnoreCase(o.get("username").getAsString()) || o.has("email")
                && name.equalsIgnoreCase(o.get("email").getAsString());
    }

    /** A token for the grant: the app's own, a password's or a Facebook token's. */
    private JsonObject token(JsonObject grant) {
        long userId;
        switch (grant.get("grantType").getAsString()) {
            case "client_credentials":
                userId = 0;
                break;
            case "password": {
                JsonObject user = first("users", u -> named(u, grant.get("username").getAsString()));
                if (user == null) {
                    throw new Refused(404, "No account has this username");
                } else if (!user.get("password").getAsString().equals(grant.get("password").getAsString())) {
                    throw new Refused(401, "Wrong password");
                }
                userId = user.get("id").getAsLong();
                break;
            }
            default: {
                // The grant's token is only matched against the seeded "facebook" list, so no
                // request reaches Facebook. A seeded "expired" flag stands for a token that
                // Facebook itself would reject.
                JsonObject facebook = first("facebook", f -> f.get("token").getAsString().equals(grant.get("token").getAsString()));
                if (facebook == null || flag(facebook, "expired", false)) {
                    throw new Refused(401, "The Facebook token is not valid");
                } else if (!facebook.has("userId")) {
                    throw new Refused(404, "No account is linked to this Facebook account");
                }
                userId = facebook.get("userId").getAsLong();
            }
        }
        JsonObject token = new JsonObject();
        token.addProperty("accessToken", tokenFor(userId));
        return token;
    }

    private boolean hasAccount(JsonObject client) {
        return first("users", u -> holds(u, client)) != null;
    }

    /** The studio client that the credentials sign in at the site, when it has no account yet. */
    private JsonObject lookUpClient(JsonObject request) {
        JsonObject client = first("clients", c -> c.get("siteId").getAsInt() == request.get("siteId").getAsInt()
                && named(c, request.get("username").getAsString()) && !hasAccount(c));
        if (client == null) {
            throw new Refused(404, "No studio client has this username");
        } else if (!client.get("password").getAsString().equals(request.get("password").getAsString())) {
            throw new Refused(401, "Wrong password");
        }
        JsonObject engageUser = new JsonObject();
        engageUser.add("clientId", client.get("id"));
        for (String field : new String[]{"siteId", "username", "email", "firstName", "lastName"}) {
            engageUser.add(field, client.get(field));
        }
        return engageUser;
    }

    private boolean usernameTaken(String username) {
        return first("users", u -> u.get("username").getAsString().equalsIgnoreCase(username)) != null;
    }

    /** Creates an account (a studio client's takes its studio username); a username that is taken
     * gets the first free number after it. */
    private JsonObject createUser(JsonObject engageUser, String username, String password) {
        String email = engageUser.get("email").getAsString();
        if (first("users", u -> email.equalsIgnoreCase(u.get("email").getAsString())) != null) {
            throw new Refused(409, "An account already has this email address");
        }
        String free = username;
        for (int n = 2; usernameTaken(free); n++) {
            free = username + n;
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId++);
        user.addProperty("username", free);
        user.addProperty("email", email);
        user.addProperty("password", password);
        if (engageUser.has("clientId")) {
            user.add("clientIds", new JsonArray());
            user.getAsJsonArray("clientIds").add(engageUser.get("clientId").getAsString());
        }
        user.addProperty("verified", true);
        data.getAsJsonArray("users").add(user);
        return userJson(user);
    }

    /** Creates the account linked to a Facebook account, with a studio client at the site. */
    private JsonObject signUpWithFacebook(String token, int siteId) {
        JsonObject facebook = first("facebook", f -> f.get("token").getAsString().equals(token));
        if (facebook == null || flag(facebook, "expired", false) || facebook.has("userId")) {
            throw new Refused(400, "This Facebook account cannot be used to sign up");
        }
        JsonObject client = new JsonObject();
        client.addProperty("id", String.valueOf(nextId++));
        client.addProperty("siteId", siteId);
        for (String field : new String[]{"email", "firstName", "lastName"}) {
            client.add(field, facebook.get(field));
        }
        client.add("username", facebook.get("email"));
        client.addProperty("password", UUID.randomUUID().toString());
        JsonObject engageUser = new JsonObject();
        engageUser.add("email", facebook.get("email"));
        engageUser.add("clientId", client.get("id"));
        JsonObject user = createUser(engageUser, facebook.get("email").getAsString(), client.get("password").getAsString());
        data.getAsJsonArray("clients").add(client);
        facebook.add("userId", user.get("id"));
        return user;
    }

    // ---------------------------------------------------------------- REST API

    private JsonElement rest(String method, String[] path, Map<String, String> query, String body, Headers headers) {
        JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String site = headers.getFirst("SiteId");
        String resource = path[0].equals("devices") && path.length > 1 ? "devices/token"
                : String.join("/", path).replaceAll("\\b\\d+\\b", "*");
        switch (method + " " + resource) {
            case "GET classes": {
                long user = caller(query.getOrDefault("userId", "0"), headers);
                JsonObject client = site == null ? null : client(user, Integer.parseInt(site));
                return array(classes(c -> listed(query, "classId", c.get("id"))
                        && listed(query, "programIds", c.get("programId"))
                        && listed(query, "sessionTypeId", c.get("sessionTypeId"))
                        && (!query.containsKey("locationId") || c.get("siteId").getAsInt()
                        == siteOfLocation(Integer.parseInt(query.get("locationId")))), query, client));
            }
            case "GET locations/*/classes": {
                int siteId = siteOfLocation(Integer.parseInt(path[1]));
                JsonObject client = client(Long.parseLong(query.getOrDefault("userId", "0")), siteId);
                return array(classes(c -> c.get("siteId").getAsInt() == siteId, query, client));
            }
            case "GET locations/*/introoffers": {
                int siteId = siteOfLocation(Integer.parseInt(path[1]));
                List<JsonObject> offers = new ArrayList<>();
                for (JsonObject s : all("services", s -> s.get("siteId").getAsInt() == siteId && flag(s, "introOffer", false))) {
                    offers.add(pricingOption(s));
                }
                return array(limit(offers, query.get("limit")));
            }
            case "GET locations/*": {
                tokenUser(headers);
                JsonArray result = new JsonArray();
                result.add(location(siteOfLocation(Integer.parseInt(path[1]))));
                return result;
            }
            case "GET locations": {
                JsonArray result = new JsonArray();
                result.add(location(Integer.parseInt(site)));
                return result;
            }
            case "GET liabilityrelease": {
                JsonObject result = new JsonObject();
                result.addProperty("siteId", Integer.parseInt(site));
                result.add("text", first("sites", s -> s.get("siteId").getAsString().equals(site)).get("liabilityRelease"));
                return result;
            }
            case "GET classes/*/paymentstatus": {
                JsonObject cls = find("classes", path[1]);
                JsonObject client = requireClient(caller(query.get("userId"), headers), cls.get("siteId").getAsInt());
                int remaining = 0;
                for (JsonObject p : all("passes", p -> p.get("clientId").getAsString().equals(id(client))
                        && covers(p, cls.get("programId").getAsInt()))) {
                    remaining += p.get("remaining").getAsInt();
                }
                JsonObject result = new JsonObject();
                result.addProperty("hasPaymentOption", remaining > 0);
                result.addProperty("remainingVisits", remaining);
                return result;
            }
            case "GET users/*/schedule": {
                JsonObject client = requireClient(caller(path[1], headers), null);
                List<JsonObject> visits = new ArrayList<>();
                for (JsonObject v : visitsOf(client, null)) {
                    JsonObject item = v.has("classId") ? find("classes", v.get("classId").getAsInt())
                            : find("enrollments", v.get("enrollmentId").getAsInt());
                    if (inRange(item, query)) {
                        visits.add(visitJson(v));
                    }
                }
                visits.sort(Comparator.comparing(v -> v.get("startDateTime").getAsString()));
                return array(visits);
            }
            case "GET users/*/visits": {
                JsonObject client = requireClient(caller(path[1], headers), null);
                List<JsonObject> entries = new ArrayList<>(visitsOf(client, null));
                if ("true".equals(query.get("includeWaitlist"))) {
                    entries.addAll(all("waitlist", w -> w.get("clientId").getAsString().equals(id(client))));
                }
                List<JsonObject> visits = new ArrayList<>();
                for (JsonObject v : entries) {
                    boolean enrollment = v.has("enrollmentId");
                    if (enrollment && !"true".equals(query.get("includeEnrollments"))) {
                        continue;
                    }
                    JsonObject item = enrollment ? find("enrollments", v.get("enrollmentId").getAsInt())
                            : find("classes", v.get("classId").getAsInt());
                    if (inRange(item, query)) {
                        JsonObject visit = visitJson(v);
                        if (!enrollment) {
                            visit.add("classTypeObject", classJson(item, client));
                        }
                        visits.add(visit);
                    }
                }
                Comparator<JsonObject> order = Comparator.comparing(v -> v.get("startDateTime").getAsString());
                visits.sort("false".equals(query.get("sortAscending")) ? order.reversed() : order);
                return array(limit(visits, query.get("count")));
            }
            case "POST users/*/signups": {
                JsonObject cls = find("classes", json.get("classId").getAsInt());
                book(requireClient(caller(path[1], headers), cls.get("siteId").getAsInt()), cls, "classId");
                return null;
            }
            case "POST users/*/waitlist": {
                JsonObject cls = find("classes", json.get("classId").getAsInt());
                return joinWaitlist(requireClient(caller(path[1], headers), cls.get("siteId").getAsInt()), cls);
            }
            case "DELETE users/*/waitlist/*": {
                JsonObject client = requireClient(caller(path[1], headers), Integer.parseInt(site));
                JsonObject entry = first("waitlist", w -> id(w).equals(path[3]) && w.get("clientId").getAsString().equals(id(client)));
                if (entry == null) {
                    throw new Refused(404, "No such waitlist entry");
                }
                data.getAsJsonArray("waitlist").remove(entry);
                return null;
            }
            case "DELETE users/*/visits/*":
                cancelVisit(requireClient(caller(path[1], headers), Integer.parseInt(site)), Long.parseLong(path[3]));
                return null;
            case "POST users/*/enrollments": {
                JsonObject enrollment = find("enrollments", json.get("classId").getAsInt());
                book(requireClient(caller(path[1], headers), enrollment.get("siteId").getAsInt()), enrollment, "enrollmentId");
                return null;
            }
            case "GET enrollments": {
                caller(query.getOrDefault("userId", "0"), headers);
                int siteId = siteOfLocation(Integer.parseInt(query.get("locationId")));
                List<JsonObject> found = all("enrollments", e -> e.get("siteId").getAsInt() == siteId && inRange(e, query)
                        && listed(query, "programIds", e.get("programId")) && listed(query, "enrollmentId", e.get("id")));
                found.sort(byStart());
                List<JsonObject> result = new ArrayList<>();
                for (JsonObject e : limit(found, query.get("count"))) {
                    JsonObject item = new JsonObject();
                    for (String field : new String[]{"id", "name", "programId"}) {
                        item.add(field, e.get(field));
                    }
                    item.addProperty("startDateTime", format(e.get("start").getAsLong()));
                    item.addProperty("endDateTime", format(e.get("end").getAsLong()));
                    result.add(item);
                }
                return array(result);
            }
            case "GET enrollments/*/pricingoptions": {
                caller(query.get("userId"), headers);
                JsonObject enrollment = find("enrollments", path[1]);
                List<JsonObject> options = new ArrayList<>();
                for (JsonObject s : all("services", s -> s.getAsJsonArray("programIds").contains(enrollment.get("programId")))) {
                    options.add(pricingOption(s));
                }
                return array(options);
            }
            case "POST checkout":
            case "POST checkout/split": {
                Long user = tokenUser(headers);
                JsonObject client = requireClient(user == null ? 0 : user, Integer.parseInt(site));
                double paid = 0;
                if (json.has("payments")) {
                    for (JsonElement payment : json.getAsJsonArray("payments")) {
                        paid += payment.getAsDouble();
                    }
                } else {
                    paid = json.get("amount").getAsDouble();
                }
                checkout(client, json.getAsJsonArray("items"), paid);
                return null;
            }
            case "GET users/*/reviews": {
                JsonObject client = requireClient(caller(path[1], headers), null);
                List<JsonObject> ratings = new ArrayList<>();
                for (JsonObject r : all("ratings", r -> r.get("clientId").getAsString().equals(id(client)))) {
                    ratings.add(ratingJson(r));
                }
                return array(ratings);
            }
            case "POST users/*/reviews": {
                JsonObject client = requireClient(caller(path[1], headers), null);
                JsonObject visit = first("visits", v -> v.get("id").getAsInt() == json.get("visitId").getAsInt()
                        && v.get("clientId").getAsString().equals(id(client)));
                if (visit == null || find("classes", visit.get("classId").getAsInt()).get("end").getAsLong() > System.currentTimeMillis()
                        || json.get("rating").getAsInt() < 1 || json.get("rating").getAsInt() > 5) {
                    throw new Refused(400, "Only a visit that is over can be rated, with 1 to 5 stars");
                }
                data.getAsJsonArray("ratings").remove(first("ratings", r -> r.get("visitId").getAsInt() == visit.get("id").getAsInt()));
                JsonObject rating = json.deepCopy();
                rating.addProperty("clientId", id(client));
                data.getAsJsonArray("ratings").add(rating);
                return ratingJson(rating);
            }
            case "POST token":
                return token(json);
            case "GET users/me": {
                Long user = tokenUser(headers);
                if (user == null || user == 0) {
                    throw new Refused(401, "Nobody is signed in");
                }
                return userJson(first("users", u -> u.get("id").getAsLong() == user));
            }
            case "GET users/*/clients": {
                JsonObject client = client(caller(path[1], headers), Integer.parseInt(query.get("siteId")));
                if (client == null) {
                    throw new Refused(404, "No client at this site");
                }
                JsonObject result = new JsonObject();
                for (String field : new String[]{"id", "firstName", "lastName", "email", "missingRequiredFields", "missingBillingInfo"}) {
                    result.add(field, client.get(field));
                }
                result.add("verified", first("users", u -> u.get("id").getAsString().equals(path[1])).get("verified"));
                return result;
            }
            case "POST subscriberclients/lookup":
                return lookUpClient(json);
            case "POST users":
                return createUser(json.getAsJsonObject("engageUser"), json.getAsJsonObject("engageUser").get("username").getAsString(),
                        json.get("password").getAsString());
            case "POST users/facebook":
                return signUpWithFacebook(json.get("token").getAsString(), json.get("siteId").getAsInt());
            case "POST users/*/activationlink": {
                JsonObject account = first("users", u -> u.get("id").getAsLong() == caller(path[1], headers));
                data.getAsJsonArray("activationLinks").add(account.get("email"));
                return userJson(account);
            }
            case "POST devices": {
                JsonObject known = first("devices", d -> d.get("token").equals(json.get("token")));
                if (known != null && !json.get("replace").getAsBoolean()) {
                    throw new Refused(409, "This device is registered already");
                }
                data.getAsJsonArray("devices").remove(known);
                json.remove("replace");
                data.getAsJsonArray("devices").add(json);
                return null;
            }
            case "DELETE devices/token": {
                data.getAsJsonArray("devices").remove(first("devices", d -> d.get("token").getAsString().equals(path[1])));
                return null;
            }
            case "POST passwordreset":
                data.getAsJsonArray("passwordResets").add(json.get("email"));
                return null;
            default:
                throw new Refused(404, "Unknown call " + method + " /rest/" + String.join("/", path));
        }
    }
}
