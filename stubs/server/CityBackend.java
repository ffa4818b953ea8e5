/*
 * Stand-in for the city backend (service.metroguide.example): the city list (metrolist), each
 * city's data package as a zip (full, or incremental from an installed version) holding the metro
 * data file and plain placeholder map tiles, and the operator notices. Everything is built from
 * stubs/data/cities/<id>.txt, read again on every request, and the updates a run publishes
 * (POST /restsvcs/publish/{id}, kept in memory until withdrawn). Formats: README.md, "City data".
 */
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CityBackend {

    static final String BASE = "https://service.metroguide.example/restsvcs/";
    static final File DIR = new File("data/cities");
    static final String DATA_FILE = "metro.txt";
    /**
     * Written as the first row of every data file.
     */
    static final int FORMAT = 1;
    /**
     * Tile edge in pixels; both the tile grid and maxLevel depend on it.
     */
    static final int TILE = 256;

    /**
     * Every handler parses the city files again, so edits on disk and publish or withdraw calls
     * take effect on the next request.
     */
    public static void register() {
        StubServer.route("POST", "/restsvcs/metrolist/timestamp/(\\d+)", CityBackend::list);
        StubServer.route("GET", "/restsvcs/metroguidedown/(\\d+)/(\\d+)", r -> {
            City c = city(Integer.parseInt(r.group(1)));
            // A full package exists only for the city's current version; asking for any other
            // version gives 404.
            if (c == null || c.version != Integer.parseInt(r.group(2)))
                return StubServer.Reply.status(404, "no package " + r.path);
            return StubServer.Reply.bytes("application/zip", pack(c, true));
        });
        StubServer.route("GET", "/restsvcs/metroguideupdate/(\\d+)/(\\d+)/(\\d+)", r -> {
            City c = city(Integer.parseInt(r.group(1)));
            int from = Integer.parseInt(r.group(2));
            // An incremental package needs an installed version above 0 that differs from the
            // current one; newMap then decides whether tiles go in, so with mapVersion 150 an
            // installed 100 gets tiles again.
            if (c == null || c.version != Integer.parseInt(r.group(3)) || from <= 0 || from == c.version)
                return StubServer.Reply.status(404, "no package " + r.path);
            return StubServer.Reply.bytes("application/zip", pack(c, newMap(c, from)));
        });
        StubServer.route("POST", "/restsvcs/publish/(\\d+)", r -> {
            int id = Integer.parseInt(r.group(1));
            if (city(id) == null) return StubServer.Reply.status(404, "no city " + id);
            // The published version is 86400 above the newest version of all cities, so the list
            // timestamp always moves on; publishing again starts from the earlier published
            // version and adds another 86400.
            int newest = newest(cities());
            String note = r.param("note");
            // Without a note parameter the stored notes are null, and cities keeps the file's
            // notes.
            published.put(id, new Object[]{newest + 86400, note == null ? null : Arrays.asList(note.split("\n"))});
            return StubServer.Reply.text("text/plain", String.valueOf(newest + 86400));
        });
        StubServer.route("DELETE", "/restsvcs/publish/(\\d+)", r -> {
            // Answers "withdrawn" whether or not anything was published; the city then falls back
            // to its file's version.
            published.remove(Integer.parseInt(r.group(1)));
            return StubServer.Reply.text("text/plain", "withdrawn");
        });
        StubServer.route("GET", "/restsvcs/operationsnotice/cityId/(\\d+)", CityBackend::notices);
    }

    // ---------------------------------------------------------------- the source files

    static class Stn {
        /**
         * x and y are map pixels; side is the label's side letter, where L, R, T and B place it
         * and any other letter centres it; nodes gets one graph node per line serving the station,
         * filled at the end of parse.
         */
        int id, x, y;
        String name;
        char side;
        boolean toilet;
        List<Integer> nodes = new ArrayList<>();
    }

    /**
     * rides[k] is the minutes from stops[k] to stops[k+1], and on a loop the last ride leads back
     * to stops[0]; penalty is added to every ride's cost on airport lines; times holds forward
     * first and last, then backward first and last, as HH:MM.
     */
    static class Ln {
        int id, penalty;
        String name, colour, forward, backward;
        boolean loop, airport;
        String[] times;
        List<Stn> stops = new ArrayList<>();
        List<Integer> rides = new ArrayList<>();
        int[] nodeIds;
    }

    /**
     * time is the date and time tokens joined by one space; notices sort on this text.
     */
    static class Notice {
        int id;
        String time, title, text = "";
    }

    /**
     * business is 2 unless the file has a business record; source keeps the raw text for the
     * package cache key.
     */
    static class City {
        int id, version, mapVersion, order, mainPage, business = 2, width, height, transfer;
        String name, areaCode = "", source;
        double lat0, lng0, deg;
        List<String> notes = new ArrayList<>();
        Map<String, Stn> stations = new LinkedHashMap<>();
        List<Ln> lines = new ArrayList<>();
        List<Notice> notices = new ArrayList<>();
    }

    /** Published updates: city id to {version, notes or null}. */
    static final Map<Integer, Object[]> published = new ConcurrentHashMap<>();

    /**
     * Parses every .txt file on each call and overlays any published version and notes; a missing
     * directory yields an empty list. Sorted by order, then by id.
     */
    @SuppressWarnings("unchecked")
    static List<City> cities() throws Exception {
        List<City> list = new ArrayList<>();
        File[] files = DIR.listFiles((d, n) -> n.endsWith(".txt"));
        if (files != null) for (File f : files) {
            City c = parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            Object[] update = published.get(c.id);
            if (update != null) {
                c.version = (Integer) update[0];
                if (update[1] != null) c.notes = (List<String>) update[1];
            }
            list.add(c);
        }
        list.sort((a, b) -> a.order != b.order ? Integer.compare(a.order, b.order) : Integer.compare(a.id, b.id));
        return list;
    }

    /**
     * A linear search over a fresh parse of all cities; null when no file declares the id.
     */
    static City city(int id) throws Exception {
        for (City c : cities()) if (c.id == id) return c;
        return null;
    }

    /**
     * The first token names the record; times and stops apply to the latest line record and text
     * to the latest notice, so they must follow one, and stops may only name stations declared
     * above it.
     */
    static City parse(String source) {
        City c = new City();
        c.source = source;
        Ln line = null;
        Notice notice = null;
        for (String raw : source.split("\n")) {
            String s = raw.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            String[] t = s.split("\\s+");
            // Everything after the first space, so notes and notice text can keep their spaces.
            String rest = s.indexOf(' ') < 0 ? "" : s.substring(s.indexOf(' ') + 1).trim();
            switch (t[0]) {
                case "city": c.id = i(t[1]); c.name = t[2]; break;
                case "version": c.version = i(t[1]); break;
                case "mapversion": c.mapVersion = i(t[1]); break;
                case "order": c.order = i(t[1]); break;
                case "areacode": c.areaCode = t[1]; break;
                case "mainpage": c.mainPage = i(t[1]); break;
                case "business": c.business = i(t[1]); break;
                case "note": c.notes.add(rest); break;
                case "map": c.width = i(t[1]); c.height = i(t[2]); break;
                case "geo": c.lat0 = Double.parseDouble(t[1]); c.lng0 = Double.parseDouble(t[2]); c.deg = Double.parseDouble(t[3]); break;
                case "transfer": c.transfer = i(t[1]); break;
                case "station": {
                    Stn st = new Stn();
                    st.id = i(t[1]); st.name = t[2]; st.x = i(t[3]); st.y = i(t[4]);
                    // toilet is true only for the literal 1.
                    st.side = t[5].charAt(0); st.toilet = "1".equals(t[6]);
                    c.stations.put(st.name, st);
                    break;
                }
                case "line":
                    line = new Ln();
                    line.id = i(t[1]); line.name = t[2]; line.colour = t[3];
                    // Options after the colour: loop takes the two direction names, airport takes
                    // the penalty.
                    for (int k = 4; k < t.length; k++) {
                        if ("loop".equals(t[k])) { line.loop = true; line.forward = t[++k]; line.backward = t[++k]; }
                        else if ("airport".equals(t[k])) { line.airport = true; line.penalty = i(t[++k]); }
                    }
                    c.lines.add(line);
                    break;
                case "times": line.times = new String[]{t[1], t[2], t[3], t[4]}; break;
                case "stops":
                    // Tokens alternate between station names at odd positions and ride minutes at
                    // even ones: stops A 2 B 3 C gives stops A, B, C and rides 2, 3; a loop adds a
                    // last ride back to A.
                    for (int k = 1; k < t.length; k++) {
                        if (k % 2 == 1) {
                            Stn st = c.stations.get(t[k]);
                            if (st == null) throw new IllegalArgumentException("city " + c.id + ": no station " + t[k]);
                            line.stops.add(st);
                        } else line.rides.add(i(t[k]));
                    }
                    // Plain lines take their direction names from the terminals: forward toward
                    // the last stop, backward toward the first.
                    if (!line.loop) {
                        line.forward = line.stops.get(line.stops.size() - 1).name;
                        line.backward = line.stops.get(0).name;
                    }
                    break;
                case "notice":
                    notice = new Notice();
                    notice.id = i(t[1]); notice.time = t[2] + " " + t[3];
                    // The split limit of 5 keeps spaces in the title: "notice 3 D T Some title"
                    // gives the title "Some title".
                    notice.title = s.split("\\s+", 5)[4];
                    c.notices.add(notice);
                    break;
                // Each text record adds one line to the latest notice's content.
                case "text": notice.text = notice.text.isEmpty() ? rest : notice.text + "\n" + rest; break;
                default: throw new IllegalArgumentException("city " + c.id + ": unknown record " + t[0]);
            }
        }
        // One node per station and line, numbered in line order.
        int next = 1;
        // Lines of 3 and 2 stops get nodes 1 to 3 and 4 to 5; a station served by both lines holds
        // one node from each.
        for (Ln l : c.lines) {
            l.nodeIds = new int[l.stops.size()];
            for (int k = 0; k < l.nodeIds.length; k++) {
                l.nodeIds[k] = next++;
                l.stops.get(k).nodes.add(l.nodeIds[k]);
            }
        }
        return c;
    }

    static int i(String s) { return Integer.parseInt(s); }

    /** The newest version of the cities: the list's timestamp. */
    static int newest(List<City> cities) {
        // An empty list gives timestamp 0.
        int newest = 0;
        for (City c : cities) newest = Math.max(newest, c.version);
        return newest;
    }

    // ---------------------------------------------------------------- the list

    static final Pattern INSTALLED = Pattern.compile("\"(\\d+)\"\\s*:\\s*(\\d+)");

    /**
     * The metros parameter carries the client's installed versions as "id": version pairs; when it
     * is missing, String.valueOf gives the text null, which matches nothing.
     */
    static StubServer.Reply list(StubServer.Request r) throws Exception {
        List<City> cities = cities();
        int timestamp = newest(cities);
        Map<Integer, Integer> installed = new HashMap<>();
        Matcher m = INSTALLED.matcher(String.valueOf(r.param("metros")));
        while (m.find()) installed.put(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        // The client keeps its list when the timestamp is its own, so the items are left out then.
        boolean same = r.group(1).equals(String.valueOf(timestamp));
        return StubServer.Reply.text("text/xml; charset=utf-8", metrolist(cities, timestamp, same ? null : installed));
    }

    /** The list XML; with installed null only status and timestamp. Also writes the app's default list. */
    static String metrolist(List<City> cities, int timestamp, Map<Integer, Integer> installed) throws Exception {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metrolist>\n");
        b.append("<status>OK</status>\n<timestamp>").append(timestamp).append("</timestamp>\n");
        if (installed != null) for (City c : cities) {
            Integer from = installed.get(c.id);
            // Offers an incremental link under the same checks as the metroguideupdate route, so
            // every advertised link can be downloaded.
            boolean inc = from != null && from > 0 && from != c.version;
            b.append("<item>");
            tag(b, "id", c.id); tag(b, "name", c.name); tag(b, "lastupdate", c.version);
            tag(b, "publishNote", String.join("\n", c.notes)); tag(b, "mainPage", c.mainPage);
            tag(b, "businessEntrance", c.business); tag(b, "areaCode", c.areaCode); tag(b, "orderIndex", c.order);
            // Sizes come from building the real zips, which pack caches for the download that
            // follows.
            tag(b, "filesize", pack(c, true).length);
            tag(b, "fullDownload", BASE + "metroguidedown/" + c.id + "/" + c.version);
            tag(b, "incrementalFilesize", inc ? pack(c, newMap(c, from)).length : 0);
            tag(b, "incrementalDownload", inc ? BASE + "metroguideupdate/" + c.id + "/" + from + "/" + c.version : "");
            b.append("</item>\n");
        }
        return b.append("</metrolist>\n").toString();
    }

    static void tag(StringBuilder b, String name, Object value) {
        // & is escaped first, so the entities added for < and > are not escaped a second time.
        String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        b.append('<').append(name).append('>').append(v).append("</").append(name).append('>');
    }

    // ---------------------------------------------------------------- the package

    static final Map<String, byte[]> packs = new ConcurrentHashMap<>();

    /** The zip unpacked into the city directory: the data file, and the tiles when asked. */
    static byte[] pack(City c, boolean withTiles) throws Exception {
        // The key holds the tile flag, the version and the full source text, so a changed file or
        // a newly published version builds a new zip.
        String key = withTiles + "\n" + c.version + "\n" + c.source;
        byte[] zip = packs.get(key);
        if (zip != null) return zip;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Entry times are the version in milliseconds, as ZipEntry.setTime expects, reading
            // the version as Unix seconds.
            long time = c.version * 1000L;
            put(out, DATA_FILE, metroFile(c).getBytes(StandardCharsets.UTF_8), time);
            if (withTiles) for (int level = 0; level <= maxLevel(c); level++) {
                // Columns and rows are the level's size divided by TILE, rounded up: width 1000
                // gives (1000+255)/256 = 4 columns at level 0 and 1 column at level 2, where the
                // size is 250.
                int cols = (size(c.width, level) + TILE - 1) / TILE, rows = (size(c.height, level) + TILE - 1) / TILE;
                for (int col = 0; col < cols; col++)
                    for (int row = 0; row < rows; row++)
                        put(out, "tiles/m" + level + "_" + col + "_" + row + ".png", tile(c, level, col, row), time);
            }
        }
        // The whole cache is dropped once it holds more than 16 zips, bounding memory.
        if (packs.size() > 16) packs.clear();
        packs.put(key, zip = bytes.toByteArray());
        return zip;
    }

    /** Whether an installed version has other tiles: older than the map, or newer than this version. */
    static boolean newMap(City c, int from) { return from < c.mapVersion || from > c.version; }

    static void put(ZipOutputStream out, String name, byte[] data, long time) throws Exception {
        ZipEntry e = new ZipEntry(name);
        e.setTime(time);
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
    }

    /**
     * The map size halved level times, rounded up: 1000 at level 2 gives (1000+3)>>2 = 250.
     */
    static int size(int mapSize, int level) { return (mapSize + (1 << level) - 1) >> level; }

    /** The first level at which the whole map fits one tile (and so any phone screen). */
    static int maxLevel(City c) {
        // A 1000 by 600 map gives 1000 by 600, 500 by 300, then 250 by 150, so level 2.
        int level = 0;
        while (size(c.width, level) > TILE || size(c.height, level) > TILE) level++;
        return level;
    }

    /** The metro data file: nodes, edges, destinations and timetables worked out from the source. */
    static String metroFile(City c) {
        StringBuilder b = new StringBuilder();
        row(b, "format", FORMAT);
        row(b, "city", c.id, c.name, c.version);
        row(b, "map", c.width, c.height, "tiles/", "m", "png");
        for (Stn s : c.stations.values()) {
            // The label box is 28 pixels per character plus 16 wide and 40 high, set 24 pixels off
            // the station: a three-letter name on side R at x 500 gives width 100 and left edge
            // 524.
            int w = 28 * s.name.length() + 16, h = 40;
            int bx = s.side == 'L' ? s.x - 24 - w : s.side == 'R' ? s.x + 24 : s.x - w / 2;
            int by = s.side == 'T' ? s.y - 24 - h : s.side == 'B' ? s.y + 24 : s.y - h / 2;
            row(b, "station", s.id, s.name, s.x, s.y, bx, by, w, h, s.toilet ? 1 : 0,
                    String.format(Locale.ROOT, "%.6f", c.lat0 - s.y * c.deg), String.format(Locale.ROOT, "%.6f", c.lng0 + s.x * c.deg));
        }
        for (Ln l : c.lines) {
            StringBuilder ids = new StringBuilder();
            // The line row lists its node ids in stop order, comma-separated.
            for (int id : l.nodeIds) ids.append(ids.length() == 0 ? "" : ",").append(id);
            row(b, "line", l.id, l.name, l.colour, l.loop ? 1 : 0, l.airport ? 1 : 0, ids);
        }
        for (Ln l : c.lines) {
            int[] ids = l.nodeIds;
            for (int k = 0; k < ids.length; k++) row(b, "node", ids[k], l.id, l.stops.get(k).id);
        }
        for (Ln l : c.lines) {
            int[] ids = l.nodeIds;
            for (int k = 0; k < l.rides.size(); k++) {
                // Every ride becomes an edge in both directions, costing ride plus penalty; on a
                // loop the last ride's target wraps to the first node through the modulo, while
                // plain lines have one ride fewer than stops and never wrap.
                int to = ids[(k + 1) % ids.length], ride = l.rides.get(k);
                row(b, "edge", ids[k], to, ride + l.penalty, ride, 0);
                row(b, "edge", to, ids[k], ride + l.penalty, ride, 0);
            }
        }
        // Every ordered pair of a station's nodes gets a transfer edge flagged 1, so a station on
        // three lines adds six.
        for (Stn s : c.stations.values())
            for (int from : s.nodes)
                for (int to : s.nodes)
                    if (from != to) row(b, "edge", from, to, c.transfer, c.transfer, 1);
        // Each line takes two destination numbers, forward then backward: line one gets 1 and 2,
        // line two gets 3 and 4.
        int dest = 0;
        for (Ln l : c.lines) {
            row(b, "dest", ++dest, l.forward);
            trains(b, l, l.nodeIds, dest, true);
            row(b, "dest", ++dest, l.backward);
            trains(b, l, l.nodeIds, dest, false);
        }
        return b.toString();
    }

    /** One direction's first and last train at each station, from its first stop's times plus the rides. */
    static void trains(StringBuilder b, Ln l, int[] ids, int dest, boolean forward) {
        // Forward uses times[0] and times[1]; backward uses times[2] and times[3].
        int n = ids.length, first = minutes(l.times[forward ? 0 : 2]), last = minutes(l.times[forward ? 1 : 3]);
        // Backward on a loop still starts at stop 0 and runs 0, n-1, n-2 and so on; a plain line
        // starts at its last stop. A loop makes n hops to come back round, a plain line n-1.
        int k = forward || l.loop ? 0 : n - 1;
        for (int hop = 0; hop < (l.loop ? n : n - 1); hop++) {
            int to = forward ? (k + 1) % n : (k - 1 + n) % n;
            row(b, "train", ids[k], ids[to], dest, clock(first), clock(last));
            // The ride of a backward hop from k to k-1 is rides[k-1], stored under its lower stop;
            // forward with rides 2 and 3 and a first train at 06:00 gives rows at 06:00 and 06:02.
            int ride = l.rides.get(forward ? k : to);
            first += ride;
            last += ride;
            k = to;
        }
    }

    /**
     * Expects HH:MM: "06:05" gives 365.
     */
    static int minutes(String hhmm) { return i(hhmm.substring(0, 2)) * 60 + i(hhmm.substring(3)); }

    /**
     * Wraps past midnight: 1450 minutes gives 00:10.
     */
    static String clock(int minutes) { return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60); }

    /**
     * One tab-separated row per call, ending in a newline.
     */
    static void row(StringBuilder b, Object... fields) {
        for (int k = 0; k < fields.length; k++) b.append(k == 0 ? "" : "\t").append(fields[k]);
        b.append('\n');
    }

    // ---------------------------------------------------------------- placeholder tiles

    /** A plain placeholder tile: the map's area in one flat colour, outside it the view's background. */
    static byte[] tile(City c, int level, int col, int row) throws Exception {
        // The part of the tile the map covers: width 1000 at level 0 and column 3 gives 1000-768 =
        // 232, so pixel columns 232 to 255 take the background colour; every tile is still a full
        // TILE square.
        int w = Math.min(TILE, size(c.width, level) - col * TILE), h = Math.min(TILE, size(c.height, level) - row * TILE);
        BufferedImage img = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < TILE; y++)
            for (int x = 0; x < TILE; x++)
                img.setRGB(x, y, x < w && y < h ? 0xD6E4F0 : 0xEFEFEF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    // ---------------------------------------------------------------- notices

    static StubServer.Reply notices(StubServer.Request r) throws Exception {
        City c = city(Integer.parseInt(r.group(1)));
        if (c == null) return StubServer.Reply.status(404, "no city " + r.group(1));
        List<Notice> list = new ArrayList<>(c.notices);
        // Newest first by comparing the date and time text, which holds only while the file's
        // format sorts that way; equal times put the higher id first.
        list.sort((a, b) -> a.time.equals(b.time) ? Integer.compare(b.id, a.id) : b.time.compareTo(a.time));
        StringBuilder b = new StringBuilder("{\"status\":\"OK\",\"cityId\":").append(c.id).append(",\"notices\":[");
        for (Notice n : list) {
            // A comma goes before every notice but the first.
            b.append(n == list.get(0) ? "" : ",").append("{\"id\":").append(n.id)
                    .append(",\"time\":").append(json(n.time)).append(",\"title\":").append(json(n.title))
                    .append(",\"content\":").append(json(n.text))
                    .append(",\"thumbUrl\":").append(json(MainPageBackend.IMAGES + "notice" + n.id + ".png")).append('}');
        }
        return StubServer.Reply.json(b.append("]}").toString());
    }

    /**
     * Escapes quotes, backslashes, newlines and other control characters; all other characters,
     * non-ASCII included, are written as they are.
     */
    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch == '\n') b.append("\\n");
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** Prints the list the app ships as its default (assets/metrolist_<timestamp>). */
    public static void main(String[] args) throws Exception {
        // An empty installed map lists every city with full downloads only, none incremental.
        List<City> cities = cities();
        int timestamp = newest(cities);
        System.out.print(metrolist(cities, timestamp, new HashMap<>()));
    }
}
