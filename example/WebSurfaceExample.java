/*
 * Drives one WebSurface from create to destroy under Robolectric and prints what each step left
 * behind. Callbacks fired on the WebView's shadow land in the Received record kept for ptr. Input
 * and resize calls reach the view's listeners and the display, and navigation calls reach the
 * shadow. The certificate step needs ANDROID_ROOT set, and destroy must come last.
 */
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Presentation;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.briravo.engine.ShadowWebSurface;
import com.briravo.engine.WebSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The engine's part, run under Robolectric: {@code mvn -q test -Dtest=WebSurfaceExample}.
 * The native side is stubs/'s ShadowWebSurface; Robolectric's WebView renders nothing, so the
 * renderer's events are fired here by hand, and no frames come, since there is no compositor to
 * fill the ImageReader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebSurface.class, instrumentedPackages = "com.briravo.engine")
public class WebSurfaceExample {
    @Test
    public void run() throws Exception {
        // Any long works here: it only keys ShadowWebSurface's record, and of(ptr) below must use
        // the same value.
        long ptr = 1;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebSurface surface = WebSurface.create(activity, ptr, "https://example.com/", 640, 360,
                "window.__ceReady=true");
        Presentation pres = (Presentation) ShadowDialog.getLatestDialog();
        // create adds the WebView as the first child of the Presentation's content view, and this
        // lookup depends on that layout.
        WebView web = (WebView) ((ViewGroup) pres.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(web);
        ShadowWebSurface.Received got = ShadowWebSurface.of(ptr);
        System.out.println("display " + pres.getDisplay().getName() + ", loaded " + page.getLastLoadedUrl());

        // The renderer's part: the page finishes, a main-frame load fails, the page logs a line.
        page.getWebViewClient().onPageFinished(web, "https://example.com/");
        // The hook runs before the load is reported, so this prints the hook script and then one
        // Load at status 200.
        System.out.println("hook script run: " + page.getLastEvaluatedJavascript() + ", then " + got.loads);
        WebResourceRequest req = mock(WebResourceRequest.class);
        when(req.getUrl()).thenReturn(Uri.parse("https://example.com/missing"));
        // Only main-frame errors reach native code; with false here got.errors would stay empty.
        when(req.isForMainFrame()).thenReturn(true);
        WebResourceError err = mock(WebResourceError.class);
        when(err.getDescription()).thenReturn("net::ERR_NAME_NOT_RESOLVED");
        page.getWebViewClient().onReceivedError(web, req, err);
        page.getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello from the page",
                "https://example.com/app.js", 12, ConsoleMessage.MessageLevel.LOG));
        System.out.println("errors " + got.errors + "\nconsole " + got.console);

        surface.sendEvent("{\"type\":\"start\"}");
        System.out.println("event script: " + page.getLastEvaluatedJavascript());
        // print returns true, so each synthesized event is consumed here and printed once.
        web.setOnTouchListener((v, e) -> print("touch", e));
        web.setOnHoverListener((v, e) -> print("hover", e));
        web.setOnGenericMotionListener((v, e) -> print("scroll", e));
        // The first argument picks the action (1 press, 0 move, 2 release). These calls print
        // touch down, move and up, then hover events for the move with false.
        surface.mouse(1, 100, 50, true);
        surface.mouse(0, 120, 60, true);
        surface.mouse(2, 120, 60, false);
        surface.mouse(0, 200, 100, false);
        // One ACTION_SCROLL that carries the last two arguments as horizontal and vertical scroll,
        // printed here as vscroll -3.0.
        surface.wheel(200, 100, 0, -3);
        // A new size swaps the ImageReader and resizes both display and page, so this prints
        // 800x450 at 160 dpi and a page of 800x450.
        surface.resize(800, 450);
        DisplayMetrics m = new DisplayMetrics();
        pres.getDisplay().getRealMetrics(m);
        System.out.println("resized: display " + m.widthPixels + "x" + m.heightPixels + " at " + m.densityDpi
                + " dpi, page " + web.getLayoutParams().width + "x" + web.getLayoutParams().height);
        surface.load("https://example.com/next");
        System.out.println("loaded " + page.getLastLoadedUrl());
        surface.showHtml("<h1>Paused</h1>");
        System.out.println("html " + page.getLastLoadDataWithBaseURL().data);
        surface.reload();
        System.out.println("reloads " + page.getReloadInvocations());

        // Android's own trust store provider, installed as the platform does at boot, over a few
        // of the JDK's roots copied to $ANDROID_ROOT/etc/security/cacerts.
        Security.addProvider(new com.android.org.conscrypt.JSSEProvider());
        // With ANDROID_ROOT unset this path would be relative to the working folder.
        File cacerts = new File(System.getenv("ANDROID_ROOT"), "etc/security/cacerts");
        cacerts.mkdirs();
        // Files from earlier runs are removed so that the count below is exactly the three roots
        // written here.
        for (File old : cacerts.listFiles()) old.delete();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore loads the default trust store, which is used only as a supply of three
        // real certificates to copy.
        tmf.init((KeyStore) null);
        X509Certificate[] roots = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers();
        for (int i = 0; i < 3; i++) Files.write(new File(cacerts, "root." + i).toPath(), roots[i].getEncoded());
        File pem = new File("target/ca-roots.pem");
        boolean ok = WebSurface.exportSystemCAs(pem.getPath());
        // Splitting on the marker gives one piece more than there are certificates: three roots
        // give four pieces and print 3.
        System.out.println("exportSystemCAs " + ok + ": " + (Files.readString(pem.toPath()).split("BEGIN CERTIFICATE").length - 1)
                + " roots in " + pem);

        surface.destroy();
        // Counts every callback so far; the late callbacks below then add 0, because destroy
        // detaches native code.
        int before = got.loads.size() + got.errors.size() + got.console.size();
        page.getWebViewClient().onPageFinished(web, "https://example.com/late");
        page.getWebChromeClient().onConsoleMessage(new ConsoleMessage("late", "app.js", 1,
                ConsoleMessage.MessageLevel.LOG));
        System.out.println("destroyed: webview destroyed " + page.wasDestroyCalled() + ", callbacks after: "
                + (got.loads.size() + got.errors.size() + got.console.size() - before) + ", frames: "
                + got.frames.size() + " (Robolectric has no compositor)");
    }

    /**
     * Only scroll events add their vertical axis to the line.
     */
    private static boolean print(String kind, MotionEvent e) {
        System.out.println(kind + " " + MotionEvent.actionToString(e.getAction()) + " at " + e.getX() + "," + e.getY()
                + (e.getAction() == MotionEvent.ACTION_SCROLL ? " vscroll " + e.getAxisValue(MotionEvent.AXIS_VSCROLL) : ""));
        return true;
    }
}
