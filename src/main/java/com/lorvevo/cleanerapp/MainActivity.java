/*
 * Hosts the web app in a full-screen WebView and gives native abilities only to the HTTPS
 * /cleaner-app/ page: camera photos, camera streams, file choosing, GPS fixes, and saving CSV,
 * JSON and PDF files through the system document picker. JavaScript calls the PdfBridge methods,
 * which move to the UI thread, check the current page with untrustedAppPage, and then start an
 * Android activity or permission prompt through one of the registered launchers. Each launcher's
 * callback reads the state its request left in fields such as fileCallback, cameraFile,
 * nativeCapturePending, pendingPdf, pendingExport and gpsToken, clears it, and answers the page.
 * The system camera permission prompt serves one requester at a time, tracked by
 * awaitingCameraPermission, and any other requester is answered at once.
 */
package com.lorvevo.cleanerapp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class extends ComponentActivity so the registerForActivityResult launchers below can be
 * created as field initialisers, before the activity starts.
 */
public class MainActivity extends androidx.activity.ComponentActivity {
  private static final String BASE = "https://cleaner-host.example/cleaner-app/";
  /**
   * These are the values of awaitingCameraPermission. Each names the requester waiting on the
   * camera permission prompt, so handleCameraPermissionResult knows which flow to continue.
   */
  private static final int CAMERA_PERMISSION_NONE = 0;
  private static final int CAMERA_PERMISSION_WEBVIEW = 1;
  private static final int CAMERA_PERMISSION_FILE_CHOOSER = 2;
  private static final int CAMERA_PERMISSION_DIRECT_PROOF = 3;
  /**
   * fileCallback is the WebView's single-use chooser continuation. cameraFile and cameraUri are
   * the cache file and its FileProvider URI handed to the camera app, and both chooser and direct
   * captures use them. pendingPdf holds the PDF bytes until the user picks a save location.
   */
  private WebView web; private ValueCallback<Uri[]> fileCallback; private Uri cameraUri; private File cameraFile; private byte[] pendingPdf; private String pendingName;
  /**
   * These export bytes wait between saveExport and handleExportDocumentResult, which takes and
   * clears them.
   */
  private byte[] pendingExport;
  /**
   * The flag is set by startDirectCamera and cleared by the camera result or a failed permission
   * or launch. While it is set, onShowFileChooser answers null and handleCameraResult routes the
   * result to sendDirectCapturedPhoto.
   */
  private boolean nativeCapturePending = false;
  /**
   * These values are echoed back to the page with a direct photo. takePhoto admits only "proof"
   * with "before" or "after", or "generic" with "general".
   */
  private String nativeCaptureContext = "generic", nativeCaptureKind = "general";
  /**
   * Holds NONE unless a camera permission prompt is open.
   */
  private int awaitingCameraPermission = CAMERA_PERMISSION_NONE;

  // A short deadline links JavaScript's explicit camera intention to the
  // WebView file chooser it opens immediately afterwards.
  private volatile long explicitCameraChooserDeadlineMs = 0L;

  // Native GPS fix for the app page. The page supplies a session token; the
  // result goes back only through evaluateJavascript to the trusted page, and
  // only fixes up to a minute old are accepted.
  private static final String LOG_TAG = "CleanerApp";
  /**
   * If no fix of 120 m or better arrives within 16 s, the best fix seen so far is delivered, or
   * LOCATION_TIMEOUT when there is none.
   */
  private static final long GPS_NATIVE_TIMEOUT_MS = 16_000L;
  /**
   * Fixes older than this, measured by elapsed realtime, are ignored by considerNativeGps.
   */
  private static final long GPS_RECENT_MAX_AGE_MS = 60_000L;
  /**
   * Non-null while a GPS request is open. Listener callbacks and finishNativeGps use it to tell
   * whether a request is still active.
   */
  private String gpsToken;
  private LocationManager gpsManager;
  private LocationListener gpsListener;
  /**
   * The timeout is posted on the main looper, like the location updates, so all GPS state is
   * touched on one thread.
   */
  private final Handler gpsHandler = new Handler(Looper.getMainLooper());
  private Runnable gpsTimeout;
  /**
   * The most accurate recent fix received for the open request.
   */
  private Location gpsBest;
  /**
   * The WebView geolocation callback waiting on the Android location prompt, together with the
   * origin it must be answered for.
   */
  private android.webkit.GeolocationPermissions.Callback pendingLocationPermission;
  private String pendingLocationOrigin;
  /**
   * The page's getUserMedia request waiting for the Android camera permission result.
   */
  private PermissionRequest pendingWebCameraPermission;

  /**
   * Answers true whenever it cannot show that the main page is the app page. WebView methods such
   * as getUrl belong on the UI thread, which is why the bridge methods post there first.
   */
  private boolean untrustedAppPage() {
    // Public bridges may exist only on the exact HTTPS /cleaner-app/ prefix.
    // Subdomains, look-alike hosts, non-HTTPS pages and external pages receive
    // no file write or permission capability from this Android host.
    if (web == null) return true;
    // This is null before any page has loaded, and the page is then treated as untrusted.
    String current = web.getUrl();
    if (current == null) return true;
    try {
      Uri uri = Uri.parse(current);
      String path = uri.getPath();
      // The host must match exactly, and the path must start with the trailing slash. An http page
      // on the same host and path, or a path of "/cleaner-app" alone, is rejected.
      return !("https".equals(uri.getScheme()) && "cleaner-host.example".equals(uri.getHost())
        && path != null && path.startsWith("/cleaner-app/"));
    } catch (IllegalArgumentException error) {
      Log.w(LOG_TAG, "Invalid WebView URL", error);
      return true;
    }
  }

