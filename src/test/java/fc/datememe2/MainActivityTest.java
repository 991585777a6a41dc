/*
 * Drives MainActivity under Robolectric through launch and new intents, its web view clients, the
 * JavaScript bridge and activity results, and checks which URL loads, which views show and what
 * script reaches the page. Helpers build the activity with setup(), fetch the bridge registered as
 * "Android", and read the web view shadow's last loaded URL and last evaluated script.
 * File-chooser tests pair choose with started, which requires request code 4. Purchase tests go
 * through buy, which runs PurchaseActivity itself and feeds its result back.
 */
package fc.datememe2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String BASE = "https://www.appsite.example";
  /**
   * The URL expected on a plain launch and as the fallback for a foreign link at launch; the query
   * carries fixed campaign parameters.
   */
  static final String START = BASE + "/start?utm_source=androidapp&utm_campaign=android";

  // As on a phone, the public folders lie inside external storage; one folder for all tests,
  // as the photo provider keeps the root it first sees.
  @Before
  public void oneExternalStorage() {
    ShadowEnvironment.setExternalStorageDirectory(new File("target/external-storage").getAbsoluteFile().toPath());
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
  }

  /**
   * setup() runs create, start, post-create, resume and visible, so the controller holds a resumed
   * activity whose first load has already happened.
   */
  static ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static MainActivity start() {
    return launch(new Intent(Intent.ACTION_MAIN)).get();
  }

  /**
   * The cast fails if the object registered under "Android" is not the bridge type.
   */
  static MainActivity.JsBridge js(MainActivity activity) {
    return (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
  }

  /**
   * This reflects loadUrl calls only, so the back-key test reads getUrl instead, which follows
   * history moves.
   */
  static String loaded(MainActivity activity) {
    return shadowOf(activity.webView).getLastLoadedUrl();
  }

  /**
   * Stays null until the activity evaluates script, which lets tests assert that nothing was sent
   * to the page.
   */
  static String evaluated(MainActivity activity) {
    return shadowOf(activity.webView).getLastEvaluatedJavascript();
  }

  static boolean shown(View view) {
    return view.getVisibility() == View.VISIBLE;
  }

  @Test
  public void launcherOpensTheStartPage() {
    MainActivity activity = start();
    assertEquals(START, loaded(activity));
    assertTrue(shown(activity.logo) && shown(activity.logoText) && shown(activity.progressBar));
    // Before the page reports ready, only the splash views show: logo, logo text and progress.
    assertFalse(shown(activity.errorText) || shown(activity.retryButton) || shown(activity.bannerAd));
    assertFalse(activity.getSupportActionBar().isShowing());
    assertFalse(activity.webView.getSettings().getAllowUniversalAccessFromFileURLs());
    assertFalse(activity.webView.getSettings().getAllowFileAccessFromFileURLs());
    // The launch itself asks for fine and then coarse location; assertArrayEquals also checks that
    // order.
    assertArrayEquals(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                      shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void linksAndActionsOpenAppPagesOnly() {
    // An app-host link loads as given, an action extra is appended to the base, and a foreign link
    // falls back to START.
    assertEquals(BASE + "/chat/1", loaded(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "/chat/1"))).get()));
    assertEquals(BASE + "/inbox", loaded(launch(new Intent().putExtra("action", "/inbox")).get()));
    assertEquals(START, loaded(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x"))).get()));

    ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
    controller.newIntent(new Intent().putExtra("action", "/likes"));
    assertEquals(BASE + "/likes", loaded(controller.get()));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "/match/2")));
    assertEquals(BASE + "/match/2", loaded(controller.get()));
    // Unlike at launch, a foreign link delivered to the running activity leaves the current page
    // (/match/2) loaded instead of returning to START.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")));
    assertEquals(BASE + "/match/2", loaded(controller.get()));
  }

  @Test
  public void recreationLoadsTheSavedPage() {
    ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
    controller.newIntent(new Intent().putExtra("action", "/profile"));
    // recreate rebuilds the activity through saved state, so the page from the last intent
    // (/profile) must come back rather than START.
    controller.recreate();
    assertEquals(BASE + "/profile", loaded(controller.get()));
  }

  @Test
  public void domReadyShowsThePage() {
    MainActivity activity = start();
    // domReady is called on the bridge directly, as the page's script would, so no page needs to
    // load.
    js(activity).domReady();
    assertTrue(shown(activity.webView));
    assertFalse(shown(activity.logo) || shown(activity.logoText) || shown(activity.progressBar));
  }

  @Test
  public void sslErrorShowsRetryWhichReloads() {
    MainActivity activity = start();
    WebView webView = activity.webView;
    // Navigating to /other first makes the last loaded URL differ from START, so the check after
    // retry proves a fresh load of START.
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, BASE + "/other");
    // An anonymous handler with no overrides is enough, since only the views and the error text
    // are checked.
    shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {},
      new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, START));
    assertFalse(shown(webView));
    // The error text is a fixed prefix, then " - " and the reason: the SSL label here, later the
    // description given to onReceivedError.
    assertTrue(activity.errorText.getText().toString().startsWith("Unable to connect"));
    assertTrue(activity.errorText.getText().toString().endsWith(" - SSL Certificate Error"));
    assertTrue(shown(activity.errorText) && shown(activity.retryButton) && shown(activity.logo));

    activity.retryButton.performClick();
    assertFalse(shown(activity.errorText) || shown(activity.retryButton));
    assertTrue(shown(activity.progressBar));
    assertEquals(START, loaded(activity));

    // The code-description-URL overload of onReceivedError is expected to fill the same error
    // layout.
    shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", START);
    assertTrue(activity.errorText.getText().toString().endsWith(" - net::ERR_NAME_NOT_RESOLVED"));
    assertTrue(shown(activity.errorText) && shown(activity.retryButton));
  }

  @Test
  public void linksStayInTheWebViewAndBackGoesBack() {
    MainActivity activity = start();
    // Both calls return true: the app URL loads in the web view, while the foreign one goes out as
    // an ACTION_VIEW intent and leaves /a loaded.
    assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, BASE + "/a"));
    assertEquals(BASE + "/a", loaded(activity));
    assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://other.example/x"));
    assertEquals(BASE + "/a", loaded(activity));
    Intent outside = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("https://other.example/x", outside.getDataString());
    // Two history entries give the back press somewhere to go, from /a back to START.
    shadowOf(activity.webView).pushEntryToHistory(START);
    shadowOf(activity.webView).pushEntryToHistory(BASE + "/a");
    // Down and up together make a full back press.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(START, activity.webView.getUrl());
  }

  /**
   * The click's handling is posted to the main looper, so idling runs it before the caller's
   * assertions.
   */
  static void click(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void pageDialogsAreTitledByOriginAndAnswered() {
    MainActivity activity = start();
    WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
    JsResult alert = new JsResult(result -> {});
    assertTrue(chrome.onJsAlert(activity.webView, BASE + "/a?b=1", "Hi", alert));
    // The title is the origin alone: for BASE + "/a?b=1" it is BASE, with path and query dropped.
    assertEquals(BASE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(alert.getResult());

    JsResult confirm = new JsResult(result -> {});
    chrome.onJsConfirm(activity.webView, BASE + "/a", "Sure?", confirm);
    click(DialogInterface.BUTTON_NEGATIVE);
    // The negative button must cancel the JsResult rather than confirm it.
    assertTrue(shadowOf(confirm).wasCancelled());
  }

  @Test
  public void pagePermissionsAreGrantedToTheAppOnly() {
    WebChromeClient chrome = shadowOf(start().webView).getWebChromeClient();
    String[] resources = { PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE };
    // Each origin goes through a media permission request and a geolocation prompt; the BASE
    // origin gets every resource and allow true, and the other gets deny (an empty array) and
    // allow false.
    for (String origin : new String[]{ BASE + "/", "https://other.example/" }) {
      // One-element arrays let the anonymous callbacks pass results out, since captured locals
      // must be effectively final.
      String[][] granted = new String[1][];
      chrome.onPermissionRequest(new PermissionRequest() {
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] r) { granted[0] = r; }
        public void deny() { granted[0] = new String[0]; }
      });
      boolean[] allowed = new boolean[1];
      chrome.onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissions.Callback() {
        public void invoke(String o, boolean allow, boolean retain) { allowed[0] = allow; }
      });
      boolean app = origin.startsWith(BASE);
      assertArrayEquals(app ? resources : new String[0], granted[0]);
      assertEquals(app, allowed[0]);
    }
  }

  static class Upload implements ValueCallback<Uri[]> {
    /**
     * Starts as {Uri.EMPTY} rather than null, so "callback never called" can be told apart from a
     * null delivered on cancel.
     */
    Uri[] value = { Uri.EMPTY };

    public void onReceiveValue(Uri[] uris) {
      value = uris;
    }
  }

  static Upload choose(MainActivity activity, String... acceptTypes) {
    Upload upload = new Upload();
    // Capture hints such as capture=camera are passed as extra accept types; only getMode and
    // getAcceptTypes return data.
    shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, upload,
      new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return acceptTypes; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
      });
    return upload;
  }

  static Intent started(MainActivity activity) {
    // Consumes the next activity started for result and fails unless its request code is 4.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(4, started.requestCode);
    return started.intent;
  }

  @Test
  public void fileUploadsReachThePage() throws Exception {
    MainActivity activity = start();
    Upload picked = choose(activity, "image/*");
    Intent chooser = started(activity);
    Uri uri = Uri.parse("content://media/1");
    // receiveResult sends the picked content URI to onActivityResult, and the callback gets it as
    // a one-element array.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    assertArrayEquals(new Uri[]{ uri }, picked.value);

    Upload photo = choose(activity, "image/*", "capture=camera");
    Intent camera = started(activity);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The camera gets a content URI as its output, not a file URI.
    assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
    // cameraImagePath names the file the camera was to write; creating it by hand plays the
    // capture, and RESULT_OK with null data then yields that file's URI.
    File file = new File(activity.fileChooser.cameraImagePath);
    assertTrue(file.createNewFile());
    activity.onActivityResult(4, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{ Uri.fromFile(file) }, photo.value);

    Upload cancelled = choose(activity, "audio/*");
    activity.onActivityResult(4, Activity.RESULT_CANCELED, null);
    // Cancel hands null to the callback, replacing the initial Uri.EMPTY.
    assertNull(cancelled.value);
  }

  @Test
  public void fileChooserFollowsAcceptTypeAndCapture() {
    MainActivity activity = start();
    // Each row holds accept type, capture hint, expected action, and the MIME type of the
    // EXTRA_INTENT target, null when the capture intent is started bare without a chooser.
    String[][] cases = {
      { "video/*", "capture=camcorder", MediaStore.ACTION_VIDEO_CAPTURE, null },
      { "audio/*", "capture=microphone", MediaStore.Audio.Media.RECORD_SOUND_ACTION, null },
      { "video/*", "", Intent.ACTION_CHOOSER, "video/*" },
      { "", "", Intent.ACTION_CHOOSER, "*/*" },
    };
    for (String[] c : cases) {
      choose(activity, c[0], c[1]);
      Intent intent = started(activity);
      assertEquals(c[2], intent.getAction());
      Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(c[3], target == null ? null : target.getType());
    }
  }

  @Test
  public void withNoPickerTheFallbackThenTheToast() {
    MainActivity activity = start();
    // With checkActivities on, starting an intent that nothing resolves throws, so the test
    // decides which intents have a handler.
    shadowOf(activity.getApplication()).checkActivities(true);
    ResolveInfo chooserApp = new ResolveInfo();
    chooserApp.activityInfo = new ActivityInfo();
    chooserApp.activityInfo.packageName = "android";
    chooserApp.activityInfo.name = "Chooser";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooserApp);
    Upload upload = choose(activity, "image/*", "capture=camera");
    // With only the system chooser resolvable, a camera request opens a chooser; cancelling it
    // leaves the callback uncalled (still Uri.EMPTY) and fallbackLaunched false.
    assertEquals(Intent.ACTION_CHOOSER, started(activity).getAction());
    activity.onActivityResult(4, Activity.RESULT_CANCELED, null);
    assertEquals(Uri.EMPTY, upload.value[0]);
    assertFalse(activity.fileChooser.fallbackLaunched);

    // Once not even the chooser resolves, choosing ends in the uploads_disabled toast.
    shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_CHOOSER), "android");
    choose(activity, "image/*", "capture=camera");
    assertEquals(activity.getString(R.string.uploads_disabled), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void registeredTokenReachesThePage() {
    MainActivity activity = start();
    js(activity).registerNotifications("u1");
    // Before any token is stored, registerNotifications sends nothing to the page.
    assertNull(evaluated(activity));

    // onNewToken stores the token under deviceToken in default preferences; the bridge then passes
    // it to the page and also saves it under the user id plus "tok", here u1tok.
    Robolectric.buildService(MessagingService.class).create().get().onNewToken("tok");
    js(activity).registerNotifications("u1");
    assertEquals("register_android('tok');", evaluated(activity));
    assertEquals("tok", PreferenceManager.getDefaultSharedPreferences(activity).getString("u1tok", "no"));
  }

  @Test
  public void adWallShowsOrLoadsAnInterstitial() {
    MainActivity activity = start();
    // The logged order is load, open, close, load: an ad was loaded before the show, and another
    // one after the close.
    js(activity).showAdWall();
    assertEquals("[onAdLoaded, onAdOpened, onAdClosed, onAdLoaded]",
                 ShadowLog.getLogsForTag("Ads").stream().map(log -> log.msg).collect(Collectors.toList()).toString());
    assertTrue(activity.interstitialAd.isLoaded());

    // A fresh, unloaded ad goes in the field; showAdWall must then load it instead of showing it.
    activity.interstitialAd = new InterstitialAd(activity);
    js(activity).showAdWall();
    assertTrue(activity.interstitialAd.isLoaded());
  }

  @Test
  public void bannerMakesRoomBelowThePage() {
    MainActivity activity = start();
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) activity.webView.getLayoutParams();
    // Called twice to check that the margin is set, not added: it still equals one banner's
    // minimum height.
    js(activity).showBanner();
    js(activity).showBanner();
    assertTrue(shown(activity.bannerAd));
    assertTrue(lp.bottomMargin > 0);
    assertEquals(activity.bannerAd.getMinimumHeight(), lp.bottomMargin);
    js(activity).hideBanner();
    assertFalse(shown(activity.bannerAd));
    assertEquals(0, lp.bottomMargin);
  }

  @Test
  public void rewardedAdIsShownOnceLoaded() {
    MainActivity activity = start();
    // After one call the ad reads not loaded, and a second call logs, as the first TAG entry, that
    // it wasn't loaded.
    js(activity).showRewardAd();
    assertFalse(activity.rewardedAd.isLoaded());
    js(activity).showRewardAd();
    assertEquals("The rewarded ad wasn't loaded yet.", ShadowLog.getLogsForTag("TAG").get(0).msg);
  }

  static Intent buy(MainActivity activity) {
    // showPurchase must start PurchaseActivity for result with request code 600.
    js(activity).showPurchase();
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(600, started.requestCode);
    PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, started.intent).setup().get();
    // The billing client here calls back inside startConnection and launchBillingFlow, so by the
    // end of setup() the activity is already finishing with its result set.
    assertTrue(purchase.isFinishing());
    shadowOf(activity).receiveResult(started.intent, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
    return started.intent;
  }

  @Test
  public void purchaseIsValidatedByThePage() throws Exception {
    MainActivity activity = start();
    assertEquals(PurchaseActivity.class.getName(), buy(activity).getComponent().getClassName());
    // With no test purchase the flow ends canceled, and nothing reaches the page.
    assertNull(evaluated(activity));
    try {
      // The billing client completes a flow only when this sku equals the requested product id, so
      // this passes only if product_id is premium.
      BillingClient.setTestPurchase(new Purchase("{\"productId\":\"premium\",\"purchaseToken\":\"t1\"}", ""));
      buy(activity);
    } finally {
      // The test purchase is static, so it is cleared in finally to keep it out of later tests.
      BillingClient.setTestPurchase(null);
    }
    // The page gets the sku and the token as quoted arguments.
    assertEquals("play_validate_purchase('premium', 't1');", evaluated(activity));
  }

  @Test
  public void onlyMissingPermissionsAreRequested() {
    MainActivity activity = start();
    js(activity).requestCameraAccess();
    // With nothing granted yet, camera access is requested with code 100.
    assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
    js(activity).requestLocationAccess();
    js(activity).requestCameraAccess();
    ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
    // After camera and coarse location are granted, the camera call makes no new request, so the
    // last one is location's, code 102, and it lists only fine location, the permission still
    // missing.
    assertEquals(102, last.requestCode);
    assertArrayEquals(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, last.requestedPermissions);
  }
}
