// Stand-in for Play services' Api<O> under its obfuscated name com.google.android.gms.common.api.a:
// names an API that a GoogleApiClient is built with, and the type of its options.
package com.google.android.gms.common.api;

public final class a<O> {
}
