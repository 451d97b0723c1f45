/*
 * A view's backdrop: what the window shows behind the view, captured without the view itself,
 * blurred and painted into the view's box. Decor clips it to the decoration's shape.
 */
package com.melritec.nsh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

final class Backdrop {
    /**
     * Set while a capture draws the window, so backdrops met inside it paint nothing.
     */
    private static boolean capturing;

    private final View view;
    private float blur;

    Backdrop(View view) {
        this.view = view;
    }

    void setBlur(float blur) {
        this.blur = blur;
        view.invalidate();
    }

    /**
     * Each draw captures anew, so nothing is held between draws.
     */
    void release() {
    }

    /**
     * Draws the root view into a bitmap at this view's place, with this view left out through
     * its transition visibility, which changes no layout and asks for no redraw.
     */
    void draw(Canvas canvas) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (capturing || width <= 0 || height <= 0)
            return;
        View root = view.getRootView();
        int[] rootAt = new int[2];
        int[] viewAt = new int[2];
        root.getLocationInWindow(rootAt);
        view.getLocationInWindow(viewAt);
        Bitmap behind = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas capture = new Canvas(behind);
        capture.translate(rootAt[0] - viewAt[0], rootAt[1] - viewAt[1]);
        int visibility = view.getVisibility();
        capturing = true;
        view.setTransitionVisibility(View.INVISIBLE);
        try {
            root.draw(capture);
        } finally {
            view.setTransitionVisibility(visibility);
            capturing = false;
        }
        canvas.drawBitmap(Blur.blurred(behind, Math.round(blur)), 0, 0, null);
    }
}
