/*
 * The app's row or column box over LinearLayout, decorated and clipped like StackBox.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.LinearLayout;

final class Box extends LinearLayout {
    final Decor decor = new Decor();

    Box(Context context) {
        super(context);
        // The decor field and the background drawable are one object, so View.draw paints it
        // behind the children and any change to decor shows there.
        setBackground(decor);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // LinearLayout draws its children in dispatchDraw, so routing that call through
        // drawContent puts every child inside the mask and clip.
        StackBox.drawContent(this, decor, canvas, () -> super.dispatchDraw(canvas));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A refused ACTION_DOWN never reaches LinearLayout's own dispatch or its children.
        return StackBox.touchable(this, decor, event) && super.dispatchTouchEvent(event);
    }
}
