/*
 * The app's image box over ImageView, decorated and clipped like StackBox.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;

final class ImageBox extends ImageView {
    final Decor decor = new Decor();

    ImageBox(Context context) {
        super(context);
        // The decor is the background drawable, which View.draw paints before onDraw runs.
        setBackground(decor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // ImageView paints its drawable in onDraw, so the image itself is what drawContent masks
        // and clips; the view has no children.
        StackBox.drawContent(this, decor, canvas, () -> super.onDraw(canvas));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return StackBox.touchable(this, decor, event) && super.dispatchTouchEvent(event);
    }
}
