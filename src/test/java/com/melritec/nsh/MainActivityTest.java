/*
 * Builds MainActivity under Robolectric and checks three things: its screen view is the first
 * child of the content frame, Decor.of on that view returns the root's decor, and the whole window
 * can be drawn into a bitmap and written as a PNG.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The start: MainActivity shows its ScreenBox; the window is saved as target/screen.png. */
    @Test
    public void startShowsTheScreenBox() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.mounter);
        assertSame(activity.screen, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(activity.screen.root.decor, Decor.of(activity.screen));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup() has laid it out, and createBitmap
        // throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
