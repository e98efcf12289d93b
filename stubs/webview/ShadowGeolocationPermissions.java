// Stand-in for the WebView provider's GeolocationPermissions store: Robolectric has no WebView
// provider, so GeolocationPermissions.getInstance() would throw. This hands out one shared
// instance; its clear(origin) is the framework's own body. Test class path only.
package webview;

import android.webkit.GeolocationPermissions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions {
  /**
   * In this stub, clear(origin) runs the framework's empty body and forgets nothing, unlike a real
   * WebView.
   */
  private static final GeolocationPermissions INSTANCE = new GeolocationPermissions();

  @Implementation protected static GeolocationPermissions getInstance() { return INSTANCE; }
}
