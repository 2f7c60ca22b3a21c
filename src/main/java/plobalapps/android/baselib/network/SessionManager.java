package plobalapps.android.baselib.network;

import android.content.Context;
import android.text.TextUtils;

/** Tells whether a customer is signed in: the login stores its token in "user_basic_details". */
public class SessionManager {
    private final Context context;

    private SessionManager(Context context) {
        this.context = context;
    }

    public static SessionManager getInstance(Context context) {
        return new SessionManager(context);
    }

    public boolean isLoggedIn() {
        // A missing token reads as an empty string and counts as signed out; any non-empty one
        // counts as signed in.
        return !TextUtils.isEmpty(context.getSharedPreferences("user_basic_details", Context.MODE_PRIVATE)
                .getString("CUSTOMERTOKEN", ""));
    }
}
