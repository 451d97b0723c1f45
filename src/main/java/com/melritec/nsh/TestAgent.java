/*
 * Hooks that UI checks read.
 */
package com.melritec.nsh;

import android.app.Dialog;

final class TestAgent {
    private TestAgent() {}

    /**
     * The dialog now on screen; SystemUi sets it on show and clears it on dismissal.
     */
    static Dialog shownDialog;
}
