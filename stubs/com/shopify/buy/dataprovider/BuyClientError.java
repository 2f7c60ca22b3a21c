// Stand-in for the Shopify Buy SDK v2 BuyClientError (not served): why a BuyClient call failed.
package com.shopify.buy.dataprovider;

public class BuyClientError extends Exception {

    /** The store server could not be reached. */
    public static final int ERROR_TYPE_NETWORK = -1;
    /** The store server answered with an HTTP error; its body says why. */
    public static final int ERROR_TYPE_HTTP = -2;
    public static final int ERROR_TYPE_UNKNOWN = 0;

    private final int type;
    private final String retrofitErrorBody;

    BuyClientError(int type, String retrofitErrorBody, Throwable cause) {
        super(retrofitErrorBody, cause);
        this.type = type;
        this.retrofitErrorBody = retrofitErrorBody;
    }

    public int getType() {
        return type;
    }

    /** The raw JSON body of the server's error answer, such as {"errors":{"checkout":{...}}}. */
    public String getRetrofitErrorBody() {
        return retrofitErrorBody;
    }
}
