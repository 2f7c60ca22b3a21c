package ecommerce.plobalapps.shopify.buy3.callbacks;

/**
 * Groups the callback shapes used by the fetchers; every response callback also carries onError.
 */
public interface Callbacks {

    /**
     * Generic callback for a single response value
     *
     * @param <T> response type
     */
    interface SingleResponseCallback<T> extends ErrorCallback {
        /**
         * Receives the mapped result; the fetchers only call it on the handler passed with the
         * request.
         */
        void onResponse(T t);
    }

    /**
     * Callback for a response made of three values.
     */
    interface TripleResponseCallback<T1, T2, T3> extends ErrorCallback {
        void onResponse(T1 t, T2 t2, T3 t3);
    }

    /**
     * Handle returned for a started request.
     */
    interface RequestHandle {
    }

    /**
     * Error part shared by the response callbacks.
     */
    interface ErrorCallback {
        /**
         * Called when an error is signaled during the enclosing operation
         *
         * @param error that occurred, may be null
         */
        void onError(Throwable error);
    }

}
