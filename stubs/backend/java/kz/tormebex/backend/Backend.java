// Stand-in for the app's backend server (the one utils/taxiAPI talks to at the base addresses of
// utils/StaticValues), which can't be had here. It runs in-process on the JDK's HTTP server at
// 127.0.0.1 and serves the endpoints the app's jobs call, with taxiAPI's paths, methods, parameters
// and header names and the JSON field names of the app's models. It answers from state it keeps in
// memory: users, passwords, tokens and device ids, cars, orders and offers, tariffs, balances and
// top-ups, intercity and truck posts and push settings. Reference data comes from data.json (Data);
// pages and pictures from Pages. The FCM pushes and SMS the real server sends are services that
// can't be had: the stand-in records the pushes and writes both to System.out.
package kz.tormebex.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Collator;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.Executors;

public final class Backend {
    /** The id TruckAdapter reads as "someone else's post" (call buttons, no delete). */
    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";
    private static final int CITIES_PAGE = 15, BOARD_PAGE = 20, HISTORY_PAGE = 20;
    private static final ZoneId ZONE = ZoneId.of("Asia/Almaty");
    private static final String JSON = "application/json; charset=utf-8";

    private final Gson gson = new Gson();
    private final Data data = Data.load();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicLong handled = new AtomicLong();
    private final AtomicInteger busy = new AtomicInteger();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> prefixRoutes = new LinkedHashMap<>();

    // State. Every request runs under the lock of this object.
    private final Map<String, User> users = new LinkedHashMap<>();   // by 10-digit phone
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Offer> offers = new LinkedHashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, TopUp> topUps = new HashMap<>();
    private final List<Push> pushes = new ArrayList<>();

    private static final class User {
        final String id = UUID.randomUUID().toString();
        final String phone;
        String name = "", password, deviceId, driverId, selectedCarId;
        int cityId, balance;
        Double lat, lng;
        Payment payment;
        boolean intercityPush, truckPush;
        final List<Car> cars = new ArrayList<>();

        User(String phone) {
            this.phone = phone;
        }

        String plus7() {
            return "+7" + phone;
        }

        Car car() {
            for (Car c : cars)
                if (!c.deleted && c.id.equals(selectedCarId)) return c;
            return null;
        }
    }

    private static final class Car {
        final String id = UUID.randomUUID().toString();
        String color, mark, gosNumber;
        boolean deleted;
    }

    /** An enabled tariff. expires is null for a per-order tariff (ExpireHours 0), charged per order. */
    private static final class Payment {
        final String id = UUID.randomUUID().toString();
        Data.Tariff tariff;
        Instant expires;
    }

    private static final class Order {
        final String id = UUID.randomUUID().toString();
        final Instant created = Instant.now();
        User client;
        int cityId, toCityId, companyId, price;
        Integer door;
        String fromStreet, toStreet, comment, lat, lng;
        Offer accepted;
        String closedBy;        // null, "client" or "driver"
        Instant closedAt;
        Float rate;
        String rateComment;
    }

    private static final class Offer {
        final String id = UUID.randomUUID().toString();
        Instant created = Instant.now();
        Order order;
        User driver;
        int price;
        String color, mark, gosNumber;
        boolean accepted, rejected, cancelled, withdrawn;
        Instant arrivedAt;

        boolean pending() {
            return !accepted && !rejected && !withdrawn;
        }
    }

    private static final class Post {
        final String id = UUID.randomUUID().toString();
        final Instant created = Instant.now();
        User owner;
        boolean truck, driver;
        int fromCityId, toCityId, seats, price;
        String fromAddress, toAddress, comment, carMark, carColor;
    }

    private static final class TopUp {
        final String id = UUID.randomUUID().toString();
        User user;
        int summ;
        String lang;
    }

    private static final class Push {
        final String deviceId, phone, title, body;

        Push(String deviceId, String phone, String title, String body) {
            this.deviceId = deviceId;
            this.phone = phone;
            this.title = title;
            this.body = body;
        }
    }

    // ---------------------------------------------------------------- public API

