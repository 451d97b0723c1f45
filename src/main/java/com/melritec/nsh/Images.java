/*
 * Fetches image bytes from data:, blob:, asset:, http(s), file: URIs and plain paths, decodes them
 * off the main thread, and delivers each result through a callback posted to the main looper.
 * Requests are keyed by size limit, blur radius and URI, so concurrent callers with the same key
 * share one Inflight and its list of waiters. Requests for the same URI share one Download, whose
 * byte fetch runs on a four-thread pool. bytesReady hands the bytes to serve, which decodes SVG,
 * animated or plain bitmap content on the pool and posts finish back to the main thread, where
 * bitmaps enter a memory cache. The inflight and downloads maps are plain HashMaps with no
 * locking, so request, info and cancel are expected on the main thread, like the posted runnables.
 */
package com.melritec.nsh;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class Images {
    /**
     * Milliseconds between progress posts, compared against SystemClock.uptimeMillis in read.
     */
    private static final long PROGRESS_INTERVAL = 100;
    /**
     * Counts redirect hops: read throws once a 3xx arrives after this many hops were already
     * followed.
     */
    private static final int MAX_REDIRECTS = 20;
    /**
     * Lower-case response header names that cacheHeaders copies out for DiskCache.complete.
     */
    private static final String[] CACHE_HEADERS = {
            "cache-control", "expires", "date", "age", "etag", "last-modified", "vary", "pragma"
    };

    /**
     * Runs downloads, decodes and SVG size probes alike; daemon threads do not keep the process
     * alive.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "nsh-images");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Limit in bytes: one eighth of the max heap, capped at 96 MiB, so a 256 MiB heap gives 32
     * MiB; the cap also keeps the value inside int range.
     */
    private static final LruCache<String, Image> CACHE =
            new LruCache<String, Image>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 96L << 20)) {
                // Casts content to Bitmap, so only Bitmap-backed images may be put here; finish
                // checks this before every put.
                @Override protected int sizeOf(String key, Image image) {
                    return ((Bitmap) image.content).getAllocationByteCount();
                }
            };

    /**
     * Encoded bytes keyed by URI, up to 32 MiB, letting a later fetch of the same URI skip the
     * download.
     */
    private static final LruCache<String, byte[]> DATA =
            new LruCache<String, byte[]>(32 << 20) {
                @Override protected int sizeOf(String key, byte[] bytes) {
                    return bytes.length;
                }
            };

    /**
     * progress receives the byte count so far and the content length, which is 0 when the server
     * sent none; it is never called for cache hits or size queries.
     */
    interface Callback {
        void done(Image image, String error);
        default void progress(long loaded, long total) {}
    }

    interface InfoCallback {
        void done(int width, int height, String error);
    }

    /**
     * width and height are the source's own size (before sampling for bitmaps), so they can differ
     * from the pixel size of content; the vector flag and intrinsic sizes are set only by SVG
     * decoding.
     */
    static final class Image {
        final Object content;
        final int width, height;
        final boolean vector;
        final float intrinsicWidth, intrinsicHeight;

        Image(Object content, int width, int height) {
            this(content, width, height, false, 0, 0);
        }

        Image(Object content, int width, int height, boolean vector,
              float intrinsicWidth, float intrinsicHeight) {
            this.content = content;
            this.width = width;
            this.height = height;
            this.vector = vector;
            this.intrinsicWidth = intrinsicWidth;
            this.intrinsicHeight = intrinsicHeight;
        }
    }

    /**
     * lookup may return byte[] for usable stored bytes or String[] name/value pairs to send as
     * request headers; complete gets code 0 when the connection failed, and any bytes it returns
     * are used in place of the failure.
     */
    interface DiskCache {
        Object lookup(String url);
        byte[] complete(String url, int code, String[] headers, byte[] body, String[] redirects);
    }

    /**
     * Returns the URL to follow for a Location header, or null to refuse the hop.
     */
    interface Redirects {
        String next(String url, String location);
    }

    /**
     * Default refuses every redirect until replaced.
     */
    volatile Redirects redirects = (url, location) -> null;

    interface Inline {
        byte[] bytes(String url);
    }

    /**
     * Default yields null, so data: and blob: URIs fail until a resolver is set.
     */
    volatile Inline inline = url -> null;

    /**
     * Null turns off both disk lookup and completion in read.
     */
    volatile DiskCache disk = null;

    /**
     * One decode target per key; cacheable is ANDed across joining callers, so one non-cacheable
     * caller keeps the result out of CACHE.
     */
    private static final class Inflight {
        final String key, uri;
        final int maxPx, blurPx;
        boolean cacheable;
        final List<Callback> waiters = new ArrayList<>();

        Inflight(String key, String uri, int maxPx, int blurPx, boolean cacheable) {
            this.key = key;
            this.uri = uri;
            this.maxPx = maxPx;
            this.blurPx = blurPx;
            this.cacheable = cacheable;
        }
    }

    /**
     * One byte fetch per URI with the decode requests and size queries waiting on it; task lets
     * cancel interrupt the fetch.
     */
    static final class Download {
        final List<Inflight> requests = new ArrayList<>();
        final List<InfoCallback> infos = new ArrayList<>();
        Future<?> task;

        private Download() {}
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Requests are compared by identity against this map in serve, progress and finish, so
     * removing an entry makes every later stage of that request drop its result.
     */
    private final HashMap<String, Inflight> inflight = new HashMap<>();
    private final HashMap<String, Download> downloads = new HashMap<>();
    private final AssetReader assets;

    interface AssetReader {
        byte[] read(String name);
    }

    Images(AssetReader assets) {
        this.assets = assets;
    }

    static String key(String uri, int maxPx, int blurPx) {
        return (blurPx > 0 ? maxPx + "@" + blurPx : maxPx) + "@" + uri;
    }

    Image request(String uri, int maxPx, int blurPx, Callback callback) {
        return request(uri, maxPx, blurPx, true, callback);
    }

    /**
     * Returns a cached image synchronously without calling callback; otherwise returns null and
     * callback fires later on the main thread.
     */
    Image request(String uri, int maxPx, int blurPx, boolean cacheable, Callback callback) {
        String key = key(uri, maxPx, blurPx);
        if (cacheable) {
            Image hit = CACHE.get(key);
            if (hit != null)
                return hit;
        }
        // Joins a running request for the same key instead of decoding twice; a non-cacheable
        // joiner downgrades the whole request.
        Inflight inflightRequest = inflight.get(key);
        if (inflightRequest != null) {
            inflightRequest.cacheable = inflightRequest.cacheable & cacheable;
            inflightRequest.waiters.add(callback);
            return null;
        }
        Inflight request = new Inflight(key, uri, maxPx, blurPx, cacheable);
        request.waiters.add(callback);
        inflight.put(key, request);
        fetch(uri, request, null);
        return null;
    }

    /**
     * Size query that shares the byte fetch with decode requests for the same URI.
     */
    void info(String uri, InfoCallback callback) {
        fetch(uri, null, callback);
    }

    /**
     * Checks the byte cache first, then joins or starts one download per URI; request and callback
     * may each be null.
     */
    private void fetch(String uri, Inflight request, InfoCallback callback) {
        byte[] data = DATA.get(uri);
        if (data != null) {
            serve(uri, data, request, callback);
            return;
        }
        Download download = downloads.get(uri);
        if (download == null) {
            download = new Download();
            downloads.put(uri, download);
            Download pending = download;
            // Any exception becomes an error string; results always return to the main thread
            // through bytesReady.
            download.task = POOL.submit(() -> {
                byte[] bytes = null;
                String error = null;
                try {
                    bytes = read(uri, pending);
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                final byte[] body = bytes;
                final String message = error;
                main.post(() -> bytesReady(uri, pending, body, message));
            });
        }
        if (request != null)
            download.requests.add(request);
        if (callback != null)
            download.infos.add(callback);
    }

    /**
     * The identity check drops results of downloads that cancel removed, since a later fetch may
     * have put a new Download under the same URI.
     */
    private void bytesReady(String uri, Download download, byte[] data, String error) {
        if (downloads.get(uri) != download)
            return;
        downloads.remove(uri);
        // Bytes are kept only when a size query waited, so a later decode of the same URI can
        // reuse them; finish removes them once a decode succeeds.
        if (data != null && !download.infos.isEmpty())
            DATA.put(uri, data);
        for (Inflight request : download.requests) {
            if (data != null)
                serve(uri, data, request, null);
            else
                finish(request, null, error);
        }
        for (InfoCallback callback : download.infos) {
            if (data != null)
                serve(uri, data, null, callback);
            else
                callback.done(0, 0, error);
        }
    }

    private void serve(String uri, byte[] data, Inflight request, InfoCallback callback) {
        if (callback != null) {
            // SVG size probe: Native.svg is called on the pool with maxPx -1 and density 0, and
            // only intrinsic[2] and [3] are reported; a null result or non-SVG markup falls back
            // to bitmap bounds.
            if (maybeSvg(data)) {
                POOL.submit(() -> {
                    int[] intrinsic = new int[4];
                    boolean valid;
                    try {
                        byte[] pixels = Native.svg(data, -1, 0, intrinsic, new float[2]);
                        valid = pixels != null;
                    } catch (Throwable error) {
                        String message = String.valueOf(error);
                        main.post(() -> callback.done(0, 0, message));
                        return;
                    }
                    main.post(() -> {
                        if (valid)
                            callback.done(intrinsic[2], intrinsic[3], null);
                        else
                            infoOfBitmap(uri, data, callback);
                    });
                });
            } else {
                infoOfBitmap(uri, data, callback);
            }
            return;
        }
        // Skips requests that were cancelled or already finished.
        if (request == null || inflight.get(request.key) != request)
            return;
        final int maxPx = request.maxPx;
        final int blurPx = request.blurPx;
        // Decoders run in order SVG, animated, plain bitmap; each returns null to pass the data to
        // the next, so markup that is not SVG still reaches BitmapFactory.
        POOL.submit(() -> {
            Image image = null;
            String error = null;
            try {
                if (maybeSvg(data)) {
                    image = decodeSvg(data, maxPx, blurPx);
                }
                if (image == null && animated(data)) {
                    image = decodeAnimated(data, maxPx);
                }
                if (image == null) {
                    image = decode(data, maxPx, blurPx);
                }
                if (image == null)
                    error = "cannot decode " + uri;
            } catch (Exception | OutOfMemoryError e) {
                error = String.valueOf(e);
                image = null;
            }
            final Image result = image;
            final String message = error;
            main.post(() -> finish(request, result, message));
        });
    }

    /**
     * Reads bounds only, so no pixel memory is allocated; undecodable data leaves outWidth and
     * outHeight non-positive.
     */
    private static void infoOfBitmap(String uri, byte[] data, InfoCallback callback) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth > 0 && options.outHeight > 0)
            callback.done(options.outWidth, options.outHeight, null);
        else
            callback.done(0, 0, "cannot read the size of " + uri);
    }

    /**
     * Forwards progress only to live decode requests, not to size queries.
     */
    private void progress(Download download, long loaded, long total) {
        for (Inflight request : download.requests) {
            if (inflight.get(request.key) != request)
                continue;
            for (Callback callback : request.waiters)
                callback.progress(loaded, total);
        }
    }

    /**
     * Gzip magic 1f 8b counts as possibly compressed SVG; otherwise a UTF-8 BOM and whitespace are
     * skipped and '<' is required, so "\n  <svg" is true and a PNG, whose first byte is 0x89, is
     * false.
     */
    private static boolean maybeSvg(byte[] data) {
        if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b)
            return true;
        int index = 0;
        if (data.length >= 3
                && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
            index = 3;
        }
        while (index < data.length
                && (data[index] == ' ' || data[index] == '\t'
                        || data[index] == '\r' || data[index] == '\n')) {
            index++;
        }
        return index < data.length && data[index] == '<';
    }

    /**
     * intrinsic[0] and [1] size the bitmap, [2] and [3] become the reported size, and viewBox
     * fills intrinsicWidth and intrinsicHeight; copyPixelsFromBuffer needs width*height*4 bytes
     * for ARGB_8888.
     */
    private static Image decodeSvg(byte[] data, int maxPx, int blurPx) {
        int[] intrinsic = new int[4];
        float density = Resources.getSystem().getDisplayMetrics().density;
        float[] viewBox = new float[2];
        byte[] pixels = Native.svg(data, maxPx, density, intrinsic, viewBox);
        if (pixels == null)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(intrinsic[0], intrinsic[1], Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        Bitmap blurred = blurPx > 0 ? Blur.blurred(bitmap, blurPx) : bitmap;
        return new Image(blurred, intrinsic[2], intrinsic[3], true, viewBox[0], viewBox[1]);
    }

    /**
     * Any GIF longer than 6 bytes counts as animated; WebP is checked through the VP8X flags byte
     * at offset 20; PNG chunks are walked until acTL (animated) or IDAT (not).
     */
    private static boolean animated(byte[] data) {
        if (data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F')
            return true;
        // Bit 1: animated, see the WebP container specification
        if (data.length > 21
                && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P'
                && data[12] == 'V' && data[13] == 'P' && data[14] == '8' && data[15] == 'X') {
            return (data[20] & 2) != 0;
        }
        // acTL is the PNG animation control chunk
        if (data.length > 8 && (data[0] & 0xff) == 0x89
                && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            int index = 8;
            while (index + 8 < data.length) {
                // Big-endian chunk length; each chunk adds 12 bytes for length, type and CRC, so
                // IHDR of length 13 at offset 8 moves the index to 33.
                int length = (data[index] & 0xff) << 24 | (data[index + 1] & 0xff) << 16
                        | (data[index + 2] & 0xff) << 8 | (data[index + 3] & 0xff);
                String chunk = new String(data, index + 4, 4, StandardCharsets.US_ASCII);
                if (chunk.equals("acTL"))
                    return true;
                // IDAT ends the search because acTL must come before image data; a negative length
                // (high bit set) would move the index backwards.
                if (chunk.equals("IDAT") || length < 0)
                    return false;
                index += length + 12;
            }
        }
        return false;
    }

    /**
     * GIFs below API 30 use Movie; other formats need ImageDecoder from API 28, so older devices
     * return null and fall back to a static bitmap.
     */
    private static Image decodeAnimated(byte[] data, int maxPx) throws IOException {
        boolean gif = data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
        if (gif && Build.VERSION.SDK_INT < 30) {
            MovieDrawable drawable = MovieDrawable.open(data);
            return drawable == null ? null : new Image(drawable, drawable.width, drawable.height);
        }
        if (Build.VERSION.SDK_INT < 28)
            return null;
        ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(data));
        final int[] intrinsic = new int[2];
        Drawable drawable = ImageDecoder.decodeDrawable(source, (decoder, info, s) -> {
            intrinsic[0] = info.getSize().getWidth();
            intrinsic[1] = info.getSize().getHeight();
            int sample = 1;
            int longest = Math.max(intrinsic[0], intrinsic[1]);
            // Doubles the sample while the halved side still reaches maxPx: longest 1000 with
            // maxPx 300 gives 2 (1000/2 = 500), then stops at 1000/4 = 250, so frames decode at
            // 500 px.
            while (maxPx > 0 && longest / (sample * 2) >= maxPx) {
                sample *= 2;
            }
            decoder.setTargetSampleSize(sample);
        });
        // Non-animated sources give another Drawable type; null hands them to the bitmap decoder.
        if (!(drawable instanceof AnimatedImageDrawable))
            return null;
        return new Image(drawable, intrinsic[0], intrinsic[1]);
    }

    // Draws a GIF through android.graphics.Movie; used for GIFs below API 30.
    static final class MovieDrawable extends Drawable implements Animatable {
        /**
         * Kept so each ConstantState copy can decode its own Movie and play independently.
         */
        private final byte[] gif;
        private final Movie movie;
        private final int width, height;
        private final Paint paint = new Paint();
        private boolean running;
        /**
         * Uptime at start; playback position is measured from it.
         */
        private long startedAt;

        private MovieDrawable(byte[] gif, Movie movie) {
            this.gif = gif;
            this.movie = movie;
            this.width = movie.width();
            this.height = movie.height();
        }

        static MovieDrawable open(byte[] gif) {
            Movie movie = Movie.decodeByteArray(gif, 0, gif.length);
            if (movie == null || movie.width() <= 0 || movie.height() <= 0)
                return null;
            return new MovieDrawable(gif, movie);
        }

        @Override
        public ConstantState getConstantState() {
            // finish uses this to give each extra waiter its own drawable instead of sharing one.
            return new State(gif);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int duration = movie.duration();
            long elapsed = running ? SystemClock.uptimeMillis() - startedAt : 0;
            movie.setTime(duration > 0 ? (int) (elapsed % duration) : 0);
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale((float) bounds.width() / width, (float) bounds.height() / height);
            movie.draw(canvas, 0, 0, paint);
            canvas.restore();
            if (running)
                invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        @Override
        public void start() {
            // A second start keeps the current timing instead of restarting.
            if (running)
                return;
            running = true;
            startedAt = SystemClock.uptimeMillis();
            invalidateSelf();
        }

        @Override
        public void stop() {
            // After stop, draw shows time 0 again, not the last frame.
            running = false;
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        private static final class State extends ConstantState {
            private final byte[] gif;

            State(byte[] gif) {
                this.gif = gif;
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }

            @Override
            public Drawable newDrawable() {
                MovieDrawable drawable = MovieDrawable.open(gif);
                // Can only fail if the same bytes stop decoding; callers get an exception, not
                // null.
                if (drawable == null)
                    throw new IllegalStateException("cannot copy GIF");
                return drawable;
            }
        }
    }

    /**
     * Removes one callback; the request is dropped only when no waiters remain, and the download
     * is cancelled only when no decode requests or size queries still wait on it. If the bytes are
     * already being decoded, removing the inflight entry is enough for finish to discard the
     * result.
     */
    void cancel(String uri, int maxPx, int blurPx, Callback callback) {
        String key = key(uri, maxPx, blurPx);
        Inflight request = inflight.get(key);
        if (request == null)
            return;
        request.waiters.remove(callback);
        if (!request.waiters.isEmpty())
            return;
        inflight.remove(key);
        Download download = downloads.get(uri);
        if (download == null)
            return;
        download.requests.remove(request);
        if (download.requests.isEmpty() && download.infos.isEmpty()) {
            // cancel(true) interrupts the reading thread; its posted bytesReady still runs later
            // on this thread and is ignored because the entry is gone.
            download.task.cancel(true);
            downloads.remove(uri);
        }
    }

    /**
     * Only Bitmap content is cached because CACHE.sizeOf casts to Bitmap; animated drawables are
     * delivered but never cached.
     */
    private void finish(Inflight request, Image image, String error) {
        if (inflight.get(request.key) != request)
            return;
        inflight.remove(request.key);
        if (request.cacheable && image != null && image.content instanceof Bitmap) {
            CACHE.put(request.key, image);
        }
        if (image != null)
            DATA.remove(request.uri);
        // The first waiter gets the decoded object itself, later waiters get fresh drawables from
        // ConstantState, since one Drawable carries one set of bounds and callback; a null state
        // means the object is shared.
        for (int i = 0; i < request.waiters.size(); i++) {
            Image copy = image;
            if (i > 0 && image != null && image.content instanceof Drawable) {
                Drawable.ConstantState state = ((Drawable) image.content).getConstantState();
                if (state != null)
                    copy = new Image(state.newDrawable(), image.width, image.height);
            }
            request.waiters.get(i).done(copy, error);
        }
    }

    /**
     * Picks a source by URI prefix; anything unmatched is opened as a plain file path.
     */
    private byte[] read(String uri, Download download) throws Exception {
        if (uri.startsWith("data:") || uri.startsWith("blob:")) {
            byte[] bytes = inline.bytes(uri);
            if (bytes != null)
                return bytes;
            throw new IOException(uri.startsWith("blob:")
                    ? "no blob for " + uri + " (revoked?)" : "malformed data: URI");
        }
        if (uri.startsWith("asset:/")) {
            byte[] data = assets.read(uri);
            if (data != null)
                return data;
            throw new FileNotFoundException(uri);
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            // Read once so a concurrent change to the volatile field cannot split lookup and
            // complete across two caches.
            DiskCache cache = disk;
            Object cached = cache != null ? cache.lookup(uri) : null;
            if (cached instanceof byte[])
                return (byte[]) cached;
            String[] requestHeaders = cached instanceof String[] ? (String[]) cached : null;
            ArrayList<String> chain = new ArrayList<>();
            String url = uri;
            HttpURLConnection connection = null;
            try {
                // Redirects are followed by hand so every hop passes through Redirects.next;
                // revalidation headers from lookup are sent on every hop.
                for (int redirected = 0; ; redirected++) {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(30_000);
                    connection.setReadTimeout(60_000);
                    if (requestHeaders != null) {
                        for (int i = 0; i + 1 < requestHeaders.length; i += 2) {
                            connection.setRequestProperty(requestHeaders[i], requestHeaders[i + 1]);
                        }
                    }
                    int status;
                    try {
                        status = connection.getResponseCode();
                    } catch (IOException e) {
                        byte[] offline = cache != null ? cache.complete(uri, 0, null, null, null) : null;
                        if (offline != null)
                            return offline;
                        throw e;
                    }
                    if (status == 301 || status == 302 || status == 303
                            || status == 307 || status == 308) {
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (location == null || redirected >= MAX_REDIRECTS) {
                            throw new IOException("redirect from " + url);
                        }
                        url = redirects.next(url, location);
                        if (url == null) {
                            // A refused redirect is recorded with its status and no body before
                            // failing.
                            if (cache != null)
                                cache.complete(uri, status, null, null, null);
                            throw new IOException("redirect to " + location + " is not granted");
                        }
                        chain.add(url);
                        continue;
                    }
                    // The URLs reached by each hop, passed to the cache with the final response.
                    String[] redirectedUrls = chain.isEmpty() ? null : chain.toArray(new String[0]);
                    // 304 goes down the error path so complete can return the stored body the
                    // server confirmed.
                    if (status == HttpURLConnection.HTTP_NOT_MODIFIED || status >= 400) {
                        byte[] error = cache != null
                                ? cache.complete(uri, status, cacheHeaders(connection), null, redirectedUrls) : null;
                        if (error != null)
                            return error;
                        throw new IOException("HTTP " + status);
                    }
                    // An unknown length (-1) becomes 0, which callbacks see as total.
                    long total = Math.max(0, connection.getContentLengthLong());
                    InputStream stream = connection.getInputStream();
                    // Presizes the buffer to the declared length capped at 64 MiB, or 64 KiB when
                    // unknown.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(
                            total > 0 ? (int) Math.min(total, 64 << 20) : 64 << 10);
                    byte[] buffer = new byte[32 << 10];
                    long lastProgress = 0;
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        long now = SystemClock.uptimeMillis();
                        long loaded = out.size();
                        // Throttled to one post per interval, but the chunk that reaches the
                        // declared length is always posted, so callers see loaded == total.
                        if (now - lastProgress >= PROGRESS_INTERVAL || loaded == total) {
                            lastProgress = now;
                            main.post(() -> progress(download, loaded, total));
                        }
                    }
                    byte[] body = out.toByteArray();
                    if (cache != null)
                        cache.complete(uri, status, cacheHeaders(connection), body, redirectedUrls);
                    return body;
                }
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
        if (uri.startsWith("file:")) {
            try {
                URI parsed = new URI(uri);
                String host = parsed.getHost();
                if (host != null && !host.isEmpty() && !host.equals("localhost")) {
                    throw new FileNotFoundException(uri);
                }
                String path = parsed.getPath();
                if (path == null) {
                    throw new FileNotFoundException(uri);
                }
                uri = path;
            } catch (URISyntaxException e) {
                throw new IOException("malformed file URI: " + uri, e);
            }
        }
        // Reached with the decoded path from a file: URI or with the original string as a path.
        try (InputStream stream = new FileInputStream(uri)) {
            return Net.readAll(stream);
        }
    }

    /**
     * Returns a flat name, value, name, value array; the status line (null key) is skipped and
     * repeated headers become repeated pairs.
     */
    private static String[] cacheHeaders(HttpURLConnection connection) {
        List<String> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() == null)
                continue;
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            for (String candidate : CACHE_HEADERS) {
                if (!candidate.equals(name))
                    continue;
                for (String value : entry.getValue()) {
                    headers.add(name);
                    headers.add(value);
                }
            }
        }
        return headers.toArray(new String[0]);
    }

    /**
     * Decodes bounds first to choose a power-of-two sample with the same rule as decodeAnimated,
     * then blurs the sampled bitmap; unreadable bounds leave sample 1 and the second decode
     * returns null.
     */
    private static Image decode(byte[] data, int maxPx, int blurPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        BitmapFactory.Options sampled = new BitmapFactory.Options();
        int sample = 1;
        int longest = Math.max(options.outWidth, options.outHeight);
        while (maxPx > 0 && longest / (sample * 2) >= maxPx)
            sample *= 2;
        sampled.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, sampled);
        if (bitmap == null)
            return null;
        Bitmap blurred = blurPx > 0 ? Blur.blurred(bitmap, blurPx) : bitmap;
        return new Image(blurred, options.outWidth, options.outHeight);
    }
}
