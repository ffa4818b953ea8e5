/*
 * Stand-in for the backend's business data (hotels and food places near the stations):
 *  - GET /businesssvcs/bizlist/cityId/{c}/build/{b}: per station the hotel count, the cheapest
 *    priced hotel and its prices, and the food count with the first food place (important first).
 *  - GET /businesssvcs/stationBizPromotion/cityId/{c}/modified/{m}: every promotion per station,
 *    with its category (1 hotel, 2 food), priority and time window in Unix seconds (0: no bound).
 *  - GET /businesssvcs/getPois/cityId/{c}/stationId/{s}/category/{cat}/...: a station's POIs of
 *    the category, as the bottom gallery reads them; cover images under /images/<name>.png.
 * Built from stubs/data/business/<cityId>.txt (station names as in data/cities), read again on
 * every request. Format: README.md, "Business data". JDK only; registered by StubServer.main.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BusinessBackend {

    /**
     * Resolved against the working directory; one file per city id, so city 7 reads 7.txt.
     */
    static final File DIR = new File("data/business");

    /**
     * Both list routes read only group 1, the city id; the build and modified numbers in the path
     * are matched, even when negative, but never read.
     */
    public static void register() {
        StubServer.route("GET", "/businesssvcs/bizlist/cityId/(\\d+)/build/(-?\\d+)", BusinessBackend::bizlist);
        StubServer.route("GET", "/businesssvcs/stationBizPromotion/cityId/(\\d+)/modified/(-?\\d+)", BusinessBackend::promotions);
        // The optional trailing group swallows any further path segments, which pois never reads.
        StubServer.route("GET", "/businesssvcs/getPois/cityId/(\\d+)/stationId/(\\d+)/category/(\\w+)(/.*)?", BusinessBackend::pois);
    }

    /**
     * One hotel or food record; station holds the id resolved from the station name, and listPrice
     * stays 0 for food.
     */
    static class Poi {
        int id, station, price, listPrice, important;
        String category, image, name;
    }

    /**
     * Category is 1 for "hotel" and 2 for any other word; price and listPrice stay text and go
     * into the JSON unquoted, so the file must hold valid JSON numbers there.
     */
    static class Promotion {
        int station, category, priority;
        long start, end;
        String price, listPrice, shop, text;
    }

    /**
     * Parsed contents of one city file, tied to the city whose station names its records use.
     */
    static class Biz {
        CityBackend.City city;
        int build, modified;
        List<Poi> pois = new ArrayList<>();
        List<Promotion> promotions = new ArrayList<>();
    }

    /**
     * Null when the file or the city is missing, which callers answer with 404; an unknown record
     * type, an unknown station name or a record with too few fields throws instead.
     */
    static Biz load(int cityId) throws Exception {
        File f = new File(DIR, cityId + ".txt");
        CityBackend.City city = CityBackend.city(cityId);
        if (!f.isFile() || city == null) return null;
        Biz b = new Biz();
        b.city = city;
        for (String raw : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
            String s = raw.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            // Fields are whitespace-separated tokens, so names and image keys must be single
            // words.
            String[] t = s.split("\\s+");
            switch (t[0]) {
                case "build": b.build = CityBackend.i(t[1]); break;
                case "modified": b.modified = CityBackend.i(t[1]); break;
                case "hotel":
                case "food": {
                    Poi p = new Poi();
                    p.category = t[0]; p.id = CityBackend.i(t[1]); p.station = station(city, t[2]);
                    p.price = CityBackend.i(t[3]);
                    // Hotel records carry listPrice right after price, shifting the later fields
                    // by one: hotel id station price listPrice important image name, but food id
                    // station price important image name.
                    int k = 4;
                    if ("hotel".equals(t[0])) p.listPrice = CityBackend.i(t[k++]);
                    p.important = CityBackend.i(t[k++]); p.image = t[k++]; p.name = t[k];
                    b.pois.add(p);
                    break;
                }
                case "promotion": {
                    Promotion p = new Promotion();
                    p.station = station(city, t[1]); p.category = "hotel".equals(t[2]) ? 1 : 2;
                    p.priority = CityBackend.i(t[3]); p.start = time(t[4], 0); p.end = time(t[5], 1);
                    p.price = t[6]; p.listPrice = t[7]; p.shop = t[8]; p.text = t[9];
                    b.promotions.add(p);
                    break;
                }
                default: throw new IllegalArgumentException("business " + cityId + ": unknown record " + t[0]);
            }
        }
        return b;
    }

    /**
     * An unknown station name aborts the whole load, not just the record.
     */
    static int station(CityBackend.City city, String name) {
        CityBackend.Stn st = city.stations.get(name);
        if (st == null) throw new IllegalArgumentException("city " + city.id + ": no station " + name);
        return st.id;
    }

    /** Seconds at the start of the day (plus days), UTC+8; "0" stays 0. */
    static long time(String day, int plusDays) {
        // Ends pass plusDays 1 and subtract 1 second, giving the last second of the day: day D at
        // 00:00 UTC+8 plus one day, minus one second, is 23:59:59 of D; starts pass 0 and get
        // 00:00:00 of D.
        return "0".equals(day) ? 0 : LocalDate.parse(day).plusDays(plusDays).atStartOfDay().toEpochSecond(ZoneOffset.ofHours(8)) - plusDays;
    }

    static StubServer.Reply bizlist(StubServer.Request r) throws Exception {
        Biz b = load(CityBackend.i(r.group(1)));
        if (b == null) return StubServer.Reply.status(404, "no business data for " + r.path);
        // The LinkedHashMaps keep stations in the order they first appear in the file, and that is
        // the order of the JSON keys.
        Map<Integer, List<Poi>> hotels = byStation(b, "hotel"), foods = byStation(b, "food");
        StringBuilder s = new StringBuilder("{\"status\":\"OK\",\"build\":").append(b.build).append(",\"pois\":{\"hotels\":{");
        String sep = "";
        for (Map.Entry<Integer, List<Poi>> e : hotels.entrySet()) {
            Poi cheapest = null;
            // Only hotels with a positive price compete, and on a tie the earlier one stays;
            // prices 0, 300, 260 pick the 260 hotel. When no hotel of the station is priced, the
            // first listed one is shown.
            for (Poi p : e.getValue()) if (p.price > 0 && (cheapest == null || p.price < cheapest.price)) cheapest = p;
            if (cheapest == null) cheapest = e.getValue().get(0);
            s.append(sep).append('"').append(e.getKey()).append("\":{\"total\":").append(e.getValue().size())
                    .append(",\"hotel\":").append(CityBackend.json(cheapest.name)).append(",\"lowestPrice\":").append(cheapest.price)
                    .append(",\"listPrice\":").append(cheapest.listPrice).append(",\"currency\":\"¥\"}");
            sep = ",";
        }
        s.append("},\"foods\":{");
        sep = "";
        for (Map.Entry<Integer, List<Poi>> e : foods.entrySet()) {
            Poi first = e.getValue().get(0);
            // The first food place marked important wins; with none marked, the first in file
            // order.
            for (Poi p : e.getValue()) if (p.important > 0) { first = p; break; }
            s.append(sep).append('"').append(e.getKey()).append("\":{\"total\":").append(e.getValue().size())
                    .append(",\"title\":").append(CityBackend.json(first.name)).append(",\"price\":").append(first.price).append('}');
            sep = ",";
        }
        // The three braces close foods, pois and the reply object.
        return StubServer.Reply.json(s.append("}}}").toString());
    }

    static StubServer.Reply promotions(StubServer.Request r) throws Exception {
        Biz b = load(CityBackend.i(r.group(1)));
        if (b == null) return StubServer.Reply.status(404, "no business data for " + r.path);
        Map<Integer, List<Promotion>> byStation = new LinkedHashMap<>();
        // Grouping keeps stations in order of first appearance and promotions in file order within
        // each station.
        for (Promotion p : b.promotions) byStation.computeIfAbsent(p.station, k -> new ArrayList<>()).add(p);
        StringBuilder s = new StringBuilder("{\"status\":\"OK\",\"modified\":").append(b.modified).append(",\"promotions\":{");
        String sep = "";
        for (Map.Entry<Integer, List<Promotion>> e : byStation.entrySet()) {
            s.append(sep).append('"').append(e.getKey()).append("\":[");
            String sep2 = "";
            for (Promotion p : e.getValue()) {
                s.append(sep2).append("{\"category\":").append(p.category).append(",\"shop\":").append(CityBackend.json(p.shop))
                        .append(",\"promotion\":").append(CityBackend.json(p.text)).append(",\"price\":").append(p.price)
                        .append(",\"listPrice\":").append(p.listPrice).append(",\"start\":").append(p.start)
                        .append(",\"end\":").append(p.end).append(",\"priority\":").append(p.priority)
                        .append(",\"currency\":\"¥\"}");
                sep2 = ",";
            }
            s.append(']');
            sep = ",";
        }
        return StubServer.Reply.json(s.append("}}").toString());
    }

    static StubServer.Reply pois(StubServer.Request r) throws Exception {
        // Group 3 is compared literally with the record types, so only "hotel" or "food" can
        // return POIs; any other word gives an empty list.
        int cityId = CityBackend.i(r.group(1)), stationId = CityBackend.i(r.group(2));
        Biz b = load(cityId);
        String name = null;
        // Station ids are searched across all stations without stopping, so if two stations shared
        // an id the later one's name would be used.
        if (b != null) for (CityBackend.Stn st : b.city.stations.values())
            if (st.id == stationId) name = st.name;
        // Also reached when the city has no business file, since name then stays null.
        if (name == null) return StubServer.Reply.status(404, "no station " + r.path);
        StringBuilder s = new StringBuilder("{\"stationName\":").append(CityBackend.json(name)).append(",\"poiList\":[{\"category\":")
                .append(CityBackend.json(r.group(3))).append(",\"pois\":[");
        String sep = "";
        for (Poi p : b.pois) {
            // Keeps only this station's POIs of the requested category, in file order.
            if (p.station != stationId || !p.category.equals(r.group(3))) continue;
            s.append(sep).append("{\"coverUrl\":").append(CityBackend.json(MainPageBackend.IMAGES + p.image + ".png"))
                    .append(",\"action\":").append(CityBackend.json("app://poiDetail/" + p.id + "/" + p.category))
                    .append(",\"name\":").append(CityBackend.json(p.name)).append(",\"listPrice\":").append(p.listPrice)
                    .append(",\"lowestPrice\":").append(p.price).append(",\"important\":").append(p.important).append('}');
            sep = ",";
        }
        return StubServer.Reply.json(s.append("]}]}").toString());
    }

    static Map<Integer, List<Poi>> byStation(Biz b, String category) {
        Map<Integer, List<Poi>> m = new LinkedHashMap<>();
        for (Poi p : b.pois) if (p.category.equals(category)) m.computeIfAbsent(p.station, k -> new ArrayList<>()).add(p);
        return m;
    }
}
