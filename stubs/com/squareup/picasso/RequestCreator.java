// Stand-in for Picasso's com.squareup.picasso.RequestCreator (2.5.2): fetches the URL on a loader
// thread, decodes it, resizes (a zero side keeps the aspect ratio), centre-crops and transforms it
// as asked, then sets the bitmap on the ImageView on the main thread and tells the callback.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class RequestCreator {
    private final Picasso picasso;
    private final String path;
    private int targetWidth;
    private int targetHeight;
    private boolean centerCrop;
    private final ArrayList<Transformation> transformations = new ArrayList<>();

    RequestCreator(Picasso picasso, String path) {
        this.picasso = picasso;
        this.path = path;
    }

    /**
     * This stub skips Picasso's argument checks. Picasso throws IllegalArgumentException for a
     * negative side or when both sides are 0. Here, both sides at 0 just leave the bitmap
     * unresized.
     */
    public RequestCreator resize(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        return this;
    }

    public RequestCreator transform(Transformation transformation) {
        transformations.add(transformation);
        return this;
    }

    public RequestCreator centerCrop() {
        centerCrop = true;
        return this;
    }

    /**
     * This stub goes on when called off the main thread or with a null target, where Picasso
     * throws from into.
     */
    public void into(final ImageView target, final Callback callback) {
        synchronized (picasso.targets) {
            picasso.targets.put(target, this);
        }
        if (path == null) {
            target.setImageDrawable(null);
            return;
        }
        picasso.executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = transformBitmap(decode());
            } catch (IOException | RuntimeException e) {
                // the callback's error side answers
            }
            final Bitmap result = bitmap;
            picasso.mainHandler.post(() -> {
                synchronized (picasso.targets) {
                    if (picasso.targets.get(target) != this)
                        return;
                    picasso.targets.remove(target);
                }
                if (result != null)
                    target.setImageBitmap(result);
                if (callback != null) {
                    if (result != null)
                        callback.onSuccess();
                    else
                        callback.onError();
                }
            });
        });
    }

    private Bitmap decode() throws IOException {
        try (InputStream in = new URL(path).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                throw new IOException("Cannot decode " + path);
            return bitmap;
        }
    }

    private Bitmap transformBitmap(Bitmap source) {
        Bitmap bitmap = source;
        if (targetWidth != 0 || targetHeight != 0) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int outWidth = targetWidth != 0 ? targetWidth : Math.max(1, Math.round(width * (float) targetHeight / height));
            int outHeight = targetHeight != 0 ? targetHeight : Math.max(1, Math.round(height * (float) targetWidth / width));
            Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            if (centerCrop) {
                float scale = Math.max(outWidth / (float) width, outHeight / (float) height);
                matrix.setScale(scale, scale);
                matrix.postTranslate((outWidth - width * scale) / 2, (outHeight - height * scale) / 2);
            } else {
                matrix.setScale(outWidth / (float) width, outHeight / (float) height);
            }
            new Canvas(out).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            bitmap = out;
        }
        // A transformation may return null or leave its source unrecycled here. Picasso rejects
        // both with an exception.
        for (Transformation transformation : transformations)
            bitmap = transformation.transform(bitmap);
        return bitmap;
    }
}
