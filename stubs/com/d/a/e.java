// Stand-in for Picasso's Callback (2.5.2) under its obfuscated name com.d.a.e: a() is onSuccess,
// b() onError (see com.squareup.picasso.Callback).
package com.d.a;

public interface e extends com.squareup.picasso.Callback {
}
