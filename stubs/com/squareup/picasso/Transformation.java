// Stand-in for Picasso's com.squareup.picasso.Transformation (2.5.2): changes a loaded bitmap
// before it is shown.
package com.squareup.picasso;

import android.graphics.Bitmap;

/**
 * Picasso's interface also declares key(), which this stub leaves out.
 */
public interface Transformation {

    Bitmap transform(Bitmap source);
}
