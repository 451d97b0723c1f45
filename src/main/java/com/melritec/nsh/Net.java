/*
 * Stream helpers for the image loader.
 */
package com.melritec.nsh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Net {
    private Net() {}

    /**
     * Reads the stream to its end; the caller closes it.
     */
    static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 << 10];
        for (int n; (n = stream.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
