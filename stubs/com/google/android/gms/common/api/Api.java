// Stand-in for Play services' com.google.android.gms.common.api.Api<O>:
// names an API that a GoogleApiClient is built with, and the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
