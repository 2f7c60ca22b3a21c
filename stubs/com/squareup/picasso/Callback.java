// Stand-in for Picasso's com.squareup.picasso.Callback (2.5.2, members obfuscated): told when an
// image load into an ImageView ends.
package com.squareup.picasso;

public interface Callback {

    /** onSuccess() */
    void a();

    /** onError() */
    void b();
}
