/*
 * DisplayImage records the URL against the view and runs getBitmap on one of three worker threads.
 * It then posts the result back to the main looper, where the picture is set only if the view
 * still wants that URL. getBitmap prefers the cache file and downloads into it on a miss.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads pictures from their URL off the UI thread and sets them on an ImageView. Each picture is
 * downloaded once into a file of the cache directory, named from the URL, and read from there later.
 */
public class u70_image_loader {

    private final File cacheDir;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most three pictures load at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    // The URL each view was last asked to show, so a recycled list row does not get an older picture.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final OkHttpClient client = new OkHttpClient();

    public u70_image_loader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        imageViews.put(imageView, url);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If a row asked for A and then B, A's bitmap arriving later fails this
                        // check and is dropped; a null bitmap leaves the view as it was.
                        if (bitmap != null && url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** The cached file's picture, else the downloaded one; null when neither can be had. */
    private Bitmap getBitmap(String url) {
        // The file name is the URL's hashCode in decimal, possibly negative, such as "-12345".
        File f = new File(cacheDir, String.valueOf(url.hashCode()));
        try {
            // A cache file that fails to decode gives null and falls through to a fresh download
            // that overwrites it.
            Bitmap cached = f.exists() ? decodeFile(f) : null;
            if (cached != null) {
                return cached;
            }
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }
            InputStream is = response.body().byteStream();
            OutputStream os = new FileOutputStream(f);
            u70_utility.CopyStream(is, os);
            os.close();
            response.close();
            // Decoded from the file just written, not from the network stream, so the cached copy
            // and the shown picture are the same bytes.
            return decodeFile(f);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static Bitmap decodeFile(File f) throws IOException {
        try (InputStream is = new FileInputStream(f)) {
            return BitmapFactory.decodeStream(is);
        }
    }
}
