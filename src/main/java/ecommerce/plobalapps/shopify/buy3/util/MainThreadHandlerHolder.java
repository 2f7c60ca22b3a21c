/*
 * Wraps one Handler bound to the main looper, so work posted through getHandler runs on the UI
 * thread.
 */
package ecommerce.plobalapps.shopify.buy3.util;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadHandlerHolder {

  private final Handler handler;

  public static MainThreadHandlerHolder create() {
    return new MainThreadHandlerHolder(new Handler(Looper.getMainLooper()));
  }

  private MainThreadHandlerHolder(Handler handler) {
    this.handler = handler;
  }

  public Handler getHandler() {
    return handler;
  }
}
