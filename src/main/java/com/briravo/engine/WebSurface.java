/*
 * Hosts a WebView on a private virtual display so a page renders offscreen, and hands each
 * rendered RGBA frame, plus load, error and console events, to native code keyed by a native
 * handle. create stores the size and handle and runs init through ui, which starts a handler
 * thread, builds the ImageReader and virtual display, then shows a Presentation holding the
 * WebView. Navigation, input and resize calls also go through ui and do nothing once web is null.
 * destroy zeroes the handle under the instance lock first, then tears everything down on the main
 * thread in the reverse of init's order. exportSystemCAs is an unrelated static helper.
 */
package com.briravo.engine;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * An offscreen WebView rendered into a pixel buffer. The view lives on its own
 * VirtualDisplay+Presentation and streams RGBA frames through an ImageReader to native code.
 * <p>
 * Threading: every WebView call runs on the Android main thread (ui()); the native frame callback
 * fires on the ImageReader's handler thread. The ptr is cleared under the same lock the callbacks
 * hold, so no callback reaches native code after {@code destroy()}.
 */
public final class WebSurface {
    private final Activity activity;
    private final String hook;
    /**
     * Opaque native handle passed to every native call; zero means detached, and after
     * construction it is only read or written while holding this instance's monitor.
     */
    private long ptr;
    /**
     * Current pixel size of the reader, display and view; newReader reads these fields, so they
     * must be set before it is called.
     */
    private int width;
    private int height;
    private HandlerThread thread;
    private ImageReader reader;
    private VirtualDisplay display;
    private Presentation pres;
    private WebView web;
    /**
     * Uptime of the latest press; later move and up events reuse it so the WebView treats them as
     * one gesture.
     */
    private long downTime;

    private WebSurface(Activity activity, long ptr, int width, int height, String hook) {
        this.activity = activity;
        this.ptr = ptr;
        this.width = width;
        this.height = height;
        this.hook = hook;
    }

    public static WebSurface create(Activity activity, long ptr, String url, int w, int h,
                                    String hook) {
        WebSurface s = new WebSurface(activity, ptr, w, h, hook);
        // Later calls go through the same ui path, so they run after init has set web.
        s.ui(() -> s.init(url));
        return s;
    }

    public void load(String url) {
        ui(() -> { if (web != null) web.loadUrl(url); });
    }