  /**
   * Checks the request's own origin as well as the main page URL, so a request must satisfy both.
   */
  private boolean trustedCameraRequest(PermissionRequest request) {
    // WebView getUserMedia requests a real camera stream from Android, not only
    // a file picker. Grant it only to the exact HTTPS /cleaner-app/ page and
    // only for VIDEO_CAPTURE; microphone, audio, protected media and every other
    // resource remain denied.
    if (request == null || untrustedAppPage()) return false;
    Uri origin = request.getOrigin();
    if (origin == null || !"https".equals(origin.getScheme()) || !"cleaner-host.example".equals(origin.getHost())) return false;
    String[] resources = request.getResources();
    // Exactly one resource is required. A request for video plus audio has two entries and is
    // refused entirely rather than granted in part.
    return resources != null && resources.length == 1 && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0]);
  }

  private boolean acceptsImage(String[] accepted) {
    if (accepted == null || accepted.length == 0) return true;
    for (String type : accepted) if (type != null && (type.startsWith("image/") || type.equals("*/*"))) return true;
    return false;
  }

  /**
   * Accepts null or an already-deleted file, so every cleanup path can call it without checks.
   */
  private void deleteTemporaryCameraFile(File file) {
    if (file != null && file.exists() && !file.delete()) {
      // The file lives in the application's private cache; a failed deletion
      // is only logged.
      Log.w(LOG_TAG, "Temporary camera image could not be deleted");
    }
  }

  /**
   * Clears the field before calling, so any later path finds it null and skips the call. A WebView
   * chooser callback must be answered exactly once.
   */
  private void completeFileChooser(Uri[] result) {
    ValueCallback<Uri[]> callback = fileCallback;
    fileCallback = null;
    if (callback != null) callback.onReceiveValue(result);
  }

  /**
   * forDirectProof decides which flow receives the result. true sends the photo to the page's
   * native-camera functions, while false answers the pending file chooser.
   */
  private void startPhoneCamera(boolean forDirectProof) {
    try {
      // Re-check immediately before creating/opening a camera target. Permission
      // granting or an Android activity transition may occur between the request
      // and this point, so the privileged action must remain origin-bound at the
      // moment it executes.
      if (untrustedAppPage()) throw new SecurityException("Not the trusted app page");
      // The camera folder lives in the private cache. The FileProvider authority built below must
      // match a provider declared with that authority, or getUriForFile throws and the catch below
      // answers the requester.
      File dir = new File(getCacheDir(), "camera");
      if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("Cannot create camera folder");
      // createTempFile picks a unique name, so an earlier leftover is never overwritten.
      cameraFile = File.createTempFile("proof_", ".jpg", dir);
      cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", cameraFile);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
      // The grant flags apply to URIs in the intent's data or ClipData, not to extras. The
      // ClipData therefore carries the output URI that the camera app must write.
      intent.setClipData(ClipData.newRawUri("Cleaner app proof", cameraUri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // This is set before launch so handleCameraResult can tell a chooser capture from a direct
      // one.
      cameraUsedForChooser = !forDirectProof;
      cameraLauncher.launch(intent);
    } catch (Exception error) {
      // On any launch failure the temp file is removed and the waiting flow is answered. A direct
      // capture clears its flag, and the chooser gets null.
      deleteTemporaryCameraFile(cameraFile);
      cameraUri = null; cameraFile = null;
      if (forDirectProof) {
        nativeCapturePending = false;
        showAppToast("android_camera_launch_failed", R.string.android_camera_launch_failed, Toast.LENGTH_LONG, error.getClass().getSimpleName());
      } else {
        completeFileChooser(null);
        showAppToast("android_phone_camera_unavailable", R.string.android_phone_camera_unavailable, Toast.LENGTH_LONG);
      }
    }
  }

  /**
   * Checks run in order: the page, then any capture already in flight, then the camera permission.
   */
  private void startDirectCamera(String context, String kind) {
    if (untrustedAppPage()) {
      showAppToast("android_camera_blocked", R.string.android_camera_blocked, Toast.LENGTH_LONG);
      return;
    }
    if (nativeCapturePending) {
      // A second call usually means Android is still running the permission flow or has not
      // delivered the previous activity result yet. Never cancel or restart that flow here:
      // the first request remains responsible for the pending-capture flag and camera output.
      showAppToast("android_camera_request_in_progress", R.string.android_camera_request_in_progress, Toast.LENGTH_SHORT);
      return;
    }
    // Context and kind are stored before any permission prompt so they survive it and reach
    // sendDirectCapturedPhoto.
    nativeCaptureContext = context;
    nativeCaptureKind = kind;
    nativeCapturePending = true;
    // Without permission, the flow resumes in handleCameraPermissionResult, which calls
    // startPhoneCamera(true) if the flag is still set.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestCameraPermission(CAMERA_PERMISSION_DIRECT_PROOF);
    else startPhoneCamera(true);
  }

  /**
   * Sends one chunk per call and calls itself again only after the page returns true for the
   * previous chunk. For example, 70,000 characters give three parts of 32,768, 32,768 and 4,464,
   * and index 3 then triggers the end call.
   */
  private void sendPhotoPart(String id, String data, int index, int parts) {
    if (untrustedAppPage()) return;
    // evaluateJavascript returns the result as JSON. Only a returned boolean true yields "true",
    // so a missing page function or any other value shows the failure toast.
    if (index >= parts) { web.evaluateJavascript("window.sbNativeCameraEnd && window.sbNativeCameraEnd('" + id + "')", r -> { if (!"true".equals(r)) showAppToast("android_photo_attach_failed", R.string.android_photo_attach_failed, Toast.LENGTH_LONG); }); return; }
    int chunk = 32 * 1024, start = index * chunk;
    // The Base64 alphabet has no quotes or backslashes, so the chunk can sit inside a
    // single-quoted JavaScript string.
    String payload = data.substring(start, Math.min(start + chunk, data.length()));
    web.evaluateJavascript("window.sbNativeCameraPart && window.sbNativeCameraPart('" + id + "'," + index + ",'" + payload + "')", r -> { if ("true".equals(r)) sendPhotoPart(id, data, index + 1, parts); else showAppToast("android_photo_transfer_interrupted", R.string.android_photo_transfer_interrupted, Toast.LENGTH_LONG); });
  }


  /**
   * Tries three sources in order: the full-size file written by the camera, a content URI in the
   * result intent, and the small "data" thumbnail extra.
   */
  private void sendDirectCapturedPhoto(int code, Intent result) {
    File file = cameraFile; String context = nativeCaptureContext, kind = nativeCaptureKind;
    // Shared fields are cleared first so a new capture can start. The local file reference is
    // still deleted in the finally block.
    nativeCapturePending = false; cameraUri = null; cameraFile = null;
    // A cancelled capture tells the page nothing and only removes the temp file.
    if (code != RESULT_OK) { deleteTemporaryCameraFile(file); return; }
    try {
      Bitmap bitmap = null;
      if (file != null && file.isFile() && file.length() > 0) {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // inSampleSize doubles until both sides are at most 1600. For 4000x3000 it goes 1, 2, 4,
        // and the image is decoded at 1000x750.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; while ((bounds.outWidth / options.inSampleSize) > 1600 || (bounds.outHeight / options.inSampleSize) > 1600) options.inSampleSize *= 2;
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap != null) {
          // Camera apps may record orientation in EXIF instead of rotating pixels. The re-encoded
          // JPEG carries no EXIF, so the rotation is applied to the pixels here.
          int rotation = 0;
          try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
          } catch (IOException | RuntimeException error) { Log.w(LOG_TAG, "Could not read camera EXIF orientation", error); }
          if (rotation != 0) {
            Matrix matrix = new Matrix(); matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the same instance. The original is recycled only when a new
            // bitmap was made.
            if (rotated != bitmap) { bitmap.recycle(); bitmap = rotated; }
          }
        }
      }
      // This fallback reads only content-scheme URIs, with the same bounds pass and power-of-two
      // sampling as the file path.
      if (bitmap == null && result != null && result.getData() != null) {
        Uri contentUri = result.getData();
        if (ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
          BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
          try (java.io.InputStream input = getContentResolver().openInputStream(contentUri)) { BitmapFactory.decodeStream(input, null, bounds); }
          int sampleSize = 1; while ((bounds.outWidth / sampleSize) > 1600 || (bounds.outHeight / sampleSize) > 1600) sampleSize *= 2;
          BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sampleSize;
          try (java.io.InputStream input = getContentResolver().openInputStream(contentUri)) { bitmap = BitmapFactory.decodeStream(input, null, options); }
      }
      }
      // The thumbnail extra is the last resort when neither the file nor a URI produced a bitmap.
      if (bitmap == null && result != null && result.getExtras() != null) {
        Object preview = result.getExtras().get("data"); if (preview instanceof Bitmap) bitmap = (Bitmap) preview;
      }
      if (bitmap == null) throw new IllegalStateException("Camera returned an empty photograph");
      // Scales so the longer side is 1600 at most. For example, 2400x1800 gives a ratio of
      // min(0.667, 0.889) = 0.667, so the result is 1600x1200.
      if (bitmap.getWidth() > 1600 || bitmap.getHeight() > 1600) {
        double ratio = Math.min(1600.0 / bitmap.getWidth(), 1600.0 / bitmap.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() * ratio), (int) Math.round(bitmap.getHeight() * ratio), true);
        if (scaled != bitmap) { bitmap.recycle(); bitmap = scaled; }
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // The bitmap is recycled right after JPEG encoding at quality 82. An encoding of more than
      // 8,000,000 bytes is refused.
      boolean good = bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output); bitmap.recycle();
      if (!good || output.size() == 0 || output.size() > 8_000_000) throw new IllegalStateException("Camera image could not be prepared");
      // parts is the ceiling of length / 32768, matching the chunk size in sendPhotoPart. The id
      // is the UUID's 32 hex digits without dashes.
      String data = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP); String id = java.util.UUID.randomUUID().toString().replace("-", ""); int parts = (data.length() + 32767) / 32768;
      // The begin call announces the id, context, kind and part count. Chunks start only once the
      // page returns true.
      String begin = "window.sbNativeCameraBegin && window.sbNativeCameraBegin('" + id + "','" + context + "','" + kind + "'," + parts + ")";
      web.evaluateJavascript(begin, response -> { if ("true".equals(response)) sendPhotoPart(id, data, 0, parts); else showAppToast("android_photo_return_failed", R.string.android_photo_return_failed, Toast.LENGTH_LONG); });
    } catch (Exception error) { Log.e(LOG_TAG, "Direct proof camera processing failed", error); showAppToast("android_photo_capture_failed", R.string.android_photo_capture_failed, Toast.LENGTH_LONG, error.getClass().getSimpleName()); }
    finally { deleteTemporaryCameraFile(file); }
  }

  /**
   * When the prompt is already open for WEBVIEW and another page camera request arrives, nothing
   * is denied here. onPermissionRequest has already replaced the pending request, and the open
   * prompt's result will answer it.
   */
  private void requestCameraPermission(int requestType) {
    // Only one system camera prompt runs at a time. The later requester is answered here: its
    // chooser gets null, its direct-capture flag is cleared, or its page camera request is denied
    // unless an open page prompt will answer it.
    if (awaitingCameraPermission != CAMERA_PERMISSION_NONE) {
      if (requestType == CAMERA_PERMISSION_FILE_CHOOSER) completeFileChooser(null);
      else if (requestType == CAMERA_PERMISSION_DIRECT_PROOF) nativeCapturePending = false;
      else if (awaitingCameraPermission != CAMERA_PERMISSION_WEBVIEW && pendingWebCameraPermission != null) { pendingWebCameraPermission.deny(); pendingWebCameraPermission = null; }
      showAppToast("android_camera_permission_in_progress", R.string.android_camera_permission_in_progress, Toast.LENGTH_SHORT);
      return;
    }
    // The requester is recorded before launching, because the result handler reads it to decide
    // what to continue.
    awaitingCameraPermission = requestType;
    try { cameraPermissionLauncher.launch(Manifest.permission.CAMERA); }
    catch (RuntimeException error) { Log.e(LOG_TAG, "Cannot request camera permission", error); handleCameraPermissionResult(false); }
  }

  /**
   * Dispatches on the requester saved by requestCameraPermission and resets it first, so later
   * requests can open a new prompt.
   */
  private void handleCameraPermissionResult(boolean granted) {
    int requested = awaitingCameraPermission;
    awaitingCameraPermission = CAMERA_PERMISSION_NONE;
    if (requested == CAMERA_PERMISSION_WEBVIEW) {
      PermissionRequest request = pendingWebCameraPermission;
      pendingWebCameraPermission = null;
      if (request != null) {
        // The request is checked again because the page may have navigated while the system prompt
        // was open.
        if (granted && trustedCameraRequest(request)) request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        else request.deny();
      }
    } else if (requested == CAMERA_PERMISSION_FILE_CHOOSER) {
      // The camera starts only if the chooser is still waiting. Otherwise the chooser is answered
      // with null.
      if (granted && fileCallback != null) startPhoneCamera(false); 
      else { completeFileChooser(null); showAppToast("android_enable_camera_permission", R.string.android_enable_camera_permission, Toast.LENGTH_LONG); }
    } else if (requested == CAMERA_PERMISSION_DIRECT_PROOF) {
      // The camera starts only if the direct capture is still pending. Otherwise the flag is
      // cleared.
      if (granted && nativeCapturePending) startPhoneCamera(true);
      else { nativeCapturePending = false; showAppToast("android_camera_permission_settings", R.string.android_camera_permission_settings, Toast.LENGTH_LONG); }
    }
  }

  /**
   * parseResult returns null on cancel, or else the picked URIs, and either is handed to the
   * single chooser callback.
   */
  private void handleGalleryResult(ActivityResult result) {
    completeFileChooser(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
  }

  /**
   * Set by startPhoneCamera(false) and consumed by the next camera result.
   */
  private boolean cameraUsedForChooser = false;

  private void handleCameraResult(ActivityResult result) {
    int code = result.getResultCode(); Intent data = result.getData();
    boolean wasChooserCamera = cameraUsedForChooser; cameraUsedForChooser = false;
    // A direct capture takes the result only when the launch was not for the chooser.
    if (!wasChooserCamera && nativeCapturePending) { sendDirectCapturedPhoto(code, data); return; }
    // A legacy web file-chooser continuation requires a callback exactly once.
    // An unexpected camera result must never reuse that single-use continuation.
    if (wasChooserCamera) {
      // Prefers the FileProvider URI when the cache file has bytes. Next comes a content URI
      // returned by the camera, and otherwise null, meaning cancelled.
      Uri[] selected = code == RESULT_OK && cameraUri != null && cameraFile != null && cameraFile.isFile() && cameraFile.length() > 0 ? new Uri[]{cameraUri} : (code == RESULT_OK && cameraUri != null && data != null && data.getData() != null && ContentResolver.SCHEME_CONTENT.equals(data.getData().getScheme()) ? new Uri[]{data.getData()} : null);
      // The file is kept when its URI goes to the page, because the WebView reads it after the
      // callback.
      if (selected == null) deleteTemporaryCameraFile(cameraFile);
      completeFileChooser(selected); cameraUri = null; cameraFile = null;
    } else {
      // A result with no waiting flow only has its temp file removed.
      deleteTemporaryCameraFile(cameraFile); cameraUri = null; cameraFile = null;
      Log.w(LOG_TAG, "Camera result received without a pending proof request");
    }
  }

  /**
   * Sends {ok, lat, lng, accuracy, at} or {ok:false, error}. accuracy is -1 when unknown, and at
   * falls back to the current time when the fix carries none.
   */
  private void deliverNativeGps(String token, Location fix, String code) {
    if (token == null || web == null || untrustedAppPage()) return;
    try {
      JSONObject result = new JSONObject();
      if (fix != null) {
        result.put("ok", true);
        result.put("lat", fix.getLatitude());
        result.put("lng", fix.getLongitude());
        result.put("accuracy", fix.hasAccuracy() ? fix.getAccuracy() : -1);
        // fix.getTime() is wall-clock milliseconds, so the page receives an epoch timestamp.
        result.put("at", fix.getTime() > 0 ? fix.getTime() : System.currentTimeMillis());
      } else {
        result.put("ok", false);
        result.put("error", code == null ? "GPS_UNAVAILABLE" : code);
      }
      // Pass the token as a JSON string rather than interpolating a raw value
      // into JavaScript.
      String script = "(function(){if(typeof window.__sbNativeGpsResult==='function'){window.__sbNativeGpsResult("
        + JSONObject.quote(token) + "," + result.toString() + ");}})();";
      // No reply from the page is needed, so the result callback is null.
      web.evaluateJavascript(script, null);
    } catch (Exception error) {
      Log.w(LOG_TAG, "Native GPS callback failed", error);
    }
  }

  /**
   * Can be called repeatedly, because each step checks for null before acting.
   */
  private void stopNativeGpsListening() {
    if (gpsTimeout != null) gpsHandler.removeCallbacks(gpsTimeout);
    gpsTimeout = null;
    if (gpsManager != null && gpsListener != null) {
      try { gpsManager.removeUpdates(gpsListener); }
      catch (RuntimeException error) { Log.w(LOG_TAG, "Could not stop GPS listener", error); }
    }
    gpsListener = null;
    gpsManager = null;
  }

  /**
   * The token and best fix are captured and cleared before stopping. A location callback arriving
   * later then sees no open request. The error code is used only when no fix was collected, so a
   * timeout with a 300 m fix delivers ok:true.
   */
  private void finishNativeGps(String errorCode) {
    String token = gpsToken;
    Location fix = gpsBest;
    gpsToken = null;
    gpsBest = null;
    stopNativeGpsListening();
    deliverNativeGps(token, fix, errorCode);
  }

  /**
   * Age comes from elapsed-realtime nanoseconds. A fix 45,000,000,000 ns old is 45,000 ms and is
   * accepted, while one 70 s old is ignored.
   */
  private void considerNativeGps(Location location) {
    if (gpsToken == null || location == null) return;
    double latitude = location.getLatitude();
    double longitude = location.getLongitude();
    if (!Double.isFinite(latitude) || !Double.isFinite(longitude)) return;
    long ageMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
    // A negative age is ignored because it cannot describe a fix taken in the past.
    if (ageMs < 0 || ageMs > GPS_RECENT_MAX_AGE_MS) return;
    // The first accepted fix is kept. A later fix replaces it only if it has an accuracy and the
    // kept one lacks one or is less precise, as when 80 m replaces 200 m.
    if (gpsBest == null || (location.hasAccuracy()
      && (!gpsBest.hasAccuracy() || location.getAccuracy() < gpsBest.getAccuracy()))) {
      gpsBest = location;
    }
    // Accuracy of 120 m or better ends the request immediately. Otherwise listening continues
    // until the timeout.
    if (location.hasAccuracy() && location.getAccuracy() <= 120) finishNativeGps(null);
  }

  private void startNativeGps(String token) {
    // Errors are delivered with the token, but deliverNativeGps itself sends nothing to an
    // untrusted page.
    if (!token.matches("[A-Za-z0-9_-]{6,80}") || untrustedAppPage()) {
      deliverNativeGps(token, null, "ORIGIN_NOT_TRUSTED");
      return;
    }
    boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    // The Android permission prompt is not shown from here. The page is told a permission is
    // needed.
    if (!fine && !coarse) {
      deliverNativeGps(token, null, "ANDROID_PERMISSION_REQUIRED");
      return;
    }
    // A request already open is finished first, so the old token receives its best fix or
    // REQUEST_REPLACED.
    if (gpsToken != null) finishNativeGps("REQUEST_REPLACED");
    gpsToken = token;
    gpsBest = null;
    gpsManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (gpsManager == null) {
      finishNativeGps("LOCATION_SERVICE_UNAVAILABLE");
      return;
    }
    try {
      boolean networkEnabled = gpsManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      // The GPS provider is used only with fine permission. Coarse permission alone uses the
      // network provider.
      boolean gpsEnabled = fine && gpsManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      if (!networkEnabled && !gpsEnabled) {
        finishNativeGps("LOCATION_SWITCHED_OFF");
        return;
      }
      // Last known fixes are tried first and may end the request at once. The token checks after
      // each one stop further setup in that case.
      if (networkEnabled) considerNativeGps(gpsManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
      if (gpsToken == null) return;
      if (gpsEnabled) considerNativeGps(gpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
      if (gpsToken == null) return;
      gpsListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { considerNativeGps(location); }
      };
      // Minimum time and distance of zero ask for every update. Requests end at the first good fix
      // or at the timeout.
      if (networkEnabled) gpsManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
      if (gpsEnabled) gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
      gpsTimeout = () -> finishNativeGps("LOCATION_TIMEOUT");
      gpsHandler.postDelayed(gpsTimeout, GPS_NATIVE_TIMEOUT_MS);
    } catch (SecurityException error) {
      Log.w(LOG_TAG, "Android native location denied", error);
      finishNativeGps("ANDROID_PERMISSION_REQUIRED");
    } catch (RuntimeException error) {
      Log.w(LOG_TAG, "Android native location unavailable", error);
      finishNativeGps("LOCATION_SERVICE_UNAVAILABLE");
    }
  }

  /**
   * invoke's third argument false keeps WebView from remembering the decision. Allowing also
   * requires the exact app origin and a trusted current page.
   */
  private void finishLocationPermissionRequest(boolean allow) {
    android.webkit.GeolocationPermissions.Callback callback = pendingLocationPermission;
    String origin = pendingLocationOrigin;
    pendingLocationPermission = null;
    pendingLocationOrigin = null;
    if (callback != null && origin != null) callback.invoke(origin, allow && "https://cleaner-host.example".equals(origin) && !untrustedAppPage(), false);
  }

  /**
   * Reads the actual permission state rather than the result map, and either fine or coarse
   * location suffices.
   */
  private final ActivityResultLauncher<String[]> locationPermissionLauncher = registerForActivityResult(
    new ActivityResultContracts.RequestMultiplePermissions(), result -> {
      boolean allow = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      finishLocationPermissionRequest(allow);
    });

  /**
   * Registration has to happen before the activity starts, so all launchers are field initialisers
   * whose callbacks lead into the handlers above.
   */
  private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(
    new ActivityResultContracts.RequestPermission(), this::handleCameraPermissionResult);
  private final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleCameraResult);
  private final ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleGalleryResult);
  private final ActivityResultLauncher<Intent> pdfDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handlePdfDocumentResult);
  private final ActivityResultLauncher<Intent> exportDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleExportDocumentResult);

  @Override public void onCreate(Bundle s) {
    // The WebView is stored before any other setup, since untrustedAppPage and the bridges read
    // it.
    super.onCreate(s); web = new WebView(this); setContentView(web);
    web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true); web.getSettings().setDatabaseEnabled(true);
    web.getSettings().setGeolocationEnabled(true);
    // Browser Site Permissions are per-origin WebView state. Reset the exact
    // first-party Cleaner origin before creating a page. Every later GPS request
    // still recreates the browser prompt.
    android.webkit.GeolocationPermissions.getInstance().clear("https://cleaner-host.example");
    web.getSettings().setMediaPlaybackRequiresUserGesture(true);
    // File access and mixed content are switched off. Content URIs stay readable, which the
    // chooser's FileProvider results need.
    web.getSettings().setAllowFileAccess(false); web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false); web.getSettings().setAllowContentAccess(true);
    CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    // The interface is exposed to every page the WebView loads, which is why each bridge method
    // checks the current page itself.
    web.addJavascriptInterface(new PdfBridge(), "LorveVoAndroid");
    web.setWebViewClient(new WebViewClient() {
      // Returning false keeps the load in the WebView, and true cancels it. A mailto link opens an
      // external app, a page elsewhere opens a browser, and schemes such as file or intent are
      // cancelled with nothing opened.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        // Non-main-frame navigations remain inside WebView. Main-frame
        // navigations outside the app path are handed to an external app for
        // the allowed schemes and otherwise blocked.
        if (!req.isForMainFrame()) return false;
        Uri u = req.getUrl();
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(java.util.Locale.ROOT);
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(java.util.Locale.ROOT);
        String path = u.getPath() == null ? "" : u.getPath();
        if ("https".equals(scheme) && "cleaner-host.example".equals(host) && path.startsWith("/cleaner-app/")) return false;
        if ("https".equals(scheme) || "http".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme)) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
          catch (ActivityNotFoundException | SecurityException error) {
            Log.w(LOG_TAG, "Cannot open external link", error);
            showAppToast("android_no_app_link", R.string.android_no_app_link, Toast.LENGTH_SHORT);
          }
        }
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Checks run in order: origin and page, then the Android location permission, then whether
      // another prompt is already open.
      @Override public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback cb) {
        runOnUiThread(() -> {
          Log.i(LOG_TAG, "WebView GPS request from " + origin + "; appPageTrusted="
            + (!untrustedAppPage()));
          if (!"https://cleaner-host.example".equals(origin) || untrustedAppPage()) {
            cb.invoke(origin, false, false);
            return;
          }
          // Also check the exact Android permission on each request because a
          // user can revoke it from the system Settings between invocations.
          if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            cb.invoke(origin, true, false);
            return;
          }
          // A second prompt while one is open is refused rather than queued, since only one
          // callback is held.
          if (pendingLocationPermission != null) {
            cb.invoke(origin, false, false);
            return;
          }
          pendingLocationPermission = cb;
          pendingLocationOrigin = origin;
          try {
            locationPermissionLauncher.launch(new String[]{
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION
            });
          } catch (RuntimeException error) {
            Log.w(LOG_TAG, "Could not request location permission", error);
            finishLocationPermissionRequest(false);
          }
        });
      }
      // WebView may call this off the UI thread, so the work runs there.
      @Override public void onPermissionRequest(PermissionRequest request) { runOnUiThread(() -> {
        // Validate the exact same-origin request shape first:
        // RESOURCE_VIDEO_CAPTURE only, no audio/protected media.
        if (!trustedCameraRequest(request)) { request.deny(); return; }
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
          // An older waiting request is denied and replaced, so only the newest request receives
          // the prompt's result.
          if (pendingWebCameraPermission != null) pendingWebCameraPermission.deny();
          pendingWebCameraPermission = request;
          requestCameraPermission(CAMERA_PERMISSION_WEBVIEW);
        }
      }); }
      // The reference is dropped so the prompt's result cannot grant a cancelled request.
      @Override public void onPermissionRequestCanceled(PermissionRequest request) { runOnUiThread(() -> {
        if (request == pendingWebCameraPermission) pendingWebCameraPermission = null;
      }); }
      // Returning true obliges this code to call cb exactly once, on every branch below.
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // While a direct capture is pending, the chooser is answered with null at once so the two
        // camera flows never share cameraFile.
        if (nativeCapturePending) { cb.onReceiveValue(null); return true; }
        // A previous unanswered chooser is closed with null before being replaced.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = cb; cameraUri = null; cameraFile = null;
        // The deadline is one-shot. It is reset whether or not it was used, so only the first
        // chooser after expectCameraChooser counts.
        boolean explicitCamera = SystemClock.elapsedRealtime() <= explicitCameraChooserDeadlineMs;
        explicitCameraChooserDeadlineMs = 0L;
        // Goes to the camera if the page asked for it explicitly, or if the input requests capture
        // and accepts images.
        if (explicitCamera || (p.isCaptureEnabled() && acceptsImage(p.getAcceptTypes()))) {
          if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestCameraPermission(CAMERA_PERMISSION_FILE_CHOOSER);
          else startPhoneCamera(false);
          return true;
        }
        // Otherwise the WebView's own picker intent runs, and handleGalleryResult answers the
        // callback.
        try { galleryLauncher.launch(p.createIntent()); return true; }
        catch (Exception error) { Log.w(LOG_TAG, "File chooser failed", error); completeFileChooser(null); return true; }
      }
    });
    // Downloads from the app host are fetched by the system DownloadManager
    // with the session cookies and saved to the public Downloads folder.
    web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
      // Only app-host URLs are downloaded. The session cookies and user agent are copied so the
      // server sees the same session, and the file name is fixed whatever the content disposition
      // says.
      if (url == null || !url.startsWith("https://cleaner-host.example/")) return;
      try {
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null && !cookies.isEmpty()) request.addRequestHeader("Cookie", cookies);
        if (userAgent != null && !userAgent.isEmpty()) request.addRequestHeader("User-Agent", userAgent);
        request.setMimeType(mimeType);
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "Cleaner-document.pdf");
        ((android.app.DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
      } catch (Exception error) { showAppToast("android_download_unavailable", R.string.android_download_unavailable, Toast.LENGTH_LONG); }
    });
    // Back walks the WebView history first. At its start, the callback disables itself and
    // re-dispatches so the default back action closes the activity.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { if (web != null && web.canGoBack()) web.goBack(); else { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); } } });
    // Cookies are flushed before the first load, and the page starts at BASE.
    CookieManager.getInstance().flush(); web.loadUrl(BASE);
  }


  /**
   * Flushing on pause writes session cookies to storage before the app may be stopped.
   */
  @Override protected void onPause() { CookieManager.getInstance().flush(); super.onPause(); }
  /**
   * GPS listening is torn down without a reply to the page. Pending camera and chooser requests
   * are answered so WebView is not left waiting.
   */
  @Override protected void onDestroy() {
    gpsToken = null;
    gpsBest = null;
    stopNativeGpsListening();
    if (pendingWebCameraPermission != null) { pendingWebCameraPermission.deny(); pendingWebCameraPermission = null; }
    if (fileCallback != null) completeFileChooser(null);
    super.onDestroy();
  }

  // Shows a toast, using the app page's translation when the trusted page
  // provides one and the Android string resource otherwise.
  private void showAppToast(String key, int fallbackResource, int length) {
    showAppToast(key, fallbackResource, length, null);
  }

  /**
   * The fallback replaces {error} with extra, or with an empty string. The page's tr function
   * receives the key and {error: extra}.
   */
  private void showAppToast(String key, int fallbackResource, int length, String extra) {
    String fallback = getString(fallbackResource).replace("{error}", extra == null ? "" : extra);
    if (web == null || untrustedAppPage()) {
      runOnUiThread(() -> Toast.makeText(this, fallback, length).show());
      return;
    }
    runOnUiThread(() -> {
      try {
        JSONObject variables = new JSONObject();
        if (extra != null) variables.put("error", extra);
        String script =
          "(function(){try{var i=window.SBPageI18n;return i&&typeof i.tr==='function'?i.tr("
          + JSONObject.quote(key) + ",null," + variables.toString() + "):null;}catch(e){return null;}})();";
        web.evaluateJavascript(script, value -> {
          String message = fallback;
          // evaluateJavascript hands back a JSON value. Wrapping it in brackets lets JSONArray
          // unquote a string, so "\"Saved\"" becomes Saved. A result equal to the key is treated
          // as a missing translation.
          if (value != null && !"null".equals(value)) try {
            String translated = new JSONArray("[" + value + "]").optString(0, "");
            if (!translated.isEmpty() && !translated.equals(key)) message = translated;
          } catch (JSONException ignored) {}
          Toast.makeText(this, message, length).show();
        });
      } catch (Exception ignored) { Toast.makeText(this, fallback, length).show(); }
    });
  }

  /**
   * The bytes are taken and cleared first, so a cancel or failure discards them.
   */
  private void handleExportDocumentResult(ActivityResult result) {
    byte[] data = pendingExport; pendingExport = null;
    Intent intent = result.getData();
    if (result.getResultCode() != RESULT_OK || intent == null || intent.getData() == null || data == null) return;
    // The destination URI comes from the document picker, and the page never supplies a path.
    try (OutputStream output = getContentResolver().openOutputStream(intent.getData())) {
      if (output == null) throw new IOException("Unable to open file destination");
      output.write(data); output.flush();
      showAppToast("android_file_save_success", R.string.android_file_save_success, Toast.LENGTH_SHORT);
    } catch (Exception error) {
      Log.e(LOG_TAG, "Could not save CSV/backup", error);
      showAppToast("android_file_save_failed", R.string.android_file_save_failed, Toast.LENGTH_LONG);
    }
  }

  /**
   * Writes the held PDF to the chosen URI, then offers a share chooser for the same URI with a
   * read grant.
   */
  private void handlePdfDocumentResult(ActivityResult result) {
    Intent data = result.getData();
    if (result.getResultCode() == RESULT_OK && data != null && data.getData() != null && pendingPdf != null) {
      Uri target = data.getData();
      try (OutputStream output = getContentResolver().openOutputStream(target)) {
        if (output == null) throw new IOException("Could not open selected PDF destination");
        output.write(pendingPdf); output.flush();
        showAppToast("android_pdf_saved", R.string.android_pdf_saved, Toast.LENGTH_SHORT);
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/pdf")
          .putExtra(Intent.EXTRA_STREAM, target).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share invoice or quote"));
      } catch (Exception error) {
        Log.e(LOG_TAG, "Could not save PDF", error);
        showAppToast("android_pdf_save_failed", R.string.android_pdf_save_failed, Toast.LENGTH_LONG);
      }
    }
    // The held PDF and name are cleared on every outcome, including cancel.
    pendingPdf = null; pendingName = null;
  }

  /**
   * JavascriptInterface methods run on a WebView background thread, so most of them post to the UI
   * thread. expectCameraChooser only writes the volatile deadline.
   */
  public final class PdfBridge {
    /**
     * A malformed token, such as "abc" at three characters, is dropped with no reply to the page.
     */
    @JavascriptInterface public void requestGpsFix(String token) {
      // The token is echoed back with the result; startNativeGps verifies the
      // exact first-party app page again before requesting a fix.
      if (token == null || !token.matches("[A-Za-z0-9_-]{6,80}")) return;
      runOnUiThread(() -> startNativeGps(token));
    }

    /**
     * Context and kind must form one of the three allowed pairs. Anything else is ignored without
     * feedback.
     */
    @JavascriptInterface public void takePhoto(String context, String kind) {
      runOnUiThread(() -> {
        if (untrustedAppPage()) return;
        if (!("proof".equals(context) || "generic".equals(context))) return;
        if ("proof".equals(context) && !("before".equals(kind) || "after".equals(kind))) return;
        if ("generic".equals(context) && !"general".equals(kind)) return;
        startDirectCamera(context, kind);
      });
    }

    /**
     * onShowFileChooser reads this deadline once and resets it.
     */
    @JavascriptInterface public void expectCameraChooser() {
      // A file chooser opened within the next six seconds is treated as a
      // camera request.
      explicitCameraChooserDeadlineMs = SystemClock.elapsedRealtime() + 6000L;
    }

    /**
     * Clears any camera intent, so the next chooser follows its own capture and accept settings.
     */
    @JavascriptInterface public void expectGalleryChooser() {
      explicitCameraChooserDeadlineMs = 0L;
    }

    /**
     * Checks run in order: the page, then the MIME type, filename, encoded length and decoded
     * size, and only then is the picker opened.
     */
    @JavascriptInterface public void saveExport(String data, String name, String mime) {
      runOnUiThread(() -> {
        // Exports must be invoked only by the exact Cleaner HTTPS app page,
        // never by another WebView origin.
        if (untrustedAppPage()) return;
        try {
          // Only JSON and CSV are accepted, and the filename must end with the matching suffix.
          String type = "application/json".equals(mime) ? "application/json" : "text/csv".equals(mime) ? "text/csv" : null;
          if (type == null) throw new IllegalArgumentException("Unsupported export type");
          String suffix = "application/json".equals(type) ? ".json" : ".csv";
          // Reject path separators and directory traversal instead of
          // sanitising a suspicious value.
          if (name == null || !name.matches("[A-Za-z0-9_.-]{1,120}") || !name.endsWith(suffix)) throw new IllegalArgumentException("Invalid export filename");
          // 20,000,000 Base64 characters decode to at most 15,000,000 bytes, matching the decoded
          // limit below.
          if (data == null || data.length() > 20_000_000) throw new IllegalArgumentException("Export too large");
          byte[] bytes = Base64.decode(data, Base64.DEFAULT);
          if (bytes.length < 1 || bytes.length > 15_000_000) throw new IllegalArgumentException("Export size invalid");
          // Store only transient bytes until the user chooses a destination.
          // The WebView supplies neither a path nor a URI; Android's document UI
          // owns the destination.
          pendingExport = bytes;
          Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(type).putExtra(Intent.EXTRA_TITLE, name);
          exportDocumentLauncher.launch(intent);
        } catch (Exception error) {
          Log.w(LOG_TAG, "Could not prepare CSV/JSON export", error);
          showAppToast("android_export_prepare_failed", R.string.android_export_prepare_failed, Toast.LENGTH_LONG);
        }
      });
    }

    /**
     * Same sequence as saveExport, but it checks the PDF signature instead of a MIME type.
     */
    @JavascriptInterface public void savePdf(String data, String name) { runOnUiThread(() -> {
      if (untrustedAppPage()) return;
      try {
        // A hard size limit rejects oversized content from a modified web page.
        if (data == null || data.length() > 20_000_000) throw new IllegalArgumentException("File too large");
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // At least 8 bytes, and the first five must be "%PDF-", before anything is stored.
        if (bytes.length < 8 || bytes.length > 15_000_000 || !new String(bytes, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) throw new IllegalArgumentException("Not a PDF");
        // An invalid or missing name falls back to a fixed default instead of failing.
        pendingPdf = bytes; pendingName = name != null && name.matches("[a-zA-Z0-9_.-]{1,120}\\.pdf") ? name : "cleaner-document.pdf";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, pendingName);
        pdfDocumentLauncher.launch(intent);
      } catch (Exception error) { showAppToast("android_pdf_prepare_failed", R.string.android_pdf_prepare_failed, Toast.LENGTH_LONG); }
    }); }
  }
}
