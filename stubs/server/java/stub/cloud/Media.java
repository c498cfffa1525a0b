/*
 * Part of the stand-in for the cloud service and its push server, used by tests and the start
 * command. Media: the file contents it serves, all generated deterministically from an id:
 * pictures and avatars as PNGs of one colour per id, video and other files as pseudo-random bytes
 * of the recorded size, and the client APK (a small zip).
 */
package stub.cloud;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Media {
    static final int PICTURE_WIDTH = 800, PICTURE_HEIGHT = 600, FACE_SIZE = 200;
    private static final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    private Media() {
    }

    static long seed(String id) {
        long h = 1125899906842597L;
        for (char c : id.toCharArray()) h = 31 * h + c;
        return h;
    }

    /** The colour of an id: the same id always gives the same colour. */
    static Color colour(String id) {
        return Color.getHSBColor((Math.floorMod(seed(id), 360)) / 360f, 0.55f, 0.85f);
    }

    /**
     * A PNG of one colour. thumbnail is the app's "&thumbnail=" value, "510x" or "100x100": width,
     * and height kept in proportion when only the width is given.
     */
    static byte[] png(String id, int width, int height, String thumbnail) {
        if (thumbnail != null && thumbnail.matches("\\d*x\\d*") && !thumbnail.equals("x")) {
            String[] wh = thumbnail.split("x", -1);
            int w = wh[0].isEmpty() ? 0 : Integer.parseInt(wh[0]);
            int h = wh[1].isEmpty() ? 0 : Integer.parseInt(wh[1]);
            if (w == 0) w = h * width / height;
            if (h == 0) h = w * height / width;
            width = Math.max(1, Math.min(w, 4096));
            height = Math.max(1, Math.min(h, 4096));
        }
        int w = width, h = height;
        return cache.computeIfAbsent("png:" + id + ":" + w + "x" + h, k -> {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(colour(id));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    /** size pseudo-random bytes, the same for the same id. */
    static byte[] bytes(String id, long size) {
        return cache.computeIfAbsent("bin:" + id + ":" + size, k -> {
            byte[] b = new byte[(int) size];
            new Random(seed(id)).nextBytes(b);
            return b;
        });
    }

    /** The client APK: a zip holding a manifest placeholder and payload bytes, fixed times so it never changes. */
    static byte[] apk(String version, int payload) {
        return cache.computeIfAbsent("apk:" + version + ":" + payload, k -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                stored(zip, "META-INF/MANIFEST.MF",
                        ("Manifest-Version: 1.0\nVersion-Name: " + version + "\n").getBytes(StandardCharsets.UTF_8));
                stored(zip, "assets/payload.bin", bytes("apk-" + version, payload));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    private static void stored(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setCrc(crc.getValue());
        e.setTime(1704067200000L);
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }
}
