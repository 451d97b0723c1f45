/*
 * The app's text input box over EditText, decorated and clipped like StackBox.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.EditText;

final class InputBox extends EditText {
    final Decor decor = new Decor();

    InputBox(Context context) {
        super(context);
        // The decor replaces EditText's default background, and the decor field holds that same
        // object.
        setBackground(decor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // EditText draws its text, hint and cursor in onDraw, so all three are masked and clipped,
        // while the background decoration is painted outside this call.
        StackBox.drawContent(this, decor, canvas, () -> super.onDraw(canvas));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return StackBox.touchable(this, decor, event) && super.dispatchTouchEvent(event);
    }
}
