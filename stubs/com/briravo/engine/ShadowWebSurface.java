/*
 * Records, per ptr, each frame, load, error and console line passed to WebSurface's native
 * callbacks, for tests to read through of(ptr). The static map needs reset() between tests, and
 * frame pixels are copied row by row without stride padding.
 */
package com.briravo.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine's native side, the C++ half that implements WebSurface's four JNI
 * callbacks; it is not rebuilt here. A Robolectric shadow of WebSurface whose callbacks record,
 * per ptr, what native code receives. Use it with
 * {@code @Config(shadows = ShadowWebSurface.class, instrumentedPackages = "com.briravo.engine")}.
 */
@Implements(WebSurface.class)
public class ShadowWebSurface {
    public record Frame(int stride, int width, int height, byte[] pixels) {}
    public record Load(String url, int status) {}
    public record Error(String url, String desc) {}
    public record Console(String message, int level, String source, int line) {}

    /** What reached native code for one ptr, in arrival order. */
    public static final class Received {
        public final List<Frame> frames = new CopyOnWriteArrayList<>();
        public final List<Load> loads = new CopyOnWriteArrayList<>();
        public final List<Error> errors = new CopyOnWriteArrayList<>();
        public final List<Console> console = new CopyOnWriteArrayList<>();
    }

    private static final Map<Long, Received> RECEIVED = new ConcurrentHashMap<>();

    public static Received of(long ptr) {
        return RECEIVED.computeIfAbsent(ptr, p -> new Received());
    }

    /** Forgets everything received; the sandbox keeps this class's state between tests. */
    public static void reset() {
        RECEIVED.clear();
    }

    @Implementation
    protected static void nativeOnFrame(long ptr, ByteBuffer rgba, int stride, int w, int h) {
        // The buffer is valid only during the call, so the pixels are copied now, a row at a time
        // by stride, since the stride can exceed w * 4.
        byte[] pixels = new byte[w * 4 * h];
        for (int y = 0; y < h; y++) rgba.get(y * stride, pixels, y * w * 4, w * 4);
        of(ptr).frames.add(new Frame(stride, w, h, pixels));
    }

    @Implementation
    protected static void nativeOnLoad(long ptr, String url, int status) {
        of(ptr).loads.add(new Load(url, status));
    }

    @Implementation
    protected static void nativeOnError(long ptr, String url, String desc) {
        of(ptr).errors.add(new Error(url, desc));
    }

    @Implementation
    protected static void nativeOnConsole(long ptr, String message, int level, String source, int line) {
        of(ptr).console.add(new Console(message, level, source, line));
    }
}
