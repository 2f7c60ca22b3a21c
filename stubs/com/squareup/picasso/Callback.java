// Stand-in for Picasso's com.squareup.picasso.Callback (2.5.2): told when an image load into an
// ImageView ends.
package com.squareup.picasso;

public interface Callback {

    void onSuccess();

    void onError();
}