    /** Starts the stand-in on 127.0.0.1; port 0 picks any free port. */
    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The base address, "http://127.0.0.1:PORT/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Sets a driver's balance, as a payment that went through would. Only tests do this: the
     * stand-in's own top-up (GetPbLink's page) is billing that never credits anything.
     */
    public synchronized void setBalance(String phone10digits, int amount) {
        User u = users.get(phone10(phone10digits));
        if (u == null) throw new IllegalArgumentException("No user with phone " + phone10digits);
        u.balance = amount;
    }

    /**
     * The pushes the stand-in has sent to a phone's device, oldest first, each as {device id,
     * title, body}: tests hand them to the app as FCM would.
     */
    public synchronized List<String[]> pushesTo(String phone) {
        List<String[]> sent = new ArrayList<>();
        for (Push p : pushes)
            if (p.phone.equals(phone10(phone)))
                sent.add(new String[]{p.deviceId, p.title, p.body});
        return sent;
    }

    /** How many requests it has taken so far, and -1 while one is being answered. */
    public long requestsAnswered() {
        return busy.get() > 0 ? -1 : handled.get();
    }

    /** Runs the stand-in on its own: java kz.tormebex.backend.Backend [port]. */
    public static void main(String[] args) throws InterruptedException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + backend.url());
        Thread.currentThread().join();
    }

    private Backend(int port) throws IOException {
        routes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private interface Action {
        Reply run(Req r);
    }

    private static final class Route {
        final String method;
        final boolean auth;
        final Action action;

        Route(String method, boolean auth, Action action) {
            this.method = method;
            this.auth = auth;
            this.action = action;
        }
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

    /** Ends a request early with a status and a JSON body. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final transient Object body;

        Refusal(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private final class Req {
        final String path, rest, body;
        final Map<String, String> query;
        User user;
        private JsonObject json;

        Req(String path, String rest, Map<String, String> query, String body) {
            this.path = path;
            this.rest = rest;
            this.query = query;
            this.body = body;
        }

        String q(String name) {
            return query.get(name);
        }

        int qInt(String name, int otherwise) {
            Integer v = toInt(query.get(name));
            return v == null ? otherwise : v;
        }

        /** The JSON body; an empty or "null" body reads as an empty object. */
        JsonObject json() {
            if (json == null) {
                JsonElement e;
                try {
                    e = body.isBlank() ? null : gson.fromJson(body, JsonElement.class);
                } catch (JsonParseException ex) {
                    throw new Refusal(400, map("Message", "The request body is not JSON."));
                }
                if (e != null && !e.isJsonNull() && !e.isJsonObject())
                    throw new Refusal(400, map("Message", "The request body is not a JSON object."));
                json = e == null || e.isJsonNull() ? new JsonObject() : e.getAsJsonObject();
            }
            return json;
        }

        /** A field as text (numbers and booleans too); null when missing, null or not a plain value. */
        String str(String name) {
            JsonElement e = json().get(name);
            return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
        }

        Integer num(String name) {
            return toInt(str(name));
        }
    }

    private void on(String method, String path, boolean auth, Action action) {
        routes.put(path, new Route(method, auth, action));
    }

    /** A GET page under a path prefix; the rest of the path goes to Req.rest. */
    private void page(String prefix, Action action) {
        prefixRoutes.put(prefix, new Route("GET", false, action));
    }

    private void handle(HttpExchange ex) {
        handled.incrementAndGet();
        busy.incrementAndGet();
        try {
            Reply reply;
            try {
                String rawPath = ex.getRequestURI().getPath();
                String path = rawPath == null ? "" : rawPath.replaceAll("/{2,}", "/");
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Route route = routes.get(path);
                String rest = "";
                if (route == null) {
                    for (Map.Entry<String, Route> e : prefixRoutes.entrySet()) {
                        if (path.startsWith(e.getKey()) && path.length() > e.getKey().length()) {
                            route = e.getValue();
                            rest = path.substring(e.getKey().length());
                            break;
                        }
                    }
                }
                Req req = new Req(path, rest, form(ex.getRequestURI().getRawQuery()), body);
                synchronized (this) {
                    reply = dispatch(route, ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Authorization"), req);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = json(500, map("Message", "An error has occurred."));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
            busy.decrementAndGet();
        }
    }

    private Reply dispatch(Route route, String method, String authorization, Req req) {
        if (route == null)
            return json(404, map("Message", "No HTTP resource was found that matches the request URI."));
        if (!route.method.equals(method))
            return json(405, map("Message", "The requested resource does not support this http method."));
        if (route.auth) {
            User u = authorization != null && authorization.startsWith("Bearer ")
                    ? tokens.get(authorization.substring("Bearer ".length())) : null;
            if (u == null)
                return json(401, map("Message", "Authorization has been denied for this request."));
            req.user = u;
        }
        try {
            return route.action.run(req);
        } catch (Refusal r) {
            return json(r.status, r.body);
        }
    }

    private Reply json(int status, Object value) {
        return new Reply(status, JSON, gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private Reply ok(Object value) {
        return json(200, value);
    }

    private static Reply html(int status, String page) {
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes a query string or a form body; the first value of a name wins. */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.putIfAbsent(name, value);
        }
        return m;
    }

    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            m.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return m;
    }

    private static Integer toInt(String s) {
        if (s == null) return null;
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            try {
                double d = Double.parseDouble(s.trim());
                return d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE ? (int) d : null;
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    private static Double toDouble(String s) {
        if (s == null) return null;
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The app keeps a phone as 10 digits and registers it as "+7" and 10 digits: both name one user. */
    private static String phone10(String phone) {
        if (phone == null) return null;
        String digits = phone.replaceAll("\\D", "");
        if (digits.length() == 11 && (digits.charAt(0) == '7' || digits.charAt(0) == '8'))
            digits = digits.substring(1);
        return digits.length() == 10 ? digits : null;
    }

    private static String lang(String lang) {
        return "ru".equals(lang) || "en".equals(lang) ? lang : "kk";
    }

    private static String time(Instant t) {
        return DateTimeFormatter.ofPattern("HH:mm").format(t.atZone(ZONE));
    }

    private static String date(Instant t, String lang) {
        return DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale.forLanguageTag(lang(lang))).format(t.atZone(ZONE));
    }

    private static String shortDate(Instant t) {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(t.atZone(ZONE));
    }

    private static String firstLetter(String name) {
        return name == null || name.isEmpty() ? null : name.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    private static <T> List<T> slice(List<T> list, int page, int size) {
        int from = (page - 1) * size;
        if (from >= list.size()) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    /** Records (and logs) a push the real server would send through FCM to the user's device. */
    private void push(User to, String title, String body) {
        if (to == null || to.deviceId == null) return;
        pushes.add(new Push(to.deviceId, to.phone, title, body));
        System.out.println("Push to " + to.plus7() + " [" + to.deviceId + "]: " + title + " | " + body);
    }

    /** Drivers whose current city is the city: those a new order or its changes concern. */
    private List<User> driversIn(int cityId, User except) {
        List<User> list = new ArrayList<>();
        for (User u : users.values())
            if (u != except && u.driverId != null && u.cityId == cityId) list.add(u);
        return list;
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        // Session and registration
        on("POST", "/token", false, this::token);
        on("GET", "/api/services/checkToken", true, r -> ok(true));
        on("POST", "/api/account/RegisterWithToken", false, this::registerWithToken);
        on("POST", "/api/account/RegisterV2", false, this::registerV2);
        on("POST", "/api/services/UpdateDeviceId", true, this::updateDeviceId);

        // Cities
        on("POST", "/api/client/GetCity", false, r -> ok(cityAt(r, null)));
        on("POST", "/api/client/UpdateLocation", true, r -> ok(cityAt(r, r.user)));
        on("GET", "/api/services/FindCities", false, this::findCities);

        // The client's in-city order
        on("GET", "/api/client/GetInitialData", true, this::initialData);
        on("POST", "/api/services/createNewCustom", true, this::createOrder);
        on("GET", "/api/services/getNewCustom", true, this::getNewCustom);
        on("POST", "/api/services/ChangePrice", true, this::changePrice);
        on("POST", "/api/services/cancelNewCustom", true, this::cancelOrder);
        on("GET", "/api/services/getOffer", true, this::getOffer);
        on("POST", "/api/services/AcceptOffer", true, this::acceptOffer);
        on("POST", "/api/services/RejectOffer", true, this::rejectOffer);
        on("POST", "/api/services/Estimate", true, this::estimate);

        // The driver: cars, orders, tariffs, balance
        on("GET", "/api/client/GetCars", true, this::getCars);
        on("POST", "/api/client/AddCar", true, this::addCar);
        on("POST", "/api/client/SelectCar", true, this::selectCar);
        on("POST", "/api/client/DeleteCar", true, this::deleteCar);
        on("GET", "/api/services/GetCustoms", true, this::getCustoms);
        on("POST", "/api/services/EnableTariff", true, this::enableTariff);
        on("GET", "/api/services/GetBalance", true, r -> ok(r.user.balance));
        on("GET", "/api/client/GetPbLink", true, this::pbLink);
        on("POST", "/api/services/AcceptOrder", true, this::acceptOrder);
        on("POST", "/api/services/NewOffer", true, this::newOffer);
        on("GET", "/api/services/getOfferStatus", true, this::offerStatus);
        on("POST", "/api/services/cancelOffer", true, this::cancelOffer);
        on("GET", "/api/services/getAcceptedCustom", true, this::acceptedCustom);
        on("POST", "/api/services/Arrived", true, this::arrived);

        // Push switches
        on("POST", "/api/services/enableIntercityPush", true, r -> ok(r.user.intercityPush = true));
        on("POST", "/api/services/disableIntercityPush", true, r -> ok(r.user.intercityPush = false));
        on("POST", "/api/services/enableTruckPush", true, r -> ok(r.user.truckPush = true));
        on("POST", "/api/services/disableTruckPush", true, r -> ok(r.user.truckPush = false));
        on("GET", "/api/services/getTruckPushStatus", true, r -> ok(r.user.truckPush));

        // Intercity and truck boards
        on("GET", "/api/client/GetIntercityDrivers", true, r -> intercity(r, true));
        on("GET", "/api/client/GetIntercityClients", true, r -> intercity(r, false));
        on("POST", "/api/services/createIntercity", true, r -> createPost(r, false));
        on("POST", "/api/services/deleteIntercity", true, r -> deletePost(r, false));
        on("GET", "/api/services/getTruck", true, this::trucks);
        on("POST", "/api/services/createTruck", true, r -> createPost(r, true));
        on("POST", "/api/services/deleteTruck", true, r -> deletePost(r, true));

        // Places and history
        on("GET", "/api/services/getCategories", true, this::categories);
        on("GET", "/api/services/getOrgs", true, this::orgs);
        on("GET", "/api/services/getHistoryByClient", true, r -> history(r, false));
        on("GET", "/api/services/getHistoryByDriver", true, r -> history(r, true));

        // Pages the app's WebViews load from the base address, and the pictures the data names
        page("/startmap/", this::startMap);
        on("GET", "/dmap", false, this::driverMap);
        for (String kind : new String[]{"driverInfo", "userInfo", "payInfo", "dogovor_api", "policy_api"})
            page("/" + kind + "/", r -> infoPage(kind, r.rest, r));
        on("GET", "/news", false, r -> infoPage("news", "ru", r));
        page("/news/", r -> infoPage("news", r.rest, r));
        page("/pay/", this::payPage);
        page("/images/", r -> data.isImageLink(r.path.substring(1))
                ? new Reply(200, "image/png", Pages.placeholderPng())
                : json(404, map("Message", "No such image.")));
    }

    // ---------------------------------------------------------------- session and registration

    /** OAuth-style password grant: form grant_type, username (either phone form), password. */
    private Reply token(Req r) {
        Map<String, String> f = form(r.body);
        if (!"password".equals(f.get("grant_type")))
            return json(400, map("error", "unsupported_grant_type"));
        User u = users.get(phone10(f.get("username")));
        if (u == null || u.password == null || !u.password.equals(f.get("password")))
            return json(400, map("error", "invalid_grant", "error_description", "The user name or password is incorrect."));
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return ok(map("access_token", token, "token_type", "bearer", "expires_in", 1209599, "userName", u.plus7()));
    }

    /** The id token of the sign-in stand-in reads "phone:<+7 phone>:<uid>"; GPass becomes the password. */
    private Reply registerWithToken(Req r) {
        String phone = phone10(r.str("PhoneNumber"));
        if (phone == null) return json(400, map("ErrorMessage", "Phone number is not valid"));
        String[] token = r.str("GToken") == null ? new String[0] : r.str("GToken").split(":", 3);
        if (token.length != 3 || !"phone".equals(token[0]) || blank(token[2]))
            return json(400, map("ErrorMessage", "Sign-in token is not valid"));
        if (!phone.equals(phone10(token[1])))
            return json(400, map("ErrorMessage", "Sign-in token is for another phone"));
        String pass = r.str("GPass");
        if (blank(pass)) return json(400, map("ErrorMessage", "Code is empty"));
        User u = register(r, phone);
        u.password = pass;
        return ok(map("UserId", u.id, "DriverId", u.driverId));
    }

    /**
     * Registration without a sign-in token: the server texts a code, which the app then logs in
     * with (ConfirmFragment, StartActivity.regResult). The SMS can't be sent here, so the code,
     * which becomes the password, is written to System.out as "SMS to +7XXXXXXXXXX: NNNNNN".
     */
    private Reply registerV2(Req r) {
        String phone = phone10(r.str("PhoneNumber"));
        if (phone == null) return json(400, map("ErrorMessage", "Phone number is not valid"));
        User u = register(r, phone);
        u.password = String.format("%06d", random.nextInt(1_000_000));
        System.out.println("SMS to " + u.plus7() + ": " + u.password);
        return ok(map("UserId", u.id, "DriverId", u.driverId));
    }

    /** Creates the user of a phone, or takes the existing one; name, city and a driver's car update it. */
    private User register(Req r, String phone) {
        User u = users.computeIfAbsent(phone, User::new);
        if (!blank(r.str("FullName"))) u.name = r.str("FullName").trim();
        Integer cityId = r.num("CityId");
        if (cityId != null && data.city(cityId) != null) u.cityId = cityId;
        if ("true".equals(r.str("imDriver")) && !blank(r.str("Mark")) && !blank(r.str("GosNumber"))) {
            Car car = null;
            for (Car c : u.cars)
                if (!c.deleted && c.gosNumber.equalsIgnoreCase(r.str("GosNumber").trim())) car = c;
            if (car == null) car = newCar(u, r.str("Color"), r.str("Mark"), r.str("GosNumber"));
            u.selectedCarId = car.id;
        }
        return u;
    }

    /** A device id belongs to one user: the device's last login. An empty id is refused (false). */
    private Reply updateDeviceId(Req r) {
        String id = r.str("FirebaseId");
        if (blank(id)) return ok(false);
        for (User other : users.values())
            if (id.equals(other.deviceId)) other.deviceId = null;
        r.user.deviceId = id;
        return ok(true);
    }

    // ---------------------------------------------------------------- cities

    /** CityModel of the city nearest to Lat/Lng within NearbyKm, named in Lang; Error when none. */
    private Map<String, Object> cityAt(Req r, User user) {
        String lang = lang(r.str("Lang"));
        Double lat = toDouble(r.str("Lat")), lng = toDouble(r.str("Lng"));
        Data.City c = lat != null && lng != null ? data.nearest(lat, lng) : null;
        if (user != null && lat != null && lng != null) {
            user.lat = lat;
            user.lng = lng;
            if (c != null) user.cityId = c.Id;
        }
        if (c == null)
            return map("Id", 0, "Error", Pages.t(lang, "Жақын маңда қала табылмады", "Рядом нет города из списка", "No city nearby"));
        return map("Id", c.Id, "Name", c.name(lang), "Symbol", firstLetter(c.name(lang)));
    }

    /**
     * Cities whose name in any language contains byText, sorted by their name in Lang, 15 a page
     * (Page from 1; a page past the end is empty). Symbol is the first letter, given only where a
     * letter starts: the first city of a page compares with CurrentLetter, the letter of the last
     * city the app already shows.
     */
    private Reply findCities(Req r) {
        String lang = lang(r.q("Lang"));
        String text = r.q("byText") == null ? "" : r.q("byText").trim().toLowerCase(Locale.ROOT);
        int page = Math.max(1, r.qInt("Page", 1));
        List<Data.City> found = new ArrayList<>();
        for (Data.City c : data.Cities) {
            if (text.isEmpty() || c.NameKz.toLowerCase(Locale.ROOT).contains(text)
                    || c.NameRu.toLowerCase(Locale.ROOT).contains(text) || c.NameEn.toLowerCase(Locale.ROOT).contains(text))
                found.add(c);
        }
        Collator collator = Collator.getInstance(Locale.forLanguageTag(lang));
        found.sort((a, b) -> collator.compare(a.name(lang), b.name(lang)));
        int from = (page - 1) * CITIES_PAGE;
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = from; i < Math.min(found.size(), from + CITIES_PAGE); i++) {
            String letter = firstLetter(found.get(i).name(lang));
            String before;
            if (i > from) before = firstLetter(found.get(i - 1).name(lang));
            else if (!blank(r.q("CurrentLetter"))) before = r.q("CurrentLetter");
            else before = i > 0 ? firstLetter(found.get(i - 1).name(lang)) : null;
            list.add(map("Id", found.get(i).Id, "Name", found.get(i).name(lang),
                    "Symbol", letter != null && letter.equalsIgnoreCase(before) ? null : letter));
        }
        return ok(map("Cities", list));
    }

    // ---------------------------------------------------------------- the client's in-city order

    private Data.City cityOf(Integer id) {
        Data.City c = id == null ? null : data.city(id);
        if (c == null) throw new Refusal(404, map("Message", "City not found"));
        return c;
    }

    private Reply initialData(Req r) {
        Data.City c = cityOf(toInt(r.q("CityId")));
        r.user.cityId = c.Id;
        int intercity = 0, truck = 0;
        for (Post p : posts.values()) {
            if (p.fromCityId != c.Id) continue;
            if (p.truck) truck++;
            else intercity++;
        }
        boolean geobase = false;
        for (Data.Place p : data.Places)
            geobase |= p.CityId == c.Id;
        return ok(map("AccountBlocked", false, "Geobase", geobase, "DeprecatedVersion", false,
                "CompanyId", c.CompanyId, "DefaultPrice", c.DefaultPrice, "MinPrice", c.MinPrice,
                "Intercity", intercity, "Truck", truck));
    }

    /** Answers the new order's id (36 characters), or an error text with 400. */
    private Reply createOrder(Req r) {
        Data.City c = data.city(r.num("FromCityId") == null ? 0 : r.num("FromCityId"));
        if (c == null) return json(400, "City not found");
        if (blank(r.str("FromStreet")) || blank(r.str("ToStreet"))) return json(400, "From and to are required");
        Integer price = r.num("Price");
        if (price == null || price < c.MinPrice) return json(400, "The price is below the minimum " + c.MinPrice);
        if ((c.Id == 5 || c.Id == 24) && blank(r.str("Comment")))
            return json(400, "The number of people is required");
        Order o = new Order();
        o.client = r.user;
        o.cityId = c.Id;
        Integer to = r.num("ToCityId");
        o.toCityId = to != null && data.city(to) != null ? to : c.Id;
        o.companyId = c.CompanyId;
        o.fromStreet = r.str("FromStreet").trim();
        o.toStreet = r.str("ToStreet").trim();
        o.door = r.num("DoorNumber");
        o.price = price;
        o.comment = blank(r.str("Comment")) ? null : r.str("Comment");
        o.lat = toDouble(r.str("Lat")) == null ? null : r.str("Lat");
        o.lng = toDouble(r.str("Lng")) == null ? null : r.str("Lng");
        orders.put(o.id, o);
        r.user.cityId = c.Id;
        for (User d : driversIn(c.Id, r.user))
            push(d, "new custom", o.fromStreet + " - " + o.toStreet + ", " + o.price);
        return ok(o.id);
    }

    /** The client's own order while it stands; null once the client cancelled it or for another's. */
    private Reply getNewCustom(Req r) {
        Order o = orders.get(r.q("customId"));
        if (o == null || o.client != r.user || "client".equals(o.closedBy)) return ok(null);
        return ok(custom(o, r.user, false));
    }

    private Reply changePrice(Req r) {
        Order o = orders.get(r.str("Id"));
        Integer price = r.num("Price");
        if (o == null || o.client != r.user || o.closedBy != null || o.accepted != null || price == null
                || price < data.city(o.cityId).MinPrice)
            return ok(false);
        o.price = price;
        for (User d : driversIn(o.cityId, r.user))
            push(d, "update page", o.id);
        return ok(true);
    }

    private Reply cancelOrder(Req r) {
        Order o = orders.get(r.str("Id"));
        if (o == null || o.client != r.user || o.closedBy != null) return ok(false);
        o.closedBy = "client";
        o.closedAt = Instant.now();
        for (Offer f : offersOf(o)) {
            if (f.pending()) {
                f.rejected = true;
                push(f.driver, "offer rejected", o.fromStreet);
            }
        }
        if (o.accepted != null)
            push(o.accepted.driver, "cancelled by client", o.fromStreet.replace(',', ' ') + "," + o.id);
        for (User d : driversIn(o.cityId, r.user))
            if (o.accepted == null || d != o.accepted.driver) push(d, "cancel custom", o.id);
        return ok(true);
    }

    /** The accepted offer (also once its driver cancelled), else the oldest waiting one, else null. */
    private Reply getOffer(Req r) {
        Order o = orders.get(r.q("customId"));
        if (o == null || o.client != r.user || "client".equals(o.closedBy)) return ok(null);
        if (o.accepted != null) return ok(offer(o.accepted));
        for (Offer f : offersOf(o))
            if (f.pending()) return ok(offer(f));
        return ok(null);
    }

    private Reply acceptOffer(Req r) {
        Offer f = offers.get(r.str("Id"));
        if (f == null || f.order.client != r.user || !f.pending() || f.order.closedBy != null || f.order.accepted != null
                || paymentError(f.driver) != null || fewMoney(f.driver))
            return ok(false);
        take(f.order, f);
        push(f.driver, "offer accepted", f.order.fromStreet);
        return ok(true);
    }

    private Reply rejectOffer(Req r) {
        Offer f = offers.get(r.str("Id"));
        if (f == null || f.order.client != r.user || !f.pending()) return ok(false);
        f.rejected = true;
        push(f.driver, "offer rejected", f.order.fromStreet);
        return ok(true);
    }

    private Reply estimate(Req r) {
        Order o = orders.get(r.str("CustomId"));
        if (o == null || o.client != r.user) return ok(false);
        Double rate = toDouble(r.str("Rate"));
        o.rate = rate == null ? null : rate.floatValue();
        o.rateComment = r.str("Comment");
        return ok(true);
    }

    private List<Offer> offersOf(Order o) {
        List<Offer> list = new ArrayList<>();
        for (Offer f : offers.values())
            if (f.order == o) list.add(f);
        return list;
    }

    /** The order goes to the offer's driver at its price; the other waiting offers are rejected. */
    private boolean take(Order o, Offer f) {
        f.accepted = true;
        o.accepted = f;
        o.price = f.price;
        for (Offer other : offersOf(o)) {
            if (other != f && other.pending()) {
                other.rejected = true;
                push(other.driver, "offer rejected", o.fromStreet);
            }
        }
        Payment p = f.driver.payment;
        if (p != null && p.expires == null) {
            f.driver.balance -= p.tariff.Price;
            return true;
        }
        return false;
    }

    /** NCustom as the app reads it; the client's phone only for the driver who has the order. */
    private Map<String, Object> custom(Order o, User viewer, boolean withPhone) {
        int offerCount = 0;
        if (o.accepted != null) offerCount = 1;
        else
            for (Offer f : offersOf(o))
                if (f.pending()) offerCount++;
        return map("Id", o.id, "UserId", o.client.id, "UserName", o.client.name,
                "PhoneNumber", withPhone ? o.client.plus7() : null,
                "FromCityId", o.cityId, "ToCityId", o.toCityId,
                "FromCityName", data.city(o.cityId).name("ru"), "ToCityName", data.city(o.toCityId).name("ru"),
                "FromStreet", o.fromStreet, "DoorNumber", o.door, "ToStreet", o.toStreet,
                "Price", o.price, "Comment", o.comment, "CompanyId", o.companyId,
                "Offers", offerCount, "Distance", distance(viewer, o), "Taken", o.accepted != null,
                "Date", time(o.created), "DateKz", time(o.created),
                "Lat", o.lat, "Lng", o.lng, "OS", "android", "TypeCustom", "incity");
    }

    /** Metres from the viewer's last location to the order's start, -1 when either is unknown. */
    private static int distance(User viewer, Order o) {
        Double lat = toDouble(o.lat), lng = toDouble(o.lng);
        if (viewer.lat == null || lat == null || lng == null) return -1;
        return (int) Math.round(Data.distanceKm(viewer.lat, viewer.lng, lat, lng) * 1000);
    }

    private Map<String, Object> offer(Offer f) {
        return map("Id", f.id, "Date", time(f.created), "DriverId", f.driver.driverId, "DriverName", f.driver.name,
                "ArrivedTime", f.arrivedAt == null ? "" : time(f.arrivedAt),
                "PhoneNumber", f.accepted ? f.driver.plus7() : null,
                "Color", f.color, "Mark", f.mark, "GosNumber", f.gosNumber,
                "Accepted", f.accepted, "Cancelled", f.cancelled, "Price", f.price,
                "Distance", Math.max(0, distance(f.driver, f.order)));
    }

    // ---------------------------------------------------------------- the driver

    /** A user with a car is a driver: the first car gives the user a driver id. */
    private Car newCar(User u, String color, String mark, String gosNumber) {
        if (u.driverId == null) u.driverId = UUID.randomUUID().toString();
        Car c = new Car();
        c.color = blank(color) ? "White" : color.trim();
        c.mark = mark.trim();
        c.gosNumber = gosNumber.trim();
        u.cars.add(c);
        return c;
    }

    private static Map<String, Object> car(Car c, User u) {
        return map("Id", c.id, "Color", c.color, "Mark", c.mark, "GosNumber", c.gosNumber,
                "Selected", c.id.equals(u.selectedCarId), "isDeleted", c.deleted);
    }

    private Car carOf(Req r) {
        String id = r.str("Id");
        for (Car c : r.user.cars)
            if (!c.deleted && c.id.equals(id)) return c;
        throw new Refusal(404, map("Error", "Car not found"));
    }

    private Reply getCars(Req r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Car c : r.user.cars)
            if (!c.deleted) list.add(car(c, r.user));
        return ok(map("Cars", list));
    }

    private Reply addCar(Req r) {
        if (blank(r.str("Mark")) || blank(r.str("GosNumber")))
            return json(400, map("Error", "Mark and number are required"));
        return ok(car(newCar(r.user, r.str("Color"), r.str("Mark"), r.str("GosNumber")), r.user));
    }

    /** Selects the car; the answer's Id is the driver's id, which the app stores as driverId. */
    private Reply selectCar(Req r) {
        Car c = carOf(r);
        r.user.selectedCarId = c.id;
        return ok(map("Id", r.user.driverId, "Color", c.color, "Mark", c.mark, "GosNumber", c.gosNumber,
                "Selected", true, "isDeleted", false));
    }

    private Reply deleteCar(Req r) {
        Car c = carOf(r);
        c.deleted = true;
        if (c.id.equals(r.user.selectedCarId)) r.user.selectedCarId = null;
        return ok(car(c, r.user));
    }

    /** Why a driver can't take orders now, or null. */
    private static String paymentError(User u) {
        if (u.payment == null) return "Your Payment not found";
        if (u.payment.expires != null && !Instant.now().isBefore(u.payment.expires)) return "Your Payment expired";
        return null;
    }

    private static boolean fewMoney(User u) {
        return u.payment.expires == null && u.balance < u.payment.tariff.Price;
    }

    /**
     * The driver's order list (Version 3). Without an active tariff it is Disabled and carries the
     * city's tariffs, the balance and the blacklist of apps; with one it carries the city's open
     * orders, the payment id and the time left as "hours-minutes".
     */
    private Reply getCustoms(Req r) {
        if (r.qInt("Version", 0) < 3)
            return ok(map("Deprecated", true, "Disabled", false));
        Data.City c = data.city(r.qInt("CityId", 0));
        if (c == null) return ok(map("Deprecated", false, "Disabled", false, "Error", "City not found"));
        User u = r.user;
        u.cityId = c.Id;
        Map<String, Object> m = map("Deprecated", false, "Balance", u.balance, "Blacklist", data.Blacklist);
        if (paymentError(u) != null) {
            List<Map<String, Object>> tariffs = new ArrayList<>();
            for (Data.Tariff t : data.tariffs(c.Id))
                tariffs.add(map("CityId", c.Id, "Id", t.Id, "Price", t.Price, "ExpireHours", t.ExpireHours,
                        "NameKz", t.NameKz, "NameRu", t.NameRu, "NameEn", t.NameEn,
                        "DescKz", t.DescKz, "DescRu", t.DescRu, "DescEn", t.DescEn));
            m.put("Disabled", true);
            m.put("Tariffs", tariffs);
            return ok(m);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Order o : orders.values())
            if (o.cityId == c.Id && o.client != u && o.closedBy == null && o.accepted == null)
                list.add(custom(o, u, false));
        Collections.reverse(list);
        m.put("Disabled", false);
        m.put("Customs", list);
        m.put("PaymentId", u.payment.id);
        if (u.payment.expires != null) {
            long minutes = Math.max(0, Duration.between(Instant.now(), u.payment.expires).toMinutes());
            m.put("Expiration", (minutes / 60) + "-" + (minutes % 60));
        }
        return ok(m);
    }

    /**
     * Enables a tariff of the driver's city. A timed tariff is paid from the balance now; a
     * per-order one (ExpireHours 0) needs its price on the balance and is charged per order.
     */
    private Reply enableTariff(Req r) {
        User u = r.user;
        Data.Tariff t = r.num("Id") == null ? null : data.tariff(r.num("Id"), u.cityId);
        if (t == null) return ok(map("ErrorText", "Tariff not found"));
        if (u.balance < t.Price) return ok(map("ErrorText", "Few Money", "MinSumm", t.Price, "Balance", u.balance));
        Payment p = new Payment();
        p.tariff = t;
        if (t.ExpireHours > 0) {
            u.balance -= t.Price;
            p.expires = Instant.now().plus(Duration.ofHours(t.ExpireHours));
        }
        u.payment = p;
        return ok(map("PaymentId", p.id, "MinSumm", t.Price, "Balance", u.balance));
    }

    /** A top-up of 100 to 10000: its link is the stand-in's payment page, which stays unpaid. */
    private Reply pbLink(Req r) {
        int summ = r.qInt("summ", 0);
        if (summ < 100 || summ > 10000) return json(400, map("Error", "The amount must be from 100 to 10000"));
        TopUp t = new TopUp();
        t.user = r.user;
        t.summ = summ;
        t.lang = lang(r.q("lang"));
        topUps.put(t.id, t);
        return ok(map("Link", url() + "pay/" + t.id));
    }

    /** Checks common to taking an order and offering a price: an error text, or null. */
    private String orderError(Req r, Order o) {
        if (o == null) return "Custom not found";
        if (o.accepted != null || o.closedBy != null) return "Custom is already taken";
        if (r.user.car() == null) return "Car not selected";
        String payment = paymentError(r.user);
        if (payment != null) return payment;
        if (fewMoney(r.user)) return "Few Money";
        return null;
    }

    private Offer ownOffer(Order o, User driver) {
        for (Offer f : offersOf(o))
            if (f.driver == driver && f.pending()) return f;
        Offer f = new Offer();
        f.order = o;
        f.driver = driver;
        offers.put(f.id, f);
        return f;
    }

    private static void carOnOffer(Offer f) {
        Car c = f.driver.car();
        f.color = c.color;
        f.mark = c.mark;
        f.gosNumber = c.gosNumber;
    }

    /** The driver takes the order at the client's price. */
    private Reply acceptOrder(Req r) {
        if (blank(r.str("Id"))) return ok(map("Error", "POST data is null"));
        Order o = orders.get(r.str("Id"));
        String error = orderError(r, o);
        if (error != null) return ok(map("Error", error));
        Offer f = ownOffer(o, r.user);
        f.price = o.price;
        f.created = Instant.now();
        carOnOffer(f);
        boolean charged = take(o, f);
        push(o.client, "custom accepted", f.color + "!:-" + f.mark + "!:-" + f.gosNumber);
        return ok(map("CustomId", o.id, "BalanceChanged", charged, "Balance", r.user.balance));
    }

    /** A counter-offer, at most OfferRaiseLimit over the order's price ("Limit" names the most). */
    private Reply newOffer(Req r) {
        Integer price = r.num("Price");
        if (blank(r.str("Id")) || price == null || price <= 0) return ok(map("Error", "POST data is null"));
        Order o = orders.get(r.str("Id"));
        String error = orderError(r, o);
        if (error != null) return ok(map("Error", error));
        int limit = o.price + data.OfferRaiseLimit;
        if (price > limit) return ok(map("Error", "Limit", "Limit", limit));
        Offer f = ownOffer(o, r.user);
        f.price = price;
        f.created = Instant.now();
        carOnOffer(f);
        push(o.client, "offer", f.color + " " + f.mark + ", " + price);
        return ok(map("OfferId", f.id));
    }

    /** "Accepted", "Rejected", "Waiting", or "not found" (unknown, withdrawn or cancelled). */
    private Reply offerStatus(Req r) {
        Offer f = offers.get(r.q("offerId"));
        if (f == null || f.driver != r.user || f.withdrawn || f.cancelled
                || (r.q("customId") != null && !r.q("customId").equals(f.order.id)))
            return ok("not found");
        return ok(f.accepted ? "Accepted" : f.rejected ? "Rejected" : "Waiting");
    }

    /**
     * The driver cancels: the order they have is closed as cancelled by the driver; a waiting
     * offer of theirs is withdrawn.
     */
    private Reply cancelOffer(Req r) {
        Order o = orders.get(r.str("Id"));
        if (o == null) return json(404, false);
        if (o.accepted != null && o.accepted.driver == r.user && o.closedBy == null) {
            o.closedBy = "driver";
            o.closedAt = Instant.now();
            o.accepted.cancelled = true;
            push(o.client, "cancelled by driver", o.fromStreet.replace(',', ' ') + "," + o.id);
            return ok(true);
        }
        for (Offer f : offersOf(o)) {
            if (f.driver == r.user && f.pending()) {
                f.withdrawn = true;
                push(o.client, "update page", o.id);
                return ok(true);
            }
        }
        return ok(false);
    }

    /** The order the driver has, with the client's name and phone; null once it is no longer theirs. */
    private Reply acceptedCustom(Req r) {
        Order o = orders.get(r.q("customId"));
        if (o == null || o.accepted == null || o.accepted.driver != r.user || o.closedBy != null) return ok(null);
        return ok(custom(o, r.user, true));
    }

    private Reply arrived(Req r) {
        Order o = orders.get(r.str("Id"));
        if (o == null || o.accepted == null || o.accepted.driver != r.user || o.closedBy != null) return ok(false);
        o.accepted.arrivedAt = Instant.now();
        push(o.client, "custom arrived", o.id);
        return ok(true);
    }

    // ---------------------------------------------------------------- intercity and truck boards

    private String cityName(int id, String lang) {
        Data.City c = data.city(id);
        return c == null ? null : c.name(lang);
    }

    private List<Post> board(boolean truck, int fromCityId) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values())
            if (p.truck == truck && (fromCityId == 0 || p.fromCityId == fromCityId)) list.add(p);
        Collections.reverse(list);
        return list;
    }

    /** IntercityModel: drivers' or passengers' posts from FromCityId, 20 a page, and the caller's bell. */
    private Reply intercity(Req r, boolean drivers) {
        String lang = lang(r.q("Lang"));
        int page = Math.max(1, r.qInt("Page", 1));
        List<Post> list = new ArrayList<>();
        for (Post p : board(false, r.qInt("FromCityId", 0)))
            if (p.driver == drivers) list.add(p);
        List<Map<String, Object>> customs = new ArrayList<>();
        for (Post p : slice(list, page, BOARD_PAGE))
            customs.add(map("Id", p.id, "PhoneNumber", p.owner.plus7(),
                    "FromCityId", p.fromCityId, "FromCityName", cityName(p.fromCityId, lang), "FromAddress", p.fromAddress,
                    "ToCityId", p.toCityId, "ToCityName", cityName(p.toCityId, lang), "ToAddress", p.toAddress,
                    "PeoplesCount", p.seats, "Price", p.price, "Comment", p.comment, "DateString", date(p.created, lang),
                    "isDriver", p.driver, "DriverId", p.driver ? p.owner.driverId : null,
                    "CarMark", p.carMark, "CarColor", p.carColor, "isMyPost", p.owner == r.user));
        return ok(map("Page", page, "Customs", customs, "PushStatus", r.user.intercityPush));
    }

    /** Truck posts from FromCityId; another's post carries the all-zero id, the caller's its own. */
    private Reply trucks(Req r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Post p : board(true, r.qInt("FromCityId", 0)))
            list.add(map("Id", p.owner == r.user ? p.id : ZERO_ID, "PhoneNumber", p.owner.plus7(),
                    "FromCityId", p.fromCityId, "FromCityName", cityName(p.fromCityId, "ru"), "FromAddress", p.fromAddress,
                    "ToAddress", p.toAddress, "Price", p.price, "Comment", p.comment, "DateString", shortDate(p.created),
                    "isDriver", p.driver, "DriverId", p.driver ? p.owner.driverId : null,
                    "CarMark", p.carMark, "CarColor", p.carColor));
        return ok(list);
    }

    /** Answers the new post's id, or "please, delete old customs" past MaxPostsPerUser posts. */
    private Reply createPost(Req r, boolean truck) {
        Integer from = r.num("FromCityId"), to = r.num("ToCityId"), price = r.num("Price"), seats = r.num("PeoplesCount");
        if (from == null || data.city(from) == null) return json(400, "City not found");
        if (!truck && (to == null || data.city(to) == null)) return json(400, "City not found");
        if (truck && blank(r.str("ToAddress"))) return json(400, "The destination is required");
        if (price == null || price <= 0) return json(400, "The price is required");
        if (!truck && (seats == null || seats <= 0)) return json(400, "The number of seats is required");
        int own = 0;
        for (Post p : posts.values())
            if (p.truck == truck && p.owner == r.user) own++;
        if (own >= data.MaxPostsPerUser) return ok("please, delete old customs");
        Post p = new Post();
        p.owner = r.user;
        p.truck = truck;
        p.driver = !blank(r.str("DriverId")) && r.user.driverId != null;
        p.fromCityId = from;
        p.toCityId = truck ? 0 : to;
        p.fromAddress = blank(r.str("FromAddress")) ? null : r.str("FromAddress").trim();
        p.toAddress = blank(r.str("ToAddress")) ? null : r.str("ToAddress").trim();
        p.seats = truck ? 0 : seats;
        p.price = price;
        p.comment = r.str("Comment");
        Car car = p.driver ? r.user.car() : null;
        if (car != null) {
            p.carMark = car.mark;
            p.carColor = car.color;
        }
        posts.put(p.id, p);
        String where = truck ? cityName(from, "ru") + " - " + p.toAddress : cityName(from, "ru") + " - " + cityName(to, "ru");
        for (User u : users.values())
            if (u != r.user && u.cityId == from && (truck ? u.truckPush : u.intercityPush))
                push(u, truck ? "truck custom" : "intercity custom", where);
        return ok(p.id);
    }

    private Reply deletePost(Req r, boolean truck) {
        Post p = posts.get(r.str("Id"));
        if (p == null || p.truck != truck) return json(404, false);
        if (p.owner != r.user) return json(403, false);
        posts.remove(p.id);
        return ok(true);
    }

    // ---------------------------------------------------------------- places and history

    /** Categories with the count of their places in the caller's city (all cities while it is unknown). */
    private Reply categories(Req r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Data.Category c : data.Categories) {
            int count = 0;
            for (Data.Place p : data.Places)
                if (p.CategoryId == c.Id && (r.user.cityId == 0 || p.CityId == r.user.cityId)) count++;
            list.add(map("Id", c.Id, "NameKz", c.NameKz, "NameRu", c.NameRu, "NameEn", c.NameEn,
                    "Count", count, "Link", c.Link, "isMap", c.isMap));
        }
        return ok(list);
    }

    private Reply orgs(Req r) {
        int cat = r.qInt("CatId", 0);
        List<Data.Place> list = new ArrayList<>();
        for (Data.Place p : data.Places)
            if (p.CategoryId == cat && (r.user.cityId == 0 || p.CityId == r.user.cityId)) list.add(p);
        return ok(list);
    }

    /**
     * The client's orders, or the orders of the driver's accepted and rejected offers, newest
     * first, 20 a page. ClosedBy is "client" or "driver" for a cancelled order; Rejected marks a
     * driver's rejected offer; the other party's name, phone (and car) come with it.
     */
    private Reply history(Req r, boolean driver) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (driver) {
            for (Offer f : offers.values()) {
                if (f.driver != r.user || !(f.accepted || f.rejected)) continue;
                Map<String, Object> m = historyOf(f.order);
                m.put("Price", f.price);
                m.put("UserName", f.order.client.name);
                m.put("PhoneNumber", f.accepted ? f.order.client.plus7() : null);
                m.put("Rejected", f.rejected);
                m.put("ClosedBy", f.accepted ? f.order.closedBy : null);
                m.put("ClosedDate", f.accepted && f.order.closedAt != null ? shortDate(f.order.closedAt) : null);
                list.add(m);
            }
        } else {
            for (Order o : orders.values()) {
                if (o.client != r.user) continue;
                Map<String, Object> m = historyOf(o);
                Offer f = o.accepted;
                if (f != null) {
                    m.put("DriverName", f.driver.name);
                    m.put("PhoneNumber", f.driver.plus7());
                    m.put("Mark", f.mark);
                    m.put("Color", f.color);
                    m.put("GosNumber", f.gosNumber);
                }
                m.put("Rejected", false);
                m.put("ClosedBy", o.closedBy);
                m.put("ClosedDate", o.closedAt == null ? null : shortDate(o.closedAt));
                list.add(m);
            }
        }
        Collections.reverse(list);
        return ok(slice(list, Math.max(1, r.qInt("page", 1)), HISTORY_PAGE));
    }

    private Map<String, Object> historyOf(Order o) {
        return map("TypeCustom", "incity", "FromStreet", o.fromStreet, "DoorNumber", o.door, "ToStreet", o.toStreet,
                "ToCityName", cityName(o.toCityId, "ru"), "Comment", o.comment, "Price", o.price,
                "DateKz", date(o.created, "kk"), "DateRu", date(o.created, "ru"), "DateEn", date(o.created, "en"));
    }

    // ---------------------------------------------------------------- pages

    private Reply startMap(Req r) {
        Data.City c = data.city(toInt(r.rest) == null ? 0 : toInt(r.rest));
        if (c == null) return html(404, Pages.info("news", lang(r.q("lang")), List.of("City not found")));
        return html(200, Pages.map(false, c.name(lang(r.q("lang"))), lang(r.q("lang"))));
    }

    private Reply driverMap(Req r) {
        Data.City c = data.city(r.qInt("cityId", 0));
        String lang = lang(r.q("lang"));
        return html(200, Pages.map(true, c == null ? "" : c.name(lang), lang));
    }

    private Reply infoPage(String kind, String langPart, Req r) {
        String lang = lang(langPart);
        List<String> lines = new ArrayList<>();
        switch (kind) {
            case "payInfo":
                Data.City c = data.city(r.qInt("CityId", 0));
                lines.add(Pages.t(lang, "Тариф балансыңыздан төленеді.", "Тариф оплачивается с баланса.", "A tariff is paid from your balance."));
                for (Data.Tariff t : data.tariffs(c == null ? 0 : c.Id))
                    lines.add(Pages.t(lang, t.NameKz, t.NameRu, t.NameEn) + ": " + t.Price);
                break;
            case "driverInfo":
                lines.add(Pages.t(lang, "Тарифті қосып, тапсырысты қабылдаңыз.", "Подключите тариф и принимайте заказы.", "Enable a tariff and take orders."));
                break;
            case "userInfo":
                lines.add(Pages.t(lang, "Бағаңызды ұсынып, такси шақырыңыз.", "Предложите свою цену и вызовите такси.", "Offer your price and call a taxi."));
                break;
            case "news":
                lines.add(Pages.t(lang, "Жаңалықтар әзірге жоқ.", "Новостей пока нет.", "No news yet."));
                break;
            default:
                lines.add(Pages.t(lang, "Қызметті пайдалану арқылы сіз шарттармен келісесіз.",
                        "Пользуясь сервисом, вы соглашаетесь с условиями.", "By using the service you accept its terms."));
        }
        return html(200, Pages.info(kind, lang, lines));
    }

    private Reply payPage(Req r) {
        TopUp t = topUps.get(r.rest);
        if (t == null) return html(404, Pages.info("payInfo", "ru", List.of("Payment not found")));
        return html(200, Pages.payment(t.summ, t.lang));
    }
}
