// Stand-in for the image scaling Transformation kept under the obfuscated name
// ru.truba.touchgallery.a_2: scales a loaded bitmap to the width and height it is given.
package ru.truba.touchgallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class a_2 implements Transformation {
    private final int targetWidth;
    private final int targetHeight;

    public a_2(Context context, int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (targetWidth <= 0 || targetHeight <= 0 || source.getWidth() == targetWidth && source.getHeight() == targetHeight)
            return source;
        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
    }
}
