/*
 * Checks WebSurface against Robolectric's WebView and the callback record that ShadowWebSurface
 * keeps per ptr. setUp clears that record, creates a 320x240 surface for PTR, and digs out its
 * Presentation, WebView and Received. Each test then either fires the WebView's installed clients
 * or calls WebSurface directly. It asserts on the record, on the WebView's shadow, or on private
 * fields read by reflection: reader, thread and the reader's mListener. Some tests move the clock
 * or run work on a second thread, so their order of steps matters.
 */
package com.briravo.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Presentation;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebSurface.class, instrumentedPackages = "com.briravo.engine")
public class WebSurfaceTest {
    /**
     * Any value serves; it only keys the record that nativeSide reads.
     */
    private static final long PTR = 42;
    private static final String URL = "https://game.example/menu.html";
    /**
     * Passed to create and matched exactly by eq(HOOK) in the page-finished test.
     */
    private static final String HOOK = "window.__hooked=1";

    private WebSurface surface;
    private Presentation pres;
    private WebView web;
    private ShadowWebSurface.Received nativeSide;

    @Before
    public void setUp() {
        // The record map is static and outlives each test. Without this, a test would also see
        // earlier tests' callbacks, and the empty-list checks after destroy would fail.
        ShadowWebSurface.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        surface = WebSurface.create(activity, PTR, URL, 320, 240, HOOK);
        pres = (Presentation) ShadowDialog.getLatestDialog();
        // The WebView is the first child of the Presentation's content view.
        web = (WebView) ((ViewGroup) pres.findViewById(android.R.id.content)).getChildAt(0);
        nativeSide = ShadowWebSurface.of(PTR);
    }

