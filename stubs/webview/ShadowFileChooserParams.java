// Stand-in for the WebView provider's FileChooserParams.parseResult: Robolectric has no WebView
// provider, so the framework call would throw. It reads the picker's result as WebView does: null
// on cancel or when nothing came back, else the returned ClipData URIs or the Intent's data URI.
// Test class path only.
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    ClipData clip = data.getClipData();
    if (clip != null && clip.getItemCount() > 0) {
      Uri[] uris = new Uri[clip.getItemCount()];
      for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
      return uris;
    }
    return data.getData() == null ? null : new Uri[]{data.getData()};
  }
}
