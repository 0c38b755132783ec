/*
 * Tests ImageDownloader.display end to end: loading a url into an ImageView, handing the bitmap to
 * a callback, keeping small images in memory, joining requests for the same url, remembering
 * failures and rebinding a view to a new url. The server counts requests per path so each test can
 * tell a fetch from a cache hit. Robolectric's native graphics mode lets the PNGs served here
 * decode into real bitmaps with real widths.
 */
package com.appbrain.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** Runs against a small HTTP server on the loopback address that counts its requests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A concurrent map, since the server's handler threads update it while the test thread reads
     * it.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer server;

    /** A callback that records what it was handed, in a list so that null shows too. */
    private static final class Recorder implements ResultCallback {
        /**
         * Every result is kept, null included, so a test can tell "called with null" from "not
         * called".
         */
        final List<Object> results = new ArrayList<>();

        @Override
        public void onResult(Object result) {
            results.add(result);
        }

        void await() throws InterruptedException {
            TestSupport.waitUntil(() -> !results.isEmpty());
        }
    }

    @Before
    public void startServer() throws IOException {
        // ImageDownloader reads the application context, so it must be set before any display
        // call.
        AppContext.init(app);
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool of threads, so a request sleeping on /slow doesn't hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        // /png/<width>/<name> serves a PNG of that width, square; /slow/... first waits;
        // /status/<code> answers with that code; anything else is text.
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            // "/png/12/shown" splits into "", "png", "12", "shown", so parts[1] is the first path
            // segment and parts[2] the number.
            String[] parts = path.split("/");
            byte[] body = "not an image".getBytes("UTF-8");
            int status = 200;
            try {
                if (parts[1].equals("slow")) {
                    Thread.sleep(300);
                }
                // /slow serves the same square PNG as /png, only 300 ms later.
                if (parts[1].equals("png") || parts[1].equals("slow")) {
                    int size = Integer.parseInt(parts[2]);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png",
                            png);
                    body = png.toByteArray();
                } else if (parts[1].equals("status")) {
                    // Only the status changes; the body stays the text, so a 404 still carries
                    // bytes.
                    status = Integer.parseInt(parts[2]);
                }
            } catch (InterruptedException e) {
                status = 500;
            }
            // The length is sent up front, so the body must be written in full before close.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Assumes display set a BitmapDrawable; anything else fails with a ClassCastException.
     */
    private static int shownWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void displayShowsImageFromServerAndHandsItToCallback() throws Exception {
        ImageView view = new ImageView(app);
        // Starts invisible so the test can show that a loaded image makes the view visible.
        view.setVisibility(View.INVISIBLE);
        Recorder callback = new Recorder();
        ImageDownloader.getInstance().display(view, url("/png/12/shown"), callback);
        callback.await();

        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(12, shownWidth(view));
        // The callback must get the very Bitmap shown, not a copy.
        assertSame(((BitmapDrawable) view.getDrawable()).getBitmap(), callback.results.get(0));
    }

    @Test
    public void smallImagesAreServedFromMemoryAndLargeOnesFetchedAgain() throws Exception {
        for (String path : new String[] {"/png/20/small", "/png/200/large"}) {
            Recorder first = new Recorder();
            ImageDownloader.getInstance().display(new ImageView(app), url(path), first);
            first.await();
            ImageView again = new ImageView(app);
            Recorder second = new Recorder();
            ImageDownloader.getInstance().display(again, url(path), second);
            second.await();
            // The second view must show an image as wide as the first fetch gave, whether it came
            // from memory or the network.
            assertEquals(((Bitmap) first.results.get(0)).getWidth(), shownWidth(again));
        }
        // The small image was fetched once; the second display was served without a request.
        assertEquals(1, (int) requests.get("/png/20/small"));
        // 200 x 200 pixels is more than 160 dp squared at this density, so it is not cached.
        assertEquals(2, (int) requests.get("/png/200/large"));
    }

    @Test
    public void requestsForAUrlInFlightJoinOneDownload() throws Exception {
        ImageView first = new ImageView(app);
        ImageView second = new ImageView(app);
        Recorder callback = new Recorder();
        // No callback: this display starts the slow download.
        ImageDownloader.getInstance().display(first, url("/slow/16/joined"));
        // Made while the first is still in flight; it must share that download instead of starting
        // another.
        ImageDownloader.getInstance().display(second, url("/slow/16/joined"), callback);
        callback.await();

        assertEquals(16, shownWidth(first));
        assertEquals(16, shownWidth(second));
        // Both views were filled by one request.
        assertEquals(1, (int) requests.get("/slow/16/joined"));
    }

    @Test
    public void failedUrlsHideTheViewCallBackNullAndAreNotFetchedAgain() throws Exception {
        // A 404 and a 200 whose body is text, not an image: both must count as failures.
        for (String path : new String[] {"/status/404", "/text"}) {
            for (int attempt = 0; attempt < 2; attempt++) {
                ImageView view = new ImageView(app);
                Recorder callback = new Recorder();
                ImageDownloader.getInstance().display(view, url(path), callback);
                callback.await();
                assertNull(callback.results.get(0));
                // A failed load hides the view entirely.
                assertEquals(View.GONE, view.getVisibility());
            }
            // Two attempts but one request: a failed url is remembered and not fetched again.
            assertEquals(1, (int) requests.get(path));
        }

        Recorder empty = new Recorder();
        // An empty url calls back with null at once, before display returns, so no wait is needed.
        ImageDownloader.getInstance().display(new ImageView(app), "", empty);
        assertEquals(1, empty.results.size());
        assertNull(empty.results.get(0));

        final AtomicReference<Throwable> thrown = new AtomicReference<>();
        // display is called off the main thread; what it throws is kept here, since an exception
        // on this thread would not fail the test.
        Thread background = new Thread(() -> {
            try {
                ImageDownloader.getInstance().display(new ImageView(app), url("/png/8/off-main"));
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        background.start();
        background.join();
        // The message names what was thrown, or "null" when nothing was.
        assertTrue(String.valueOf(thrown.get()), thrown.get() instanceof IllegalStateException);
    }

    @Test
    public void viewGivenASecondUrlShowsOnlyTheSecond() throws Exception {
        ImageView view = new ImageView(app);
        Recorder firstDone = new Recorder();
        Recorder secondDone = new Recorder();
        // The first url answers last, so a view still bound to it would end up showing it.
        ImageDownloader.getInstance().display(view, url("/slow/10/first"));
        // A null view with a callback only waits on the first url, so the test can tell when its
        // slow answer has arrived.
        ImageDownloader.getInstance().display(null, url("/slow/10/first"), firstDone);
        // Rebinds the same view to a faster url; the view must drop its first url.
        ImageDownloader.getInstance().display(view, url("/png/30/second"), secondDone);
        secondDone.await();
        // Waiting for the first url as well ensures its late answer has arrived before checking
        // the view.
        firstDone.await();

        // 30 wide: the later answer for the first url did not replace the image.
        assertEquals(30, shownWidth(view));
    }
}
