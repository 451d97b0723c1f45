/*
 * The launcher Activity: it shows a ScreenBox with its root StackBox and keeps one Mounter across
 * recreation. Dialogs open at recreation close with the old Activity and show again in the new
 * one through their dialogMoves entries.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class MainActivity extends Activity {
    Mounter mounter;
    StackBox.ScreenBox screen;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Object[] kept = (Object[]) getLastNonConfigurationInstance();
        mounter = kept != null ? (Mounter) kept[0] : new Mounter(this);
        mounter.context = this;
        screen = new StackBox.ScreenBox(this);
        setContentView(screen);
        if (kept != null) {
            for (Object show : (List<?>) kept[1])
                ((Runnable) show).run();
        }
    }

    /**
     * Closes the open dialogs while this Activity still lives and hands their reshow runnables on
     * with the Mounter.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        List<Runnable> moved = new ArrayList<>();
        for (Supplier<Runnable> move : new ArrayList<>(mounter.dialogMoves.values()))
            moved.add(move.get());
        return new Object[] {mounter, moved};
    }
}
