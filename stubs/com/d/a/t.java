// Stand-in for Picasso (2.5.2) under its obfuscated name com.d.a.t: a(Context) is with(Context),
// a(String) is load(String); the loading is com.squareup.picasso's.
package com.d.a;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class t {
    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    /** with(Context) */
    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    /** load(String) */
    public RequestCreator a(String path) {
        return picasso.load(path);
    }
}
