/*
 * Stand-in for the home page backend (service.metroapp.example) and the app update list
 * (service.app-updates.example): each city's slides and promotions (mainpage), one entry's action
 * by id (adSlide, promotion), the release list (versions) and the plain placeholder pictures all
 * of them name (images). Built from stubs/data/mainpage/<cityId>.txt and stubs/data/versions.txt,
 * read again on every request. Formats: the comments at the top of those files.
 */
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainPageBackend {

    static final File DIR = new File("data/mainpage");
    static final File VERSIONS = new File("data/versions.txt");
    static final String IMAGES = "https://service.metroapp.example/images/";
    static final String APK = "https://service.app-updates.example/static/uploads/metro/metro2/";

    public static void register() {
        StubServer.route("GET", "/businesssvcs/mainpage/cityId/(\\d+)/modified/(-?\\d+)", MainPageBackend::mainPage);
        StubServer.route("GET", "/businesssvcs/(adSlide|promotion)/id/(\\d+)", MainPageBackend::action);
        StubServer.route("GET", "/static/uploads/metro/metro2/versions", MainPageBackend::versions);
        StubServer.route("GET", "/images/([\\w-]+)\\.png", r -> StubServer.Reply.bytes("image/png", image(r.group(1))));
    }

    static class Entry {
        boolean slide;
        int id, position, priority;
        long start, end;
        String action, title = "", price = "";
        int style;
        List<String> brief = new ArrayList<>();
    }

    static class Page {
        int slides, promotions;
        List<Entry> entries = new ArrayList<>();
    }

    static Page page(int cityId) throws Exception {
        File f = new File(DIR, cityId + ".txt");
        if (!f.isFile()) return null;
        Page p = new Page();
        Entry e = null;
        for (String raw : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String s = raw.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            String[] t = s.split("\\s+");
            String rest = s.indexOf(' ') < 0 ? "" : s.substring(s.indexOf(' ') + 1).trim();
            switch (t[0]) {
                case "slides": p.slides = Integer.parseInt(t[1]); break;
                case "promotions": p.promotions = Integer.parseInt(t[1]); break;
                case "slide":
                case "promotion":
                    e = new Entry();
                    e.slide = t[0].equals("slide");
                    e.id = Integer.parseInt(t[1]); e.position = Integer.parseInt(t[2]); e.priority = Integer.parseInt(t[3]);
                    e.start = secs(t[4]); e.end = secs(t[5]); e.action = t[6];
                    p.entries.add(e);
                    break;
                case "title": e.title = rest; break;
                case "brief": e.brief.add(rest); break;
                case "style": e.style = Integer.parseInt(t[1]); break;
                case "price": e.price = rest; break;
                default: throw new IllegalArgumentException(f + ": unknown record " + t[0]);
            }
        }
        return p;
    }

    static long secs(String date) {
        return date.equals("-") ? 0 : LocalDate.parse(date).atStartOfDay().toEpochSecond(ZoneOffset.ofHours(8));
    }

    /**
     * The page as of its last change (modified): each array only when it changed after the
     * client's version (the modified it sends), else empty, so that the client keeps its own.
     */
    static StubServer.Reply mainPage(StubServer.Request r) throws Exception {
        Page p = page(Integer.parseInt(r.group(1)));
        if (p == null) return StubServer.Reply.status(404, "no home page for city " + r.group(1));
        int held = Integer.parseInt(r.group(2));
        StringBuilder slides = new StringBuilder(), promotions = new StringBuilder();
        for (Entry e : p.entries) {
            if (held >= (e.slide ? p.slides : p.promotions)) continue;
            StringBuilder b = e.slide ? slides : promotions;
            b.append(b.length() == 0 ? "" : ",").append("{\"id\":").append(e.id).append(",\"position\":").append(e.position)
                    .append(",\"image\":").append(CityBackend.json(IMAGES + (e.slide ? "slide" : "promotion") + e.id + ".png"))
                    .append(",\"action\":").append(CityBackend.json(e.action)).append(",\"priority\":").append(e.priority);
            if (e.start != 0) b.append(",\"start\":").append(e.start);
            if (e.end != 0) b.append(",\"end\":").append(e.end);
            if (!e.slide) {
                b.append(",\"title\":").append(CityBackend.json(e.title)).append(",\"brief\":[");
                for (int k = 0; k < e.brief.size(); k++) b.append(k == 0 ? "" : ",").append(CityBackend.json(e.brief.get(k)));
                b.append("],\"textStyle\":").append(e.style).append(",\"onSalePrice\":").append(CityBackend.json(e.price));
            }
            b.append('}');
        }
        return StubServer.Reply.json("{\"status\":\"OK\",\"modified\":" + Math.max(p.slides, p.promotions) + ",\"data\":{\"slide\":[" + slides
                + "],\"promotions\":[" + promotions + "]}}");
    }

    /** The action of the slide or promotion with this id, in any city. */
    static StubServer.Reply action(StubServer.Request r) throws Exception {
        boolean slide = r.group(1).equals("adSlide");
        int id = Integer.parseInt(r.group(2));
        File[] files = DIR.listFiles((d, n) -> n.matches("\\d+\\.txt"));
        if (files != null) for (File f : files)
            for (Entry e : page(Integer.parseInt(f.getName().replace(".txt", ""))).entries)
                if (e.slide == slide && e.id == id)
                    return StubServer.Reply.json("{\"status\":\"OK\",\"action\":" + CityBackend.json(e.action) + "}");
        return StubServer.Reply.json("{\"status\":\"NOT_FOUND\"}");
    }

    /** The releases, oldest first: each a key (its name), version code, url and note strings. */
    static StubServer.Reply versions(StubServer.Request r) throws Exception {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist><dict>\n");
        for (String raw : Files.readAllLines(VERSIONS.toPath(), StandardCharsets.UTF_8)) {
            String s = raw.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            String[] t = s.split("\\s+", 4);
            if (t[0].equals("version")) {
                CityBackend.tag(b, "key", t[1]); CityBackend.tag(b, "version", t[2]); CityBackend.tag(b, "url", APK + t[3]);
                b.append('\n');
            } else if (t[0].equals("note")) {
                CityBackend.tag(b, "string", s.substring(5).trim());
                b.append('\n');
            } else throw new IllegalArgumentException(VERSIONS + ": unknown record " + t[0]);
        }
        return StubServer.Reply.text("text/xml; charset=utf-8", b.append("</dict></plist>\n").toString());
    }

    static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** A plain placeholder picture, 640 x 240, in one light colour that the name picks. */
    static byte[] image(String name) throws Exception {
        byte[] png = images.get(name);
        if (png != null) return png;
        BufferedImage img = new BufferedImage(640, 240, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 256f, 0.35f, 0.9f);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 640; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        images.put(name, png = out.toByteArray());
        return png;
    }
}
