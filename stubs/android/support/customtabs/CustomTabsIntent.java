// Stand-in for the support library's android.support.customtabs.CustomTabsIntent (25.3.1, members
// obfuscated) and its Builder: an ACTION_VIEW intent carrying the custom tab extras, which a
// browser shows as a custom tab and any other viewer opens plainly.
package android.support.customtabs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public class CustomTabsIntent {
    public final Intent intent;

    protected CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    /** launchUrl(Context, Uri) */
    public void a(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static class Builder {
        protected final Intent intent = new Intent(Intent.ACTION_VIEW);

        public Builder() {
            Bundle extras = new Bundle();
            extras.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(extras);
        }

        /** setToolbarColor(int) */
        public Builder a(int color) {
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", color);
            return this;
        }

        /** setShowTitle(boolean) */
        public Builder a(boolean showTitle) {
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", showTitle ? 1 : 0);
            return this;
        }

        /** setCloseButtonIcon(Bitmap) */
        public Builder a(Bitmap icon) {
            intent.putExtra("android.support.customtabs.extra.CLOSE_BUTTON_ICON", icon);
            return this;
        }

        /** addDefaultShareMenuItem() */
        public Builder a() {
            intent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", true);
            return this;
        }

        /** build() */
        public CustomTabsIntent b() {
            return new CustomTabsIntent(intent);
        }
    }
}
