/*
 * Paints a box decoration for a view: outer and inset box shadows, a backdrop, fill, layered
 * gradients, borders and an outline, drawn in that order by draw(). It also holds the view-level
 * state applied beside drawing: a rounded clip path with hit testing, gradient masks, pivot,
 * backface visibility and the view's outline and clip-to-outline setting. Most helpers share one
 * Paint and a few scratch paths, rects and arrays, so a call such as shape() or fit() overwrites
 * what an earlier call returned. On hardware canvases, shadow bitmaps are rendered once and kept
 * in a static LRU cache keyed by every parameter that affects their pixels; each shadow is then
 * drawn as stretched slices of its bitmap.
 */
package com.melritec.nsh;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.LruCache;
import android.view.View;
import android.view.ViewOutlineProvider;

import java.util.Iterator;
import java.util.TreeSet;

final class Decor extends Drawable {

    // Shadow shapes are drawn this far off to the side so that only their offset shadow lands on the canvas.
    private static final float AWAY = 16384;
    /**
     * Upper bound on the corner smoothing fraction in roundedRect: at 0 a corner is a plain
     * quarter arc, and at 0.6 it can spread up to 1.6 times its radius along each edge. The shadow
     * code's reach factor of 1 + SMOOTHING depends on this bound.
     */
    private static final double SMOOTHING = 0.6;
    /**
     * Static, so all instances share it; sizeOf counts bitmap bytes, which makes the limit 8 MiB
     * of pixels rather than 8M entries.
     */
    private static final LruCache<String, Bitmap> SHADOWS = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap shadow) {
            return shadow.getByteCount();
        }
    };

    /**
     * ARGB fill; it is painted only when its alpha is above zero.
     */
    int fill;

    /**
     * Corner radii in the order top-left, top-right, bottom-right, bottom-left, as fit() pairs
     * them per side.
     */
    final float[] radii = new float[4];
    /**
     * Border widths in the order top, right, bottom, left, as padding() and ring() read them.
     */
    final float[] borderWidths = new float[4];
    final int[] borderColors = new int[4];
    int outlineColor;
    /**
     * 1 draws dashes, 2 draws dots and any other value draws a solid line; drawBorders honours it
     * only when the border is uniform.
     */
    int borderStyle;
    int outlineStyle;
    float outlineWidth;
    float outlineOffset;
    /**
     * Five floats per shadow: x offset, y offset, blur, spread and an inset flag, where non-zero
     * means inset. boxShadowColors holds one colour per shadow, and the draw loops run backwards
     * so index 0 lands on top.
     */
    float[] boxShadows = new float[0];
    int[] boxShadowColors = new int[0];
    /**
     * Painted from last to first, so gradients[0] ends up on top; only masks[0] is ever used as a
     * mask.
     */
    Gradient[] gradients = new Gradient[0];
    Gradient[] masks = new Gradient[0];
    /**
     * Twelve floats: top, right, bottom and left offsets (c[0..3]), per-side fractions of the
     * height or width added to those offsets (c[4..7]), then corner radii top-left, top-right,
     * bottom-right, bottom-left (c[8..11]).
     */
    float[] clipPath;
    private final Path clipShape = new Path();
    private final RectF clipRect = new RectF();
    private final float[] clipRadii = new float[8];
    /**
     * Created by setBackdrop only on API 31 and above, so it stays null on older systems.
     */
    Backdrop backdrop;
    boolean continuous;
    /**
     * When set, draw() leaves the borders out; drawBorders is package-visible and paints them on
     * its own.
     */
    boolean bordersAbove;
    boolean hidden;
    boolean backfaceHidden;

    /**
     * Shared by every drawing step; each step sets style, colour, shader or path effect, and steps
     * that add an effect or a cap reset them afterwards.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path inner = new Path();
    private final Path side = new Path();
    private final RectF rect = new RectF();
    private final float[] corners = new float[8];
    /**
     * fit() returns this array itself, so a second fit() call overwrites the first result; the
     * shadow code clones it before calling fit() again.
     */
    private final float[] fitted = new float[4];

    private Paint shadowPaint;
    private final Path shadowPath = new Path();
    private final Matrix gradientMatrix = new Matrix();
    /**
     * Polygon buffers for addPart: the box starts as 4 vertices, and each of the three convex
     * clips adds at most one, so 8 points (16 floats) always suffice.
     */
    private final float[] partIn = new float[16];
    private final float[] partOut = new float[16];

    private final float[] innerRadii = new float[8];

    /**
     * Transform origin used by applyPivot: a fraction of the view size when the matching flag is
     * true, otherwise pixels; 0.5/0.5 as fractions means the default centre.
     */
    float originX = 0.5F;
    float originY = 0.5F;
    boolean originXFraction = true;
    boolean originYFraction = true;

    /**
     * StackBox.ScreenBox is tested first and answers with its root's decor; any view type not
     * listed gives null.
     */
    static Decor of(View view) {
        if (view instanceof StackBox.ScreenBox) {
            return ((StackBox.ScreenBox) view).root.decor;
        } else if (view instanceof StackBox) {
            return ((StackBox) view).decor;
        } else if (view instanceof Box) {
            return ((Box) view).decor;
        } else if (view instanceof TextBox) {
            return ((TextBox) view).decor;
        } else if (view instanceof ImageBox) {
            return ((ImageBox) view).decor;
        } else if (view instanceof ScrollBox) {
            return ((ScrollBox) view).decor;
        } else if (view instanceof InputBox) {
            return ((InputBox) view).decor;
        } else {
            return null;
        }
    }

    /**
     * Turns clipPath into clipRect and clipRadii for the current size. For example, at 100x50 with
     * top and bottom each 0.6 of the height, the sum of 60 exceeds 50, so both scale by 50/60 to
     * 25 and the clip height becomes 0.
     */
    private void resolveClip(float width, float height) {
        float[] c = clipPath;
        width = Math.max(0, width);
        height = Math.max(0, height);
        float top = c[0] + c[4] * height;
        float right = c[1] + c[5] * width;
        float bottom = c[2] + c[6] * height;
        float left = c[3] + c[7] * width;
        if (top + bottom > height && top + bottom > 0) {
            float k = height / (top + bottom);
            top *= k;
            bottom *= k;
        }
        if (left + right > width && left + right > 0) {
            float k = width / (left + right);
            left *= k;
            right *= k;
        }
        float clippedWidth = Math.max(0, width - left - right);
        float clippedHeight = Math.max(0, height - top - bottom);
        clipRect.set(left, top, left + clippedWidth, top + clippedHeight);
        // Negative radii are treated as 0, then all four shrink by one common factor so no side's
        // two corners overlap. Corners of 80 and 80 on a 100-wide top edge give a limit of 0.625,
        // so each becomes 50.
        float tl = Math.max(0, c[8]);
        float tr = Math.max(0, c[9]);
        float br = Math.max(0, c[10]);
        float bl = Math.max(0, c[11]);
        float limit = 1;
        if (tl + tr > clippedWidth) {
            limit = Math.min(limit, clippedWidth / (tl + tr));
        }
        if (bl + br > clippedWidth) {
            limit = Math.min(limit, clippedWidth / (bl + br));
        }
        if (tl + bl > clippedHeight) {
            limit = Math.min(limit, clippedHeight / (tl + bl));
        }
        if (tr + br > clippedHeight) {
            limit = Math.min(limit, clippedHeight / (tr + br));
        }
        limit = Math.max(0, limit);
        float[] r = new float[] {tl * limit, tr * limit, br * limit, bl * limit};
        // addRoundRect expects x/y pairs per corner in the order top-left, top-right,
        // bottom-right, bottom-left, so each radius is written twice.
        for (int i = 0; i < 4; i++) {
            clipRadii[i * 2] = r[i];
            clipRadii[i * 2 + 1] = r[i];
        }
    }

    /**
     * Returns the shared clipShape Path, which is rebuilt on every call.
     */
    Path clipShape(float width, float height) {
        resolveClip(width, height);
        clipShape.reset();
        clipShape.addRoundRect(clipRect, clipRadii, Path.Direction.CW);
        return clipShape;
    }

    /**
     * Hit test: true when the point falls outside the clip. The right and bottom edges are
     * exclusive, and each rounded corner is checked only inside its own corner square. With
     * clipRect 0..100 and radius 20, the point (2,2) is 18 from the arc centre on both axes; 648
     * exceeds 400, so it is clipped out.
     */
    boolean clipsOut(View view, float x, float y) {
        if (clipPath == null) {
            return false;
        }
        resolveClip(view.getWidth(), view.getHeight());
        if (x < clipRect.left || y < clipRect.top || x >= clipRect.right || y >= clipRect.bottom) {
            return true;
        }
        return outsideCorner(x, y, clipRect.left + clipRadii[0], clipRect.top + clipRadii[0], clipRadii[0], x < clipRect.left + clipRadii[0] && y < clipRect.top + clipRadii[0])
                || outsideCorner(x, y, clipRect.right - clipRadii[2], clipRect.top + clipRadii[2], clipRadii[2], x > clipRect.right - clipRadii[2] && y < clipRect.top + clipRadii[2])
                || outsideCorner(x, y, clipRect.right - clipRadii[4], clipRect.bottom - clipRadii[4], clipRadii[4], x > clipRect.right - clipRadii[4] && y > clipRect.bottom - clipRadii[4])
                || outsideCorner(x, y, clipRect.left + clipRadii[6], clipRect.bottom - clipRadii[6], clipRadii[6], x < clipRect.left + clipRadii[6] && y > clipRect.bottom - clipRadii[6]);
    }

    /**
     * inside says whether the point lies in the corner's square; outside that square, or with no
     * radius, the corner cannot exclude it.
     */
    private static boolean outsideCorner(float x, float y, float cx, float cy, float r, boolean inside) {
        if (r <= 0 || !inside) {
            return false;
        }
        float dx = x - cx;
        float dy = y - cy;
        return dx * dx + dy * dy > r * r;
    }

    /**
     * Without clipPath the content runs unclipped; otherwise it is clipped to clipShape at the
     * view's current size and the canvas is restored to the saved count.
     */
    void drawClipped(Canvas canvas, View view, Runnable draw) {
        if (clipPath == null) {
            draw.run();
            return;
        }
        int save = canvas.save();
        canvas.clipPath(clipShape(view.getWidth(), view.getHeight()));
        draw.run();
        canvas.restoreToCount(save);
    }

    /**
     * Outer shadows are those whose inset flag is 0 and whose colour has some alpha.
     */
    boolean hasOuterShadows() {
        for (int i = 0; i < boxShadowColors.length; i++) {
            if (boxShadows[i * 5 + 4] == 0 && Color.alpha(boxShadowColors[i]) > 0) {
                return true;
            }
        }
        return false;
    }

    boolean hasAnyDecoration() {
        // Counts any shadow entry and any positive outline width even when their colours are fully
        // transparent, unlike onlyBackdrop.
        return Color.alpha(fill) > 0 || hasBorder() || gradients.length > 0 || backdrop != null
                || masks.length > 0 || boxShadows.length > 0 || outlineWidth > 0;
    }

    /**
     * True when nothing is drawn, when only a fill is drawn, or when only a uniform border is
     * drawn; any shadow, gradient, mask, backdrop or outline makes it false.
     */
    boolean hasSingleDecoration() {
        if (gradients.length > 0 || backdrop != null || masks.length > 0
                || boxShadows.length > 0 || outlineWidth > 0) {
            return false;
        }
        if (Color.alpha(fill) > 0 && hasBorder()) {
            return false;
        }
        return !hasBorder() || uniformBorder();
    }

    boolean uniformRadius() {
        // Continuous corners never count as uniform, because they cannot be described as a single
        // round rect; callers then fall back to a path.
        return !continuous
                && radii[0] == radii[1]
                && radii[1] == radii[2]
                && radii[2] == radii[3];
    }

    boolean rounded() {
        return radii[0] > 0 || radii[1] > 0 || radii[2] > 0 || radii[3] > 0;
    }

    /**
     * Insets the bounds by inset on every side and reduces each radius fitted to the full bounds
     * by the same amount. For 100x50 with all radii 40, fit gives 25, and an inset of 5 gives
     * corners of 20. This overwrites rect, corners and result.
     */
    Path shape(Rect bounds, float inset, Path result) {
        rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        float[] r = fit(bounds);
        for (int i = 0; i < 4; i++) {
            float corner = Math.max(0, r[i] - inset);
            corners[i * 2] = corner;
            corners[i * 2 + 1] = corner;
        }
        result.reset();
        roundedRect(result, rect, corners, continuous);
        return result;
    }

    // Continuous ("squircle") corners: each corner blends straight edge, smoothing curves and a shortened arc.
    static void roundedRect(Path path, RectF rect, float[] radii, boolean continuous) {
        if (!continuous) {
            path.addRoundRect(rect, radii, Path.Direction.CW);
            return;
        }
        // The continuous path is built in doubles and converted to float only as each point is
        // added.
        double left = rect.left;
        double top = rect.top;
        double right = rect.right;
        double bottom = rect.bottom;
        double width = right - left;
        double height = bottom - top;
        double topLeftX = radii[0];
        double topLeftY = radii[1];
        double topRightX = radii[2];
        double topRightY = radii[3];
        double bottomRightX = radii[4];
        double bottomRightY = radii[5];
        double bottomLeftX = radii[6];
        double bottomLeftY = radii[7];
        // One row per corner in clockwise order from top-right: the corner point, a unit vector
        // along the incoming edge, a unit vector along the outgoing edge, the radius along each of
        // those edges, and the room available on each edge. The room is the corner's share of the
        // side, split in proportion to its radius and the neighbouring corner's radius.
        double[][] edges = {
                {right, top, 1, 0, 0, 1, topRightX, topRightY, share(width, topRightX, topLeftX), share(height, topRightY, bottomRightY)},
                {right, bottom, 0, 1, -1, 0, bottomRightY, bottomRightX, share(height, bottomRightY, topRightY), share(width, bottomRightX, bottomLeftX)},
                {left, bottom, -1, 0, 0, -1, bottomLeftX, bottomLeftY, share(width, bottomLeftX, bottomRightX), share(height, bottomLeftY, topLeftY)},
                {left, top, 0, -1, 1, 0, topLeftY, topLeftX, share(height, topLeftY, bottomLeftY), share(width, topLeftX, topRightX)},
        };
        double[] p = new double[2];
        for (int corner = 0; corner < 4; corner++) {
            double[] edge = edges[corner];
            // Elliptical corners are drawn as a circle of the larger radius, with sx and sy
            // squashing it back along each edge.
            double radius = Math.max(edge[6], edge[7]);
            if (radius <= 0) {
                if (corner == 0) {
                    path.moveTo((float) edge[0], (float) edge[1]);
                } else {
                    path.lineTo((float) edge[0], (float) edge[1]);
                }
                continue;
            }
            double sx = edge[6] / radius;
            double sy = edge[7] / radius;
            // reach is how far the corner may extend along its edges, never less than its radius;
            // smoothing shrinks to 0 when there is no spare room. Radius 10 with 100 of room gives
            // reach 100, smoothing 0.6 and arclen 16.
            double reach = Math.max(radius, Math.min(edge[8] / sx, edge[9] / sy));
            double smoothing = Math.max(0, Math.min(SMOOTHING, reach / radius - 1));
            double arclen = Math.min(radius * (1 + smoothing), reach);
            // p2p3 is the angle covered by the true circular arc: 90 degrees with no smoothing,
            // and 36 degrees at 0.6. The rest of the turn goes to the two transition curves.
            double p2p3 = (1 - smoothing) * Math.PI / 2;
            double arc = radius * Math.sin(p2p3 / 2) * Math.sqrt(2);
            double c = radius * Math.tan(((Math.PI / 2 - p2p3) / 2) / 2);
            double angle = Math.PI / 4 * smoothing;
            double d = c * Math.cos(angle);
            double b = d * Math.tan(angle);
            // The part of arclen not covered by the arc and its lead-in is split into thirds; the
            // transition curve's handles sit two and three thirds in.
            double line = Math.max(0, (arclen - arc - d - b) / 3);
            map(edge, sx, sy, -arclen, 0, p);
            if (corner == 0) {
                path.moveTo((float) p[0], (float) p[1]);
            } else {
                path.lineTo((float) p[0], (float) p[1]);
            }
            // With smoothing 0, c, d and b are 0 and arc equals the radius, so line is 0 and the
            // corner is just the quarter arc without transition curves.
            boolean hasStraight = line * 2 + line + d > radius * 1e-9;
            if (hasStraight) {
                double x3 = -arclen + line * 2;
                double x4 = x3 + line;
                double x5 = x4 + d;
                cubic(path, edge, sx, sy, x3, 0, x4, 0, x5, b);
            }
            // Standard cubic handle length for a circular arc of angle p2p3: 4/3 times
            // tan(angle/4) times the radius. The arc is centred at (-radius, radius) in corner
            // space and symmetric about the diagonal.
            double arcHandle = Math.tan(p2p3 / 4) * (4.0 / 3) * radius;
            double a0 = -Math.PI / 4 - p2p3 / 2;
            double a1 = -Math.PI / 4 + p2p3 / 2;
            cubic(path, edge, sx, sy,
                    -radius + Math.cos(a0) * radius - Math.sin(a0) * arcHandle,
                    radius + Math.sin(a0) * radius + Math.cos(a0) * arcHandle,
                    -radius + Math.cos(a1) * radius + Math.sin(a1) * arcHandle,
                    radius + Math.sin(a1) * radius - Math.cos(a1) * arcHandle,
                    -radius + Math.cos(a1) * radius,
                    radius + Math.sin(a1) * radius);
            if (hasStraight) {
                // Mirror of the first transition, ending arclen along the outgoing edge.
                cubic(path, edge, sx, sy, 0, arclen - line * 2 - line, 0, arclen - line * 2, 0, arclen);
            }
        }
        path.close();
    }

    /**
     * The side length split in proportion to radii: a side of 100 with own 30 and other 10 gives
     * 75; two zero radii give 0.
     */
    private static double share(double side, double own, double other) {
        if (own + other <= 0) {
            return 0;
        }
        return side * own / (own + other);
    }

    /**
     * Converts corner space to canvas space: x runs along the incoming edge (negative before the
     * corner) and y runs along the outgoing edge.
     */
    private static void map(double[] edge, double sx, double sy, double x, double y, double[] out) {
        out[0] = edge[0] + edge[2] * x * sx + edge[4] * y * sy;
        out[1] = edge[1] + edge[3] * x * sx + edge[5] * y * sy;
    }

    private static void cubic(Path path, double[] edge, double sx, double sy,
                              double x1, double y1, double x2, double y2, double x3, double y3) {
        double[] p = new double[2];
        map(edge, sx, sy, x1, y1, p);
        float f1x = (float) p[0];
        float f1y = (float) p[1];
        map(edge, sx, sy, x2, y2, p);
        float f2x = (float) p[0];
        float f2y = (float) p[1];
        map(edge, sx, sy, x3, y3, p);
        path.cubicTo(f1x, f1y, f2x, f2y, (float) p[0], (float) p[1]);
    }

    /**
     * Scales all four radii by one factor so no side's two adjacent radii exceed its length. At
     * 100x50 with radii of 40, the left side gives 50/80, so every radius becomes 25.
     */
    private float[] fit(Rect bounds) {
        float width = bounds.width();
        float height = bounds.height();
        float k = 1;
        k = Math.min(k, ratio(width, radii[0], radii[1]));
        k = Math.min(k, ratio(width, radii[3], radii[2]));
        k = Math.min(k, ratio(height, radii[0], radii[3]));
        k = Math.min(k, ratio(height, radii[1], radii[2]));
        for (int i = 0; i < 4; i++) {
            fitted[i] = radii[i] * k;
        }
        return fitted;
    }

    /**
     * 1 when both radii fit; otherwise the factor that makes them fit.
     */
    private static float ratio(float size, float a, float b) {
        float sum = a + b;
        return sum > size ? size / sum : 1;
    }

    /**
     * Below API 31 this does nothing. A non-positive blur releases and drops the backdrop and
     * redraws; otherwise the existing Backdrop is reused and only its blur is updated.
     */
    void setBackdrop(View view, float blur) {
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }
        if (blur <= 0) {
            if (backdrop != null) {
                backdrop.release();
                backdrop = null;
                invalidateSelf();
            }
            return;
        }
        if (backdrop == null) {
            backdrop = new Backdrop(view);
        }
        backdrop.setBlur(blur);
    }

    /**
     * True only when a backdrop exists and nothing else would paint over or around it. Outlines
     * and shadows count only when their colour is visible, and masks are not considered.
     */
    boolean onlyBackdrop() {
        if (backdrop == null) {
            return false;
        }
        if (Color.alpha(fill) > 0 || gradients.length > 0 || hasBorder()) {
            return false;
        }
        if (outlineWidth > 0 && Color.alpha(outlineColor) > 0) {
            return false;
        }
        for (int c : boxShadowColors) {
            if (Color.alpha(c) > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // The callback is detached around super.setVisible, so whatever the base class sends it on
        // a visibility change is dropped; it is then restored.
        Callback keep = getCallback();
        setCallback(null);
        boolean changed = super.setVisible(visible, restart);
        setCallback(keep);
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        // Layers from the bottom up: outer shadows, backdrop clipped to the shape, fill,
        // gradients, inset shadows, borders unless bordersAbove, and outline last.
        Rect bounds = getBounds();
        drawOuterShadows(canvas, bounds);
        if (backdrop != null) {
            canvas.save();
            canvas.clipPath(shape(bounds, 0, path));
            backdrop.draw(canvas);
            canvas.restore();
        }
        if (Color.alpha(fill) > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawPath(shape(bounds, 0, path), paint);
        }
        drawGradients(canvas, bounds);
        drawInsetShadows(canvas, bounds);
        if (!bordersAbove) {
            drawBorders(canvas);
        }
        drawOutline(canvas, bounds);
    }

    private static float shadowRadius(float blur) {
        // Converts a blur length into a Paint shadow-layer radius; a radius of 0 would remove the
        // shadow layer, so it is kept at least 0.01. A blur of 10 gives (5 - 0.5) * 1.732, about
        // 7.79.
        return Math.max(0.01F, (blur / 2 - 0.5F) * (float) Math.sqrt(3));
    }

    // Hardware canvases before API 28 get their shadows from pre-rendered bitmap slices.
    private static boolean softwareShadows(Canvas canvas) {
        return Build.VERSION.SDK_INT < 28 && canvas.isHardwareAccelerated();
    }

    /**
     * Any hardware canvas first tries a cached shadow bitmap; software canvases draw shadow layers
     * directly each time.
     */
    private static boolean cachedShadows(Canvas canvas) {
        return canvas.isHardwareAccelerated();
    }

    /**
     * Draws every shadow of one kind from a single nine-slice bitmap. The bitmap holds the corners
     * plus a 2-pixel middle strip and is stretched to the bounds. For one shadow with offset
     * (4,4), blur 8 and radius 10, pad is 28 and left/right are 38, so a 300-wide box uses a
     * bitmap 134 wide whose middle 2 columns stretch to 224.
     */
    private void drawShadowSlices(Canvas canvas, Rect bounds, boolean inset) {
        float blur = 0;
        for (int i = 0; i < boxShadowColors.length; i++) {
            if ((boxShadows[i * 5 + 4] != 0) != inset || Color.alpha(boxShadowColors[i]) == 0) {
                continue;
            }
            blur = Math.max(blur, Math.abs(boxShadows[i * 5]) + Math.abs(boxShadows[i * 5 + 1])
                    + Math.abs(boxShadows[i * 5 + 3]) + boxShadows[i * 5 + 2] * 2 + 4);
        }
        int pad = (int) Math.ceil(blur);
        float[] shape = fit(bounds).clone();
        // Continuous corners can spread 1 + SMOOTHING times their radius along an edge, so corner
        // regions are widened to match.
        float reach = continuous ? (float) (1 + SMOOTHING) : 1;
        int left = (int) Math.ceil((Math.max(shape[0], shape[3]) + pad) * reach + borderWidths[3]);
        int right = (int) Math.ceil((Math.max(shape[1], shape[2]) + pad) * reach + borderWidths[1]);
        int top = (int) Math.ceil((Math.max(shape[0], shape[1]) + pad) * reach + borderWidths[0]);
        int bottom = (int) Math.ceil((Math.max(shape[3], shape[2]) + pad) * reach + borderWidths[2]);

        int width = bounds.width();
        int height = bounds.height();
        // A side is stretched only when the bounds exceed both corner regions plus the 2-pixel
        // strip; otherwise the bitmap takes the full size on that axis.
        boolean stretchX = width > left + right + 2;
        boolean stretchY = height > top + bottom + 2;
        width = stretchX ? left + right + 2 : width;
        height = stretchY ? top + bottom + 2 : height;
        if (width <= 0 || height <= 0) {
            return;
        }

        // The key starts with i or o for the kind and covers the bitmap size, corner style, fitted
        // radii, all shadows and colours, and also the borders for inset shadows, since those are
        // clipped to the padding box.
        StringBuilder key = new StringBuilder().append(inset ? "i" : "o").append(width).append(',').append(height)
                .append(',').append(continuous);
        for (float r : shape) {
            key.append(',').append(r);
        }
        if (inset) {
            for (float w : borderWidths) {
                key.append(',').append(w);
            }
        }
        for (float s : boxShadows) {
            key.append(',').append(s);
        }
        for (int c : boxShadowColors) {
            key.append(',').append(c);
        }
        String cacheKey = key.toString();
        Bitmap shadow = SHADOWS.get(cacheKey);
        if (shadow == null) {
            // The bitmap extends pad beyond each side to hold the blur. A bitmap Canvas is not
            // hardware accelerated, so the nested draw takes the direct shadow path and does not
            // come back here.
            shadow = Bitmap.createBitmap(width + pad * 2, height + pad * 2, Bitmap.Config.ARGB_8888);
            Canvas picture = new Canvas(shadow);
            picture.translate(pad, pad);
            Rect size = new Rect(0, 0, width, height);
            if (inset) {
                drawInsetShadows(picture, size);
            } else {
                drawOuterShadows(picture, size);
            }
            SHADOWS.put(cacheKey, shadow);
        }

        // Source and target seams per axis: four seams cut three slices, so the middle slice
        // stretches; two seams map the whole bitmap 1:1 onto the padded area.
        int[] sources = stretchX ? new int[] {0, pad + left, pad + left + 2, width + pad * 2} : new int[] {0, width + pad * 2};
        int[] targets = stretchX ? new int[] {bounds.left - pad, bounds.left + left, bounds.right - right, bounds.right + pad} : new int[] {bounds.left - pad, bounds.right + pad};
        int[] ysrc = stretchY ? new int[] {0, pad + top, pad + top + 2, height + pad * 2} : new int[] {0, height + pad * 2};
        int[] ydst = stretchY ? new int[] {bounds.top - pad, bounds.top + top, bounds.bottom - bottom, bounds.bottom + pad} : new int[] {bounds.top - pad, bounds.bottom + pad};
        Rect from = new Rect();
        Rect to = new Rect();
        for (int y = 0; y + 1 < ydst.length; y++) {
            for (int x = 0; x + 1 < targets.length; x++) {
                from.set(sources[x], ysrc[y], sources[x + 1], ysrc[y + 1]);
                to.set(targets[x], ydst[y], targets[x + 1], ydst[y + 1]);
                canvas.drawBitmap(shadow, from, to, null);
            }
        }
    }

    /**
     * Runs in reverse so the first shadow is painted last. Each shadow first tries the cached
     * bitmap and falls back to a direct draw, clipped outside the box so the shadow never shows
     * beneath it.
     */
    private void drawOuterShadows(Canvas canvas, Rect bounds) {
        if (!hasOuterShadows()) {
            return;
        }
        if (softwareShadows(canvas)) {
            drawShadowSlices(canvas, bounds, false);
            return;
        }
        for (int i = boxShadowColors.length - 1; i >= 0; i--) {
            if (boxShadows[i * 5 + 4] == 0 && Color.alpha(boxShadowColors[i]) != 0
                    && !(cachedShadows(canvas) && drawCachedShadow(canvas, bounds, i))) {
                canvas.save();
                canvas.clipOutPath(shape(bounds, 0, path));
                castShadow(canvas, bounds, i);
                canvas.restore();
            }
        }
    }

    /**
     * Inset shadows are clipped to the padding box inside the borders, and like outer shadows they
     * are drawn last-first with a cached bitmap tried first.
     */
    private void drawInsetShadows(Canvas canvas, Rect bounds) {
        boolean insetShadow = false;
        for (int i = 0; i < boxShadowColors.length; i++) {
            insetShadow |= boxShadows[i * 5 + 4] != 0 && Color.alpha(boxShadowColors[i]) > 0;
        }
        if (!insetShadow) {
            return;
        }
        if (softwareShadows(canvas)) {
            drawShadowSlices(canvas, bounds, true);
            return;
        }
        for (int i = boxShadowColors.length - 1; i >= 0; i--) {
            if (boxShadows[i * 5 + 4] != 0 && Color.alpha(boxShadowColors[i]) != 0
                    && !(cachedShadows(canvas) && drawCachedShadow(canvas, bounds, i))) {
                canvas.save();
                canvas.clipPath(shape(padding(bounds), 0, path));
                castShadow(canvas, bounds, i);
                canvas.restore();
            }
        }
    }

    /**
     * The area inside the borders, rounded to whole pixels.
     */
    private Rect padding(Rect bounds) {
        float top = borderWidths[0];
        float right = borderWidths[1];
        float bottom = borderWidths[2];
        float left = borderWidths[3];
        return new Rect(Math.round(bounds.left + left), Math.round(bounds.top + top),
                Math.round(bounds.right - right), Math.round(bounds.bottom - bottom));
    }

    /**
     * Paints one shadow by drawing an opaque black shape shifted AWAY to the left with its shadow
     * shifted AWAY back, so only the shadow reaches the visible area. The outer shape is grown by
     * spread. For inset shadows, an even-odd frame surrounds a hole equal to the padding box
     * shrunk by spread and moved by the offset, and the frame's shadow falls inward. far keeps the
     * frame beyond any blur.
     */
    private void castShadow(Canvas canvas, Rect bounds, int i) {
        float shadowX = boxShadows[i * 5];
        float shadowY = boxShadows[i * 5 + 1];
        float shadowBlur = boxShadows[i * 5 + 2];
        float shadowSpread = boxShadows[i * 5 + 3];

        shadowPath.reset();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        if (boxShadows[i * 5 + 4] == 0) {
            grown(bounds, shadowSpread, shadowPath);
            paint.setShadowLayer(shadowRadius(shadowBlur), shadowX + AWAY, shadowY, boxShadowColors[i]);
        } else {
            Rect inner = padding(bounds);
            float far = Math.abs(shadowX) + Math.abs(shadowY) + Math.abs(shadowSpread) + shadowBlur * 2 + 4;
            shadowPath.setFillType(Path.FillType.EVEN_ODD);
            shadowPath.addRect(inner.left - far, inner.top - far, inner.right + far, inner.bottom + far, Path.Direction.CW);
            Path hole = new Path();
            grown(inner, -shadowSpread, hole);
            hole.offset(shadowX, shadowY);
            shadowPath.addPath(hole);
            paint.setShadowLayer(shadowRadius(shadowBlur), AWAY, 0, boxShadowColors[i]);
        }
        shadowPath.offset(-AWAY, 0);
        canvas.drawPath(shadowPath, paint);
        // The shadow layer is cleared because the Paint is shared with every other drawing step.
        paint.clearShadowLayer();
    }

    /**
     * Caches one shadow at 1/grid resolution, where grid is a quarter of the blur, and draws it
     * back as filtered, scaled pieces. Returns false when the box is empty or the bitmaps would be
     * too large, and the caller then draws directly. At grid 1 the clip is baked into the bitmap;
     * otherwise the drawn pieces avoid the box, and rounded corners come from a full-resolution
     * stencil bitmap.
     */
    private boolean drawCachedShadow(Canvas canvas, Rect bounds, int i) {
        boolean shadowInset = boxShadows[i * 5 + 4] != 0;
        float shadowBlur = boxShadows[i * 5 + 2];
        float far = Math.abs(boxShadows[i * 5]) + Math.abs(boxShadows[i * 5 + 1])
                + Math.abs(boxShadows[i * 5 + 3]) + shadowBlur * 2 + 4;
        // A blur of 20 gives grid 5: each bitmap pixel covers 5x5 layout pixels, and all sizes
        // below are rounded up to multiples of 5.
        int grid = Math.max(1, (int) (shadowBlur / 4));
        boolean pixelGrid = grid == 1;
        int pad = units(far, grid);
        float[] shape = fit(bounds).clone();
        float reach = continuous ? (float) (1 + SMOOTHING) : 1;
        int left = units((Math.max(shape[0], shape[3]) + pad) * reach + borderWidths[3], grid);
        int right = units((Math.max(shape[1], shape[2]) + pad) * reach + borderWidths[1], grid);
        int top = units((Math.max(shape[0], shape[1]) + pad) * reach + borderWidths[0], grid);
        int bottom = units((Math.max(shape[3], shape[2]) + pad) * reach + borderWidths[2], grid);

        int width = bounds.width();
        int height = bounds.height();
        // The stretched strip is 2 * grid layout pixels, which is 2 bitmap pixels, mirroring the
        // 2-pixel strip in drawShadowSlices.
        boolean stretchX = width > left + right + 2 * grid;
        boolean stretchY = height > top + bottom + 2 * grid;
        width = stretchX ? left + right + 2 * grid : width;
        height = stretchY ? top + bottom + 2 * grid : height;
        if (width <= 0 || height <= 0) {
            return false;
        }
        // shadow is the box in bitmap layout space; outline is the on-screen edge the shadow must
        // stay outside of (or inside, for inset), and source is that edge in bitmap space.
        Rect shadow = new Rect(0, 0, width, height);
        Rect outline = shadowInset ? padding(bounds) : bounds;
        Rect source = shadowInset ? padding(shadow) : shadow;
        float[] hole = fit(outline);
        // Each hole value is how many pixels from an edge the corner rounding reaches, as measured
        // by curve.
        int leftHole = curve(Math.max(hole[0], hole[3]), reach);
        int rightHole = curve(Math.max(hole[1], hole[2]), reach);
        int topHole = curve(Math.max(hole[0], hole[1]), reach);
        int bottomHole = curve(Math.max(hole[3], hole[2]), reach);

        // The stencil is needed only for a downscaled bitmap that has rounding on both axes;
        // square corners are covered exactly by the straight piece cuts.
        boolean stencil = !pixelGrid && leftHole + rightHole > 0 && topHole + bottomHole > 0;
        int atlasWidth = units(width + pad * 2, grid) / grid;
        int atlasHeight = units(height + pad * 2, grid) / grid;
        // Fall back to direct drawing when the bitmaps would take more than a quarter of the cache.
        long bytes = (long) atlasWidth * 4 * atlasHeight + (stencil ? (long) (leftHole + rightHole) * 4 * (topHole + bottomHole) : 0);
        if (bytes > SHADOWS.maxSize() / 4) {
            return false;
        }

        // The l prefix keeps these keys apart from the slice-cache keys. Only this shadow's five
        // values and colour are included, so identical shadows on other boxes of the same size
        // share the bitmap.
        StringBuilder key = new StringBuilder().append('l').append(width).append(',').append(height).append(',').append(continuous);
        for (float r : radii) {
            key.append(',').append(r);
        }
        for (float w : borderWidths) {
            key.append(',').append(w);
        }
        for (int j = i * 5; j < i * 5 + 5; j++) {
            key.append(',').append(boxShadows[j]);
        }
        key.append(',').append(boxShadowColors[i]);
        String cacheKey = key.toString();
        Bitmap shadowBitmap = SHADOWS.get(cacheKey);
        if (shadowBitmap == null) {
            shadowBitmap = Bitmap.createBitmap(atlasWidth, atlasHeight, Bitmap.Config.ARGB_8888);
            Canvas picture = new Canvas(shadowBitmap);
            // Maps layout coordinates into bitmap pixels: a point p becomes (p + pad) / grid.
            picture.scale(1F / grid, 1F / grid);
            picture.translate(pad, pad);
            // At full resolution the clip is baked in; a clip drawn into a downscaled bitmap would
            // have a coarse edge once scaled back up, so those bitmaps stay unclipped.
            if (pixelGrid && shadowInset) {
                picture.clipPath(shape(source, 0, path));
            } else if (pixelGrid) {
                picture.clipOutPath(shape(source, 0, path));
            }
            castShadow(picture, shadow, i);
            SHADOWS.put(cacheKey, shadowBitmap);
        }

        // Stencil atlas with four quadrants, one per outline corner: left corners are leftHole
        // wide, right ones rightHole, and so on. Each quadrant holds the shadow clipped exactly to
        // the shape at full resolution.
        Bitmap corners = stencil ? SHADOWS.get(cacheKey + 'c') : null;
        if (stencil && corners == null) {
            corners = Bitmap.createBitmap(leftHole + rightHole, topHole + bottomHole, Bitmap.Config.ARGB_8888);
            Canvas cap = new Canvas(corners);
            for (int corner = 0; corner < 4; corner++) {
                boolean rightSide = corner % 2 == 1;
                boolean lowerSide = corner / 2 == 1;
                int x = rightSide ? leftHole : 0;
                int y = lowerSide ? topHole : 0;
                cap.save();
                cap.clipRect(x, y, rightSide ? leftHole + rightHole : leftHole, lowerSide ? topHole + bottomHole : topHole);
                // Moves the source corner that belongs to this quadrant onto the quadrant's
                // origin.
                cap.translate(x - (rightSide ? source.right - rightHole : source.left),
                        y - (lowerSide ? source.bottom - bottomHole : source.top));
                if (shadowInset) {
                    cap.clipPath(shape(source, 0, path));
                } else {
                    cap.clipOutPath(shape(source, 0, path));
                }
                castShadow(cap, shadow, i);
                cap.restore();
            }
            SHADOWS.put(cacheKey + 'c', corners);
        }

        // Destination seams in layout pixels paired with source seams in bitmap pixels. Because
        // pad and left are multiples of grid, (pad + left) / grid is exact; without stretching,
        // the whole bitmap scales by grid.
        int[] xs = stretchX ? new int[] {bounds.left - pad, bounds.left + left, bounds.right - right, bounds.right + pad} : new int[] {bounds.left - pad, bounds.left - pad + shadowBitmap.getWidth() * grid};
        int[] from = stretchX ? new int[] {0, (pad + left) / grid, (pad + left) / grid + 2, shadowBitmap.getWidth()} : new int[] {0, shadowBitmap.getWidth()};
        int[] ys = stretchY ? new int[] {bounds.top - pad, bounds.top + top, bounds.bottom - bottom, bounds.bottom + pad} : new int[] {bounds.top - pad, bounds.top - pad + shadowBitmap.getHeight() * grid};
        int[] yfrom = stretchY ? new int[] {0, (pad + top) / grid, (pad + top) / grid + 2, shadowBitmap.getHeight()} : new int[] {0, shadowBitmap.getHeight()};

        // Extra seams at the outline edges and where corner rounding ends make each piece fall
        // wholly outside, on, or inside the box, or wholly within a rounded corner.
        int[] xcuts = pixelGrid ? xs : cuts(xs, outline.left, outline.right, leftHole, rightHole);
        int[] ycuts = pixelGrid ? ys : cuts(ys, outline.top, outline.bottom, topHole, bottomHole);
        if (shadowPaint == null) {
            shadowPaint = new Paint();
            shadowPaint.setFilterBitmap(true);
        }
        BitmapShader edge = new BitmapShader(shadowBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        BitmapShader cap = corners == null ? null : new BitmapShader(corners, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Each row of pieces is classified column by column. Mode 0 is skipped, mode 1 draws from
        // the scaled bitmap and mode 2 from the stencil. Neighbouring pieces with the same mode
        // and segment are merged into one rectangle, and a final pseudo column with mode 0 flushes
        // the last run.
        for (int y = 0; y + 1 < ycuts.length; y++) {
            float middleY = (ycuts[y] + ycuts[y + 1]) / 2F;
            boolean nearRowY = middleY < outline.top || middleY > outline.bottom;
            boolean roundY = middleY < outline.top + topHole || middleY > outline.bottom - bottomHole;
            int slot = slice(ys, middleY);
            boolean upper = middleY < outline.top + topHole;

            int origin = 0;
            int kind = 0;
            int segment = -1;
            for (int x = 0; x < xcuts.length; x++) {
                int mode;
                int next;
                if (x + 1 < xcuts.length) {
                    float middleX = (xcuts[x] + xcuts[x + 1]) / 2F;
                    boolean nearColumnX = nearRowY || middleX < outline.left || middleX > outline.right;
                    boolean round = stencil && !nearColumnX && roundY && (middleX < outline.left + leftHole || middleX > outline.right - rightHole);
                    boolean flat = stretchX && stretchY && slice(xs, middleX) == 1 && slot == 1;
                    if (pixelGrid) {
                        mode = flat ? 0 : 1;
                    } else {
                        // An outer shadow draws only pieces outside the outline, and an inset
                        // shadow only pieces inside it. The stretched centre piece is always
                        // skipped; at grid 1 nothing else is skipped, because the bitmap carries
                        // its own clip.
                        mode = round ? 2 : (nearColumnX == shadowInset || flat ? 0 : 1);
                    }
                    // Stencil pieces pick the left or right half of the atlas; other pieces use
                    // the xs slice, so each slice keeps its own scale.
                    next = round ? (middleX < outline.left + leftHole ? 0 : 1) : slice(xs, middleX);
                } else {
                    mode = 0;
                    next = -1;
                }
                if (mode != kind || next != segment) {
                    if (kind == 1) {
                        int column = segment + 1;
                        int line = slot + 1;
                        // Maps a bitmap segment onto its destination segment. A corner slice at
                        // grid 5 scales by 5, while the stretched middle spreads 2 bitmap pixels
                        // over the whole middle of the box.
                        float scaleX = (float) (xs[column] - xs[segment]) / (from[column] - from[segment]);
                        float scaleY = (float) (ys[line] - ys[slot]) / (yfrom[line] - yfrom[slot]);
                        matrix.setScale(scaleX, scaleY);
                        matrix.postTranslate(xs[segment] - from[segment] * scaleX, ys[slot] - yfrom[slot] * scaleY);
                        drawPiece(canvas, edge, matrix, xcuts[origin], ycuts[y], xcuts[x], ycuts[y + 1]);
                    } else if (kind == 2) {
                        // Places the stencil so its quadrant meets the outline corner; the right
                        // half starts at leftHole in the atlas, hence the extra - leftHole.
                        matrix.setTranslate(segment == 0 ? outline.left : outline.right - rightHole - leftHole,
                                upper ? outline.top : outline.bottom - bottomHole - topHole);
                        drawPiece(canvas, cap, matrix, xcuts[origin], ycuts[y], xcuts[x], ycuts[y + 1]);
                    }
                    origin = x;
                    kind = mode;
                    segment = next;
                }
            }
        }
        // Leaves shadowPaint without a shader between calls.
        shadowPaint.setShader(null);
        return true;
    }

    private static int curve(float radius, float reach) {
        // Pixels that the rounding of a corner can cover, plus one; a square corner needs none. A
        // continuous radius of 10 gives ceil(16) + 1 = 17.
        return radius > 0 ? (int) Math.ceil(radius * reach) + 1 : 0;
    }

    /**
     * The shader matrix places the bitmap in layout space and the rectangle selects the part to
     * show; CLAMP repeats edge pixels if the rectangle runs past the bitmap.
     */
    private void drawPiece(Canvas canvas, BitmapShader shader, Matrix matrix, int left, int top, int right, int bottom) {
        shader.setLocalMatrix(matrix);
        shadowPaint.setShader(shader);
        canvas.drawRect(left, top, right, bottom, shadowPaint);
    }

    /**
     * Merges the slice seams with the outline edges and the rounding limits, clamped to the drawn
     * range, sorted and without duplicates. Seams {-20, 300} with outline 0..280 and holes of 10
     * give {-20, 0, 10, 270, 280, 300}.
     */
    private static int[] cuts(int[] seams, int left, int right, int leftHole, int rightHole) {
        int start = seams[0];
        int end = seams[seams.length - 1];
        TreeSet<Integer> result = new TreeSet<>();
        for (int seam : seams) {
            result.add(seam);
        }
        for (int seam : new int[] {left, left + leftHole, right - rightHole, right}) {
            result.add(Math.max(start, Math.min(end, seam)));
        }
        int[] out = new int[result.size()];
        int n = 0;
        Iterator<Integer> iterator = result.iterator();
        while (iterator.hasNext()) {
            out[n++] = iterator.next();
        }
        return out;
    }

    private static int slice(int[] seams, float value) {
        // Index of the segment holding value, capped at the last segment. Seams {-55, 40, 260,
        // 355} with value 100 give 1.
        int slice = 0;
        while (slice + 2 < seams.length && value >= seams[slice + 1]) {
            slice++;
        }
        return slice;
    }

    private static int units(float amount, int unit) {
        // Rounds up to a multiple of unit: 52 with unit 5 gives 55.
        return (int) Math.ceil(amount / unit) * unit;
    }

    /**
     * Grows the box by amount on every side, or shrinks it when amount is negative. Radii fitted
     * to the original bounds change by the same amount, but square corners stay square: a radius
     * of 10 with spread 5 becomes 15, and with spread -15 becomes 0. This overwrites rect and
     * corners.
     */
    private void grown(Rect bounds, float amount, Path result) {
        float[] r = fit(bounds);
        rect.set(bounds.left - amount, bounds.top - amount, bounds.right + amount, bounds.bottom + amount);
        for (int i = 0; i < 4; i++) {
            float value = r[i] > 0 ? Math.max(0, r[i] + amount) : 0;
            corners[i * 2] = value;
            corners[i * 2 + 1] = value;
        }
        roundedRect(result, rect, corners, continuous);
    }

    private void drawGradients(Canvas canvas, Rect bounds) {
        if (gradients.length == 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        Path area = shape(bounds, 0, path);
        for (int i = gradients.length - 1; i >= 0; i--) {
            paint.setShader(shader(gradients[i], bounds));
            // The paint colour is reset to opaque because the paint's alpha would scale the
            // shader, and the shared paint may carry a translucent colour from an earlier step.
            paint.setColor(Color.BLACK);
            canvas.drawPath(area, paint);
            paint.setShader(null);
        }
    }

    /**
     * Kind 2 is radial, kind 3 conic, and anything else linear, with kind 1 aimed at a corner.
     * Width and height are kept at least 1 so the ratios and the gradient line never collapse to
     * zero.
     */
    private Shader shader(Gradient gradient, Rect bounds) {
        float width = Math.max(1, bounds.width());
        float height = Math.max(1, bounds.height());
        switch (gradient.kind) {
            case 2: {
                float cx = bounds.left + gradient.x * width;
                float cy = bounds.top + gradient.y * height;
                float dx = gradient.x * width;
                float dy = gradient.y * height;
                float rx;
                float ry;
                // Size 0 uses the distance to the nearer side on each axis, 1 scales that by the
                // square root of 2, 2 uses the farther side, and any other value scales the
                // farther side. Centred in 100x50, size 0 gives 50 by 25.
                switch (gradient.size) {
                    case 0:
                        rx = Math.min(dx, width - dx);
                        ry = Math.min(dy, height - dy);
                        break;
                    case 1:
                        rx = Math.min(dx, width - dx) * 1.41421356F;
                        ry = Math.min(dy, height - dy) * 1.41421356F;
                        break;
                    case 2:
                        rx = Math.max(dx, width - dx);
                        ry = Math.max(dy, height - dy);
                        break;
                    default:
                        rx = Math.max(dx, width - dx) * 1.41421356F;
                        ry = Math.max(dy, height - dy) * 1.41421356F;
                        break;
                }
                // A circle takes one radius for both axes. For the corner sizes, the hypotenuse of
                // the side distances is used: 50 and 25 give about 55.9.
                if (gradient.circle) {
                    if (gradient.size == 0) {
                        rx = Math.min(rx, ry);
                        ry = rx;
                    } else if (gradient.size == 2) {
                        rx = Math.max(rx, ry);
                        ry = rx;
                    } else {
                        rx = (float) Math.hypot(rx / 1.41421356F, ry / 1.41421356F);
                        ry = rx;
                    }
                }
                // A repeating radial gradient is drawn larger by this factor, so the unrolled
                // pattern covers the farthest corner instead of clamping at the base radius.
                float repeat = gradient.repeating && rx > 0 && ry > 0
                        ? Math.max(1, (float) Math.hypot(Math.max(dx, width - dx) / rx, Math.max(dy, height - dy) / ry))
                        : 1;
                gradient.place(rx, repeat);
                RadialGradient radial = new RadialGradient(cx, cy, Math.max(0.5F, rx) * repeat,
                        gradient.drawnColors, gradient.drawnPositions, Shader.TileMode.CLAMP);
                // RadialGradient needs a positive radius, hence the 0.5 floor; the ellipse comes
                // from scaling the circle vertically by ry/rx around the centre.
                gradientMatrix.setScale(1, ry / Math.max(0.5F, rx), cx, cy);
                radial.setLocalMatrix(gradientMatrix);
                return radial;
            }
            case 3: {
                float cx = bounds.left + gradient.x * width;
                float cy = bounds.top + gradient.y * height;
                gradient.place(0, 1);
                SweepGradient conic = new SweepGradient(cx, cy, gradient.drawnColors, gradient.drawnPositions);
                // SweepGradient starts at the positive x axis, so rotating by angle - 90 makes
                // angle 0 point up.
                gradientMatrix.setRotate(gradient.angle - 90, cx, cy);
                conic.setLocalMatrix(gradientMatrix);
                return conic;
            }
            default: {
                float angle = gradient.angle;
                // The angle is chosen from the box's diagonal, so the line points into the
                // requested corner's quadrant at right angles to the diagonal joining the other two
                // corners; at 100x50 the diagonal is about 63.4 degrees, so bottom right gives
                // about 153.4.
                if (gradient.kind == 1) {
                    float diagonal = (float) Math.toDegrees(Math.atan2(width, height));
                    if (gradient.right) {
                        angle = gradient.bottom ? 90 + diagonal : 90 - diagonal;
                    } else {
                        angle = gradient.bottom ? 270 - diagonal : 270 + diagonal;
                    }
                }
                double radian = Math.toRadians(angle);
                float rotationX = (float) Math.sin(radian);
                float rotationY = (float) Math.cos(radian);
                // Angle 0 runs from bottom to top and 90 from left to right. The line length makes
                // the far corners land exactly on 0 and 1: at 100x50, 90 degrees gives 100 and 45
                // degrees about 106.
                float line = Math.abs(width * rotationX) + Math.abs(height * rotationY);
                float cx = bounds.left + width / 2;
                float cy = bounds.top + height / 2;
                float dx = rotationX * line / 2;
                float dy = -rotationY * line / 2;
                gradient.place(line, 1);
                return new LinearGradient(cx - dx, cy - dy, cx + dx, cy + dy,
                        gradient.drawnColors, gradient.drawnPositions, Shader.TileMode.CLAMP);
            }
        }
    }

    private Paint maskPaint;

    /**
     * DST_IN keeps the content only where the mask shader has alpha.
     */
    private void drawMask(Canvas canvas, Rect bounds) {
        if (maskPaint == null) {
            maskPaint = new Paint();
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }
        maskPaint.setShader(shader(masks[0], bounds));
        canvas.drawRect(bounds, maskPaint);
        maskPaint.setShader(null);
    }

    /**
     * The offscreen layer limits DST_IN to this view's content, leaving whatever lies beneath
     * untouched; bounds are in view coordinates.
     */
    void drawMasked(Canvas canvas, View view, Runnable content) {
        if (masks.length == 0) {
            content.run();
            return;
        }
        Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
        int layer = canvas.saveLayer(0, 0, bounds.right, bounds.bottom, null);
        content.run();
        drawMask(canvas, bounds);
        canvas.restoreToCount(layer);
    }

    /**
     * The stroke is centred outlineOffset + width/2 outside the box, so its inner edge sits
     * exactly outlineOffset away. Dashed uses dashes and gaps of 3 widths; dotted uses zero-length
     * dashes with round caps every 2 widths, giving dots one width across.
     */
    private void drawOutline(Canvas canvas, Rect bounds) {
        if (outlineWidth <= 0 || Color.alpha(outlineColor) == 0) {
            return;
        }
        float width = outlineWidth;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(outlineColor);
        if (outlineStyle == 1) {
            paint.setPathEffect(new DashPathEffect(new float[] {width * 3, width * 3}, 0));
        } else if (outlineStyle == 2) {
            paint.setPathEffect(new DashPathEffect(new float[] {0, width * 2}, 0));
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        shadowPath.reset();
        // shadowPath is reused here as scratch, since no shadow is being drawn at this point.
        grown(bounds, outlineOffset + width / 2, shadowPath);
        canvas.drawPath(shadowPath, paint);
        paint.setPathEffect(null);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * A uniform border is a single stroke inset by half its width. Otherwise the ring between the
     * outer shape and the padding box is filled once per colour, clipped to the union of that
     * colour's side regions from addPart; the done bits stop a side from being painted twice.
     */
    void drawBorders(Canvas canvas) {
        if (!hasBorder()) {
            return;
        }
        Rect bounds = getBounds();
        if (uniformBorder()) {
            float width = borderWidths[0];
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setColor(borderColors[0]);
            if (borderStyle == 1) {
                paint.setPathEffect(new DashPathEffect(new float[] {width * 3, width * 3}, 0));
                paint.setStrokeCap(Paint.Cap.BUTT);
            } else if (borderStyle == 2) {
                paint.setPathEffect(new DashPathEffect(new float[] {0, width * 2}, 0));
                paint.setStrokeCap(Paint.Cap.ROUND);
            }
            canvas.drawPath(shape(bounds, width / 2, path), paint);
            paint.setPathEffect(null);
            paint.setStrokeCap(Paint.Cap.BUTT);
            return;
        }
        ring(bounds);
        paint.setStyle(Paint.Style.FILL);
        int done = 0;
        for (int i = 0; i < 4; i++) {
            if ((done & (1 << i)) != 0 || borderWidths[i] <= 0 || Color.alpha(borderColors[i]) == 0) {
                continue;
            }
            side.reset();
            boolean alone = true;
            for (int j = i; j < 4; j++) {
                if (borderWidths[j] <= 0) {
                    continue;
                }
                if (borderColors[j] != borderColors[i]) {
                    alone = false;
                    continue;
                }
                done |= 1 << j;
                addPart(bounds, j, side);
            }
            // alone ends up true only when every side with width shares this colour; the ring is
            // then filled without the side clip.
            for (int j = 0; j < i; j++) {
                if (borderWidths[j] > 0) {
                    alone = false;
                }
            }
            paint.setColor(borderColors[i]);
            if (alone) {
                canvas.drawPath(path, paint);
            } else {
                canvas.save();
                canvas.clipPath(side);
                canvas.drawPath(path, paint);
                canvas.restore();
            }
        }
    }

    /**
     * Builds the region of bounds that belongs to one side. A point stays when its distance to
     * this side, divided by this side's width, does not exceed its distance to each other side
     * divided by that side's width. The dividing line runs from an outer corner to the matching
     * inner corner, and a neighbour with zero width takes no area.
     */
    private void addPart(Rect bounds, int side, Path result) {
        float width = bounds.width();
        float height = bounds.height();
        partIn[0] = 0;
        partIn[1] = 0;
        partIn[2] = width;
        partIn[3] = 0;
        partIn[4] = width;
        partIn[5] = height;
        partIn[6] = 0;
        partIn[7] = height;
        float wish = borderWidths[side];
        int count = 4;
        for (int other = 0; other < 4 && count > 0; other++) {
            if (other == side) {
                continue;
            }
            float cut = borderWidths[other];
            float na = sideDx(side) * cut - sideDx(other) * wish;
            float nb = sideDy(side) * cut - sideDy(other) * wish;
            float nc = sideDc(side, width, height) * cut - sideDc(other, width, height) * wish;
            count = clipHalf(partIn, count, partOut, na, nb, nc);
            System.arraycopy(partOut, 0, partIn, 0, count * 2);
        }
        // Fewer than three vertices means the region vanished, so nothing is added.
        if (count < 3) {
            return;
        }
        result.moveTo(bounds.left + partIn[0], bounds.top + partIn[1]);
        for (int i = 1; i < count; i++) {
            result.lineTo(bounds.left + partIn[i * 2], bounds.top + partIn[i * 2 + 1]);
        }
        result.close();
    }

    private static float sideDx(int side) {
        // Together with sideDy and sideDc, these give a side's distance from (x, y) as dx*x + dy*y
        // + dc: top y, right width - x, bottom height - y, left x.
        return side == 1 ? -1 : side == 3 ? 1 : 0;
    }

    private static float sideDy(int side) {
        return side == 0 ? 1 : side == 2 ? -1 : 0;
    }

    private static float sideDc(int side, float width, float height) {
        return side == 1 ? width : side == 2 ? height : 0;
    }

    /**
     * Clips a polygon to the half plane a*x + b*y + c <= 0, keeping vertices inside it and adding
     * a point wherever an edge crosses the line. Strict crossing tests avoid duplicating a vertex
     * that lies on the line. Returns the new vertex count.
     */
    private static int clipHalf(float[] in, int count, float[] out, float a, float b, float c) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            float vx = in[i * 2];
            float vy = in[i * 2 + 1];
            int j = (i + 1) % count;
            float wx = in[j * 2];
            float wy = in[j * 2 + 1];
            float da = a * vx + b * vy + c;
            float db = a * wx + b * wy + c;
            if (da <= 0) {
                out[result++] = vx;
                out[result++] = vy;
            }
            if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
                float t = da / (da - db);
                out[result++] = vx + (wx - vx) * t;
                out[result++] = vy + (wy - vy) * t;
            }
        }
        return result / 2;
    }

    boolean hasBorder() {
        // A side counts only with a positive width and a colour that is not fully transparent.
        for (int i = 0; i < 4; i++) {
            if (borderWidths[i] > 0 && Color.alpha(borderColors[i]) > 0) {
                return true;
            }
        }
        return false;
    }

    boolean uniformBorder() {
        // Compares exact widths and colours; four zero widths also count as uniform.
        for (int i = 1; i < 4; i++) {
            if (borderWidths[i] != borderWidths[0] || borderColors[i] != borderColors[0]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills path with the outer shape and adds the padding box with its own radii, each reduced by
     * the border width on that axis; even-odd filling leaves only the band between them. A radius
     * of 20 with left 4 and top 8 gives an inner top-left of 16 by 12. An empty inner box leaves
     * the whole shape filled.
     */
    private void ring(Rect bounds) {
        shape(bounds, 0, path);
        float top = borderWidths[0];
        float right = borderWidths[1];
        float bottom = borderWidths[2];
        float left = borderWidths[3];
        float[] r = fit(bounds);
        float[][] insets = {
                {left, top},
                {right, top},
                {right, bottom},
                {left, bottom},
        };
        for (int i = 0; i < 4; i++) {
            innerRadii[i * 2] = Math.max(0, r[i] - insets[i][0]);
            innerRadii[i * 2 + 1] = Math.max(0, r[i] - insets[i][1]);
        }
        rect.set(bounds.left + left, bounds.top + top, bounds.right - right, bounds.bottom - bottom);
        inner.reset();
        if (rect.width() > 0 && rect.height() > 0) {
            roundedRect(inner, rect, innerRadii, continuous);
        }
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addPath(inner);
    }

    void applyPivot(View view) {
        // The default centre resets a pivot set earlier (API 28 and up), so the view goes back to
        // its automatic pivot. Otherwise fractions are multiplied by the current size, so the
        // pivot must be applied again when the size changes.
        boolean defaultX = originXFraction && originX == 0.5F;
        boolean defaultY = originYFraction && originY == 0.5F;
        if (defaultX && defaultY) {
            if (Build.VERSION.SDK_INT >= 28 && view.isPivotSet()) {
                view.resetPivot();
            }
            return;
        }
        view.setPivotX(originXFraction ? originX * view.getWidth() : originX);
        view.setPivotY(originYFraction ? originY * view.getHeight() : originY);
    }


    void applyBackface(View view) {
        // The back face shows when cos(rotationX) * cos(rotationY) is negative; a rotationY of 120
        // gives -0.5, so the view is hidden. Visibility is set only when it differs.
        boolean invisible = hidden;
        if (backfaceHidden && !invisible) {
            double rotationX = Math.toRadians(view.getRotationX());
            double rotationY = Math.toRadians(view.getRotationY());
            invisible = Math.cos(rotationX) * Math.cos(rotationY) < 0;
        }
        int visibility = invisible ? View.INVISIBLE : View.VISIBLE;
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    void clip(View view, boolean needed) {
        // Clipping to the outline is enabled for a uniform radius, or on API 33 and up for other
        // shapes, but never for a Box with continuous corners. needsPathClip names the cases that
        // instead need a manual clip.
        boolean box = continuous && view instanceof Box;
        view.setClipToOutline(needed && !box && (uniformRadius() || Build.VERSION.SDK_INT >= 33));
        view.setOutlineProvider(new ViewOutlineProvider() {
            // The provider reads the current fields each time the outline is queried. Below API
            // 30, continuous corners fall back to a round rect with the smallest fitted radius,
            // and other mixed radii use a convex path.
            @Override public void getOutline(View target, Outline outline) {
                Rect bounds = new Rect(0, 0, target.getWidth(), target.getHeight());
                if (uniformRadius()) {
                    outline.setRoundRect(bounds, fit(bounds)[0]);
                } else if (Build.VERSION.SDK_INT >= 30) {
                    outline.setPath(shape(bounds, 0, new Path()));
                } else if (continuous) {
                    float min = Float.MAX_VALUE;
                    for (float r : fit(bounds)) {
                        min = Math.min(min, r);
                    }
                    outline.setRoundRect(bounds, min);
                } else {
                    outline.setConvexPath(shape(bounds, 0, new Path()));
                }
            }
        });
        view.invalidateOutline();
    }

    boolean needsPathClip(boolean acceleratedGroup) {
        // Covers the cases clip() leaves out: continuous corners always, and non-uniform radii
        // below API 33, but only for hardware-accelerated groups.
        return acceleratedGroup && (continuous || !uniformRadius() && Build.VERSION.SDK_INT < 33);
    }

    /**
     * Alpha and colour filters are ignored, and the result is always reported as translucent,
     * since most of what is drawn can be partly transparent.
     */
    @Override public void setAlpha(int alpha) {
    }

    @Override public void setColorFilter(ColorFilter filter) {
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    static final class Gradient {
        /**
         * Above this many unrolled stops, a repeating gradient falls back to drawing its stops
         * once.
         */
        private static final int MAX_UNROLLED_STOPS = 16384;

        int kind;
        float angle;
        boolean bottom;
        boolean right;
        /**
         * Centre of a radial or conic gradient as fractions of the bounds; size, circle and
         * repeating apply only to radial gradients, and repeating also affects place().
         */
        float x = 0.5F;
        float y = 0.5F;
        int size;
        boolean circle;
        boolean repeating;

        /**
         * Raw stop values, read according to units by resolve().
         */
        int[] colors;
        float[] values;
        // 0 = auto position, 1 = fraction, otherwise a length resolved against the gradient line.
        int[] units;
        // Stop offsets as fractions, filled in by resolve().
        float[] positions;

        // The stops handed to the shader; for repeating gradients the pattern is unrolled across the reach.
        int[] drawnColors;
        float[] drawnPositions;
        /**
         * NaN never equals a number, so the first place() always resolves. Later calls with the
         * same line and reach reuse the drawn stops, so changing the stops takes effect only when
         * line or reach changes or drawnColors is set to null.
         */
        private float placedLine = Float.NaN;
        private float placedReach = Float.NaN;

        // Resolves the stops against the line length and scales them to the reach; skips the work when
        // neither changed.
        void place(float line, float reach) {
            if (drawnColors != null && line == placedLine && reach == placedReach) {
                return;
            }
            placedLine = line;
            placedReach = reach;
            resolve(line);
            // Guards the divisions below against a zero reach.
            reach = Math.max(reach, 1e-6F);
            int n = positions.length;
            float period = n > 0 ? positions[n - 1] - positions[0] : 0;
            double low = 0;
            double high = 0;
            // low and high count the whole periods needed before 0 and up to the reach. Stops 0
            // and 0.25 with reach 2 give a period of 0.25, low -1, high 8, and 10 copies.
            if (period > 1e-4F) {
                low = Math.floor(-positions[n - 1] / period);
                high = Math.ceil((reach - positions[0]) / period);
            }
            drawnColors = colors;
            if (!repeating || period <= 1e-4F || n * (high - low + 1) > MAX_UNROLLED_STOPS) {
                drawnPositions = positions;
                // Without repetition the stops are only divided by reach, so a pattern placed on a
                // gradient drawn reach times larger keeps its size.
                if (reach != 1) {
                    drawnPositions = new float[n];
                    for (int i = 0; i < n; i++) {
                        drawnPositions[i] = positions[i] / reach;
                    }
                }
                return;
            }
            // Unroll the whole pattern across the reach, then keep the stops inside it and add the
            // interpolated colors at both ends.
            int copies = (int) (high - low) + 1;
            int[] fullColors = new int[copies * n];
            float[] fullPositions = new float[copies * n];
            // A running maximum keeps unrolled positions from ever decreasing.
            float previous = Float.NEGATIVE_INFINITY;
            for (int copy = 0; copy < copies; copy++) {
                float offset = (float) (copy + low) * period;
                for (int i = 0; i < n; i++) {
                    previous = Math.max(previous, positions[i] + offset);
                    fullPositions[copy * n + i] = previous;
                    fullColors[copy * n + i] = colors[i];
                }
            }
            int inner = 0;
            for (int i = 0; i < fullPositions.length; i++) {
                if (fullPositions[i] > 0 && fullPositions[i] < reach) {
                    inner++;
                }
            }
            drawnColors = new int[inner + 2];
            drawnPositions = new float[inner + 2];
            // The end colours are interpolated at exactly 0 and reach, because the stops in
            // between are only those strictly inside.
            drawnColors[0] = colorAt(fullColors, fullPositions, 0);
            int filled = 1;
            for (int i = 0; i < fullPositions.length; i++) {
                if (fullPositions[i] <= 0 || fullPositions[i] >= reach) {
                    continue;
                }
                drawnColors[filled] = fullColors[i];
                drawnPositions[filled] = fullPositions[i] / reach;
                filled++;
            }
            drawnColors[filled] = colorAt(fullColors, fullPositions, reach);
            drawnPositions[filled] = 1;
        }

        /**
         * Finds the last stop at or before offset and blends toward the next one. Before the first
         * stop it returns the first colour; with two stops at the same position, it returns the
         * later one's colour.
         */
        private static int colorAt(int[] colors, float[] positions, float offset) {
            int last = positions.length - 1;
            while (last >= 0 && positions[last] > offset) {
                last--;
            }
            if (last < 0) {
                return colors[0];
            }
            if (last + 1 < positions.length && positions[last + 1] > positions[last]) {
                return mix(colors[last], colors[last + 1],
                        (offset - positions[last]) / (positions[last + 1] - positions[last]));
            }
            return colors[last];
        }

        private static int mix(int from, int to, float t) {
            float fromAlpha = from >>> 24;
            float toAlpha = to >>> 24;
            // Interpolate the premultiplied channels so a transparent end does not tint the other.
            float alpha = fromAlpha + (toAlpha - fromAlpha) * t;
            // Alpha is rounded and clamped to 0..255; a zero alpha returns transparent black.
            int out = Math.round(Math.max(0, Math.min(255, alpha))) << 24;
            if (alpha <= 0) {
                return out;
            }
            // Shifts 0, 8 and 16 cover blue, green and red. Transparent red to opaque blue at t =
            // 0.5 gives alpha 128 and pure blue, not purple.
            for (int shift = 0; shift <= 16; shift += 8) {
                float fromUp = ((from >>> shift) & 0xFF) * fromAlpha;
                float toUp = ((to >>> shift) & 0xFF) * toAlpha;
                float up = fromUp + (toUp - fromUp) * t;
                out |= Math.round(Math.max(0, Math.min(255, up / alpha))) << shift;
            }
            return out;
        }

        /**
         * Units 0 become NaN (auto), 1 is taken as a fraction, and anything else is a length
         * divided by the line; on a zero line a positive length maps to 1 and the rest to 0.
         * Without units, positions stay as they are.
         */
        void resolve(float length) {
            if (units == null) {
                return;
            }
            int n = positions.length;
            if (n == 0) {
                return;
            }
            for (int i = 0; i < n; i++) {
                switch (units[i]) {
                    case 0:
                        positions[i] = Float.NaN;
                        break;
                    case 1:
                        positions[i] = values[i];
                        break;
                    default:
                        positions[i] = length > 0 ? values[i] / length : (values[i] > 0 ? 1 : 0);
                        break;
                }
            }
            // An auto first stop becomes 0 and an auto last stop 1, so every auto run has
            // positioned ends.
            if (Float.isNaN(positions[0])) {
                positions[0] = 0;
            }
            if (Float.isNaN(positions[n - 1])) {
                positions[n - 1] = 1;
            }
            // Positions never go backwards: 0.5 followed by 0.3 becomes 0.5 and 0.5.
            float previous = 0;
            for (int i = 0; i < n; i++) {
                if (!Float.isNaN(positions[i])) {
                    previous = Math.max(previous, positions[i]);
                    positions[i] = previous;
                }
            }
            // Auto stops are spaced evenly between their positioned neighbours.
            for (int i = 1; i < n; i++) {
                if (!Float.isNaN(positions[i])) {
                    continue;
                }
                // Auto, 0.2, auto, auto, 1 resolves to 0, 0.2, 0.467, 0.733, 1.
                int a = i - 1;
                int b = i;
                while (b < n && Float.isNaN(positions[b])) {
                    b++;
                }
                float from = positions[a];
                float to = positions[b];
                for (int j = a + 1; j < b; j++) {
                    positions[j] = from + (to - from) * (j - a) / (b - a);
                }
                // Jumps past the run just filled, since its stops now have positions.
                i = b;
            }
        }
    }
}
