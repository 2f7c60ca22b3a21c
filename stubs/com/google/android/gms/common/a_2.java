// Stand-in for Play services' ConnectionResult under its obfuscated name
// com.google.android.gms.common.a_2: why a GoogleApiClient could not connect.
package com.google.android.gms.common;

public final class a_2 {
    private final String errorMessage;

    public a_2(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** getErrorMessage() */
    public String e() {
        return errorMessage;
    }
}
