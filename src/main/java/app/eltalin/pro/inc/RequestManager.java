/*
 * Holds one process-wide Volley request queue and an image loader with a small in-memory bitmap
 * cache, both made on the first getInstance call. Callers add requests directly to the queue or
 * through addToRequestQueue, which first sets a 30-second timeout and a retry count.
 */
package app.eltalin.pro.inc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.collection.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.concurrent.TimeUnit;

public class RequestManager {
    private static RequestManager instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    /**
     * Static because it is assigned inside the constructor, which runs once for the single
     * instance.
     */
    private static Context appContext;

    private RequestManager(Context context) {
        // Only the first caller's application context is kept, so that no activity is held.
        appContext = context.getApplicationContext();
        // This must follow the appContext assignment, since getRequestQueue builds the queue from
        // it.
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    private final LruCache<String, Bitmap>
                            cache = new LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    /**
     * Synchronized so that two threads calling at the same time can't create two instances and two
     * queues.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // The default is no retries, so a request gets a single 30-second attempt.
        addToRequestQueue(request, 0);
    }

    public <T> void addToRequestQueue(Request<T> request, int retryCount) {
        long requestTimeoutInMillis = TimeUnit.SECONDS.toMillis(30L);

        // A backoff multiplier of 1.0 keeps each retry's timeout at 30 seconds: retryCount 2
        // allows up to three attempts of 30 seconds each.
        request.setRetryPolicy(new DefaultRetryPolicy((int) requestTimeoutInMillis,
                retryCount, 1.0F));

        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Cancels the image request tagged on a recycled row's view, so that its late response can't
     * land on what the row shows now.
     */
    public static void cancelImageRequest(View view) {
        // The tag must be an ImageLoader.ImageContainer, or the cast throws ClassCastException.
        if (view.getTag() != null) {
            ((ImageLoader.ImageContainer) view.getTag()).cancelRequest();
            view.setTag(null);
        }
    }
}
