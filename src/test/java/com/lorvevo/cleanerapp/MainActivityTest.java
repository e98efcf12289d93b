package com.lorvevo.cleanerapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

/** Each test plays the page through the LorveVoAndroid bridge and evaluateJavascript answers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private WebView web;
  private ShadowWebView page;

  private void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    page = shadowOf(web);
  }

  @Test public void launchBuildsTheWebViewAndLoadsTheAppPage() {
    start();
    WebSettings settings = web.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && ((RoboWebSettings) settings).getGeolocationEnabled());
    assertFalse(settings.getAllowFileAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
    assertTrue(page.getJavascriptInterface("LorveVoAndroid") instanceof MainActivity.PdfBridge);
    assertEquals("https://cleaner-host.example/cleaner-app/", web.getUrl());
  }
}
