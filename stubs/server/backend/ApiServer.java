/*
 * A stand-in for the location-sharing app's backend. It keeps everything in memory and answers
 * the same paths and form parameters that com.yb.loc.session.ApiClient sends, so Robolectric tests
 * and the start class can run the app against a real HTTP server on the loopback address.
 * It also stands in for the SMS service (codes are printed on stdout), WeChat sign-in and billing:
 * an order only becomes paid through markPaid.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {

    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    // Settings of the stand-in services.
    private static final String WX_APP_ID = "wx0000000000000000";
    private static final String WX_PARTNER_ID = "1900000000";
    private static final String MINI_PROGRAM_USER = "gh_0000000000ab";
    private static final String KEFU_EMAIL = "service@example.com";
    private static final String KEFU_QQ = "800000000";

    private static class User {
        String uid;
        String phone = "";
        String cid = "";
        boolean located;
        double lat, lng;
        String address = "";
        int battery;
        long locTime;
    }

    private static class Point {
        double lat, lng;
        long time;
    }

    /** A follow request: from asks to see the position of to; status 0 pending, 1 accepted. */
    private static class Follow {
        int id, status;
        String from, to;
    }

    private static class Reminder {
        int id, arrive, leave;
        String phone, name, address;
        double lat, lng;
    }

    private static class Order {
        String id, uid, tt, mm;
        boolean paid;
        long paidAt;
    }

    private final HttpServer server;
    // Daemon workers, so a test that forgets stop() does not keep the JVM alive.
    private final ExecutorService executor = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "api-server");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();

    // State; every access holds the lock of this object.
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, String> wechatUsers = new LinkedHashMap<>();
    private final List<Follow> follows = new ArrayList<>();
    private final Map<String, List<Point>> tracks = new LinkedHashMap<>();
    private final Map<String, List<Reminder>> reminders = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> log = new LinkedHashMap<>();
    private int nextUid = 1001;
    private int nextFollowId = 1;
    private int nextReminderId = 1;
    private int nextOrderId = 1;
    private String payType = "app";

    public ApiServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        InetAddress address = server.getAddress().getAddress();
        String host = address.getHostAddress();
        if (address instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + port();
    }

    /** The last SMS code made for that phone, or null. */
    public synchronized String code(String phone) {
        return codes.get(phone);
    }

    public synchronized void setPayType(String type) {
        payType = type;
    }

    /** Marks every order of that user paid; the only way an order gets paid. */
    public synchronized void markPaid(String uid) {
        long now = System.currentTimeMillis();
        for (Order order : orders) {
            if (order.uid.equals(uid) && !order.paid) {
                order.paid = true;
                order.paidAt = now;
            }
        }
    }

    /** Every request received on that path, in order, as its parameters (and User-Agent). */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> params : log.getOrDefault(path, Collections.emptyList())) {
            copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(params)));
        }
        return copy;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (agent != null) {
                params.put("User-Agent", agent);
            }
            synchronized (this) {
                log.computeIfAbsent(path, k -> new ArrayList<>()).add(params);
            }
            route(exchange, path, params);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> p) throws IOException {
        if (path.startsWith("/poster/") && path.endsWith(".png")) {
            byte[] png = poster(path.substring("/poster/".length(), path.length() - ".png".length()));
            if (png == null) {
                notFound(exchange);
            } else {
                send(exchange, 200, "image/png", png);
            }
            return;
        }
        String page = page(path, p);
        if (page != null) {
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> answer;
        synchronized (this) {
            answer = answer(path, p);
        }
        if (answer == null) {
            notFound(exchange);
        } else {
            send(exchange, 200, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON answer of an API path, or null when there is no such path. */
    private Map<String, Object> answer(String path, Map<String, String> p) {
        User user = users.get(text(p, "uid"));
        Map<String, Object> unknown = refuse("用户不存在");
        switch (path) {
            case "/yb/send_code/": return sendCode(p);
            case "/yb/check_code/": return checkCode(p);
            case "/yb.php": return "appcheck".equals(p.get("m")) ? wechatCheck(p) : null;
            case "/yb/get_kefu/": return obj("r", 0, "list", obj("email", KEFU_EMAIL, "qq", KEFU_QQ));
            case "/yb/getui_cid/": return user == null ? unknown : pushCid(user, p);
            case "/yb/loc/": return user == null ? unknown : location(user, p);
            case "/yb/loclst/": return user == null ? unknown : locationList(user, p);
            case "/yb/attent/": return user == null ? unknown : follow(user, p);
            case "/yb/attlst/": return user == null ? unknown : followList(user);
            case "/yb/acclst/": return user == null ? unknown : pendingRequest(user);
            case "/yb/accatt/": return user == null ? unknown : answerRequest(user, p);
            case "/yb/mine/": return user == null ? unknown : mine(user);
            case "/yb/appPay/": return user == null ? unknown : pay(user, p, true);
            case "/yb/xcxPay/": return user == null ? unknown : pay(user, p, false);
            case "/yb/share/": return user == null ? unknown : share(user);
            case "/yb/appoint/": return user == null ? unknown : appoint(user, p);
            case "/yb/aplst/": return user == null ? unknown : reminderList(user);
            default: return null;
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---- endpoints ----

    private Map<String, Object> sendCode(Map<String, String> p) {
        String phone = text(p, "phone");
        if (phone.isEmpty()) {
            return refuse("请输入手机号");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return obj("r", 0);
    }

    private Map<String, Object> checkCode(Map<String, String> p) {
        String phone = text(p, "phone");
        String code = text(p, "code");
        if (phone.isEmpty()) {
            return refuse("请输入手机号");
        }
        if (code.isEmpty() || !code.equals(codes.get(phone))) {
            return refuse("验证码错误");
        }
        User user = userByPhone(phone);
        if (user == null) {
            user = newUser();
            user.phone = phone;
        }
        return obj("r", 0, "uid", user.uid, "phone", user.phone);
    }

    /**
     * Any non-empty code is accepted without asking WeChat, and sending the same code again gives
     * back the same uid, whereas a real WeChat authorization code is checked with WeChat and can
     * be used only once.
     */
    private Map<String, Object> wechatCheck(Map<String, String> p) {
        String code = text(p, "code");
        if (code.isEmpty()) {
            return refuse("微信授权失败");
        }
        String uid = text(p, "uid");
        if (!uid.isEmpty()) {
            if (users.containsKey(uid)) {
                wechatUsers.put(code, uid);
            }
            return obj("r", 0, "ctype", "bind", "uid", uid);
        }
        String known = wechatUsers.get(code);
        if (known == null) {
            known = newUser().uid;
            wechatUsers.put(code, known);
        }
        return obj("r", 0, "ctype", "login", "uid", known);
    }

    private Map<String, Object> pushCid(User user, Map<String, String> p) {
        user.cid = text(p, "cid");
        return obj("r", 0);
    }

    private Map<String, Object> location(User user, Map<String, String> p) {
        Point point = new Point();
        try {
            point.lat = Double.parseDouble(text(p, "lat"));
            point.lng = Double.parseDouble(text(p, "lng"));
        } catch (NumberFormatException e) {
            return refuse("位置信息无效");
        }
        point.time = System.currentTimeMillis();
        tracks.computeIfAbsent(user.uid, k -> new ArrayList<>()).add(point);
        user.located = true;
        user.lat = point.lat;
        user.lng = point.lng;
        user.address = text(p, "address");
        user.battery = toInt(text(p, "battery"), 0);
        user.locTime = point.time;
        return obj("r", 0);
    }

    private Map<String, Object> locationList(User user, Map<String, String> p) {
        String whose = user.uid;
        String auid = text(p, "auid");
        if (!auid.isEmpty() && !auid.equals(user.uid)) {
            Follow follow = followOf(user.uid, auid);
            if (follow == null || follow.status != 1) {
                return refuse("您还未关注该用户或对方尚未同意");
            }
            whose = auid;
        }
        long from = Long.MIN_VALUE;
        long to = Long.MAX_VALUE;
        try {
            if (!text(p, "start_time").isEmpty()) {
                from = minuteStart(text(p, "start_time"));
            }
            if (!text(p, "end_time").isEmpty()) {
                to = minuteStart(text(p, "end_time")) + 60_000 - 1;
            }
        } catch (DateTimeParseException e) {
            return refuse("时间格式错误");
        }
        List<Object> result = new ArrayList<>();
        for (Point point : tracks.getOrDefault(whose, Collections.emptyList())) {
            if (point.time >= from && point.time <= to) {
                result.add(obj("lat", num(point.lat), "lng", num(point.lng)));
            }
        }
        return obj("r", 0, "result", result);
    }

    private Map<String, Object> follow(User user, Map<String, String> p) {
        String phone = text(p, "phone");
        if (phone.isEmpty()) {
            return refuse("请输入对方手机号");
        }
        User other = userByPhone(phone);
        if (other == null) {
            return refuse("该手机号尚未注册");
        }
        if (other == user) {
            return refuse("不能关注自己");
        }
        Follow existing = followOf(user.uid, other.uid);
        if (existing != null) {
            return refuse(existing.status == 1 ? "您已关注该用户" : "已发送过关注请求，请等待对方同意");
        }
        Follow follow = new Follow();
        follow.id = nextFollowId++;
        follow.from = user.uid;
        follow.to = other.uid;
        follows.add(follow);
        return obj("r", 0, "errmsg", "已发送关注请求，等待对方同意");
    }

    private Map<String, Object> followList(User user) {
        List<Object> result = new ArrayList<>();
        for (Follow follow : follows) {
            if (!follow.from.equals(user.uid)) {
                continue;
            }
            User other = users.get(follow.to);
            if (follow.status != 1) {
                result.add(obj("phone", other.phone, "status", 0, "auid", "", "battery", "", "lat", "", "lng", "",
                        "locaddr", "", "loctime", "", "distance", ""));
            } else if (!other.located) {
                result.add(obj("phone", other.phone, "status", 1, "auid", Integer.parseInt(other.uid), "battery", 0,
                        "lat", 0, "lng", 0, "locaddr", "", "loctime", "", "distance", ""));
            } else {
                String distance = user.located ? distance(user.lat, user.lng, other.lat, other.lng) : "";
                result.add(obj("phone", other.phone, "status", 1, "auid", Integer.parseInt(other.uid),
                        "battery", other.battery, "lat", dec(other.lat), "lng", dec(other.lng),
                        "locaddr", other.address, "loctime", format(other.locTime, SECOND), "distance", distance));
            }
        }
        return obj("r", 0, "result", result);
    }

    private Map<String, Object> pendingRequest(User user) {
        for (Follow follow : follows) {
            if (follow.to.equals(user.uid) && follow.status == 0) {
                User asker = users.get(follow.from);
                String who = asker.phone.isEmpty() ? "用户" + asker.uid : asker.phone;
                return obj("r", 0, "accid", follow.id, "accinfo", who + " 请求查看您的位置");
            }
        }
        return refuse("暂无关注请求");
    }

    private Map<String, Object> answerRequest(User user, Map<String, String> p) {
        int accid = toInt(text(p, "accid"), -1);
        for (Follow follow : follows) {
            if (follow.id == accid && follow.to.equals(user.uid)) {
                if ("1".equals(text(p, "status"))) {
                    follow.status = 1;
                    return obj("r", 0, "errmsg", "已同意");
                }
                follows.remove(follow);
                return obj("r", 0, "errmsg", "已拒绝");
            }
        }
        return refuse("该请求不存在");
    }

    private Map<String, Object> mine(User user) {
        long paidAt = 0;
        for (Order order : orders) {
            if (order.uid.equals(user.uid) && order.paid) {
                paidAt = Math.max(paidAt, order.paidAt);
            }
        }
        String service = paidAt == 0 ? "" : format(paidAt + 365 * DAY_MS, DAY);
        return obj("r", 0, "phone", user.phone, "pay_type", payType, "vip", paidAt == 0 ? 0 : 1, "service", service);
    }

    private Map<String, Object> pay(User user, Map<String, String> p, boolean app) {
        Order order = new Order();
        order.id = String.valueOf(100000 + nextOrderId++);
        order.uid = user.uid;
        order.tt = text(p, "tt");
        order.mm = text(p, "mm");
        orders.add(order);
        if (!app) {
            return obj("r", 0, "username", MINI_PROGRAM_USER, "path", "pages/pay/pay?order=" + order.id);
        }
        String prepayId = "wx" + order.id;
        String nonce = hex(randomBytes(16));
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The sign is an MD5 of these fields alone, without the merchant key that WeChat Pay
        // appends before hashing, so it has only the shape of a real signature and WeChat would
        // not accept it.
        String signed = "appid=" + WX_APP_ID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + WX_PARTNER_ID
                + "&prepayid=" + prepayId + "&timestamp=" + timestamp;
        return obj("r", 0, "appid", WX_APP_ID, "partnerid", WX_PARTNER_ID, "prepayid", prepayId, "noncestr", nonce,
                "timestamp", timestamp, "package", "Sign=WXPay", "sign", md5(signed).toUpperCase(Locale.ROOT));
    }

    private Map<String, Object> share(User user) {
        String who = user.phone.isEmpty() ? "用户" + user.uid : user.phone;
        String text = who + " 邀请您互相共享位置：登录后添加手机号 " + who + " 即可查看对方位置。";
        return obj("r", 0, "stext", text, "sposter", baseUrl() + "/poster/" + user.uid + ".png");
    }

    private Map<String, Object> appoint(User user, Map<String, String> p) {
        if (text(p, "phone").isEmpty() || text(p, "name").isEmpty()) {
            return refuse("请填写手机号和名称");
        }
        Reminder reminder = new Reminder();
        reminder.id = nextReminderId++;
        reminder.phone = text(p, "phone");
        reminder.name = text(p, "name");
        reminder.lat = toDouble(text(p, "lat"));
        reminder.lng = toDouble(text(p, "lng"));
        reminder.address = text(p, "address");
        reminder.arrive = "1".equals(text(p, "arrive")) ? 1 : 0;
        reminder.leave = "1".equals(text(p, "leave")) ? 1 : 0;
        reminders.computeIfAbsent(user.uid, k -> new ArrayList<>()).add(reminder);
        return obj("r", 0);
    }

    private Map<String, Object> reminderList(User user) {
        List<Object> result = new ArrayList<>();
        for (Reminder r : reminders.getOrDefault(user.uid, Collections.emptyList())) {
            result.add(obj("id", r.id, "phone", r.phone, "name", r.name, "lat", dec(r.lat), "lng", dec(r.lng),
                    "locaddr", r.address, "arrive", r.arrive, "leave", r.leave));
        }
        return obj("r", 0, "result", result);
    }

    // ---- pages and poster ----

    private static String page(String path, Map<String, String> p) {
        String title;
        String body;
        if (path.equals("/protocol/app/user.html")) {
            title = "用户协议";
            body = "使用本应用即表示您同意按本协议共享和查看位置信息。";
        } else if (path.equals("/protocol/app/privacy.html")) {
            title = "隐私政策";
            body = "您的位置信息仅向您同意的关注者展示，不会用于其他用途。";
        } else if (path.equals("/protocol/app/payment.html")) {
            title = "付费服务协议";
            body = "开通会员后可查看历史轨迹，服务期为支付之日起 365 天。";
        } else if (path.endsWith("/quiescent/index/index.html")) {
            title = "首页";
            String channel = p.getOrDefault("ch", "");
            body = "欢迎使用位置共享服务" + (channel.isEmpty() ? "。" : "（渠道：" + channel + "）。");
        } else {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head>"
                + "<body><h1>" + html(title) + "</h1><p>" + html(body) + "</p></body></html>";
    }

    /** A 64x64 PNG whose colour is derived from the uid; null for an unknown user. */
    private byte[] poster(String uid) throws IOException {
        synchronized (this) {
            if (!users.containsKey(uid)) {
                return null;
            }
        }
        int size = 64;
        int seed = uid.hashCode() * 31 + 17;
        int red = 40 + (seed & 0x7f);
        int green = 40 + ((seed >> 8) & 0x7f);
        int blue = 40 + ((seed >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean border = x < 4 || y < 4 || x >= size - 4 || y >= size - 4;
                raw.write(border ? 255 : red);
                raw.write(border ? 255 : green);
                raw.write(border ? 255 : blue);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(typeBytes);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- helpers ----

    private User newUser() {
        User user = new User();
        user.uid = String.valueOf(nextUid++);
        users.put(user.uid, user);
        return user;
    }

    private User userByPhone(String phone) {
        for (User user : users.values()) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private Follow followOf(String from, String to) {
        for (Follow follow : follows) {
            if (follow.from.equals(from) && follow.to.equals(to)) {
                return follow;
            }
        }
        return null;
    }

    /** Haversine distance as "350米" below one kilometre, else "1.2公里". */
    static String distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double meters = 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
        if (meters < 1000) {
            return Math.round(meters) + "米";
        }
        return String.format(Locale.ROOT, "%.1f公里", meters / 1000);
    }

    private static long minuteStart(String text) {
        return LocalDateTime.parse(text.trim(), MINUTE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String format(long millis, DateTimeFormatter formatter) {
        return formatter.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static String text(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value.trim();
    }

    private static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double toDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A double as a JSON number, written without exponent or trailing zeros, e.g. 39.9042 or 0. */
    private static BigDecimal dec(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros();
    }

    /** The same value as text, e.g. "39.9042". */
    private static String num(double value) {
        return dec(value).toPlainString();
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    private static Map<String, Object> refuse(String message) {
        return obj("r", -1, "errmsg", message);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Writes maps, lists, numbers and booleans as JSON; anything else as a quoted string. */
    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map || value instanceof List) {
            boolean isMap = value instanceof Map;
            Iterable<?> items = isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value;
            out.append(isMap ? '{' : '[');
            String separator = "";
            for (Object item : items) {
                out.append(separator);
                separator = ",";
                if (isMap) {
                    write(out, String.valueOf(((Map.Entry<?, ?>) item).getKey()));
                    out.append(':');
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(out, item);
            }
            out.append(isMap ? '}' : ']');
        } else if (value instanceof BigDecimal) {
            out.append(((BigDecimal) value).toPlainString());
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            out.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