    public void showHtml(String html) {
        // Main-frame errors for data: and about: URLs are dropped in onReceivedError, so failures
        // of content loaded this way are not reported to native code.
        ui(() -> { if (web != null) web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null); });
    }

    public void reload() { ui(() -> { if (web != null) web.reload(); }); }

    public void sendEvent(String json) {
        ui(() -> {
            // json is spliced into the script verbatim as the call argument, so it must be a valid
            // JavaScript expression; nothing runs when the page has not defined window.__ceEvent.
            if (web != null) web.evaluateJavascript("window.__ceEvent&&window.__ceEvent(" + json + ")", null);
        });
    }

    /** Drops keyboard focus from the page's focused element. */
    public void blur() {
        ui(() -> { if (web != null) web.evaluateJavascript("document.activeElement&&document.activeElement.blur()", null); });
    }

    /**
     * Maps kind and on to one event: 0 with on false is a hover move, 3 a hover exit, 1 a touch
     * down, 2 a touch up, and 0 with on true, or any other kind, a touch move.
     */
    public void mouse(int kind, float x, float y, boolean on) {
        ui(() -> {
            if (web == null) return;
            long now = SystemClock.uptimeMillis();
            if (kind == 1) downTime = now;
            if (kind == 0 && !on) { hover(MotionEvent.ACTION_HOVER_MOVE, x, y, now); return; }
            if (kind == 3) { hover(MotionEvent.ACTION_HOVER_EXIT, x, y, now); return; }
            // Presses and drags reach the page as touchscreen events.
            int action = kind == 1
                    ? MotionEvent.ACTION_DOWN
                    : kind == 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Single-pointer event at (x, y) with no meta state; recycle below returns it to the
            // pool once dispatched.
            MotionEvent ev = MotionEvent.obtain(downTime, now, action, x, y, 0);
            ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            web.dispatchTouchEvent(ev);
            ev.recycle();
        });
    }

    /**
     * Builds a one-pointer event with a mouse tool type and mouse source, so the WebView handles
     * it as hover rather than touch; down time and event time are both now.
     */
    private void hover(int action, float x, float y, long now) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        MotionEvent ev = MotionEvent.obtain(now, now, action, 1, props, coords,
                0, 0, 1.0f, 1.0f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        web.dispatchGenericMotionEvent(ev);
        ev.recycle();
    }

    /**
     * dy goes on the vertical scroll axis and dx on the horizontal one, passed through unchanged,
     * so the caller's sign convention reaches the page as is.
     */
    public void wheel(float x, float y, float dx, float dy) {
        ui(() -> {
            if (web == null) return;
            long now = SystemClock.uptimeMillis();
            MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
            props[0].id = 0;
            props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
            coords[0].x = x;
            coords[0].y = y;
            coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, dy);
            coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, dx);
            MotionEvent ev = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, props, coords,
                    0, 0, 1.0f, 1.0f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
            web.dispatchGenericMotionEvent(ev);
            ev.recycle();
        });
    }

    /** ImageReader buffers are fixed-size: a resize swaps in a fresh reader and closes the old one. */
    public void resize(int w, int h) {
        ui(() -> {
            // An unchanged size returns early, so no reader is replaced for nothing.
            if (web == null || (w == width && h == height)) return;
            width = w;
            height = h;
            ImageReader old = reader;
            // Created after width and height are updated because newReader sizes its buffers from
            // those fields.
            reader = newReader();
            // The old reader stays open until the display has been resized and moved onto the new
            // reader's surface.
            display.resize(width, height, DisplayMetrics.DENSITY_DEFAULT);
            display.setSurface(reader.getSurface());
            ViewGroup.LayoutParams lp = web.getLayoutParams();
            lp.width = width;
            lp.height = height;
            web.setLayoutParams(lp);
            // Closed under the frame listener's lock, so never while native code reads its buffer.
            synchronized (this) { old.close(); }
        });
    }

    public void destroy() {
        // Zeroed on the caller's thread before teardown is queued, so frame and console callbacks
        // already pending see zero and skip native code.
        synchronized (this) { ptr = 0; }
        ui(() -> {
            if (web != null) { web.stopLoading(); web.destroy(); web = null; }
            if (pres != null) { pres.dismiss(); pres = null; }
            if (display != null) { display.release(); display = null; }
            if (reader != null) { reader.close(); reader = null; }
            // quitSafely lets messages already queued on the frame thread finish; by then they
            // find ptr zero.
            if (thread != null) { thread.quitSafely(); thread = null; }
        });
    }

    /**
     * A failure is reported through nativeOnLoad with status -1 and a message prefixed "java: ",
     * so native code tells it apart from a page load by the negative status.
     */
    private void ui(Runnable r) {
        activity.runOnUiThread(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                // Report the failure to native code instead of crashing the main thread.
                Log.e("CinemaEngine", "WebSurface: " + t, t);
                // Inside the lambda, this is the WebSurface, so this is the same monitor the frame
                // and page callbacks use.
                synchronized (this) {
                    if (ptr != 0) nativeOnLoad(ptr, "java: " + t, -1);
                }
            }
        });
    }

    private ImageReader newReader() {
        // Up to three buffers; acquireLatestImage below discards older queued frames, so native
        // code only sees the newest one.
        ImageReader r = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
        r.setOnImageAvailableListener(rd -> {
            Image img = null;
            try {
                img = rd.acquireLatestImage();
                if (img == null) return;
                // RGBA_8888 uses one plane; its row stride can exceed width times four because of
                // padding, which is why the stride is passed separately.
                Image.Plane plane = img.getPlanes()[0];
                synchronized (this) {
                    if (ptr != 0) {
                        // The buffer belongs to img and is valid only until img.close in finally,
                        // so native code must copy what it needs during this call.
                        nativeOnFrame(ptr, plane.getBuffer(), plane.getRowStride(), img.getWidth(), img.getHeight());
                    }
                }
            } catch (IllegalStateException ignored) {
                // The reader was closed while the frame was in flight; the frame is dropped.
            } finally {
                if (img != null) img.close();
            }
        }, new Handler(thread.getLooper()));
        return r;
    }

    /**
     * Writes the Android system trust store (the "system:" aliases of the AndroidCAStore keystore)
     * to a PEM bundle at {@code path}: one block per root, LF line breaks, base64 wrapped at 64
     * columns. The bundle is written to a temp file and then renamed over the target. Returns false
     * if no root was found or anything fails.
     */
    public static boolean exportSystemCAs(String path) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            // AndroidCAStore is loaded with a null parameter rather than a stream.
            ks.load(null);
            File dst = new File(path);
            // Written to a temp file first, then renamed over the target.
            File tmp = new File(path + ".tmp");
            int count = 0;
            try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(tmp),
                    StandardCharsets.US_ASCII)) {
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // Only system roots; every other alias is skipped.
                    if (!alias.startsWith("system:")) continue;
                    Certificate cert = ks.getCertificate(alias);
                    if (cert == null) continue;
                    // Encoded without wrapping so the loop below controls line length; for example
                    // 1400 base64 characters become 21 lines of 64 and one line of 56.
                    String b64 = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
                    StringBuilder pem = new StringBuilder();
                    pem.append("-----BEGIN CERTIFICATE-----\n");
                    for (int i = 0; i < b64.length(); i += 64) {
                        pem.append(b64, i, Math.min(i + 64, b64.length())).append('\n');
                    }
                    pem.append("-----END CERTIFICATE-----\n");
                    w.write(pem.toString());
                    count++;
                }
            }
            // An empty bundle is deleted rather than installed.
            if (count == 0) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                return false;
            }
            // The target is deleted before renaming; if that deletion fails, the old file is kept
            // and the temp file removed.
            if (dst.exists() && !dst.delete()) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                return false;
            }
            return tmp.renameTo(dst);
        } catch (Exception e) {
            Log.e("CinemaEngine", "Could not export system CA roots", e);
            return false;
        }
    }

    private void init(String start) {
        // Started before newReader because the frame listener's handler needs this thread's
        // looper.
        thread = new HandlerThread("WebSurface");
        thread.start();
        reader = newReader();
        DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // OWN_CONTENT_ONLY keeps the display from mirroring other screens, and default density
        // gives one pixel per dp.
        display = dm.createVirtualDisplay("CinemaWeb", width, height, DisplayMetrics.DENSITY_DEFAULT,
                reader.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);

        // Transparent window and WebView background so pages without a background stay see-through.
        pres = new Presentation(activity, display.getDisplay());
        // A translucent format keeps the alpha channel in the frames the reader receives.
        pres.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        pres.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        web = new WebView(pres.getContext());
        web.setBackgroundColor(Color.TRANSPARENT);

        // No scrollbars and no overscroll glow; scrolling itself still works.
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Pages cannot read file or content URLs, and an HTTPS page may not load HTTP resources.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Media may start playing without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Appends a token to the default user agent rather than replacing it.
        s.setUserAgentString(s.getUserAgentString() + " CinemaEngine/1.0");

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                synchronized (WebSurface.this) {
                    if (ptr != 0) {
                        // The level is sent as the enum's ordinal, so native code depends on the
                        // order of ConsoleMessage.MessageLevel.
                        nativeOnConsole(ptr, m.message(), m.messageLevel().ordinal(), m.sourceId(), m.lineNumber());
                    }
                }
                // Returning true marks the message as handled.
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                v.evaluateJavascript(hook, null); // inject the hook script into every finished page
                synchronized (WebSurface.this) {
                    // Status 200 is reported for every finished page, whatever the server
                    // answered.
                    if (ptr != 0) nativeOnLoad(ptr, url, 200);
                }
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Errors for subresources are ignored; only the main document's failure is
                // reported.
                if (!r.isForMainFrame()) return;
                String u = r.getUrl().toString();
                if (u.startsWith("data:") || u.startsWith("about:")) return;
                synchronized (WebSurface.this) {
                    if (ptr != 0) nativeOnError(ptr, u, String.valueOf(e.getDescription()));
                }
            }
        });

        // The view is laid out at the exact pixel size of the display before the presentation is
        // shown and the start URL loaded.
        pres.setContentView(web, new ViewGroup.LayoutParams(width, height));
        pres.show();
        web.loadUrl(start);
    }

    /**
     * Static natives; ptr alone selects the native object each callback belongs to.
     */
    private static native void nativeOnFrame(long ptr, ByteBuffer rgba, int stride, int w, int h);
    private static native void nativeOnLoad(long ptr, String url, int status);
    private static native void nativeOnError(long ptr, String url, String desc);
    private static native void nativeOnConsole(long ptr, String message, int level, String source, int line);
}
