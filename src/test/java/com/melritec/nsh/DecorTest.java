/*
 * Robolectric tests of Decor as the box views use it. Each test places boxes in the root StackBox
 * of a newly set-up MainActivity, sets Decor fields directly, draws the root into a bitmap and
 * checks pixels at chosen points. Some tests send an ACTION_DOWN to check hit testing instead.
 * Pixel checks use bitmap coordinates and touches use the box's own coordinates, so a box at left
 * 20 shows local (5, 50) at bitmap (25, 70). No state is shared between tests beyond the activity
 * that start creates for each one.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DecorTest {
    /**
     * Replaced for every test; its screen.root holds every box the test places.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through creation to resume, so screen and its root exist
        // before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Places a box of 100x100 at (left, 20) in the root box, which lets shadows and outlines out. */
    private <T extends View> T place(T box, int left) {
        // FrameLayout margins set the position, so a local point (x, y) lands at bitmap (left + x,
        // 20 + y).
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        params.leftMargin = left;
        params.topMargin = 20;
        activity.screen.root.setClipChildren(false);
        activity.screen.root.addView(box, params);
        return box;
    }

    /** The root box drawn into a bitmap after a layout pass; boxes at left 20 span 20 to 120. */
    private Bitmap render() {
        // Idling runs the pending layout pass, without which the new boxes would have zero size
        // and paint nothing.
        shadowOf(Looper.getMainLooper()).idle();
        // 140 px leaves a 20 px band around a box at left 20, room for shadows and outlines drawn
        // outside it.
        Bitmap bitmap = Bitmap.createBitmap(140, 140, Bitmap.Config.ARGB_8888);
        activity.screen.root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private Box box(int fill) {
        Box box = place(new Box(activity), 20);
        box.decor.fill = fill;
        return box;
    }

    /** A box whose content is one red child filling it. */
    private StackBox redContent() {
        StackBox box = place(new StackBox(activity), 20);
        View child = new View(activity);
        child.setBackgroundColor(Color.RED);
        // A clickable child takes the ACTION_DOWN, so touch returns true only when the box passes
        // the event on to it.
        child.setClickable(true);
        box.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return box;
    }

    /**
     * Stops at 0 and 1 spread the colours across the whole gradient; tests replace positions when
     * they need other stops.
     */
    private static Decor.Gradient gradient(int kind, float angle, int... colors) {
        Decor.Gradient gradient = new Decor.Gradient();
        gradient.kind = kind;
        gradient.angle = angle;
        gradient.colors = colors;
        gradient.positions = new float[] {0, 1};
        return gradient;
    }

    /**
     * Sends only an ACTION_DOWN and returns whether any view handled it.
     */
    private static boolean touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Fill, round and continuous corners, solid, dashed, dotted and per-side borders. */
    @Test
    public void fillCornersAndBorders() {
        Box round = box(Color.GREEN);
        Arrays.fill(round.decor.radii, 20);
        round.decor.continuous = true;
        round.decor.borderWidths[0] = 6;
        round.decor.borderColors[0] = Color.RED;
        round.decor.borderWidths[3] = 6;
        round.decor.borderColors[3] = Color.BLUE;
        Bitmap bitmap = render();
        assertEquals(Color.GREEN, bitmap.getPixel(70, 70));
        // Bitmap (21, 21) is local (1, 1), inside the 20 px round corner, so nothing is painted
        // there.
        assertEquals(0, Color.alpha(bitmap.getPixel(21, 21)));
        // Local (50, 2) lies in the 6 px border at index 0, which this test reads as the top side.
        assertEquals(Color.RED, bitmap.getPixel(70, 22));
        // Local (2, 50) lies in the 6 px border at index 3, which this test reads as the left
        // side.
        assertEquals(Color.BLUE, bitmap.getPixel(22, 70));
        // Index 1 has width 0, so the fill reaches local x 98.
        assertEquals(Color.GREEN, bitmap.getPixel(118, 70));

        round.decor.continuous = false;
        Arrays.fill(round.decor.borderWidths, 4);
        Arrays.fill(round.decor.borderColors, Color.BLUE);
        for (int style = 0; style < 3; style++) {
            round.decor.borderStyle = style;
            bitmap = render();
            int blue = 0;
            // Counts 50 pixels along the top border, from local x 25 to 74, away from the corners;
            // style 0 must give all 50, the others gaps that leave between 5 and 45.
            for (int x = 45; x < 95; x++)
                blue += bitmap.getPixel(x, 22) == Color.BLUE ? 1 : 0;
            assertTrue("style " + style + ": " + blue, style == 0 ? blue == 50 : blue > 5 && blue < 45);
        }
    }

    @Test
    public void shadowsAndOutline() {
        Box box = box(Color.WHITE);
        // Two shadows of five numbers each, one per colour in boxShadowColors.
        box.decor.boxShadows = new float[] {0, 0, 0, 8, 0, 0, 0, 4, 6, 1};
        box.decor.boxShadowColors = new int[] {Color.BLACK, Color.BLACK};
        box.decor.outlineWidth = 2;
        box.decor.outlineOffset = 10;
        box.decor.outlineColor = Color.BLUE;
        Bitmap bitmap = render();
        // Bitmap x 15 is 5 px outside the left edge, where the shadow must be nearly opaque.
        assertTrue(Color.alpha(bitmap.getPixel(15, 70)) > 200);
        // Local x 2, just inside the edge, must be darkened below white.
        assertTrue(Color.red(bitmap.getPixel(22, 70)) < 128);
        assertEquals(Color.WHITE, bitmap.getPixel(70, 70));
        // With offset 10 and width 2, the outline sits 10 to 12 px outside the left edge at x 20,
        // that is from x 8 to 10, so x 9 is blue.
        assertEquals(Color.BLUE, bitmap.getPixel(9, 70));
    }

    @Test
    public void gradients() {
        // Fill 0 is fully transparent, so only the gradient shows.
        Box box = box(0);
        Decor.Gradient repeating = gradient(0, 90, Color.RED, Color.BLUE);
        // With the stops spanning a quarter, the colours repeat every 25 px. Local x 23 and 48
        // come just before a repeat ends (blue), and local x 26 just after one starts (red).
        repeating.positions = new float[] {0, 0.25F};
        repeating.repeating = true;
        box.decor.gradients = new Decor.Gradient[] {repeating};
        Bitmap bitmap = render();
        assertTrue(Color.blue(bitmap.getPixel(43, 70)) > 200);
        assertTrue(Color.red(bitmap.getPixel(46, 70)) > 200);
        assertTrue(Color.blue(bitmap.getPixel(68, 70)) > 200);

        box.decor.gradients = new Decor.Gradient[] {gradient(2, 0, Color.WHITE, Color.BLACK)};
        bitmap = render();
        // The centre, local (50, 50), must be near white and the left edge near black.
        assertTrue(Color.red(bitmap.getPixel(70, 70)) > 240);
        assertTrue(Color.red(bitmap.getPixel(22, 70)) < 20);

        box.decor.gradients = new Decor.Gradient[] {gradient(3, 0, Color.RED, Color.BLUE)};
        bitmap = render();
        // Red at the top middle and blue at the left middle.
        assertTrue(Color.red(bitmap.getPixel(75, 22)) > 200);
        assertTrue(Color.blue(bitmap.getPixel(22, 70)) > 150);

        Decor.Gradient corner = gradient(1, 0, Color.RED, Color.BLUE);
        corner.right = true;
        corner.bottom = true;
        box.decor.gradients = new Decor.Gradient[] {corner};
        bitmap = render();
        // Red at local (1, 1) and blue at local (98, 98).
        assertTrue(Color.red(bitmap.getPixel(21, 21)) > 240);
        assertTrue(Color.blue(bitmap.getPixel(118, 118)) > 240);

        // On a 100x50 box the line is at right angles to the other diagonal, whose corners meet halfway.
        box.getLayoutParams().height = 50;
        // The changed height takes effect at the next render, which idles the looper and so runs
        // layout.
        box.requestLayout();
        bitmap = render();
        // Bitmap (118, 21) is the top right corner, local (98, 1), where red and blue must be
        // nearly equal.
        int topRight = bitmap.getPixel(118, 21);
        assertTrue(Math.abs(Color.red(topRight) - Color.blue(topRight)) < 40);
    }

    /** The backdrop shows what lies behind the box, blurred, without the box itself. */
    @Test
    public void backdropBlursWhatLiesBehind() {
        // A red box spanning x 0 to 100 lies beneath a half-transparent blue box spanning x 50 to
        // 150, cut at the bitmap's 140 px edge.
        StackBox behind = place(new StackBox(activity), 0);
        behind.decor.fill = Color.RED;
        Box glass = place(new Box(activity), 50);
        glass.decor.fill = 0x800000FF;
        Bitmap plain = render();
        // Bitmap x 105 is past the red box's right edge, so without a backdrop no red shows there.
        assertEquals(0, Color.red(plain.getPixel(105, 70)));
        glass.decor.setBackdrop(glass, 8);
        Bitmap blurred = render();
        // Blurring with radius 8 spreads red from x 100 to x 105, so red must outweigh green
        // there.
        assertTrue(Color.red(blurred.getPixel(105, 70)) > Color.green(blurred.getPixel(105, 70)));
        assertTrue(Color.red(blurred.getPixel(135, 70)) > 100);
        glass.decor.setBackdrop(glass, 0);
        // Radius 0 drops the Backdrop altogether.
        assertNull(glass.decor.backdrop);
    }

    /** Content clipped to the clip path and masked; no touch outside the clip. */
    @Test
    public void clipsMasksAndHitTests() {
        StackBox box = redContent();
        box.decor.clipPath = new float[] {10, 10, 10, 10, 0, 0, 0, 0, 20, 20, 20, 20};
        Bitmap bitmap = render();
        // Bitmap (25, 70) is local (5, 50), the same point that touch refuses below, and (31, 31)
        // is local (11, 11).
        assertEquals(0, Color.alpha(bitmap.getPixel(25, 70)));
        assertEquals(0, Color.alpha(bitmap.getPixel(31, 31)));
        assertEquals(Color.RED, bitmap.getPixel(70, 70));
        // Refused by touchable, so the && stops the event before the red child.
        assertFalse(touch(box, 5, 50));
        assertFalse(touch(box, 11, 11));
        assertTrue(touch(box, 50, 50));

        box.decor.clipPath = null;
        box.decor.masks = new Decor.Gradient[] {gradient(0, 90, Color.BLACK, Color.TRANSPARENT)};
        bitmap = render();
        // The mask fades from black to transparent across the box, so the content's alpha falls
        // from near 255 at local x 2 to near 0 at local x 98.
        assertTrue(Color.alpha(bitmap.getPixel(22, 70)) > 240);
        assertTrue(Color.alpha(bitmap.getPixel(118, 70)) < 15);

        box.decor.masks = new Decor.Gradient[0];
        Arrays.fill(box.decor.borderWidths, 4);
        Arrays.fill(box.decor.borderColors, Color.BLUE);
        // By default the borders are painted beneath the content, so the red child covers them at
        // local x 2.
        assertEquals(Color.RED, render().getPixel(22, 70));
        box.decor.bordersAbove = true;
        // bordersAbove draws the borders after the clipped content, so they show over it.
        assertEquals(Color.BLUE, render().getPixel(22, 70));
    }

    @Test
    public void decorOfEachBox() {
        // The screen's own decor field is a different object from root.decor, so this checks that
        // Decor.of returns the root's Decor for a ScreenBox.
        assertSame(activity.screen.root.decor, Decor.of(activity.screen));
        StackBox stack = new StackBox(activity);
        Box box = new Box(activity);
        TextBox text = new TextBox(activity);
        ImageBox image = new ImageBox(activity);
        ScrollBox scroll = new ScrollBox(activity);
        InputBox input = new InputBox(activity);
        assertSame(stack.decor, Decor.of(stack));
        assertSame(box.decor, Decor.of(box));
        assertSame(text.decor, Decor.of(text));
        assertSame(image.decor, Decor.of(image));
        assertSame(scroll.decor, Decor.of(scroll));
        assertSame(input.decor, Decor.of(input));
        assertSame(input.decor, input.getBackground());
        // A view that is not one of the boxes has no Decor.
        assertNull(Decor.of(new View(activity)));
    }

    /** Pivot, backface visibility and the outline clip. */
    @Test
    public void pivotBackfaceAndOutline() {
        Box box = box(Color.GREEN);
        // Rendering first lays the box out, so its width of 100 is known when the pivot is
        // derived.
        render();
        box.decor.originX = 0.25F;
        box.decor.originY = 10;
        box.decor.originYFraction = false;
        box.decor.applyPivot(box);
        // originX 0.25 as a fraction of the 100 px width gives 25, and originY 10 taken as pixels
        // gives 10.
        assertEquals(25, box.getPivotX(), 0);
        assertEquals(10, box.getPivotY(), 0);
        box.decor.originX = 0.5F;
        box.decor.originY = 0.5F;
        box.decor.originYFraction = true;
        box.decor.applyPivot(box);
        // An origin of half and half leaves the pivot unset, so the view keeps its default centre
        // pivot.
        assertFalse(box.isPivotSet());

        box.decor.backfaceHidden = true;
        box.setRotationY(120);
        box.decor.applyBackface(box);
        // At 120 degrees about y the box shows its back and is hidden; at 0 it shows again.
        assertEquals(View.INVISIBLE, box.getVisibility());
        box.setRotationY(0);
        box.decor.applyBackface(box);
        assertEquals(View.VISIBLE, box.getVisibility());

        Arrays.fill(box.decor.radii, 10);
        box.decor.clip(box, true);
        assertTrue(box.getClipToOutline());
        Outline outline = new Outline();
        box.getOutlineProvider().getOutline(box, outline);
        // Plain corners of radius 10 become a rounded outline clip of radius 10.
        assertEquals(10, outline.getRadius(), 0);
        box.decor.continuous = true;
        box.decor.clip(box, true);
        // Continuous corners cannot use the outline, so the clip falls to a path.
        assertFalse(box.getClipToOutline());
        assertTrue(box.decor.needsPathClip(true));
    }
}
