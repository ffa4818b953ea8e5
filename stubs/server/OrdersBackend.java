/*
 * Stand-in for the backend's orders and feedback:
 *  - POST /partners/orders (b2b.metroapp.example): the orders of a signed-in user (uid and
 *    sign = UPPER(md5(uid + openid)), checked against identity.properties) and of a phone.
 *    Reply {"errno":0,"errmsg":"","orders":[...]}, newest first; errno 1001 for a bad sign.
 *  - POST /partners/guzhangxian/claim (b2b.metro-partner.example): multipart claim of one cover of
 *    a delay-insurance order (uid, openId = the sign, orderno, orderidx, lineid, lineName, stationid,
 *    stationName, bankno, three JPEG files picStation, picIdPerson, picIdCard). Checks each in turn;
 *    records the claim with addClaim. Reply {"errno":0,"errmsg":...}, or a non-zero errno and errmsg.
 *  - POST /businesssvcs/suggestion (service.metroapp.example): advice, contact, cityId, version.
 *    Each one is recorded as a JSON line in gen/suggestions.txt. Reply {"status":"OK"}, or
 *    {"status":"ERROR","message":...} for an empty advice.
 * The orders live in memory, in the order store below, filled by the parts that sell and claim:
 * addOrder (a booking, a delay cover) and addClaim (a claim of one of an order's covers); at start
 * it holds the delay-insurance orders of data/orders.txt.
 * JDK only; registered by StubServer.main.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrdersBackend {

    static final File IDENTITY = new File("identity.properties");
    static final File SUGGESTIONS = new File("gen/suggestions.txt");
    static final File DATA = new File("data/orders.txt");
    static final DateTimeFormatter ACTIVE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter ORDER_DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static final List<Map<String, Object>> orders = new ArrayList<>();
    private static int sequence;

    public static void register() throws Exception {
        load();
        StubServer.route("POST", "/partners/orders", OrdersBackend::orders);
        StubServer.route("POST", "/partners/guzhangxian/claim", OrdersBackend::claim);
        StubServer.route("POST", "/businesssvcs/suggestion", OrdersBackend::suggestion);
    }

    // ---------------------------------------------------------------- the order store

    /**
     * Records an order of this type ("HotelOrder", "GuZhangXianOrder") for a user and/or a phone
     * (either may be null) and returns a copy of it: the fields given plus orderType, order_no
     * (new) and activetime (now, yyyy-MM-dd'T'HH:mm:ss). The app reads these keys:
     *  - every order: orderType, order_no, activetime; title and status when given;
     *  - GuZhangXianOrder: cityId (int), cityName, count (the number of covers, each claimable
     *    once as orderidx 1..count); claims, kept by addClaim;
     *  - HotelOrder: startStamp, endStamp (yyyy-MM-dd), amountBeforeTax.
     */
    public static synchronized Map<String, Object> addOrder(String orderType, String uid, String phone, Map<String, Object> fields) {
        LocalDateTime now = LocalDateTime.now();
        Map<String, Object> order = new LinkedHashMap<>(fields);
        order.put("orderType", orderType);
        order.put("order_no", now.format(ORDER_DAY) + String.format("%06d", ++sequence));
        order.put("activetime", now.format(ACTIVE_TIME));
        if ("GuZhangXianOrder".equals(orderType) && !order.containsKey("claims")) {
            order.put("claims", new ArrayList<Map<String, Object>>());
        }
        order.put("uid", uid);
        order.put("phone", phone);
        orders.add(order);
        return new LinkedHashMap<>(order);
    }

    /** A copy of the order with this number, or null. */
    public static synchronized Map<String, Object> findOrder(String orderNo) {
        Map<String, Object> order = find(orderNo);
        return order == null ? null : new LinkedHashMap<>(order);
    }

    /**
     * Records a claim of cover orderidx of the order (the fields given, e.g. lineName, stationName,
     * status, plus orderidx); false when there is no such order or the cover is out of range or
     * already claimed.
     */
    @SuppressWarnings("unchecked")
    public static synchronized boolean addClaim(String orderNo, int orderidx, Map<String, Object> fields) {
        Map<String, Object> order = find(orderNo);
        if (order == null || !(order.get("claims") instanceof List)) return false;
        int count = order.get("count") instanceof Number ? ((Number) order.get("count")).intValue() : 0;
        List<Map<String, Object>> claims = (List<Map<String, Object>>) order.get("claims");
        if (orderidx < 1 || orderidx > count) return false;
        for (Map<String, Object> c : claims) {
            if (Integer.valueOf(orderidx).equals(c.get("orderidx"))) return false;
        }
        Map<String, Object> claim = new LinkedHashMap<>(fields);
        claim.put("orderidx", orderidx);
        claims.add(claim);
        return true;
    }

    private static Map<String, Object> find(String orderNo) {
        for (Map<String, Object> order : orders) {
            if (order.get("order_no").equals(orderNo)) return order;
        }
        return null;
    }

    /** Adds the orders and claims of data/orders.txt (format in README.md, "Orders data"). */
    static synchronized void load() throws Exception {
        for (String line : Files.readAllLines(DATA.toPath(), StandardCharsets.UTF_8)) {
            String[] t = line.trim().split("\\s+", 7);
            if (t[0].equals("guzhangxian")) {
                Map<String, Object> order = new LinkedHashMap<>();
                order.put("title", t[6]);
                order.put("cityId", Integer.parseInt(t[3]));
                order.put("cityName", CityBackend.city(Integer.parseInt(t[3])).name);
                order.put("count", Integer.parseInt(t[4]));
                order.put("claims", new ArrayList<Map<String, Object>>());
                order.put("orderType", "GuZhangXianOrder");
                order.put("order_no", t[1]);
                order.put("activetime", t[5]);
                order.put("uid", t[2]);
                order.put("phone", null);
                orders.add(order);
            } else if (t[0].equals("claim")) {
                Map<String, Object> claim = new LinkedHashMap<>();
                claim.put("lineName", t[3]);
                claim.put("stationName", t[4]);
                claim.put("status", t[5]);
                addClaim(t[1], Integer.parseInt(t[2]), claim);
            }
        }
    }

    /** The orders of the user (when not null) and of the phone (when not empty), newest first. */
    static synchronized List<Map<String, Object>> ordersOf(String uid, String phone) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Map<String, Object> order = orders.get(i);
            if ((uid != null && uid.equals(order.get("uid"))) || (phone != null && !phone.isEmpty() && phone.equals(order.get("phone")))) {
                found.add(order);
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- the endpoints

    static StubServer.Reply orders(StubServer.Request r) throws Exception {
        String uid = r.param("uid");
        if (uid != null && !uid.isEmpty()) {
            Properties identity = identity();
            String openid = uid.equals(identity.getProperty("uid")) ? identity.getProperty("openid") : null;
            if (openid == null || !md5(uid + openid).equalsIgnoreCase(String.valueOf(r.param("sign")))) {
                return StubServer.Reply.json("{\"errno\":1001,\"errmsg\":\"签名错误\"}");
            }
        } else {
            uid = null;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> order : ordersOf(uid, r.param("phone"))) {
            Map<String, Object> copy = new LinkedHashMap<>(order);
            copy.remove("uid");
            copy.remove("phone");
            list.add(copy);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errno", 0);
        reply.put("errmsg", "");
        reply.put("orders", list);
        return StubServer.Reply.json(json(reply));
    }

    @SuppressWarnings("unchecked")
    static StubServer.Reply claim(StubServer.Request r) throws Exception {
        Map<String, String> f = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        multipart(r, f, files);
        Properties identity = identity();
        String uid = f.get("uid");
        if (uid == null || !uid.equals(identity.getProperty("uid")) || !md5(uid + identity.getProperty("openid")).equalsIgnoreCase(String.valueOf(f.get("openId")))) {
            return error(1001, "签名错误");
        }
        Map<String, Object> order = findOrder(String.valueOf(f.get("orderno")));
        if (order == null || !"GuZhangXianOrder".equals(order.get("orderType")) || !uid.equals(order.get("uid"))) {
            return error(2001, "没有找到该订单");
        }
        int idx = f.get("orderidx") != null && f.get("orderidx").matches("\\d{1,4}") ? Integer.parseInt(f.get("orderidx")) : 0;
        if (idx < 1 || idx > ((Number) order.get("count")).intValue()) {
            return error(2002, "该订单没有第" + idx + "份保障");
        }
        for (Map<String, Object> c : (List<Map<String, Object>>) order.get("claims")) {
            if (Integer.valueOf(idx).equals(c.get("orderidx"))) return error(2003, "该份保障已申请过理赔");
        }
        for (String name : new String[]{"picStation", "picIdPerson", "picIdCard"}) {
            byte[] b = files.get(name);
            if (b == null || b.length < 4 || b[0] != (byte) 0xFF || b[1] != (byte) 0xD8 || b[b.length - 2] != (byte) 0xFF || b[b.length - 1] != (byte) 0xD9) {
                return error(2004, "请上传三张照片");
            }
        }
        boolean found = false;
        for (CityBackend.Ln l : CityBackend.city((Integer) order.get("cityId")).lines) {
            if (String.valueOf(l.id).equals(f.get("lineid")) && l.name.equals(f.get("lineName"))) {
                for (CityBackend.Stn s : l.stops) {
                    found |= String.valueOf(s.id).equals(f.get("stationid")) && s.name.equals(f.get("stationName"));
                }
            }
        }
        if (!found) {
            return error(2005, "线路或车站不在" + order.get("cityName"));
        }
        String bankno = String.valueOf(f.get("bankno"));
        if (!bankno.matches("\\d{12,19}")) {
            return error(2006, "银行卡号不正确");
        }
        Map<String, Object> claim = new LinkedHashMap<>();
        claim.put("lineName", f.get("lineName"));
        claim.put("stationName", f.get("stationName"));
        claim.put("bankno", "**** " + bankno.substring(bankno.length() - 4));
        claim.put("status", "审核中");
        claim.put("time", LocalDateTime.now().format(ACTIVE_TIME));
        if (!addClaim(order.get("order_no").toString(), idx, claim)) {
            return error(2003, "该份保障已申请过理赔");
        }
        return StubServer.Reply.json("{\"errno\":0,\"errmsg\":\"理赔申请已提交\"}");
    }

    static StubServer.Reply error(int errno, String errmsg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errno", errno);
        reply.put("errmsg", errmsg);
        return StubServer.Reply.json(json(reply));
    }

    /** Splits a multipart/form-data body into its text fields (UTF-8) and its files. */
    static void multipart(StubServer.Request r, Map<String, String> fields, Map<String, byte[]> files) {
        String type = String.valueOf(r.headers.get("content-type"));
        int at = type.indexOf("boundary=");
        if (at < 0) return;
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[r.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(r.body, 0, body, 2, r.body.length);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int end = indexOf(body, delimiter, partStart);
            if (end < 0) break;
            String part = new String(body, partStart, end - partStart, StandardCharsets.ISO_8859_1);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String head = part.substring(0, split);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                byte[] value = Arrays.copyOfRange(body, partStart + split + 4, end);
                if (name.find()) {
                    if (head.contains("filename=")) files.put(name.group(1), value);
                    else fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
            start = end;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static StubServer.Reply suggestion(StubServer.Request r) throws Exception {
        String advice = r.param("advice");
        if (advice == null || advice.trim().isEmpty()) {
            return StubServer.Reply.json("{\"status\":\"ERROR\",\"message\":\"意见内容为空\"}");
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("time", LocalDateTime.now().format(ACTIVE_TIME));
        record.put("advice", advice);
        record.put("contact", r.param("contact"));
        record.put("cityId", r.param("cityId"));
        record.put("version", r.param("version"));
        synchronized (OrdersBackend.class) {
            SUGGESTIONS.getParentFile().mkdirs();
            Files.write(SUGGESTIONS.toPath(), (json(record) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return StubServer.Reply.json("{\"status\":\"OK\"}");
    }

    // ---------------------------------------------------------------- helpers

    static Properties identity() throws Exception {
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(IDENTITY), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d)).toUpperCase(Locale.ROOT);
    }

    /** JSON text of maps, collections, strings, numbers, booleans and null. */
    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (Collection<?>) v) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(o));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(v).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
