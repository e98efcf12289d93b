/*
 * Launches MainActivity under Robolectric and prints the URL its WebView last loaded and whether
 * the LorveVoAndroid bridge is bound. Nothing is asserted, so it fails only if launch throws.
 */
package com.lorvevo.cleanerapp;

import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does (create, start, resume) and prints what it opened. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
  @Test public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The cast expects the WebView to be the content frame's first child.
    ShadowWebView shadow = Shadows.shadowOf((WebView) content.getChildAt(0));
    System.out.println("Opened " + shadow.getLastLoadedUrl() + " with bridge LorveVoAndroid: " + (shadow.getJavascriptInterface("LorveVoAndroid") != null));
  }
}
