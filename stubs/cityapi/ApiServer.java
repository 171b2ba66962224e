/*
 * Stand-in for the city API server (the real one can't be had). A small HTTP server on the JDK's
 * com.sun.net.httpserver and Gson that answers the requests of ApiConnect and the activities (see
 * the API contract). It starts from seed.json and pictures/ beside this class and keeps everything
 * in memory: accounts and tokens, points, uploaded pictures, routes, comments, encompassments.
 */
package cityapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public static final String PREFIX = "/Api/OgarnijMiasto/";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String BAD_PASSWORD = "Error while changing account data: Cannot validate current user. Invalid password.";
    private static final Pattern EXCLUDED = Pattern.compile("excludedid\\[(\\d+)\\]\\.id");
    private static final String[] POINT_KEYS = {"Id", "Approved", "AuthorId", "Added", "Description", "CategoryId", "Name", "CityId",
            "DistrictId", "Location", "Website", "OpeningHours"};
    private static final String[] ROUTE_KEYS = {"Id", "Title", "Description", "AuthorId", "CategoryId", "CityId"};
    private static final String[] NEWS_KEYS = {"Id", "Title", "Content", "StartDate", "CategoryId"};
    private static final String[] USER_KEYS = {"Id", "DisplayName", "Username", "Email", "FacebookId", "RegistrationDate", "LanguageId"};
    private static final String[] COMMENT_KEYS = {"Id", "Added", "AuthorId", "Content"};
    private static final String[] SUBSCRIPTION_KEYS = {"Id", "OwnerId", "IsActive", "SubscriptionStart", "SubscriptionDefinitionId", "CityIds"};
    /** Requests (method + lower-case path) that act for the signed-in user and so need a valid AUTH_TOKEN. */
    private static final Set<String> SIGNED_IN = new HashSet<>(Arrays.asList("GET user/getmine", "PUT user/put",
            "POST account/changeaccountdata", "GET account/registerdevice", "GET subscription/getmine",
            "PUT routeobject/routeobjectrequest", "PUT routeobject/putimages", "PUT route/routerequest",
            "PUT routeobject/putcomment", "POST route/newcomment", "POST news/newcomment",
            "POST routeobject/encompassment", "DELETE routeobject/deleteencompassment", "POST route/encompassment",
            "DELETE route/deleteencompassment", "POST news/encompassment", "DELETE news/deleteencompassment"));
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    /** The lists of seed.json (Users, Points, Routes, News, Comments.{RouteObject,Route,News}, ...), changed in place. Guarded by this. */
    private JsonObject mData;
    private final Map<String, Long> mTokens = new HashMap<>();
    private final Map<String, byte[]> mPictures = new HashMap<>();

    private ApiServer(int port) throws IOException {
        reset();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "city-api");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.mServer.start();
        return server;
    }

    /** The address the app uses as its API address (system property api.address). */
    public String getBaseAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PREFIX;
    }

    /** Forgets everything stored since the start: the data is seed.json again, with no tokens or uploads. */
    public synchronized void reset() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IOException("cityapi/seed.json is not on the class path");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            mData = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (!mData.has("Comments")) {
            mData.add("Comments", new JsonObject());
        }
        mTokens.clear();
        mPictures.clear();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.getBaseAddress());
    }

    // ---- read methods for tests (copies of what the server holds) ----

    /** The stored user (with Password) whose Username or Email is the given text, or null. */
    public synchronized JsonObject getUser(String usernameOrEmail) {
        JsonObject user = findUser(usernameOrEmail);
        return user == null ? null : user.deepCopy();
    }

    /** Stored comments ({Id, ObjectId, AuthorId, Added, Content}) of kind "RouteObject", "Route" or "News" on the object. */
    public synchronized JsonArray getComments(String kind, long objectId) {
        return where(kind + "Comments", "ObjectId", objectId).deepCopy();
    }

    /** Whether the user encompasses the object of kind "RouteObject", "Route" or "News". */
    public synchronized boolean isEncompassed(long userId, String kind, long objectId) {
        return encompassment(userId, kind, objectId) >= 0;
    }

    /** The stored points (MainPicture and Pictures hold file names, Tags the tag names). */
    public synchronized JsonArray getPoints() {
        return list("Points").deepCopy();
    }

    /** The stored routes (Segments hold point ids). */
    public synchronized JsonArray getRoutes() {
        return list("Routes").deepCopy();
    }

    // ---- HTTP plumbing ----

    /** One request: method, path after PREFIX, lower-case query keys, body, base address and user. */
    private static final class Req {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        String body;
        String base;
        String token;
        Long userId;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.path = decode(ex.getRequestURI().getRawPath(), false);
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    r.query.put(decode(eq < 0 ? pair : pair.substring(0, eq), true).toLowerCase(Locale.ROOT),
                            eq < 0 ? "" : decode(pair.substring(eq + 1), true));
                }
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = host == null ? getBaseAddress() : "http://" + host + PREFIX;
            r.token = ex.getRequestHeaders().getFirst("AUTH_TOKEN");
            r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                r.userId = r.token == null ? null : mTokens.get(r.token.trim());
                reply = dispatch(r);
            }
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | UnsupportedOperationException e) {
            reply = json(400, message("The request is invalid: " + e.getMessage()));
        } catch (Exception e) {
            reply = json(500, message("An error has occurred: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply dispatch(Req r) throws IOException {
        if (!r.path.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return json(404, message("No HTTP resource was found that matches the request URI."));
        }
        r.path = r.path.substring(PREFIX.length()).replaceAll("/+$", "");
        String key = r.method + " " + r.path.toLowerCase(Locale.ROOT);
        if (key.startsWith("GET pictures/")) {
            return picture(r.path.substring("Pictures/".length()));
        }
        if (SIGNED_IN.contains(key) && r.userId == null) {
            return json(401, message("Authorization has been denied for this request."));
        }
        switch (key) {
        case "POST account/register": return register(r);
        case "POST account/login": return logIn(r);
        case "POST account/ensurefacebookuser": return facebookUser(r);
        case "POST account/changeaccountdata": return changeAccountData(r);
        case "GET account/registerdevice": return registerDevice(r);
        case "GET user/getmine": return json(200, userJson(find("Users", r.userId)));
        case "GET user/getsingle": return found(find("Users", qnum(r, "userid")), "User", this::userJson);
        case "PUT user/put": return putUser(r);
        case "GET user/getlanguages": return json(200, list("Languages"));
        case "GET routeobject/get": return getPoints(r);
        case "GET routeobject/getall": return getAll(r);
        case "PUT routeobject/routeobjectrequest": return putPoint(r);
        case "PUT routeobject/putimages": return putImages(r);
        case "GET route/get": return getRoutes(r);
        case "PUT route/routerequest": return putRoute(r);
        case "GET news/getforcity": return getNews(r);
        case "GET routeobject/getcomments": return comments(r, "RouteObject", "routeobjectid");
        case "GET route/getcomments": return comments(r, "Route", "routeid");
        case "GET news/getcomments": return comments(r, "News", "newsid");
        case "PUT routeobject/putcomment": return addComment(r, "RouteObject", "routeobjectid");
        case "POST route/newcomment": return addComment(r, "Route", "routeid");
        case "POST news/newcomment": return addComment(r, "News", "newsid");
        case "POST routeobject/encompassment": return encompass(r, "RouteObject", "routeobjectid", true);
        case "DELETE routeobject/deleteencompassment": return encompass(r, "RouteObject", "routeobjectid", false);
        case "POST route/encompassment": return encompass(r, "Route", "routeid", true);
        case "DELETE route/deleteencompassment": return encompass(r, "Route", "routeid", false);
        case "POST news/encompassment": return encompass(r, "News", "encompassmentid", true);
        case "DELETE news/deleteencompassment": return encompass(r, "News", "newsid", false);
        case "GET tag/get": return json(200, obj("Tags", list("Tags"), "OverallCount", list("Tags").size()));
        case "GET category/get": return json(200, obj("Categories", list("Categories"), "OverallCount", list("Categories").size()));
        case "GET subscription/getcities": return json(200, list("Cities"));
        case "GET subscription/getmine": return mySubscriptions(r);
        case "GET subscription/get": return found(find("SubscriptionDefinitions", qnum(r, "id")), "Subscription definition", o -> o);
        default: return json(404, message("No HTTP resource was found that matches the request URI '" + r.path + "'."));
        }
    }

    // ---- accounts and users ----

    private Reply register(Req r) {
        JsonObject in = body(r);
        String name = trim(str(in, "Username"));
        String mail = trim(str(in, "Email"));
        String password = str(in, "Password");
        if (blank(name) || blank(password)) {
            return json(400, result("", "Username and password are required.", "Registration failed: Username or Password is missing."));
        }
        if (findUser(name) != null || (!blank(mail) && findUser(mail) != null)) {
            return text(409, "Username / password already taken.");
        }
        JsonObject user = newUser(name, mail, name, num(in, "LanguageId"));
        setIfGiven(user, "Password", password);
        setIfGiven(user, "Phone", str(in, "Phone"));
        setIfGiven(user, "DeviceId", str(in, "DeviceId"));
        return json(200, result(issueToken(user), "", ""));
    }

    private Reply logIn(Req r) {
        JsonObject in = body(r);
        String name = trim(str(in, "Username"));
        String password = str(in, "Password");
        JsonObject user = blank(name) ? null : findUser(name);
        if (user == null || password == null || !password.equals(str(user, "Password"))) {
            return json(401, result("", "Invalid username or password.", ""));
        }
        return json(200, result(issueToken(user), "", ""));
    }

    private Reply facebookUser(Req r) {
        JsonObject in = body(r);
        String token = trim(str(in, "AccessToken"));
        String mail = trim(str(in, "Email"));
        if (blank(token)) {
            return json(400, result("", "A Facebook access token is required.", "EnsureFacebookUser: AccessToken is missing."));
        }
        JsonObject user = blank(mail) ? null : findBy("Email", mail);
        user = user != null ? user : findBy("FacebookId", token);
        if (user == null) {
            String display = (nonNull(str(in, "FirstName")) + " " + nonNull(str(in, "LastName"))).trim();
            String base = !blank(mail) ? mail.replaceAll("@.*", "") : display.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", ".");
            base = blank(base) ? "facebook" : base;
            String name = base;
            for (int i = 2; findUser(name) != null; i++) {
                name = base + i;
            }
            user = newUser(name, mail, blank(display) ? name : display, num(in, "LanguageId"));
            setIfGiven(user, "DeviceId", str(in, "DeviceId"));
        }
        if (blank(str(user, "FacebookId"))) {
            user.addProperty("FacebookId", token);
        }
        return json(200, result(issueToken(user), "", ""));
    }

    private Reply changeAccountData(Req r) {
        JsonObject user = find("Users", r.userId);
        JsonObject in = body(r);
        String old = str(in, "OldPassword");
        if (old == null || !old.equals(str(user, "Password"))) {
            return text(400, BAD_PASSWORD);
        }
        String mail = trim(str(in, "NewMail"));
        JsonObject other = blank(mail) ? null : findUser(mail);
        if (other != null && other != user) {
            return text(409, "Error while changing account data: E-mail already taken.");
        }
        setIfGiven(user, "Email", mail);
        setIfGiven(user, "Password", str(in, "NewPassword"));
        setIfGiven(user, "DisplayName", trim(str(in, "DisplayName")));
        return json(200, result("", "Account data changed.", ""));
    }

    private Reply registerDevice(Req r) {
        JsonObject user = find("Users", r.userId);
        setIfGiven(user, "DeviceId", r.query.get("deviceid"));
        setIfGiven(user, "System", r.query.get("system"));
        return json(200, message("Device registered."));
    }

    private Reply putUser(Req r) {
        Long id = qnum(r, "userid");
        if (!r.userId.equals(id)) {
            return json(403, message("Only the signed-in user's own data can be changed."));
        }
        JsonObject user = find("Users", id);
        JsonObject in = body(r);
        String name = trim(str(in, "Username"));
        String mail = trim(str(in, "Email"));
        for (String wanted : new String[] {name, mail}) {
            JsonObject other = blank(wanted) ? null : findUser(wanted);
            if (other != null && other != user) {
                return json(409, message("Username / e-mail already taken."));
            }
        }
        setIfGiven(user, "Username", name);
        setIfGiven(user, "Email", mail);
        setIfGiven(user, "FacebookId", str(in, "FacebookId"));
        setIfGiven(user, "LanguageId", num(in, "LanguageId"));
        return json(200, userJson(user));
    }

    private JsonObject newUser(String name, String mail, String displayName, Long languageId) {
        JsonObject user = obj("Id", nextId(list("Users")), "Username", name, "Email", mail, "DisplayName", displayName,
                "RegistrationDate", now(), "LanguageId", languageId == null ? 1L : languageId);
        list("Users").add(user);
        return user;
    }

    private String issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, num(user, "Id"));
        return token;
    }

    /** The User reply; DisplayName is never empty (the app shows it and asks again when it is). */
    private JsonObject userJson(JsonObject user) {
        JsonObject out = copy(user, USER_KEYS);
        if (blank(str(user, "DisplayName"))) {
            out.addProperty("DisplayName", str(user, "Username"));
        }
        return out;
    }

    private JsonObject findUser(String nameOrMail) {
        JsonObject user = findBy("Username", nameOrMail);
        return user != null ? user : findBy("Email", nameOrMail);
    }

    private JsonObject findBy(String key, String value) {
        for (JsonElement e : list("Users")) {
            if (value != null && value.equalsIgnoreCase(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Reply mySubscriptions(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : where("Subscriptions", "OwnerId", r.userId)) {
            JsonObject subscription = copy(e.getAsJsonObject(), SUBSCRIPTION_KEYS);
            subscription.add("CityIds", array(subscription, "CityIds"));
            out.add(subscription);
        }
        return json(200, out);
    }

    // ---- points ----

    /** RouteObject/Get?id= (an unknown id gets an empty body, which the app reads as "not found") or ?cityId=. */
    private Reply getPoints(Req r) {
        boolean single = r.query.containsKey("id");
        JsonArray points = single ? byId("Points", qnum(r, "id")) : where("Points", "CityId", qnum(r, "cityid"));
        if (single && points.size() == 0) {
            return new Reply(404, JSON, new byte[0]);
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : points) {
            out.add(pointJson(e.getAsJsonObject(), r));
        }
        return json(200, obj("RouteObjects", out, "OverallCount", out.size()));
    }

    /** Creates a point, or with routeObjectId changes one of the user's own; tags=a;b; sets its tags. */
    private Reply putPoint(Req r) {
        JsonObject in = body(r);
        boolean update = r.query.containsKey("routeobjectid");
        JsonObject point = update ? find("Points", qnum(r, "routeobjectid")) : new JsonObject();
        if (point == null) {
            return json(404, message("Route object not found."));
        }
        if (update && !r.userId.equals(num(point, "AuthorId"))) {
            return json(403, message("Only the author can change this route object."));
        }
        String name = in.has("Name") ? str(in, "Name") : str(point, "Name");
        String location = in.has("Location") ? str(in, "Location") : str(point, "Location");
        if (blank(name) || location(location) == null) {
            return json(400, message("Name and Location (\"lat;lng\") are required."));
        }
        for (String k : new String[] {"Description", "Name", "Location", "Website", "OpeningHours"}) {
            if (str(in, k) != null) {
                point.addProperty(k, str(in, k));
            }
        }
        for (String k : new String[] {"CategoryId", "CityId", "DistrictId"}) {
            if (in.has(k)) {
                point.addProperty(k, num(in, k)); // "" (DistrictId) becomes null: the app reads these as Integer
            }
        }
        if (r.query.containsKey("tags")) {
            JsonArray tags = new JsonArray();
            for (String tag : r.query.get("tags").split(";")) {
                if (!tag.trim().isEmpty()) {
                    tags.add(tag.trim());
                }
            }
            point.add("Tags", tags);
        }
        if (!update) {
            point.addProperty("Id", nextId(list("Points")));
            point.addProperty("AuthorId", r.userId);
            point.addProperty("Approved", false);
            point.addProperty("Added", now());
            point.addProperty("CityId", num(point, "CityId") == null ? 1L : num(point, "CityId"));
            point.add("Pictures", new JsonArray());
            list("Points").add(point);
        }
        return json(200, pointJson(point, r));
    }

    /** Stores the base64 pictures of one of the user's points; IsMain makes one the main picture. */
    private Reply putImages(Req r) {
        JsonObject point = find("Points", qnum(r, "routeobjectid"));
        if (point == null) {
            return json(404, message("Route object not found."));
        }
        if (!r.userId.equals(num(point, "AuthorId"))) {
            return json(403, message("Only the author can add pictures to this route object."));
        }
        JsonArray pictures = array(point, "Pictures");
        point.add("Pictures", pictures);
        JsonArray urls = new JsonArray();
        for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
            JsonObject picture = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            if (blank(str(picture, "Content"))) {
                continue;
            }
            byte[] bytes = Base64.getMimeDecoder().decode(str(picture, "Content"));
            String name = blank(str(picture, "FileName")) ? "img_" + num(point, "Id") + "_" + pictures.size() + ".jpg"
                    : str(picture, "FileName").replaceAll("[^A-Za-z0-9._-]", "_");
            mPictures.put(name, bytes);
            if (!pictures.contains(new JsonPrimitive(name))) {
                pictures.add(name);
            }
            if (picture.has("IsMain") && picture.get("IsMain").getAsBoolean()) {
                point.addProperty("MainPicture", name);
            }
            urls.add(pictureUrl(r, name));
        }
        return json(200, obj("Message", urls.size() + " picture(s) saved.", "Pictures", urls));
    }

    private JsonObject pointJson(JsonObject point, Req r) {
        JsonObject out = copy(point, POINT_KEYS);
        JsonArray urls = new JsonArray();
        for (JsonElement e : array(point, "Pictures")) {
            urls.add(pictureUrl(r, e.getAsString()));
        }
        out.add("PointId", point.get("Id"));
        out.add("Pictures", urls);
        out.addProperty("MainPicture", mainPicture(point, r));
        out.addProperty("Distance", distance(r, str(point, "Location")));
        out.addProperty("Encompassed", encompassment(r.userId, "RouteObject", num(point, "Id")) >= 0);
        return out;
    }

    private String mainPicture(JsonObject point, Req r) {
        String main = str(point, "MainPicture");
        if (blank(main) && array(point, "Pictures").size() > 0) {
            main = array(point, "Pictures").get(0).getAsString();
        }
        return blank(main) ? null : pictureUrl(r, main);
    }

    // ---- GetAll: points (ObjectType 1) and routes (ObjectType 0) as AllObjects ----

    private Reply getAll(Req r) {
        Long city = qnum(r, "cityid");
        Long category = qnum(r, "categoryid");
        Long type = qnum(r, "objecttype");
        Long author = qnum(r, "authorid");
        String name = trim(r.query.get("namefilter"));
        Set<String> excluded = new HashSet<>();
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            Matcher m = EXCLUDED.matcher(e.getKey());
            if (m.matches()) {
                String t = r.query.get("excludedid[" + m.group(1) + "].objecttype");
                excluded.add((t == null ? "1" : t.trim()) + ":" + e.getValue().trim());
            }
        }
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : list("Points")) {
            all.add(allObject(e.getAsJsonObject(), 1, r));
        }
        for (JsonElement e : list("Routes")) {
            all.add(allObject(e.getAsJsonObject(), 0, r));
        }
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject o : all) {
            if ((type == null || type.equals(num(o, "ObjectType"))) && (city == null || city.equals(num(o, "CityId")))
                    && (category == null || category == 5 || category.equals(num(o, "CategoryId")))
                    && (author == null || author.equals(num(o, "AuthorId")))
                    && (blank(name) || str(o, "Title").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))
                    && !excluded.contains(num(o, "ObjectType") + ":" + num(o, "ObjectId"))) {
                kept.add(o);
            }
        }
        Comparator<JsonObject> order;
        if ("title".equalsIgnoreCase(r.query.get("orderbycolumn"))) {
            Collator collator = Collator.getInstance(new Locale("pl"));
            order = (a, b) -> collator.compare(str(a, "Title"), str(b, "Title"));
        } else if (location(r.query.get("location")) != null) {
            order = Comparator.comparingLong(o -> num(o, "Distance"));
        } else {
            order = Comparator.comparingLong((JsonObject o) -> -num(o, "ObjectType")).thenComparingLong(o -> num(o, "ObjectId"));
        }
        Collections.sort(kept, order);
        return json(200, obj("Objects", page(kept, r), "OverallCount", kept.size()));
    }

    private JsonObject allObject(JsonObject o, int type, Req r) {
        String location = type == 1 ? str(o, "Location") : routeLocation(o);
        String description = nonNull(str(o, "Description"));
        return obj("ObjectId", o.get("Id"), "Title", str(o, type == 1 ? "Name" : "Title"),
                "ImageUri", type == 1 ? mainPicture(o, r) : routeMainPicture(o, r), "Location", location,
                "CategoryId", num(o, "CategoryId") == null ? 0L : num(o, "CategoryId"), "Distance", distance(r, location),
                "ShortDescription", description.length() > 100 ? description.substring(0, 97) + "..." : description,
                "ObjectType", type, "AuthorId", o.get("AuthorId"), "CityId", o.get("CityId"));
    }

    // ---- routes ----

    /**
     * Route/Get?id= (an unknown id gets an empty body, which the app reads as "not found"), with the route's Location for
     * the point screens, or ?cityId=, by Id ascending and without Location (MapActivity.showRoutes places those itself).
     */
    private Reply getRoutes(Req r) {
        boolean single = r.query.containsKey("id");
        JsonArray routes = single ? byId("Routes", qnum(r, "id")) : where("Routes", "CityId", qnum(r, "cityid"));
        if (single && routes.size() == 0) {
            return new Reply(404, JSON, new byte[0]);
        }
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement e : routes) {
            JsonObject route = routeJson(e.getAsJsonObject(), r);
            if (single) {
                route.addProperty("Location", routeLocation(e.getAsJsonObject()));
            }
            sorted.add(route);
        }
        Collections.sort(sorted, Comparator.comparingLong(o -> num(o, "Id")));
        return json(200, obj("Routes", GSON.toJsonTree(sorted), "OverallCount", sorted.size()));
    }

    /** Creates a route of existing points. Errors are plain text, so the app's Route parse fails and it reports null. */
    private Reply putRoute(Req r) {
        JsonObject in = body(r);
        JsonArray segments = new JsonArray();
        for (JsonElement e : array(in, "Segments")) {
            Long pointId = e.isJsonObject() ? num(e.getAsJsonObject(), "RouteObjectId") : null;
            if (find("Points", pointId) == null) {
                return text(400, "Unknown route object in Segments: " + e + ".");
            }
            segments.add(pointId);
        }
        if (blank(str(in, "Title")) || segments.size() == 0) {
            return text(400, "Title and at least one segment are required.");
        }
        JsonObject route = obj("Id", nextId(list("Routes")), "Title", str(in, "Title"), "Description", nonNull(str(in, "Description")),
                "AuthorId", r.userId, "CategoryId", num(in, "CategoryId"), "CityId", num(in, "CityId") == null ? 1L : num(in, "CityId"),
                "Segments", segments, "TagsId", array(in, "TagsId"), "Pictures", new JsonArray());
        list("Routes").add(route);
        return json(200, routeJson(route, r));
    }

    /** The Route reply, without Location. */
    private JsonObject routeJson(JsonObject route, Req r) {
        JsonObject out = copy(route, ROUTE_KEYS);
        JsonArray segments = new JsonArray();
        for (JsonElement e : array(route, "Segments")) {
            segments.add(obj("RouteObjectId", e));
        }
        JsonArray pictures = new JsonArray();
        for (JsonElement e : array(route, "Pictures")) {
            JsonObject picture = e.getAsJsonObject().deepCopy();
            picture.addProperty("Url", pictureUrl(r, str(picture, "Url")));
            pictures.add(picture);
        }
        out.addProperty("MainPicture", routeMainPicture(route, r));
        out.addProperty("Encompassed", encompassment(r.userId, "Route", num(route, "Id")) >= 0);
        out.add("Segments", segments);
        out.add("Pictures", pictures);
        return out;
    }

    /** The route's first picture, else the main picture of its first point. */
    private String routeMainPicture(JsonObject route, Req r) {
        if (array(route, "Pictures").size() > 0) {
            return pictureUrl(r, str(array(route, "Pictures").get(0).getAsJsonObject(), "Url"));
        }
        JsonObject first = firstPoint(route);
        return first == null ? null : mainPicture(first, r);
    }

    private String routeLocation(JsonObject route) {
        JsonObject first = firstPoint(route);
        return first == null ? null : str(first, "Location");
    }

    private JsonObject firstPoint(JsonObject route) {
        JsonArray segments = array(route, "Segments");
        return segments.size() == 0 ? null : find("Points", segments.get(0).getAsLong());
    }

    // ---- news ----

    /** News of the city, newest StartDate first, paged by skip/take; Distance is to the first linked point. */
    private Reply getNews(Req r) {
        List<JsonObject> news = new ArrayList<>();
        for (JsonElement e : where("News", "CityId", qnum(r, "cityid"))) {
            JsonObject item = e.getAsJsonObject();
            JsonObject out = copy(item, NEWS_KEYS);
            JsonArray objectIds = array(item, "ObjectIds");
            JsonObject first = objectIds.size() == 0 ? null : find("Points", objectIds.get(0).getAsLong());
            out.addProperty("Distance", first == null ? 0 : distance(r, str(first, "Location")));
            out.addProperty("Encompassed", encompassment(r.userId, "News", num(item, "Id")) >= 0);
            out.add("ObjectIds", objectIds.deepCopy());
            news.add(out);
        }
        Collections.sort(news, (a, b) -> {
            int byDate = nonNull(str(b, "StartDate")).compareTo(nonNull(str(a, "StartDate")));
            return byDate != 0 ? byDate : Long.compare(num(b, "Id"), num(a, "Id"));
        });
        return json(200, obj("OverallCount", news.size(), "News", page(news, r)));
    }

    // ---- comments and encompassments; kind is "RouteObject", "Route" or "News" ----

    private Reply comments(Req r, String kind, String idKey) {
        JsonArray out = new JsonArray();
        Long id = qnum(r, idKey);
        for (JsonElement e : id == null ? new JsonArray() : where(kind + "Comments", "ObjectId", id)) {
            out.add(copy(e.getAsJsonObject(), COMMENT_KEYS));
        }
        return json(200, obj("OverallCount", out.size(), "Comments", out));
    }

    private Reply addComment(Req r, String kind, String idKey) {
        Long id = qnum(r, idKey);
        if (find(listName(kind), id) == null) {
            return json(404, message("The object to comment on was not found."));
        }
        String content = str(body(r), "Content");
        if (blank(content)) {
            return json(400, message("Content is required."));
        }
        JsonArray comments = list(kind + "Comments");
        JsonObject comment = obj("Id", nextId(comments), "ObjectId", id, "AuthorId", r.userId, "Added", now(), "Content", content);
        comments.add(comment);
        return json(200, copy(comment, COMMENT_KEYS));
    }

    /** Adds or removes the user's encompassment; the app compares the raw reply text. */
    private Reply encompass(Req r, String kind, String idKey, boolean add) {
        Long id = qnum(r, idKey);
        if (find(listName(kind), id) == null) {
            return text(404, "The object was not found.");
        }
        int index = encompassment(r.userId, kind, id);
        if (!add) {
            if (index >= 0) {
                list("Encompassments").remove(index);
            }
            return text(200, "Encompassment deleted.");
        }
        if (index < 0) {
            list("Encompassments").add(obj("UserId", r.userId, "Kind", kind, "ObjectId", id));
        }
        return text(200, "Encompassment for specified " + (kind.equals("RouteObject") ? "route object" : kind.toLowerCase(Locale.ROOT)) + " added.");
    }

    /** Index of the user's encompassment of the object, or -1 (also when there is no user). */
    private int encompassment(Long userId, String kind, Long objectId) {
        JsonArray all = list("Encompassments");
        for (int i = 0; userId != null && i < all.size(); i++) {
            JsonObject e = all.get(i).getAsJsonObject();
            if (userId.equals(num(e, "UserId")) && kind.equals(str(e, "Kind")) && num(e, "ObjectId").equals(objectId)) {
                return i;
            }
        }
        return -1;
    }

    private static String listName(String kind) {
        return kind.equals("RouteObject") ? "Points" : kind.equals("Route") ? "Routes" : "News";
    }

    // ---- pictures: uploaded ones from memory, seed ones from cityapi/pictures/ ----

    private Reply picture(String name) throws IOException {
        byte[] bytes = mPictures.get(name);
        if (bytes == null && name.matches("[A-Za-z0-9._-]+") && !name.contains("..")) {
            InputStream in = ApiServer.class.getResourceAsStream("pictures/" + name);
            bytes = in == null ? null : readAll(in);
        }
        if (bytes == null) {
            return json(404, message("Picture not found."));
        }
        boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        boolean jpeg = bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        return new Reply(200, png ? "image/png" : jpeg ? "image/jpeg" : "application/octet-stream", bytes);
    }

    private static String pictureUrl(Req r, String name) {
        return name == null || name.contains("://") ? name : r.base + "Pictures/" + name;
    }

    // ---- helpers ----

    private JsonArray list(String name) {
        boolean comments = name.endsWith("Comments");
        JsonObject holder = comments ? mData.getAsJsonObject("Comments") : mData;
        String key = comments ? name.substring(0, name.length() - "Comments".length()) : name;
        if (!holder.has(key)) {
            holder.add(key, new JsonArray());
        }
        return holder.getAsJsonArray(key);
    }

    /** The items of the list whose key equals value (all items when value is null). */
    private JsonArray where(String listName, String key, Long value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list(listName)) {
            if (value == null || value.equals(num(e.getAsJsonObject(), key))) {
                out.add(e);
            }
        }
        return out;
    }

    /** The item with this Id as a one-item array, or an empty array. */
    private JsonArray byId(String listName, Long id) {
        return id == null ? new JsonArray() : where(listName, "Id", id);
    }

    private JsonObject find(String listName, Long id) {
        JsonArray found = byId(listName, id);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    private static long nextId(JsonArray list) {
        long max = 0;
        for (JsonElement e : list) {
            max = Math.max(max, num(e.getAsJsonObject(), "Id"));
        }
        return max + 1;
    }

    private Reply found(JsonObject item, String what, Function<JsonObject, JsonObject> toJson) {
        return item == null ? json(404, message(what + " not found.")) : json(200, toJson.apply(item));
    }

    private static JsonObject body(Req r) {
        JsonElement body = JsonParser.parseString(r.body);
        if (!body.isJsonObject()) {
            throw new JsonParseException("a JSON object body is expected");
        }
        return body.getAsJsonObject();
    }

    /** Leaves out the first skip items and returns at most take items (both from the query, both optional). */
    private static JsonArray page(List<JsonObject> items, Req r) {
        Long skip = qnum(r, "skip");
        Long take = qnum(r, "take");
        JsonArray out = new JsonArray();
        for (int i = skip == null ? 0 : (int) Math.max(0, skip); i < items.size() && (take == null || out.size() < take); i++) {
            out.add(items.get(i));
        }
        return out;
    }

    /** A JSON object from key, value pairs; null values are left out of replies. */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            out.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return out;
    }

    /** Sets the key unless the value is null or a blank string. */
    private static void setIfGiven(JsonObject o, String key, Object value) {
        if (value != null && !(value instanceof String && blank((String) value))) {
            o.add(key, GSON.toJsonTree(value));
        }
    }

    private static JsonObject copy(JsonObject from, String[] keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) {
            if (from.has(k) && !from.get(k).isJsonNull()) {
                out.add(k, from.get(k).deepCopy());
            }
        }
        return out;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** A whole number from a JSON number or numeric string, else null. */
    private static Long num(JsonObject o, String key) {
        return parseLong(str(o, key));
    }

    private static Long qnum(Req r, String key) {
        return parseLong(r.query.get(key));
    }

    private static Long parseLong(String s) {
        try {
            return s == null ? null : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static JsonObject message(String text) {
        return obj("Message", text);
    }

    /** The ResultClass reply; all three are strings, never null (the app calls isEmpty on them). */
    private static JsonObject result(String token, String message, String exceptionMessage) {
        return obj("AuthenticationToken", token, "Message", message, "ExceptionMessage", exceptionMessage);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    /** Parses "lat;lng" (dot decimals; "lat,lng" is accepted too), or null. */
    private static double[] location(String s) {
        String[] parts = s == null ? new String[0] : s.split(s.contains(";") ? ";" : ",");
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Metres from the request's location=lat;lng to the given location (haversine), or 0. */
    private static int distance(Req r, String location) {
        double[] from = location(r.query.get("location"));
        double[] to = location(location);
        if (from == null || to == null) {
            return 0;
        }
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Percent-decodes as UTF-8, keeping stray '%' and unencoded (raw UTF-8) characters as they are. */
    private static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else if (c <= 0xff) {
                out.write(c); // the request line is read byte by byte, so raw UTF-8 arrives as one char per byte
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
