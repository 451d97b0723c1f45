/*
 * The app's scrolling box over ScrollView, decorated and clipped like StackBox.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ScrollView;

final class ScrollBox extends ScrollView {
    final Decor decor = new Decor();

    ScrollBox(Context context) {
        super(context);
        // The decor is the background, so View.draw paints it under the scrolled content.
        setBackground(decor);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // ScrollView shifts its child by the scroll offset during dispatchDraw; drawContent undoes
        // that shift for the clip, so the clip stays on the visible box while the child scrolls.
        StackBox.drawContent(this, decor, canvas, () -> super.dispatchDraw(canvas));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return StackBox.touchable(this, decor, event) && super.dispatchTouchEvent(event);
    }
}
