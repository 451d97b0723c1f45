/*
 * The app's stacking container over FrameLayout. Every box view paints its decoration as its
 * background and draws its content through drawContent and takes touches through touchable, as
 * Decor asks: content masked and clipped, borders above the content when bordersAbove, and no
 * touch that starts where the clip path leaves the box out.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

class StackBox extends FrameLayout {
    final Decor decor = new Decor();

    StackBox(Context context) {
        super(context);
        setBackground(decor);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        drawContent(this, decor, canvas, () -> super.dispatchDraw(canvas));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return touchable(this, decor, event) && super.dispatchTouchEvent(event);
    }

    /**
     * Decor's clip and mask work in the view's own box, so the canvas is moved back by the scroll
     * offset around them and forward again for the content.
     */
    static void drawContent(View view, Decor decor, Canvas canvas, Runnable content) {
        int x = view.getScrollX();
        int y = view.getScrollY();
        canvas.translate(x, y);
        decor.drawMasked(canvas, view, () -> decor.drawClipped(canvas, view, () -> {
            canvas.translate(-x, -y);
            content.run();
            canvas.translate(x, y);
        }));
        if (decor.bordersAbove)
            decor.drawBorders(canvas);
        canvas.translate(-x, -y);
    }

    /**
     * A gesture that starts outside the clip is refused, so it goes to the views beneath.
     */
    static boolean touchable(View view, Decor decor, MotionEvent event) {
        return event.getActionMasked() != MotionEvent.ACTION_DOWN
                || !decor.clipsOut(view, event.getX(), event.getY());
    }

    /**
     * The window's content: it holds the root box, and its decoration is the root's.
     */
    static final class ScreenBox extends StackBox {
        final StackBox root;

        ScreenBox(Context context) {
            super(context);
            root = new StackBox(context);
            addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
