/*
 * Stand-in for the app's native core, which is not in this repository. svg() hands the markup on to
 * the pure-Java renderer jsvg and returns its pixels the way the core does; event() keeps what
 * Mounter.eventMap sends to the runtime, in order, for a caller to read.
 */
package com.melritec.nsh;

import android.graphics.Bitmap;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.FloatSize;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class Native {
    /**
     * Each entry is {kind, type, data} as eventMap handed it on.
     */
    static final List<Object[]> events = new ArrayList<>();
    /**
     * Whether copyPixelsFromBuffer reads red first, as on devices; a desktop Skia, as under
     * Robolectric, reads blue first.
     */
    private static final boolean RED_FIRST = redFirst();

    private Native() {}

    private static boolean redFirst() {
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.eraseColor(0xFFFF0000);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        probe.copyPixelsToBuffer(buffer);
        return buffer.get(0) == (byte) 0xFF;
    }

    static synchronized void event(int kind, int type, Map<String, Object> data) {
        events.add(new Object[] {kind, type, data});
    }

    /**
     * Renders SVG (gzip inflated first) to ARGB_8888 bytes in copyPixelsFromBuffer order (R, G, B,
     * A, premultiplied, on devices). intrinsic gets the bitmap size, own size times density with its longest
     * side capped at maxPx when maxPx is positive, then the own size; viewBox gets the viewBox
     * size. Markup that is not SVG gives null; a negative maxPx fills the sizes only.
     */
    static byte[] svg(byte[] data, int maxPx, float density, int[] intrinsic, float[] viewBox) {
        InputStream stream = new ByteArrayInputStream(data);
        try {
            if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b)
                stream = new GZIPInputStream(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        SVGDocument document = new SVGLoader().load(stream, null, LoaderContext.createDefault());
        if (document == null)
            return null;
        FloatSize size = document.size();
        ViewBox box = document.viewBox();
        viewBox[0] = box.width;
        viewBox[1] = box.height;
        intrinsic[2] = Math.round(size.width);
        intrinsic[3] = Math.round(size.height);
        if (maxPx < 0)
            return new byte[0];
        float scale = density;
        float longest = Math.max(size.width, size.height) * density;
        if (maxPx > 0 && longest > maxPx)
            scale = density * maxPx / longest;
        int width = Math.max(1, Math.round(size.width * scale));
        int height = Math.max(1, Math.round(size.height * scale));
        intrinsic[0] = width;
        intrinsic[1] = height;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        document.render((Component) null, graphics, new ViewBox(0, 0, width, height));
        graphics.dispose();
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        byte[] pixels = new byte[width * height * 4];
        for (int i = 0; i < argb.length; i++) {
            int alpha = argb[i] >>> 24;
            // getRGB gives straight colour; the bitmap wants it premultiplied.
            int red = (argb[i] >> 16 & 0xff) * alpha / 255;
            int blue = (argb[i] & 0xff) * alpha / 255;
            pixels[i * 4] = (byte) (RED_FIRST ? red : blue);
            pixels[i * 4 + 1] = (byte) ((argb[i] >> 8 & 0xff) * alpha / 255);
            pixels[i * 4 + 2] = (byte) (RED_FIRST ? blue : red);
            pixels[i * 4 + 3] = (byte) alpha;
        }
        return pixels;
    }
}
