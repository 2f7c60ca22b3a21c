package plobalapps.android.baselib.callbacks;

import android.os.Message;

import java.util.LinkedHashMap;

/** Takes a request's result either as a reply Message or as a map of named values. */
public interface ResultCallback {
    void sendMessage(Message message);

    /**
     * A LinkedHashMap keeps its keys in the order they were put.
     */
    void sendMap(LinkedHashMap<String, Object> result);
}
