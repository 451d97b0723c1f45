/*
 * The app's text box over TextView, decorated and clipped like StackBox.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.TextView;

final class TextBox extends TextView {
    final Decor decor = new Decor();

    TextBox(Context context) {
        super(context);
        // The decor replaces TextView's default background and is drawn under the text.
        setBackground(decor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // TextView draws its text in onDraw, so the text lands inside drawContent's mask and clip.
        StackBox.drawContent(this, decor, canvas, () -> super.onDraw(canvas));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first touch of a gesture is checked against the clip; later events of an
        // accepted gesture pass straight through.
        return StackBox.touchable(this, decor, event) && super.dispatchTouchEvent(event);
    }
}
