/*
 * Robolectric tests of the image loader that the Mounter owns. They cover requests by plain path,
 * file:, asset:, data: and http URIs, errors returned as strings, sampling by maxPx, blur,
 * caching, SVG, GIF, APNG and WebP decoding, size-only info, and cancellation. Before each test a
 * loopback HttpServer is started that serves a JPEG, a 404, and a slow 404 held until the release
 * latch opens. await idles the main looper and sleeps between checks, so callbacks posted to the
 * looper run while it waits.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimatedImageDrawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /**
     * The SVG's width of 30 differs from its 60 wide viewBox, so the test can tell the image's
     * width (30) from its intrinsic width (60).
     */
    private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='30' height='20'"
            + " viewBox='0 0 60 40'><rect width='60' height='40' fill='#ff0000'/></svg>";

    private Images images;
    private HttpServer server;
    /**
     * One count; it holds /slow.png's handler until opened, either by infoAndCancel or by stop.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** A request's outcome: the image, the error and the progress calls. */
    private static final class Result implements Images.Callback {
        Images.Image image;
        String error;
        /**
         * Set last in done, so await on it returns only after image and error are stored.
         */
        boolean done;
        final List<long[]> progress = new ArrayList<>();

        @Override public void done(Images.Image image, String error) {
            this.image = image;
            this.error = error;
            done = true;
        }

        @Override public void progress(long loaded, long total) {
            progress.add(new long[] {loaded, total});
        }
    }

    @Before
    public void start() throws Exception {
        // The loader is the one the Mounter of a fully set-up activity holds, asset reader
        // included.
        images = Robolectric.buildActivity(MainActivity.class).setup().get().mounter.images;
        // Port 0 takes any free port; http() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] jpeg = encode(solid(64, 32, Color.BLUE), Bitmap.CompressFormat.JPEG);
        server.createContext("/blue.jpg", exchange -> {
            // The length is sent ahead, so the loader sees a known total for its progress calls.
            exchange.sendResponseHeaders(200, jpeg.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jpeg);
            }
        });
        server.createContext("/slow.png", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Length -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/missing.png", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Opening the latch before stopping lets a handler still blocked in /slow.png return.
        release.countDown();
        server.stop(0);
    }

    private String http(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 20 second limit, so a lost callback fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private Result load(String uri, int maxPx, int blurPx) throws InterruptedException {
        Result result = new Result();
        Images.Image hit = images.request(uri, maxPx, blurPx, result);
        // A non-null return is a cache hit, which the helper records as done itself so await ends
        // at once.
        if (hit != null)
            result.done(hit, null);
        await(() -> result.done);
        return result;
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    private static File file(byte[] data, String suffix) throws Exception {
        File file = File.createTempFile("image", suffix);
        Files.write(file.toPath(), data);
        return file;
    }

    private static Bitmap bitmap(Result result) {
        // Fails the test on any error before the content is read as a Bitmap.
        assertNull(result.error);
        return (Bitmap) result.image.content;
    }

    /** Two frames through the JDK's GIF writer. */
    private static byte[] gif() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            // Two 8x6 frames, red then blue.
            for (int rgb : new int[] {0xff0000, 0x0000ff}) {
                BufferedImage frame = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 8; x++)
                    for (int y = 0; y < 6; y++)
                        frame.setRGB(x, y, rgb);
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        // Length, type, data and a CRC over type and data, each number big-endian as ByteBuffer
        // writes it by default.
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A PNG turned into two frames: acTL and fcTL before its IDAT, the IDAT again as fdAT. */
    private static byte[] apng() {
        byte[] png = encode(solid(8, 6, Color.RED), Bitmap.CompressFormat.PNG);
        ByteBuffer in = ByteBuffer.wrap(png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(png, 0, 8);
        in.position(8);
        // 12 bytes is the smallest chunk: length, type and CRC with no data.
        while (in.remaining() >= 12) {
            int length = in.getInt();
            byte[] type = new byte[4];
            in.get(type);
            byte[] data = new byte[length];
            in.get(data);
            // The old CRC is skipped, since chunk computes it again.
            in.getInt();
            String name = new String(type, StandardCharsets.US_ASCII);
            if (name.equals("IDAT")) {
                // acTL gives the frame count, 2, then the play count.
                chunk(out, "acTL", ByteBuffer.allocate(8).putInt(2).putInt(0).array());
                chunk(out, "fcTL", frameControl(0));
                chunk(out, "IDAT", data);
                chunk(out, "fcTL", frameControl(1));
                // fdAT begins with sequence number 2, following the fcTL chunks numbered 0 and 1,
                // then repeats the first frame's image data.
                chunk(out, "fdAT", ByteBuffer.allocate(4 + length).putInt(2).put(data).array());
            } else {
                chunk(out, name, data);
            }
        }
        return out.toByteArray();
    }

    private static byte[] frameControl(int sequence) {
        // The 26 bytes are the sequence number, width 8, height 6, offsets 0 and 0, a delay of
        // 1/10 s, and dispose and blend ops of 0.
        return ByteBuffer.allocate(26).putInt(sequence == 0 ? 0 : 1).putInt(8).putInt(6).putInt(0).putInt(0)
                .putShort((short) 1).putShort((short) 10).put((byte) 0).put((byte) 0).array();
    }

    /** Every kind of URI reaches the decoder. */
    @Test
    public void loadsByEveryUri() throws Exception {
        byte[] png = encode(solid(40, 20, Color.RED), Bitmap.CompressFormat.PNG);
        File path = file(png, ".png");
        // A plain path, a file: URI, an asset and a data: URI; each must give a 40 px wide image
        // that is red at (5, 5).
        for (String uri : new String[] {path.getPath(), "file://" + path.getPath(), "asset:/red.png",
                "data:image/png;base64," + Base64.getEncoder().encodeToString(png)}) {
            Bitmap bitmap = bitmap(load(uri, 0, 0));
            assertEquals(uri, 40, bitmap.getWidth());
            assertEquals(uri, Color.RED, bitmap.getPixel(5, 5));
        }
        Result web = load(http("/blue.jpg"), 0, 0);
        assertEquals(64, bitmap(web).getWidth());
        // The last progress call must report the whole body, with loaded equal to a non-zero
        // total.
        long[] last = web.progress.get(web.progress.size() - 1);
        assertEquals(last[1], last[0]);
        assertTrue(last[0] > 0);
    }

    @Test
    public void failuresComeBackAsErrors() throws Exception {
        // The HTTP status comes back as the exception's string form.
        assertEquals("java.io.IOException: HTTP 404", load(http("/missing.png"), 0, 0).error);
        assertTrue(load("blob:nowhere", 0, 0).error.contains("no blob for blob:nowhere"));
        assertTrue(load("data:image/png;base64,%%%", 0, 0).error.contains("malformed data: URI"));
        assertTrue(load("asset:/none.png", 0, 0).error.contains("FileNotFoundException"));
        // A file: URI with a host must fail to open, as a missing asset does.
        assertTrue(load("file://elsewhere/tmp/a.png", 0, 0).error.contains("FileNotFoundException"));
        File text = file("not an image".getBytes(StandardCharsets.UTF_8), ".png");
        // Bytes that are no image give a plain message naming the path.
        assertEquals("cannot decode " + text.getPath(), load(text.getPath(), 0, 0).error);
    }

    @Test
    public void samplesByMaxPxBlursAndCaches() throws Exception {
        // 400x200 with a red left half and a blue right half.
        Bitmap halves = solid(400, 200, Color.RED);
        for (int x = 200; x < 400; x++)
            for (int y = 0; y < 200; y++)
                halves.setPixel(x, y, Color.BLUE);
        String uri = file(encode(halves, Bitmap.CompressFormat.PNG), ".png").getPath();
        Result sampled = load(uri, 100, 0);
        // maxPx 100 decodes at 100 px wide, while image.width keeps the source's 400.
        assertEquals(100, bitmap(sampled).getWidth());
        assertEquals(400, sampled.image.width);
        // The same URI, maxPx and blur hit the cache and return the same Image at once.
        assertSame(sampled.image, images.request(uri, 100, 0, new Result()));
        Bitmap blurred = bitmap(load(uri, 100, 4));
        int edge = blurred.getPixel(51, 25);
        // In the 100 px decode the halves meet at x 50, so a blur of 4 mixes red and blue at x 51,
        // while x 5 stays pure red.
        assertTrue(Color.red(edge) > 0 && Color.blue(edge) > 0);
        assertEquals(Color.RED, blurred.getPixel(5, 25));
    }

    @Test
    public void decodesSvgAndAnimatedImages() throws Exception {
        // '#' is written as %23, which Mounter.inline decodes, since a bare '#' would start a URI
        // fragment.
        Result svg = load("data:image/svg+xml," + SVG.replace("#", "%23"), 0, 0);
        assertTrue(svg.image.vector);
        assertEquals(30, svg.image.width);
        assertEquals(60, svg.image.intrinsicWidth, 0);
        assertEquals(Color.RED, bitmap(svg).getPixel(10, 10));
        // maxPx 10 draws the vector at 10 px wide.
        assertEquals(10, bitmap(load("data:image/svg+xml," + SVG.replace("#", "%23"), 10, 0)).getWidth());

        Result gif = load(file(gif(), ".gif").getPath(), 0, 0);
        assertTrue(gif.image.content instanceof AnimatedImageDrawable);
        assertEquals(8, gif.image.width);
        // This platform's decoder gives APNG no animated drawable, so it falls back to its first frame.
        assertEquals(Color.RED, bitmap(load(file(apng(), ".png").getPath(), 0, 0)).getPixel(1, 1));
        // Lossless WebP keeps the colour exact, so the pixel compares equal.
        byte[] webp = encode(solid(8, 6, Color.GREEN), Bitmap.CompressFormat.WEBP_LOSSLESS);
        assertEquals(Color.GREEN, bitmap(load(file(webp, ".webp").getPath(), 0, 0)).getPixel(1, 1));
    }

    /** Sizes without decoding, SVG's own size, and a cancelled request never answers. */
    @Test
    public void infoAndCancel() throws Exception {
        int[] size = new int[3];
        String[] error = new String[1];
        Images.InfoCallback info = (width, height, message) -> {
            size[0] = width;
            size[1] = height;
            // Counts calls, so each await waits for exactly one more answer.
            size[2]++;
            error[0] = message;
        };
        images.info(file(encode(solid(40, 20, Color.RED), Bitmap.CompressFormat.PNG), ".png").getPath(), info);
        await(() -> size[2] == 1);
        assertEquals(40, size[0]);
        assertEquals(20, size[1]);
        images.info(file(SVG.getBytes(StandardCharsets.UTF_8), ".svg").getPath(), info);
        await(() -> size[2] == 2);
        assertEquals(30, size[0]);
        // Three bytes with no image header give an error message instead of a size.
        images.info(file(new byte[] {1, 2, 3}, ".bin").getPath(), info);
        await(() -> size[2] == 3);
        assertTrue(error[0].startsWith("cannot read the size of"));

        Result kept = new Result();
        Result cancelled = new Result();
        String uri = http("/slow.png");
        // Two callbacks on one URI, then one cancelled: the other must still be answered.
        images.request(uri, 0, 0, kept);
        images.request(uri, 0, 0, cancelled);
        images.cancel(uri, 0, 0, cancelled);
        Result alone = new Result();
        // A different blur makes a separate request, here cancelled before any answer.
        images.request(uri, 0, 5, alone);
        images.cancel(uri, 0, 5, alone);
        release.countDown();
        await(() -> kept.done);
        assertEquals("java.io.IOException: HTTP 404", kept.error);
        // Waiting and idling once more gives any stray answer time to arrive before checking that
        // none came.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancelled.done);
        assertFalse(alone.done);
    }
}
