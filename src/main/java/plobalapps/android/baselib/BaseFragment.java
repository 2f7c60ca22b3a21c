package plobalapps.android.baselib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import plobalapps.android.baselib.network.ConnectionDetector;
import plobalapps.android.baselib.utils.AppConfig;

/**
 * Base of the app's tab fragments: keeps the host activity, the connection check, the settings
 * (theme colour, price format) and the app's preferences at hand.
 */
public class BaseFragment extends Fragment {
    protected Activity activity;
    protected ConnectionDetector connectionDetector;
    protected AppConfig appUtils;
    protected SharedPreferences preferences;

    /**
     * These fields are null until onAttach, so the helpers below need an attached fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        connectionDetector = ConnectionDetector.getInstance(activity);
        appUtils = AppConfig.load(activity);
        // The default file is named after the package and is private to the app.
        preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    public String getPreference(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void savePreference(String key, String value) {
        // apply writes in the background. This preferences object returns the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    /** Saves into the named preferences file. */
    public void savePreference(String file, String key, String value) {
        activity.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
