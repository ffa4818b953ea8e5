/*
 * Stand-in for the backend's hotel booking (service.booking-host.example and
 * service.booking-app.example, /businesssvcs/xiecheng/request/*), form POSTs with JSON replies:
 *  - getAmountBeforeTax (hotelCode, roomCode, startStamp, endStamp yyyy-MM-dd, quantity): the sum of
 *    the room's nightly prices in data/hotel-rooms.txt, {"status":"OK","amountBeforeTax":"536.00"};
 *  - checkAvailable (the same): {"status":"OK","available":"true"}, or "false" with a message when a
 *    night has no room of the type left (each booking takes one room a night);
 *  - getUniqueUid (phoneNumber): {"status":"OK","uniqueUid":...}, remembered for that phone;
 *  - submitOrder: checks the sign (openId = UPPER(md5(uid + openid)) of identity.properties), the
 *    uniqueUid of the phone and the availability, takes the rooms and records a "HotelOrder" through
 *    OrdersBackend.addOrder, so that the orders endpoint lists it. {"status":"OK"}, or "ERROR" with a message.
 * JDK only; registered by StubServer.main.
 */
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class HotelBackend {

    /**
     * Resolved against the working directory.
     */
    static final File ROOMS = new File("data/hotel-rooms.txt");

    /** hotelCode -> name; "hotelCode/roomCode" -> {stock, weekday price, weekend price, room type}. */
    private static final Map<String, String> hotels = new HashMap<>();
    /**
     * Filled once by register; each request reads them.
     */
    private static final Map<String, String[]> rooms = new HashMap<>();
    /** "hotelCode/roomCode/yyyy-MM-dd" -> rooms booked that night. */
    private static final Map<String, Integer> booked = new HashMap<>();
    /** uniqueUid -> phone. */
    private static final Map<String, String> uids = new HashMap<>();
    /**
     * Appended to the clock so two uids issued in the same millisecond still differ.
     */
    private static int sequence;

    /**
     * Reads the room file once at startup, so later edits need a restart. Lines split on spaces
     * into at most six fields, so a hotel's name is the one word after its code while a room's
     * type takes the rest of the line; room lines belong to the hotel line above them.
     */
    public static void register() throws Exception {
        String hotel = null;
        for (String line : Files.readAllLines(ROOMS.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(" +", 6);
            if (f[0].equals("hotel")) {
                hotel = f[1];
                hotels.put(hotel, f[2]);
            } else if (f[0].equals("room")) {
                rooms.put(hotel + "/" + f[1], new String[]{f[2], f[3], f[4], f[5]});
            }
        }
        String path = "/businesssvcs/xiecheng/request/";
        StubServer.route("POST", path + "getAmountBeforeTax", HotelBackend::amount);
        StubServer.route("POST", path + "checkAvailable", HotelBackend::available);
        StubServer.route("POST", path + "getUniqueUid", HotelBackend::uniqueUid);
        StubServer.route("POST", path + "submitOrder", HotelBackend::submit);
    }

    /**
     * Validation runs first, so amountOf only ever sees a known room, parsable dates and a
     * positive quantity.
     */
    static StubServer.Reply amount(StubServer.Request r) {
        String error = check(r);
        if (error != null) return reply("ERROR", error, null, null);
        return reply("OK", null, "amountBeforeTax", amountOf(r).toPlainString());
    }

    static synchronized StubServer.Reply available(StubServer.Request r) {
        String error = check(r);
        if (error != null) return reply("ERROR", error, null, null);
        boolean free = isFree(r);
        // When the room is full, available is "false" and the message explains why, with status
        // still OK.
        return reply("OK", free ? null : "所选日期该房型已满房，请选择其他日期或房型", "available", String.valueOf(free));
    }

    /**
     * Any eleven-digit string passes; each call issues a new uid, and earlier uids for the same
     * phone stay valid until one is used.
     */
    static synchronized StubServer.Reply uniqueUid(StubServer.Request r) {
        String phone = r.param("phoneNumber");
        if (phone == null || !phone.matches("\\d{11}")) return reply("ERROR", "手机号码不正确", null, null);
        String uid = "U" + System.currentTimeMillis() + (++sequence);
        uids.put(uid, phone);
        return reply("OK", null, "uniqueUid", uid);
    }

    /**
     * Checks run in order: sign, then the uid issued for this phone, then the stay, then
     * availability. Only when all pass are the nights booked, the uid consumed so the booking
     * can't be submitted twice, and the order recorded.
     */
    static synchronized StubServer.Reply submit(StubServer.Request r) throws Exception {
        Properties identity = OrdersBackend.identity();
        String uid = r.param("uid");
        if (uid == null || !uid.equals(identity.getProperty("uid"))
                || !OrdersBackend.md5(uid + identity.getProperty("openid")).equals(r.param("openId"))) {
            return reply("ERROR", "签名错误，请重新登录后预订", null, null);
        }
        String phone = r.param("phoneNumber");
        // A missing uniqueUid turns into the text null, which no issued uid equals.
        if (phone == null || !phone.equals(uids.get(String.valueOf(r.param("uniqueUid"))))) {
            return reply("ERROR", "预订已失效，请重新预订", null, null);
        }
        String error = check(r);
        if (error != null) return reply("ERROR", error, null, null);
        if (!isFree(r)) return reply("ERROR", "所选日期该房型已满房，请选择其他日期或房型", null, null);
        String room = r.param("hotelCode") + "/" + r.param("roomCode");
        // Books every night from check-in up to, but not including, check-out.
        for (LocalDate d = start(r); d.isBefore(end(r)); d = d.plusDays(1)) {
            booked.merge(room + "/" + d, quantity(r), Integer::sum);
        }
        uids.remove(r.param("uniqueUid"));
        Map<String, Object> fields = new LinkedHashMap<>();
        // The order title is the hotel's name followed by the room type.
        fields.put("title", hotels.get(r.param("hotelCode")) + " " + rooms.get(room)[3]);
        fields.put("status", "已预订");
        fields.put("hotelCode", r.param("hotelCode"));
        fields.put("roomCode", r.param("roomCode"));
        fields.put("startStamp", r.param("startStamp"));
        fields.put("endStamp", r.param("endStamp"));
        fields.put("amountBeforeTax", amountOf(r).toPlainString());
        fields.put("contactName", r.param("contactName"));
        fields.put("specialText", r.param("specialText"));
        OrdersBackend.addOrder("HotelOrder", uid, phone, fields);
        return reply("OK", null, null, null);
    }

    /** Why the room or the stay posted can't be booked, or null. */
    private static String check(StubServer.Request r) {
        if (!rooms.containsKey(r.param("hotelCode") + "/" + r.param("roomCode"))) return "没有这个房型";
        try {
            // Check-in today is allowed, judged by the system's default time zone; a stay needs at
            // least one night.
            if (start(r).isBefore(LocalDate.now()) || !end(r).isAfter(start(r))) return "入住日期不正确";
        } catch (Exception e) {
            return "入住日期不正确";
        }
        return quantity(r) < 1 ? "房间数不正确" : null;
    }

    private static boolean isFree(StubServer.Request r) {
        String room = r.param("hotelCode") + "/" + r.param("roomCode");
        int stock = Integer.parseInt(rooms.get(room)[0]);
        for (LocalDate d = start(r); d.isBefore(end(r)); d = d.plusDays(1)) {
            // With stock 2, one room already booked and quantity 2, 1+2 > 2, so the room is full
            // that night.
            if (booked.getOrDefault(room + "/" + d, 0) + quantity(r) > stock) return false;
        }
        return true;
    }

    /** Each night at the room's price of that night (Friday and Saturday nights dearer), times the rooms. */
    private static BigDecimal amountOf(StubServer.Request r) {
        String[] room = rooms.get(r.param("hotelCode") + "/" + r.param("roomCode"));
        BigDecimal sum = BigDecimal.ZERO;
        for (LocalDate d = start(r); d.isBefore(end(r)); d = d.plusDays(1)) {
            boolean weekend = d.getDayOfWeek() == DayOfWeek.FRIDAY || d.getDayOfWeek() == DayOfWeek.SATURDAY;
            // Prices keep the scale written in the file: two weekday nights at 268.00 for one room
            // give 536.00.
            sum = sum.add(new BigDecimal(room[weekend ? 2 : 1]));
        }
        return sum.multiply(BigDecimal.valueOf(quantity(r)));
    }

    private static LocalDate start(StubServer.Request r) {
        return LocalDate.parse(String.valueOf(r.param("startStamp")));
    }

    private static LocalDate end(StubServer.Request r) {
        return LocalDate.parse(String.valueOf(r.param("endStamp")));
    }

    private static int quantity(StubServer.Request r) {
        String q = r.param("quantity");
        // A missing or non-numeric quantity counts as 0, which check rejects.
        return q == null || !q.matches("\\d+") ? 0 : Integer.parseInt(q);
    }

    /**
     * Keys come out in the order status, then the value, then any message.
     */
    private static StubServer.Reply reply(String status, String message, String key, String value) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("status", status);
        if (key != null) json.put(key, value);
        if (message != null) json.put("message", message);
        return StubServer.Reply.json(OrdersBackend.json(json));
    }
}
