// Stand-in for the image scaling Picasso Transformation of the ru.truba.touchgallery package: scales
// a loaded bitmap to the width and height it is given.
package ru.truba.touchgallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ScaleToSizeTransformation implements Transformation {
    private final int targetWidth;
    private final int targetHeight;

    public ScaleToSizeTransformation(Context context, int targetWidth, int targetHeight) {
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
