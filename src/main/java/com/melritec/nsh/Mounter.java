/*
 * The app's bridge to the host runtime: it holds the Activity the UI now lives in, the registries
 * of open dialogs, the dialog colours and the app's one image loader, and hands events to the
 * runtime. MainActivity keeps one Mounter across recreation and points context at each new
 * Activity.
 */
package com.melritec.nsh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

final class Mounter {
    Context context;
    final Map<Integer, AlertDialog> dialogs = new HashMap<>();
    final Map<Integer, Supplier<Runnable>> dialogMoves = new HashMap<>();
    /**
     * Day and night pairs of surface, onSurface, onSurfaceVariant, barForeground and push; 0 is
     * unset.
     */
    final int[] dialogColors = new int[10];
    final Images images;

    Mounter(Context context) {
        this.context = context;
        AssetManager assets = context.getApplicationContext().getAssets();
        images = new Images(uri -> {
            try (InputStream stream = assets.open(uri.substring("asset:/".length()))) {
                return Net.readAll(stream);
            } catch (IOException e) {
                return null;
            }
        });
        images.inline = Mounter::inline;
    }

    boolean night() {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Pairs keys with values, in order, and hands the event to the runtime.
     */
    void eventMap(int kind, int type, String[] keys, Object[] values) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++)
            data.put(keys[i], values[i]);
        Native.event(kind, type, data);
    }

    /**
     * The bytes of a data: URI, base64 or percent-encoded; null for a malformed one and for blob:
     * URIs, which no store here holds.
     */
    static byte[] inline(String url) {
        int comma = url.indexOf(',');
        if (!url.startsWith("data:") || comma < 0)
            return null;
        String body = url.substring(comma + 1);
        if (url.substring(0, comma).endsWith(";base64")) {
            try {
                return Base64.getDecoder().decode(body);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != '%') {
                out.write(bytes[i]);
                continue;
            }
            if (i + 2 >= bytes.length)
                return null;
            int high = Character.digit(bytes[i + 1], 16);
            int low = Character.digit(bytes[i + 2], 16);
            if (high < 0 || low < 0)
                return null;
            out.write(high << 4 | low);
            i += 2;
        }
        return out.toByteArray();
    }
}
