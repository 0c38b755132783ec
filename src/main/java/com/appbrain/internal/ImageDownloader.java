package com.appbrain.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class downloads images and displays them when they are available.
 */
public final class ImageDownloader {
    // cache for images
    private BitmapCaches.BitmapCache cache = new BitmapCaches.MemoryBitmapCache();
    private final Downloader downloader = new Downloader();
    /**
     * Keyed by url. Each list holds the views waiting for that url's download. A key exists only
     * while that download is in flight, so a second request joins it instead of starting another.
     */
    private final Map pendingViews = new HashMap();
    private final Map pendingCallbacks = new HashMap();
    /**
     * Holds the latest url requested for each view. Weak keys let discarded views be collected. A
     * view reused for another url before its download ends no longer matches and is left
     * untouched.
     */
    private final Map viewUrls = new WeakHashMap();
    private int maxPixels;
    private Drawable transparentDrawable;
    /**
     * Cached for urls whose load failed, so they are not fetched again. It is recognised by
     * identity and never displayed.
     */
    private final Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

    private static ImageDownloader instance;

    private ImageDownloader() {
    }

    public static synchronized ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }


    /**
     * Either use the bitmap provided (if non null) or remove this view from the map of tasks that are
     * done.
     */
    private synchronized void onBitmapLoaded(Bitmap bitmap, String url, boolean hide,
            boolean animate) {
        // We are done, remove the views and callbacks waiting for this url
        if (bitmap == null) {
            // insert the placeholder so that future requests do not try to retrieve the
            // url again
            cache.put(url, placeholder);
            // Only views whose latest request is still this url are hidden and released.
            List views = (List) pendingViews.get(url);
            // The image could not be loaded: hide the views if requested
            if (views != null) {
                for (ImageView v : (List<ImageView>) views) {
                    if (v != null && url.equals(viewUrls.get(v))) {
                        if (hide) {
                            v.setVisibility(View.GONE);
                        }
                        viewUrls.remove(v);
                    }
                }
            }
            List callbacks = (List) pendingCallbacks.get(url);
            if (callbacks != null) {
                for (ResultCallback r : (List<ResultCallback>) callbacks) {
                    try {
                        r.onResult(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            pendingViews.remove(url);
            pendingCallbacks.remove(url);
            return;
        }
        // Computed on the first successful load, as the square of the pixel size of 160 dp.
        if (maxPixels == 0) {
            maxPixels = DisplayUtils.dpToPx(160.0f) * DisplayUtils.dpToPx(160.0f);
        }
        // Larger bitmaps are still shown and handed to callbacks, but not cached, so a later
        // request for this url downloads it again.
        if (bitmap.getWidth() * bitmap.getHeight() <= maxPixels) {
            cache.put(url, bitmap);
        }
        List views = (List) pendingViews.get(url);
        if (views != null) {
            for (ImageView v : (List<ImageView>) views) {
                if (v != null && url.equals(viewUrls.get(v))) {
                    viewUrls.remove(v);
                    v.setVisibility(View.VISIBLE);
                    if (animate) {
                        if (transparentDrawable == null) {
                            // The image fades in from nothing over 200 ms.
                            transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
                        }
                        TransitionDrawable transitionDrawable = new TransitionDrawable(
                                new Drawable[]{transparentDrawable, new BitmapDrawable(
                                        v.getResources(), bitmap)});
                        v.setImageDrawable(transitionDrawable);
                        transitionDrawable.startTransition(200);
                    } else {
                        v.setImageBitmap(bitmap);
                    }
                }
            }
        }
        List callbacks = (List) pendingCallbacks.get(url);
        if (callbacks != null) {
            for (ResultCallback r : (List<ResultCallback>) callbacks) {
                try {
                    r.onResult(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        pendingViews.remove(url);
        pendingCallbacks.remove(url);
    }

    /**
     * Loads an image into the view, either from the cache or by downloading it.
     *
     * @param v    the image view
     * @param url  the url to load the image from
     * @param hide whether the view should be hidden when the image cannot be loaded
     */
    private synchronized void loadImage(final ImageView v, final String url, final boolean hide,
            ResultCallback callback) {
        // We should really run this method just on the UI thread, as we access the pendingviews map
        // which is not multi threaded. Enforce this.
        if (!Scheduler.isMainThread()) {
            throw new IllegalStateException("Call imagedownloader on the UI thread only.");
        }
        if (v != null) {
            // Recorded before the empty-url return, so a pending download for an earlier url will
            // no longer touch this view.
            viewUrls.put(v, url);
        }
        // Nothing to load for an empty url
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        // try to look up the url in the cache
        Bitmap cachedBitmap = (Bitmap) cache.get(url);
        // The placeholder means an earlier load of this url failed. It counts as a null result
        // without a new download.
        if (cachedBitmap != null) {
            if (cachedBitmap != placeholder) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    v.setImageBitmap(cachedBitmap);
                }
                if (callback != null) {
                    callback.onResult(cachedBitmap);
                }
            } else {
                if (hide && v != null) {
                    v.setVisibility(View.GONE);
                }
                if (callback != null) {
                    callback.onResult(null);
                }
            }
            // Remove the view from the pending views
            if (v != null) {
                viewUrls.remove(v);
            }
            return;
        }
        // Callbacks are registered before the pending check, so a caller joining an in-flight
        // download is still notified.
        if (callback != null) {
            List callbacks = (List) pendingCallbacks.get(url);
            if (callbacks == null) {
                callbacks = new ArrayList();
                pendingCallbacks.put(url, callbacks);
            }
            callbacks.add(callback);
        }
        List views = (List) pendingViews.get(url);
        if (views != null) {
            if (v != null) {
                views.add(v);
            }
            // The url load task is already pending, no need to start a new task
            return;
        }

        List newViews = new ArrayList();
        if (v != null) {
            newViews.add(v);
        }
        pendingViews.put(url, newViews);
        // onBitmapLoaded is synchronized on this object, like loadImage, so the pending maps are
        // not changed concurrently.
        downloader.download(url, new ResultCallback() {
            @Override
            public void onResult(Object res) {
                Downloader.DownloadResult result = (Downloader.DownloadResult) res;
                // Decode the downloaded data
                Bitmap bitmap = null;
                try {
                    if (result != null) {
                        byte[] data = result.getData();
                        if (data != null) {
                            // decodeStream gives null for undecodable data. That follows the
                            // failure path and caches the placeholder.
                            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                        }
                    }
                } catch (OutOfMemoryError t) {
                    // we don't even have memory to display a warning,
                    // so initiate garbage collection and do nothing
                    System.gc();
                } catch (Exception e) {
                    // decoding failed; continue with a null bitmap
                }
                // Downloaded images are always set without the fade transition.
                onBitmapLoaded(bitmap, url, hide, false);
            }
        });
    }


    /**
     * Load image from URL into the view.
     */
    public synchronized void display(ImageView v, String url) {
        loadImage(v, url, true, null);
    }

    /**
     * Load image from URL into the view.
     */
    public synchronized void display(ImageView v, String url, ResultCallback callback) {
        loadImage(v, url, true, callback);
    }

    static String TAG = "ImageDownloader";
}
