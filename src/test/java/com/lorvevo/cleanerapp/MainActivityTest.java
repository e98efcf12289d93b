/*
 * Every test gets a fresh MainActivity from start(), and the helpers share its WebView and that
 * WebView's shadow through fields, so they work only after start() has run. Only the last
 * evaluated script and its callback are visible. Answering a toast, a photo part or a location
 * script must therefore happen before the next step that evaluates another one. Outcomes are read
 * back as started intents, evaluated scripts, toasts and files left in the cache folder.
 */
package com.lorvevo.cleanerapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test starts MainActivity as Android does, plays the page through the LorveVoAndroid bridge
 * and the evaluateJavascript answers, and plays the system through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The page the activity is expected to load at launch. Links under this path stay in the
   * WebView, while the same host under another path is sent out.
   */
  private static final String BASE = "https://cleaner-host.example/cleaner-app/";
  /**
   * The host with no path or trailing slash, which is the form location prompts are answered with.
   * Camera requests pass it with a slash added.
   */
  private static final String ORIGIN = "https://cleaner-host.example";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  /**
   * The shadow is the only way to read the last evaluated script and its callback, the bound
   * bridge and the clients.
   */
  private ShadowWebView page;

  @Before public void start() throws Exception {
    // androidx's FileProvider keeps each authority's roots statically, while every test gets a new
    // cache folder; forget the last test's roots.
    java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
    // The field is private and static, so it needs setAccessible and is read with a null target.
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
    // Moving the clock forward before launch leaves room for fix() to date a location a minute
    // back on elapsed realtime without going below zero.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    // setup() runs create, start and resume and makes the activity visible, so the app page has
    // been loaded before any test step.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    page = shadowOf(web);
  }

  /**
   * Returns whatever object was added under that name; the cast throws if it is another type.
   * Calls run directly on the test thread, so their effects can be asserted on the next line.
   */
  private MainActivity.PdfBridge bridge() { return (MainActivity.PdfBridge) page.getJavascriptInterface("LorveVoAndroid"); }

  private void grant(String... permissions) { shadowOf(activity.getApplication()).grantPermissions(permissions); }

  /** Answers the open Android permission prompt from the current grants, as the system does. */
  private void answerPermissionPrompt() {
    // If the activity never asked for a permission, request is null and this throws.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    // Each result is read at this moment. A permission granted before this call answers
    // PERMISSION_GRANTED and any other answers PERMISSION_DENIED.
    for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
    Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    // The who prefix makes activity-result dispatch hand the answer to the activity's
    // onRequestPermissionsResult, the same path the framework uses for permission answers.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
  }

  /**
   * Removes and returns the oldest activity started for a result. It gives null when none is left,
   * so assertNull(started()) checks that nothing was launched.
   */
  private ShadowActivity.IntentForResult started() { return shadowOf(activity).getNextStartedActivityForResult(); }

  private void answer(ShadowActivity.IntentForResult request, int code, Intent data) {
    shadowOf(activity).callOnActivityResult(request.requestCode, code, data);
  }

  /** Plays the page answering the translation request of a toast; returns the toast shown. */
  private String toast(String translation) {
    // The activity does not show a toast at once. It evaluates a script asking SBPageI18n for the
    // text and shows the toast in that script's callback, so no toast exists before this answer.
    assertTrue(page.getLastEvaluatedJavascript().contains("SBPageI18n"));
    // The value is the script's JSON result: the word null for no answer, or a quoted string for a
    // translation.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue(translation);
    return ShadowToast.getTextOfLatestToast();
  }

  /** Plays the "create document" screen answering with a document, or cancelling; returns what was written. */
  private String chooseDocument(ShadowActivity.IntentForResult create, int code) {
    Uri target = Uri.parse("content://documents/document/7");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Writes through the content resolver to this URI land in written. If nothing is written it
    // stays empty, which the cancel test compares with an empty string.
    shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
    answer(create, code, new Intent().setData(target));
    return written.toString();
  }

  /** Plays a navigation of the page; true when the WebView does not load it. */
  private boolean navigate(String url, boolean mainFrame) {
    // Returns the client's own answer: true means the app took the URL and the WebView will not
    // load it.
    return page.getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  /**
   * With no accept types the varargs give an empty array, not null. createIntent yields a
   * GET_CONTENT for any type, which the picker tests expect to see started.
   */
  private static WebChromeClient.FileChooserParams chooser(boolean capture, String... accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
  }

  /**
   * granted stays null and denied stays false until the activity answers, so a test can tell a
   * pending request from a refused one.
   */
  private static final class CameraRequest extends PermissionRequest {
    final String origin; final String[] resources; String[] granted; boolean denied;
    CameraRequest(String origin, String... resources) { this.origin = origin; this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  private CameraRequest askCamera(String origin, String... resources) {
    CameraRequest request = new CameraRequest(origin, resources);
    // The activity may answer at once, after an Android prompt, or only when it is destroyed.
    page.getWebChromeClient().onPermissionRequest(request);
    return request;
  }

  /** The chooser's answers, one entry per call. */
  private List<Uri[]> openChooser(WebChromeClient.FileChooserParams params) {
    List<Uri[]> answers = new ArrayList<>();
    // Each call of the callback adds one entry. An empty list means no answer yet, and [null]
    // means one null answer.
    page.getWebChromeClient().onShowFileChooser(web, answers::add, params);
    return answers;
  }

  private List<String> locationPrompt(String origin) {
    List<String> answers = new ArrayList<>();
    // Each answer is recorded as origin, allow and retain, so an allowed origin that is not to be
    // remembered reads as the origin followed by true false.
    page.getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + " " + allow + " " + retain));
    return answers;
  }

  /**
   * listFiles gives null while the camera folder does not exist, and this maps it to an empty
   * array. Callers that index [0] rely on the activity having created the file already.
   */
  private File[] cameraFiles() { File[] files = new File(activity.getCacheDir(), "camera").listFiles(); return files == null ? new File[0] : files; }

  private static String base64(String text) { return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP); }

  // 1. Launch

  @Test public void launchBuildsTheWebViewAndLoadsTheAppPage() {
    WebSettings settings = web.getSettings();
    // WebSettings has no public getter for geolocation, so the Robolectric fake is read directly.
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && ((RoboWebSettings) settings).getGeolocationEnabled());
    assertFalse(settings.getAllowFileAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
    assertTrue(page.getJavascriptInterface("LorveVoAndroid") instanceof MainActivity.PdfBridge);
    assertEquals(BASE, web.getUrl());
  }

  // 2. Links

  @Test public void linksStayInTheAppGoToAnotherAppOrAreBlocked() {
    assertFalse(navigate(BASE + "jobs?id=4", true));
    // A subframe load from another host is not taken over, so embedded content still loads.
    assertFalse(navigate("https://maps.example/embed", false));
    assertTrue(navigate("tel:+441234567", true));
    Intent external = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, external.getAction());
    assertEquals("tel:+441234567", external.getDataString());
    // intent: URLs are kept from the WebView but start nothing. The next started activity is the
    // one for the admin link, and after it the queue is empty.
    assertTrue(navigate("intent://scan#Intent;end", true));
    assertTrue(navigate("https://cleaner-host.example/admin/", true));
    assertEquals("https://cleaner-host.example/admin/", shadowOf(activity).getNextStartedActivity().getDataString());
    assertNull(shadowOf(activity).getNextStartedActivity());
    // From here on, startActivity throws when no app resolves the intent, so the mailto link fails
    // and a toast is shown instead.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(navigate("mailto:office@cleaner-host.example", true));
    assertEquals("No app can open this link.", toast("null"));
  }

  // 3. Back

  @Test public void backGoesThroughHistoryThenLeaves() {
    page.pushEntryToHistory(BASE);
    page.pushEntryToHistory(BASE + "jobs");
    // Two history entries let the first press go back one step; the second press finds nothing
    // left and finishes the activity.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, page.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
  }

  // 4. Page location permission

  @Test public void locationPromptAsksAndroidOnceAndNeverRetains() {
    List<String> first = locationPrompt(ORIGIN);
    // The first prompt asks Android for fine and coarse location together and holds the page's
    // callback while Android's prompt is open.
    assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
      Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    // A second prompt while Android's is still open is refused at once and not remembered.
    assertEquals(List.of(ORIGIN + " false false"), locationPrompt(ORIGIN));
    assertTrue(first.isEmpty());
    // Coarse location alone is enough for the held prompt to be allowed.
    grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    answerPermissionPrompt();
    assertEquals(List.of(ORIGIN + " true false"), first);
    // Once Android has granted it, a later prompt from the same origin is allowed at once, still
    // with retain false. Any other origin is refused regardless.
    assertEquals(List.of(ORIGIN + " true false"), locationPrompt(ORIGIN));
    assertEquals(List.of("https://evil.example false false"), locationPrompt("https://evil.example"));
  }

  // 5. Page camera stream

  @Test public void cameraStreamIsGrantedAloneAfterAndroidPermission() {
    // Without a CAMERA grant, answering Android's prompt denies the page's request.
    CameraRequest refused = askCamera(ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    answerPermissionPrompt();
    assertTrue(refused.denied && refused.granted == null);
    CameraRequest request = askCamera(ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertNull(request.granted);
    grant(Manifest.permission.CAMERA);
    answerPermissionPrompt();
    // Exactly the video resource is granted.
    assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);
    // Video together with audio is refused whole, as is the same host over plain http.
    CameraRequest combined = askCamera(ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    CameraRequest plain = askCamera("http://cleaner-host.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    assertTrue(combined.denied && combined.granted == null && plain.denied && plain.granted == null);
  }

  // The trusted-page rule

  @Test public void lookAlikePlainOrOtherPagesGetNoBridgeLocationOrCamera() {
    // Three near misses of the app page: a host that only begins with the app host, plain http,
    // and a path that merely shares the app folder's prefix.
    for (String url : new String[]{"https://cleaner-host.example.evil.example/cleaner-app/", "http://cleaner-host.example/cleaner-app/", "https://cleaner-host.example/cleaner-application/"}) {
      // In the shadow, loadUrl only sets the current URL that the activity checks against.
      web.loadUrl(url);
      bridge().saveExport(base64("a,b\n"), "jobs.csv", "text/csv");
      bridge().takePhoto("proof", "before");
      assertNull(url, started());
      assertEquals(List.of(ORIGIN + " false false"), locationPrompt(ORIGIN));
      CameraRequest request = askCamera(ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
      assertTrue(url, request.denied);
    }
    // None of these calls reached an Android permission prompt.
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  // 6. Upload from files

  @Test public void fileChooserHandsPickedDocumentsOrNullOnCancelOrReplacement() {
    List<Uri[]> replaced = openChooser(chooser(false));
    started();
    // Opening a second chooser while the first is waiting answers the first with null.
    List<Uri[]> answers = openChooser(chooser(false, "application/pdf"));
    assertEquals("[null]", Arrays.deepToString(replaced.toArray()));
    ShadowActivity.IntentForResult picker = started();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    Intent picked = new Intent();
    // Two picks arrive as ClipData and reach the page as one answer holding both URIs in order.
    picked.setClipData(ClipData.newRawUri("", Uri.parse("content://docs/1")));
    picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/2")));
    answer(picker, Activity.RESULT_OK, picked);
    assertEquals("[[content://docs/1, content://docs/2]]", Arrays.deepToString(answers.toArray()));
    List<Uri[]> cancelled = openChooser(chooser(false));
    answer(started(), Activity.RESULT_CANCELED, null);
    assertEquals("[null]", Arrays.deepToString(cancelled.toArray()));
  }

  // 7. Upload from the camera

  @Test public void captureChooserTakesAPhotoIntoTheFileProviderCache() throws Exception {
    // The grant comes first, so the capture chooser starts the camera without an Android prompt.
    grant(Manifest.permission.CAMERA);
    List<Uri[]> answers = openChooser(chooser(true, "image/*"));
    ShadowActivity.IntentForResult camera = started();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // The camera writes to a content URI under the app's FileProvider authority. It names the file
    // the activity created in cache/camera before starting the camera.
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("content://com.lorvevo.cleanerapp.files/camera/" + cameraFiles()[0].getName(), output.toString());
    // Writes a non-empty photo as the camera app would; an empty file ends in an error instead.
    try (FileOutputStream photo = new FileOutputStream(cameraFiles()[0])) { photo.write(new byte[]{1, 2, 3}); }
    answer(camera, Activity.RESULT_OK, null);
    assertEquals("[[" + output + "]]", Arrays.deepToString(answers.toArray()));
  }

  @Test public void cameraChooserOnlyWhenAskedWithinSixSecondsAndCancelLeavesNoFile() {
    grant(Manifest.permission.CAMERA);
    // The later gallery expectation cancels the camera one, so the image chooser opens the picker.
    bridge().expectCameraChooser();
    bridge().expectGalleryChooser();
    openChooser(chooser(false, "image/*"));
    assertEquals(Intent.ACTION_GET_CONTENT, started().intent.getAction());
    bridge().expectCameraChooser();
    // Seven seconds after expectCameraChooser, the expectation has lapsed.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
    openChooser(chooser(false, "image/*"));
    assertEquals(Intent.ACTION_GET_CONTENT, started().intent.getAction());
    bridge().expectCameraChooser();
    List<Uri[]> answers = openChooser(chooser(false, "*/*"));
    ShadowActivity.IntentForResult camera = started();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    answer(camera, Activity.RESULT_CANCELED, null);
    assertEquals("[null]", Arrays.deepToString(answers.toArray()));
    assertEquals(0, cameraFiles().length);
  }

  @Test public void cameraChooserWithoutAndroidPermissionAnswersNull() {
    List<Uri[]> answers = openChooser(chooser(true, "image/*"));
    // With no CAMERA grant, the prompt comes back denied and the chooser is answered with null.
    answerPermissionPrompt();
    assertEquals("[null]", Arrays.deepToString(answers.toArray()));
    assertEquals("Allow camera permission to take a photo.", toast("null"));
  }

  // 8. Direct proof photo

  /** Takes the photo that the camera app would write: noise, so that it needs several parts, under a red top band. */
  private File takeCameraPhoto(int width, int height, int orientation) throws Exception {
    ShadowActivity.IntentForResult camera = started();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    int[] pixels = new int[width * height];
    Random random = new Random(7);
    // The first tenth of the pixels, row by row, is red; for 3200 by 2000 that is 640000 pixels,
    // the top 200 rows. The rest is seeded noise, which keeps the JPEG large enough to need
    // several parts and the same from run to run.
    for (int i = 0; i < pixels.length; i++) pixels[i] = i < width * height / 10 ? Color.RED : 0xff000000 | random.nextInt(0x1000000);
    File file = cameraFiles()[0];
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
    // The orientation goes into the JPEG's EXIF data, which is what makes the activity turn the
    // picture.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
    exif.saveAttributes();
    answer(camera, Activity.RESULT_OK, null);
    return file;
  }

  // Robolectric's legacy graphics draw nothing through a rotating Matrix; its native graphics do.
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void proofPhotoIsScaledTurnedAndSentInParts() throws Exception {
    grant(Manifest.permission.CAMERA);
    bridge().takePhoto("proof", "after");
    File file = takeCameraPhoto(3200, 2000, ExifInterface.ORIENTATION_ROTATE_90);
    // The activity deletes the camera file once it has read it.
    assertFalse(file.exists());
    String begin = page.getLastEvaluatedJavascript();
    // The begin script carries a 32-digit hex id, the kind, the stage and the part count.
    assertTrue(begin, begin.matches("window\\.sbNativeCameraBegin && window\\.sbNativeCameraBegin\\('[0-9a-f]{32}','proof','after',\\d+\\)"));
    int parts = Integer.parseInt(begin.replaceAll(".*,(\\d+)\\)$", "$1"));
    assertTrue(parts > 1);
    StringBuilder data = new StringBuilder();
    // Each part is evaluated only after the page has answered the previous script with true, so
    // the loop answers every script to get the next one.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    for (int i = 0; i < parts; i++) {
      String part = page.getLastEvaluatedJavascript();
      assertTrue(part.contains("sbNativeCameraPart(") && part.contains("'," + i + ",'"));
      // The payload sits between the last quote and comma and the closing quote and parenthesis.
      String payload = part.substring(part.lastIndexOf(",'") + 2, part.length() - 2);
      // Every part except the last is exactly 32 * 1024 base64 characters.
      assertTrue(payload.length() == 32 * 1024 || i == parts - 1);
      data.append(payload);
      page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    }
    assertTrue(page.getLastEvaluatedJavascript().contains("sbNativeCameraEnd("));
    byte[] jpeg = Base64.decode(data.toString(), Base64.DEFAULT);
    assertEquals((byte) 0xff, jpeg[0]);
    assertEquals((byte) 0xd8, jpeg[1]);
    Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // A quarter turn makes 3200 by 2000 into 2000 by 3200, which is then halved so the longest
    // side is 1600.
    assertEquals(1000, photo.getWidth());
    assertEquals(1600, photo.getHeight());
    // A 90-degree clockwise turn moves the red top band to the right edge, and its 200 rows halved
    // give x from 900 to 999. The mask keeps the top two bits of each channel, so JPEG error in
    // pure red still reads 0xffc00000.
    assertEquals(0xffc00000, photo.getPixel(990, 800) & 0xffc0c0c0);
    assertNotEquals(0xffc00000, photo.getPixel(10, 800) & 0xffc0c0c0);
  }

  @Test public void proofPhotoRejectsOtherKindsRepeatsAndARefusedPart() throws Exception {
    grant(Manifest.permission.CAMERA);
    // Proof photos with stage general, and invoice photos, are refused without starting a camera.
    bridge().takePhoto("proof", "general");
    bridge().takePhoto("invoice", "before");
    assertNull(started());
    // generic with general is accepted, and a second request while its camera is open gets a toast
    // instead.
    bridge().takePhoto("generic", "general");
    bridge().takePhoto("proof", "before");
    assertEquals("A photo is already being taken.", toast("null"));
    takeCameraPhoto(800, 600, ExifInterface.ORIENTATION_NORMAL);
    // The refused second request was not kept for later.
    assertNull(started());
    assertTrue(page.getLastEvaluatedJavascript().contains("'generic','general',"));
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    // The first true accepts begin, and false refuses part 0, which stops the transfer.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals("The photo transfer was interrupted.", toast("null"));
  }

  @Test public void cancelledPhotoLeavesNoFileAndAnEmptyOneEndsInCaptureFailed() throws Exception {
    grant(Manifest.permission.CAMERA);
    bridge().takePhoto("proof", "before");
    answer(started(), Activity.RESULT_CANCELED, null);
    assertEquals(0, cameraFiles().length);
    bridge().takePhoto("proof", "before");
    File file = cameraFiles()[0];
    // Answering OK without writing leaves the file empty. The activity still deletes it and
    // reports the exception name to the page and in a toast.
    answer(started(), Activity.RESULT_OK, null);
    assertFalse(file.exists());
    assertTrue(page.getLastEvaluatedJavascript().contains("{\"error\":\"IllegalStateException\"}"));
    assertEquals("The photo could not be taken: IllegalStateException", toast("null"));
  }

  // 9. Native GPS fix

  private ShadowLocationManager locations(boolean network, boolean gps) {
    ShadowLocationManager manager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    manager.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
    return manager;
  }

  private static Location fix(String provider, float accuracy, long ageMs) {
    Location location = new Location(provider);
    location.setLatitude(51.5); location.setLongitude(-0.12); location.setAccuracy(accuracy);
    location.setTime(1_700_000_000_000L);
    // Age is set on elapsed realtime, so 61_000 ms gives a fix taken 61 seconds before now on the
    // clock the activity reads.
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
    return location;
  }

  /** The result that reached the page for this token, or null. */
  private JSONObject gpsResult(String token) throws Exception {
    // Only the last evaluated script is read, so a result already followed by another script
    // counts as absent. JSONObject.quote renders the token as a JSON string.
    String script = page.getLastEvaluatedJavascript(), head = "__sbNativeGpsResult(" + JSONObject.quote(token) + ",";
    if (script == null || !script.contains(head)) return null;
    return new JSONObject(script.substring(script.indexOf(head) + head.length(), script.lastIndexOf(");}})();")));
  }

  @Test public void gpsFixWithin120mIsDeliveredAtOnce() throws Exception {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager manager = locations(true, true);
    bridge().requestGpsFix("job-42_a");
    assertNull(gpsResult("job-42_a"));
    manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 35f, 0));
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject result = gpsResult("job-42_a");
    assertTrue(result.getBoolean("ok"));
    assertEquals(51.5, result.getDouble("lat"), 1e-9);
    assertEquals(-0.12, result.getDouble("lng"), 1e-9);
    assertEquals(35.0, result.getDouble("accuracy"), 1e-9);
    assertEquals(1_700_000_000_000L, result.getLong("at"));
    // A fix within 120 m ends the request at once and removes the listener.
    assertTrue(manager.getLocationUpdateListeners().isEmpty());
  }

  @Test public void gpsTimeoutDeliversTheMostAccurateRecentFixOrTheError() throws Exception {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager manager = locations(true, true);
    // The most accurate fix known is 61 seconds old, so it does not count.
    manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 5f, 61_000));
    bridge().requestGpsFix("token1");
    manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 400f, 0));
    manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 150f, 0));
    // At 400, 150 and 300 m, all three are above 120 m, so none ends the wait.
    manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 300f, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    // After 15 seconds the wait goes on. After 16 the timeout has passed and the best of the
    // three, 150 m, is delivered.
    assertNull(gpsResult("token1"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(150.0, gpsResult("token1").getDouble("accuracy"), 1e-9);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(45));
    // Another 45 seconds on, the earlier fixes are 61 seconds old as well, so with nothing new the
    // timeout brings an error.
    bridge().requestGpsFix("token2");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    assertEquals("LOCATION_TIMEOUT", gpsResult("token2").getString("error"));
  }

  @Test public void gpsErrorsReachThePage() throws Exception {
    bridge().requestGpsFix("token1");
    assertEquals("ANDROID_PERMISSION_REQUIRED", gpsResult("token1").getString("error"));
    bridge().requestGpsFix("bad token");
    bridge().requestGpsFix("short");
    // A token with a space, or one too short, gets no answer at all.
    assertNull(gpsResult("bad token"));
    assertNull(gpsResult("short"));
    grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    locations(false, true);
    bridge().requestGpsFix("token2");
    // With only coarse permission and the network provider off, location counts as switched off
    // even though GPS is on.
    assertEquals("LOCATION_SWITCHED_OFF", gpsResult("token2").getString("error"));
    locations(true, true);
    bridge().requestGpsFix("token3");
    bridge().requestGpsFix("token4");
    // A second request answers the pending one with REQUEST_REPLACED and itself keeps waiting.
    assertEquals("REQUEST_REPLACED", gpsResult("token3").getString("error"));
    assertNull(gpsResult("token4"));
  }

  // 10. Save an export

  @Test public void exportIsWrittenWhereTheUserChose() {
    bridge().saveExport(base64("date,job\n2026-12-01,Office\n"), "jobs-2026.csv", "text/csv");
    ShadowActivity.IntentForResult create = started();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
    assertEquals("text/csv", create.intent.getType());
    assertEquals("jobs-2026.csv", create.intent.getStringExtra(Intent.EXTRA_TITLE));
    // The base64 is decoded and written to the chosen document before the toast is asked for.
    assertEquals("date,job\n2026-12-01,Office\n", chooseDocument(create, Activity.RESULT_OK));
    assertEquals("File saved.", toast("null"));
  }

  @Test public void exportRefusesWrongTypeNameOrSizeAndCancelWritesNothing() {
    // Refused in turn: a type not allowed for exports, a name with a path, a name whose extension
    // does not match the type, and empty data.
    String[][] refused = {{base64("{}"), "backup.json", "application/zip"}, {base64("a"), "../jobs.csv", "text/csv"},
      {base64("a"), "jobs.json", "text/csv"}, {"", "jobs.csv", "text/csv"}};
    for (String[] call : refused) {
      bridge().saveExport(call[0], call[1], call[2]);
      assertEquals(call[1], "The export could not be prepared.", toast("null"));
      assertNull(call[1], started());
    }
    bridge().saveExport(base64("{}"), "backup.json", "application/json");
    assertEquals("", chooseDocument(started(), Activity.RESULT_CANCELED));
  }

  // 11. Save a PDF

  @Test public void pdfIsWrittenAndOfferedToShare() {
    String pdf = "%PDF-1.4\n%%EOF\n";
    bridge().savePdf(base64(pdf), "invoice-12.pdf");
    ShadowActivity.IntentForResult create = started();
    assertEquals("application/pdf", create.intent.getType());
    assertEquals("invoice-12.pdf", create.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(pdf, chooseDocument(create, Activity.RESULT_OK));
    // After writing, the activity starts a chooser, not for a result, that wraps ACTION_SEND of
    // the saved document.
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(Uri.parse("content://documents/document/7"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("PDF saved.", toast("null"));
  }

  @Test public void pdfNeedsItsHeaderAndGetsADefaultNameForAnUnsafeOne() {
    bridge().savePdf(base64("<html>not a pdf</html>"), "invoice.pdf");
    assertEquals("The PDF could not be prepared.", toast("null"));
    assertNull(started());
    bridge().savePdf(base64("%PDF-1.7\n%%EOF"), "../../invoice.pdf");
    // An unsafe name is replaced rather than refused, unlike an export name.
    assertEquals("cleaner-document.pdf", started().intent.getStringExtra(Intent.EXTRA_TITLE));
  }

  // 12. Downloads

  @Test public void appHostDownloadsGoToDownloadManagerWithTheSessionCookies() {
    String url = "https://cleaner-host.example/cleaner-app/api/invoice/12.pdf";
    CookieManager.getInstance().setCookie(url, "session=abc123");
    // A download from another host is ignored; only the app's one is queued.
    page.getDownloadListener().onDownloadStart("https://files.example/invoice.pdf", "UA", "", "application/pdf", 10);
    page.getDownloadListener().onDownloadStart(url, "UA", "attachment", "application/pdf", 10);
    org.robolectric.shadows.ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    assertEquals(1, downloads.getRequestCount());
    DownloadManager.Request request = downloads.getRequest(0);
    assertEquals(Uri.parse(url), shadowOf(request).getUri());
    // The session cookie is copied from CookieManager into the request headers.
    assertTrue(shadowOf(request).getRequestHeaders().contains(android.util.Pair.create("Cookie", "session=abc123")));
    assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/Cleaner-document.pdf"));
  }

  // 13. Messages

  @Test public void toastsTakeThePageTranslationElseTheResource() {
    bridge().savePdf("", "a.pdf");
    // The script asks the page's i.tr for the key, with null and an empty object as its other
    // arguments.
    assertTrue(page.getLastEvaluatedJavascript().contains("i.tr(\"android_pdf_prepare_failed\",null,{})"));
    assertEquals("PDF konnte nicht vorbereitet werden.", toast("\"PDF konnte nicht vorbereitet werden.\""));
    bridge().savePdf("", "a.pdf");
    // The key echoed back means no translation, so the string resource is used; an empty string
    // gives the same result.
    assertEquals("The PDF could not be prepared.", toast("\"android_pdf_prepare_failed\""));
    bridge().savePdf("", "a.pdf");
    assertEquals("The PDF could not be prepared.", toast("\"\""));
    shadowOf(activity.getApplication()).checkActivities(true);
    // On a page outside the app path the activity does not ask the page. assertSame shows no new
    // script was evaluated, and the toast comes straight from the resource.
    web.loadUrl("https://cleaner-host.example/elsewhere/");
    String script = page.getLastEvaluatedJavascript();
    navigate("geo:51.5,-0.12", true);
    assertSame(script, page.getLastEvaluatedJavascript());
    assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
  }

  // 14. Session and clean-up

  @Test public void destroyStopsGpsDeniesTheCameraAndAnswersTheChooser() throws Exception {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager manager = locations(true, true);
    bridge().requestGpsFix("token1");
    CameraRequest camera = askCamera(ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    List<Uri[]> answers = openChooser(chooser(false));
    controller.pause().stop().destroy();
    // Destroy removes the location listener without delivering a result, denies the pending camera
    // request and answers the chooser with null.
    assertTrue(manager.getLocationUpdateListeners().isEmpty());
    assertNull(gpsResult("token1"));
    assertTrue(camera.denied);
    assertEquals("[null]", Arrays.deepToString(answers.toArray()));
  }
}
