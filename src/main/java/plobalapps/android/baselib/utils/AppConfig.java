/*
 * Loads key and value settings from a bundled properties asset into one process-wide object and
 * offers typed readers over them. load is synchronized and sets settings, typeface and errorColor
 * together, so the static fields are filled only after a read succeeds. Flags go through flag,
 * colours through Color.parseColor, and two formatters turn numeric strings into display text.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Properties;

/**
 * The app's settings, read once from assets/settings.properties, plus the UI globals (typeface,
 * error colour). The app's start and the library's service call {@link #load(Context)}; later
 * calls return the settings already loaded.
 */
public class AppConfig {
    /**
     * Null until the first successful load, so code reading it directly must run after load.
     */
    public static AppConfig settings;
    public static Typeface typeface;
    public static int errorColor;

    /**
     * Shared by everyone who holds the loaded settings; setAndroid_pay_key changes it only in
     * memory.
     */
    public final Properties values = new Properties();

    public static synchronized AppConfig load(Context context) {
        if (settings == null) {
            AppConfig config = new AppConfig();
            // try-with-resources closes the asset stream on both paths; a missing or unreadable
            // file becomes an unchecked exception, settings stays null, and the next call tries
            // again.
            try (InputStream in = context.getAssets().open("settings.properties")) {
                config.values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("assets/settings.properties can't be read", e);
            }
            typeface = Typeface.DEFAULT;
            errorColor = Color.RED;
            // Assigned last, so a failed read never leaves a half-filled config visible.
            settings = config;
        }
        return settings;
    }

    private boolean flag(String key) {
        // parseBoolean is true only for "true" in any letter case; a missing key or any other text
        // gives false.
        return Boolean.parseBoolean(values.getProperty(key));
    }

    public String getApp_id() {
        return values.getProperty("app_id");
    }

    public String getName() {
        return values.getProperty("shop_name");
    }

    public String getAndroid_pay_key() {
        return values.getProperty("android_pay_key");
    }

    public void setAndroid_pay_key(String key) {
        values.setProperty("android_pay_key", key);
    }

    public boolean is_preview_app() {
        return flag("is_preview_app");
    }

    public boolean is_deep_linking_enable() {
        return flag("is_deep_linking_enable");
    }

    public boolean is_dependant_product_options() {
        return flag("is_dependant_product_options");
    }

    public int getThemeColor() {
        // Throws when the key is missing or its text is not a colour that parseColor accepts.
        return Color.parseColor(values.getProperty("theme_color"));
    }

    /** The colour of text on the toolbar, such as the cart total. */
    public int getTextColor() {
        return Color.parseColor(values.getProperty("text_color"));
    }

    /** "12.5" becomes "$12.50" with money_format "${{amount}}". */
    public String formatPrice(String price) {
        // Locale.US keeps a dot as the decimal mark on any device, and %.2f rounds, so "3.456"
        // becomes "3.46"; text that is not a number throws NumberFormatException.
        String amount = String.format(Locale.US, "%.2f", Double.parseDouble(price));
        // Every occurrence of {{amount}} is replaced and the rest of the format is kept as it is.
        return values.getProperty("money_format").replace("{{amount}}", amount);
    }

    /** A whole percentage: "25.0" becomes "25", "20.408163" becomes "20". */
    public String formatDiscount(String discount) {
        // BigDecimal reads the written digits exactly, so HALF_UP rounds "12.5" to "13" and "-0.5"
        // to "-1"; toPlainString never gives exponent notation.
        return new BigDecimal(discount).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }
}