    @Test
    public void createShowsTheUrlOnAPrivateDisplayInATransparentWebView() {
        assertEquals("CinemaWeb", pres.getDisplay().getName());
        assertEquals(List.of(320, 240, 160), displaySize());
        ImageReader reader = ReflectionHelpers.getField(surface, "reader");
        assertEquals(PixelFormat.RGBA_8888, reader.getImageFormat());
        assertEquals(3, reader.getMaxImages());
        assertTrue(pres.isShowing());
        assertEquals(List.of(320, 240), List.of(web.getLayoutParams().width, web.getLayoutParams().height));
        assertEquals(Color.TRANSPARENT, shadowOf(web).getBackgroundColor());
        assertFalse(web.isVerticalScrollBarEnabled() || web.isHorizontalScrollBarEnabled());
        assertEquals(WebView.OVER_SCROLL_NEVER, web.getOverScrollMode());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess() || s.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        assertTrue(s.getUserAgentString().endsWith(" CinemaEngine/1.0"));
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageFinishedRunsTheHookBeforeNativeHearsOfTheLoad() {
        // A mock page lets the hook call be intercepted; the answer notes how many loads native
        // code had seen at that moment.
        WebView page = mock(WebView.class);
        List<Integer> loadsWhenHookRan = new ArrayList<>();
        doAnswer(i -> loadsWhenHookRan.add(nativeSide.loads.size())).when(page).evaluateJavascript(eq(HOOK), any());
        shadowOf(web).getWebViewClient().onPageFinished(page, URL);
        // 0 means the hook ran before nativeOnLoad; the single Load that follows carries status
        // 200.
        assertEquals(List.of(0), loadsWhenHookRan);
        assertEquals(List.of(new ShadowWebSurface.Load(URL, 200)), nativeSide.loads);
    }

    @Test
    public void onlyMainFramePageErrorsReachNative() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A sub-frame failure is dropped, and so are data: and about: URLs even though they claim
        // the main frame. Only the last call, a main-frame failure of the page URL, reaches native
        // code.
        client.onReceivedError(web, request("https://cdn.example/a.png", false), error("net::ERR_FAILED"));
        client.onReceivedError(web, request("data:text/html,x", true), error("bad data"));
        client.onReceivedError(web, request("about:blank", true), error("bad about"));
        client.onReceivedError(web, request(URL, true), error("net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(List.of(new ShadowWebSurface.Error(URL, "net::ERR_NAME_NOT_RESOLVED")), nativeSide.errors);
    }

    @Test
    public void consoleLinesReachNativeAndCountAsHandled() {
        // Returning true marks the line handled; native code gets the level as the MessageLevel
        // ordinal, plus the source and line.
        assertTrue(shadowOf(web).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("boom", "app.js", 7, ConsoleMessage.MessageLevel.ERROR)));
        assertEquals(List.of(new ShadowWebSurface.Console("boom", ConsoleMessage.MessageLevel.ERROR.ordinal(), "app.js", 7)),
                nativeSide.console);
    }

    @Test
    public void framesReachNativeByStrideAndEachImageIsClosed() {
        // mListener is ImageReader's private listener field. Reading it lets the test call the
        // surface's handler with a mocked reader instead of real frames.
        ImageReader.OnImageAvailableListener listener =
                ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "reader"), "mListener");
        // 2 x 2 pixels in rows of 12 bytes: the last 4 bytes of each row are padding.
        byte[] rows = {1, 1, 1, 1, 2, 2, 2, 2, 9, 9, 9, 9, 3, 3, 3, 3, 4, 4, 4, 4, 9, 9, 9, 9};
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(rows));
        when(plane.getRowStride()).thenReturn(12);
        Image img = mock(Image.class);
        when(img.getPlanes()).thenReturn(new Image.Plane[] {plane});
        when(img.getWidth()).thenReturn(2);
        when(img.getHeight()).thenReturn(2);
        ImageReader rd = mock(ImageReader.class);
        // The first acquire throws as a closed reader would; the second yields the image.
        when(rd.acquireLatestImage()).thenThrow(new IllegalStateException("closed")).thenReturn(img);

        listener.onImageAvailable(rd); // raced a closed reader: dropped
        listener.onImageAvailable(rd);
        assertEquals(1, nativeSide.frames.size());
        ShadowWebSurface.Frame f = nativeSide.frames.get(0);
        assertEquals(List.of(12, 2, 2), List.of(f.stride(), f.width(), f.height()));
        // The stride of 12 reaches native code unchanged. The copy takes 8 bytes from offsets 0
        // and 12, so the 9s of padding never appear.
        assertArrayEquals(new byte[] {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4}, f.pixels());
        // Each acquired image is closed after the hand-off, which frees its slot in the reader.
        verify(img).close();

        surface.destroy();
        // After destroy the listener still fires but hands nothing to native code.
        listener.onImageAvailable(rd);
        assertEquals(1, nativeSide.frames.size());
    }

    @Test
    public void loadNavigates() {
        surface.load("https://game.example/shop.html");
        assertEquals("https://game.example/shop.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void showHtmlLoadsTheMarkup() {
        surface.showHtml("<p>hi</p>");
        assertEquals("<p>hi</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
    }

    @Test
    public void reloadReloads() {
        surface.reload();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void sendEventCallsThePageHandlerWhereDefined() {
        surface.sendEvent("{\"type\":\"pause\"}");
        assertEquals("window.__ceEvent&&window.__ceEvent({\"type\":\"pause\"})",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void blurDropsFocusFromTheFocusedElement() {
        surface.blur();
        assertEquals("document.activeElement&&document.activeElement.blur()",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void mouseGivesHoverAndOneTouchGesture() {
        List<MotionEvent> touches = new ArrayList<>();
        List<Integer> hovers = new ArrayList<>();
        // obtain copies each event, so the list keeps it after dispatch.
        web.setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
        web.setOnHoverListener((v, e) -> hovers.add(e.getActionMasked()));
        // As used here, the first argument picks the action: 0 move, 1 press, 2 release, 3 leave.
        // A move with false is a hover.
        surface.mouse(0, 5, 6, false);
        surface.mouse(1, 10, 20, true);
        // The clock moves 30 ms between steps so each event time differs; the release lands 30 +
        // 30 = 60 ms after the press.
        ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        surface.mouse(0, 15, 25, true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        surface.mouse(2, 15, 25, false);
        surface.mouse(3, 15, 25, false);

        assertTrue(hovers.contains(MotionEvent.ACTION_HOVER_MOVE));
        assertEquals(MotionEvent.ACTION_HOVER_EXIT, (int) hovers.get(hovers.size() - 1));
        // The opening move and the leave went to the hover listener, leaving only down, move and
        // up as touches.
        assertEquals(3, touches.size());
        long pressed = touches.get(0).getEventTime();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            assertEquals(actions[i], touches.get(i).getAction());
            // All three share the press's time as their down time, which makes them one gesture.
            assertEquals(pressed, touches.get(i).getDownTime());
        }
        assertEquals(pressed + 60, touches.get(2).getEventTime());
    }

    @Test
    public void wheelScrollsByHorizontalAndVerticalAmounts() {
        List<MotionEvent> got = new ArrayList<>();
        web.setOnGenericMotionListener((v, e) -> got.add(MotionEvent.obtain(e)));
        surface.wheel(10, 20, -1, 2);
        assertEquals(1, got.size());
        assertEquals(MotionEvent.ACTION_SCROLL, got.get(0).getAction());
        // The third and fourth arguments become the horizontal and vertical scroll axes, here -1
        // and 2.
        assertEquals(-1f, got.get(0).getAxisValue(MotionEvent.AXIS_HSCROLL), 0f);
        assertEquals(2f, got.get(0).getAxisValue(MotionEvent.AXIS_VSCROLL), 0f);
    }

    @Test
    public void resizeSwapsTheReaderAndResizesDisplayAndPage() throws Exception {
        ImageReader old = ReflectionHelpers.getField(surface, "reader");
        surface.resize(320, 240);
        assertSame(old, ReflectionHelpers.getField(surface, "reader"));

        surface.resize(640, 480);
        ImageReader now = ReflectionHelpers.getField(surface, "reader");
        assertNotSame(old, now);
        // The swap closed the old reader, so acquiring from it throws.
        assertThrows(IllegalStateException.class, old::acquireLatestImage); // closed
        assertEquals(List.of(640, 480), List.of(now.getWidth(), now.getHeight()));
        assertEquals(List.of(640, 480, 160), displaySize());
        assertEquals(List.of(640, 480), List.of(web.getLayoutParams().width, web.getLayoutParams().height));

        // A resize while the reader thread hands a frame to native code waits for native code.
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(now, "mListener");
        Image.Plane plane = mock(Image.Plane.class);
        Image img = mock(Image.class);
        when(img.getPlanes()).thenReturn(new Image.Plane[] {plane});
        ImageReader rd = mock(ImageReader.class);
        when(rd.acquireLatestImage()).thenReturn(img);
        CountDownLatch inFrame = new CountDownLatch(1);
        CountDownLatch resized = new CountDownLatch(1);
        AtomicBoolean closedMidFrame = new AtomicBoolean();
        // getBuffer stands for the hand-off to native code. It signals that the frame is in
        // progress, waits up to one second for the resize, then checks whether the current reader
        // is already closed.
        when(plane.getBuffer()).thenAnswer(i -> {
            inFrame.countDown();
            resized.await(1, TimeUnit.SECONDS);
            try { now.acquireLatestImage(); } catch (IllegalStateException closed) { closedMidFrame.set(true); }
            return ByteBuffer.allocate(0);
        });
        Thread readerThread = new Thread(() -> listener.onImageAvailable(rd));
        readerThread.start();
        inFrame.await();
        // The reader thread is inside the frame, so this resize waits. When the one-second wait
        // times out, the frame finds now still open and ends, and only then does resize close now.
        // A resize that did not wait would close now and release the latch, and closedMidFrame
        // would become true.
        surface.resize(800, 600);
        resized.countDown();
        // Joining first means the flag is read only after the frame has ended.
        readerThread.join();
        assertFalse(closedMidFrame.get());
        assertThrows(IllegalStateException.class, now::acquireLatestImage);
    }

    @Test
    public void destroyStopsNativeCallbacksAndTearsDown() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Every callback and call below comes after destroy and must leave no trace.
        surface.destroy();
        client.onPageFinished(web, URL);
        client.onReceivedError(web, request(URL, true), error("gone"));
        shadowOf(web).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("late", "app.js", 1, ConsoleMessage.MessageLevel.LOG));
        surface.load("https://game.example/late.html");
        surface.resize(1, 1);
        assertTrue(nativeSide.loads.isEmpty() && nativeSide.errors.isEmpty() && nativeSide.console.isEmpty());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // The late load never reached the WebView, which still shows the first URL.
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertFalse(pres.isShowing());
        assertNull(ReflectionHelpers.getField(surface, "reader"));
        assertNull(ReflectionHelpers.getField(surface, "thread"));
    }

    @Test
    public void aFailingUiTaskIsReportedAndTheMainThreadGoesOn() {
        // A zero size makes the resize task throw. The failure is reported to native code as a
        // Load whose URL starts with "java: " and the exception, with status -1.
        surface.resize(0, 0);
        assertEquals(1, nativeSide.loads.size());
        assertTrue(nativeSide.loads.get(0).url().startsWith("java: java.lang.IllegalArgumentException"));
        assertEquals(-1, nativeSide.loads.get(0).status());
        // The next task still runs, so the exception did not stop the main thread.
        surface.load("https://game.example/after.html");
        assertEquals("https://game.example/after.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void exportSystemCAsWritesOnlySystemRootsAsPem() throws Exception {
        Security.addProvider(new com.android.org.conscrypt.JSSEProvider());
        // System roots live under ANDROID_ROOT and user-added ones under ANDROID_DATA; both
        // folders are created and emptied so that only this test's files count.
        File system = new File(System.getenv("ANDROID_ROOT"), "etc/security/cacerts");
        File user = new File(System.getenv("ANDROID_DATA"), "misc/keychain/cacerts-added");
        for (File dir : new File[] {system, user}) {
            dir.mkdirs();
            for (File f : dir.listFiles()) f.delete();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        // The default trust store only supplies three real certificates to copy.
        X509Certificate[] roots = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers();
        // One certificate goes only to the user folder, so it must never appear in the export.
        Files.write(new File(user, "user.0").toPath(), roots[0].getEncoded());
        File out = new File(System.getenv("ANDROID_ROOT"), "bundle.pem");
        // A stale file shows whether a failed export leaves existing output untouched.
        Files.writeString(out.toPath(), "old");

        // With no system roots the export fails and writes nothing, even though a user root
        // exists.
        assertFalse(WebSurface.exportSystemCAs(out.getPath()));
        assertEquals("old", Files.readString(out.toPath()));

        Files.write(new File(system, "a.0").toPath(), roots[1].getEncoded());
        Files.write(new File(system, "b.0").toPath(), roots[2].getEncoded());
        assertTrue(WebSurface.exportSystemCAs(out.getPath()));
        String pem = Files.readString(out.toPath(), StandardCharsets.US_ASCII);
        // Limit -1 keeps trailing empty pieces; pieces minus one gives the certificate count, here
        // 2 for a.0 and b.0.
        assertEquals(2, pem.split("-----BEGIN CERTIFICATE-----\n", -1).length - 1);
        // Line breaks are removed so a whole certificate's base64 can be searched for: the user
        // root must be absent and a system root present.
        String joined = pem.replace("\n", "");
        Base64.Encoder b64 = Base64.getEncoder();
        assertFalse(joined.contains(b64.encodeToString(roots[0].getEncoded())));
        assertTrue(joined.contains(b64.encodeToString(roots[1].getEncoded())));
        // PEM body lines are at most 64 characters, with LF endings only.
        for (String line : pem.split("\n")) assertTrue(line.length() <= 64);
        assertFalse(pem.contains("\r"));
    }

    private List<Integer> displaySize() {
        DisplayMetrics m = new DisplayMetrics();
        pres.getDisplay().getRealMetrics(m);
        return List.of(m.widthPixels, m.heightPixels, m.densityDpi);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        WebResourceRequest r = mock(WebResourceRequest.class);
        when(r.getUrl()).thenReturn(Uri.parse(url));
        when(r.isForMainFrame()).thenReturn(mainFrame);
        return r;
    }

    private static WebResourceError error(String description) {
        WebResourceError e = mock(WebResourceError.class);
        when(e.getDescription()).thenReturn(description);
        return e;
    }
}
