package plobalapps.android.baselib.listeners;

/** Takes the result of a load: the result on success, the error (or null) on failure. */
public interface ResponseListener {
    void onSuccess(Object result);

    void onFailure(Object error);
}
