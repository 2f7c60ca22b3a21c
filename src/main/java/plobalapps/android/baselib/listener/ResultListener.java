package plobalapps.android.baselib.listener;

import plobalapps.android.baselib.listeners.ResponseListener;

/** A {@link ResponseListener} that is also told when the load starts. */
public interface ResultListener extends ResponseListener {
    void onStart();
}
