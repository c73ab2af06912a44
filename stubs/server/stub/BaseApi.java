// Part of the stand-in for the app's servers: visitor and session ids, the upgrade check, the APK and the images.
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;

public final class BaseApi {
    /** The version code of the newest app the stand-in offers; the app's own is in its manifest. */
    public static int latestVersion = 2;
    /** What app_update says in is_mandatory ("y" or "n"). */
    public static String isMandatory = "n";
    /** How many bytes of the APK the download host sends before its connection drops; -1 sends it whole. */
    public static int apkBytesSent = -1;

    static void register() {
        PriceServer.route("/api/get_visitor_id", BaseApi::visitorId);
        PriceServer.route("/api/get_session_id", BaseApi::sessionId);
        PriceServer.route("/api/app_update", BaseApi::appUpdate);
        PriceServer.route("/download/*", BaseApi::download);
        PriceServer.route("/img/*", BaseApi::image);
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static Object visitorId(Request r) throws Exception {
        String id = State.newId();
        State.visitors.put(id, new JSONObject(r.params()).put("visitor_id", id).put("created", now()));
        return new JSONObject().put("visitor_id", id);
    }

    static Object sessionId(Request r) throws Exception {
        String visitor = r.param("visitor_id", "0");
        if (!visitor.equals("0") && !State.visitors.containsKey(visitor)) { // known to the app from an earlier run
            State.visitors.put(visitor, new JSONObject().put("visitor_id", visitor).put("created", now()));
        }
        String id = UUID.randomUUID().toString().replace("-", ""), date = now();
        State.sessions.put(id, new JSONObject(r.params()).put("session_id", id).put("session_date", date));
        return new JSONObject().put("session_id", id).put("session_date", date);
    }

    static Object appUpdate(Request r) throws Exception {
        int vc;
        try { vc = Integer.parseInt(r.param("vc", "0").trim()); } catch (NumberFormatException e) { vc = 0; }
        boolean newer = vc < latestVersion;
        return new JSONObject()
                .put("result_code", newer ? "1" : "0")
                .put("update_url", "http://" + r.host + "/download/priletra-" + latestVersion + ".apk")
                .put("update_content", newer ? "Version " + latestVersion + " is out (you have " + vc + "): quicker price"
                        + " comparison and a clearer home screen." : "You have the latest version.")
                .put("is_mandatory", newer ? isMandatory : "n");
    }

    /** Only the newest version's package is kept: an older one's path is 404. */
    static Object download(Request r) throws Exception {
        if (!r.path.endsWith("/priletra-" + latestVersion + ".apk")) return null;
        PriceServer.Response res = new PriceServer.Response(200, "application/vnd.android.package-archive", apk(r.path));
        res.cut = apkBytesSent;
        return res;
    }

    /** A small zip (as an APK is) naming the version in the path, with 16 KiB of filler so a download has progress. */
    static byte[] apk(String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write(("Stand-in package " + path.substring(path.lastIndexOf('/') + 1) + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("filler.bin"));
            byte[] filler = new byte[16384];
            new Random(latestVersion).nextBytes(filler);
            zip.write(filler);
        }
        return out.toByteArray();
    }

    private static final Pattern SIZE = Pattern.compile("/(\\d{1,4})x\\d{1,4}/");

    /** /img/[...]/<name>.png: a square in the colour of the product (gtin) or store (id) of that name. */
    static Object image(Request r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replaceFirst("\\.\\w+$", "");
        Matcher m = SIZE.matcher(r.path);
        int size = m.find() ? Math.max(1, Math.min(640, Integer.parseInt(m.group(1)))) : 40;
        return new PriceServer.Response(200, "image/png", png(size, Catalogue.colour(name)));
    }

    /** A solid size x size RGB PNG. */
    public static byte[] png(int size, String colour) throws Exception {
        int rgb = Integer.parseInt(colour.substring(1), 16);
        byte[] row = new byte[1 + 3 * size]; // filter byte 0, then RGB pixels
        for (int x = 0; x < size; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16); row[2 + 3 * x] = (byte) (rgb >> 8); row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) { for (int y = 0; y < size; y++) z.write(row); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private BaseApi() { }
}
