/*
 * Hosts a web app in a full-screen WebView and connects it to native features: ads, in-app
 * purchase, file uploads, permissions and push registration. onCreate picks a start URL from
 * intent extras, intent data or saved state, sets up the WebView with ViewClient, ChromeClient and
 * JsBridge, and then calls loadPage. ViewClient keeps only URLs with baseUrl's scheme and host
 * inside the view, and it shows the error screen when a load fails. ChromeClient handles page
 * dialogs, permission prompts and file inputs; file inputs go through FileChooser, whose picker
 * result returns via onActivityResult with request code 4. Page scripts call JsBridge, which moves
 * each call to the UI thread; results such as push tokens and purchases go back into the page by
 * running script in the WebView.
 */
package fc.datememe2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;


public class MainActivity extends AppCompatActivity {
  /**
   * Origin that isAppUrl compares every URL against; both its scheme and its host count, and the
   * path is ignored.
   */
  public String baseUrl = "https://www.appsite.example";
  public WebView webView;
  public ProgressBar progressBar;
  public ImageView logo;
  public ImageView logoText;
  public InterstitialAd interstitialAd;
  public RewardedAd rewardedAd;
  public AdView bannerAd;
  public FrameLayout adContainer;
  /**
   * The chooser from the most recent file input. onActivityResult reads it to route request code 4
   * results back to the page.
   */
  public FileChooser fileChooser;
  /**
   * URL that loadPage loads, so a tap on Retry reloads the same address that onCreate chose.
   */
  public String targetUrl;
  public TextView errorText;
  public Button retryButton;
  /**
   * Guard for showBannerAd. It is set when the banner is shown and cleared by hideBannerAd, so
   * repeated show calls from the page do not reload the ad.
   */
  public Boolean bannerShown = false;
  /**
   * Set after the first setAdSize call, so the banner keeps the size it was given the first time
   * it was shown.
   */
  public Boolean bannerSized = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getSupportActionBar().hide();
    // Runs before setContentView; it only asks for permissions and does not touch any view.
    requestAllPermissions();
    Intent intent = getIntent();
    // Precedence of the start URL, from lowest to highest: this default page, then an "action"
    // path from the extras, then the intent's data URI, then saved state further down.
    targetUrl = baseUrl + "/start?utm_source=androidapp&utm_campaign=android";
    Bundle extras = intent.getExtras();
    if (extras != null) {
      String action = extras.getString("action");
      if (action != null) {
        targetUrl = baseUrl + action;
      }
    }
    Uri url = intent.getData();
    if (url != null) {
      targetUrl = url.toString();
    }
    // Rejects a data URI or action path that leads to a different scheme or host. For example, a
    // data URI for another site falls back to the default start page.
    if (!isAppUrl(targetUrl)) {
      targetUrl = baseUrl + "/start?utm_source=androidapp&utm_campaign=android";
    }

    supportInvalidateOptionsMenu();
    setContentView(R.layout.activity_main);
    webView = findViewById(R.id.webView);
    progressBar = findViewById(R.id.activity_indicator);
    logo = findViewById(R.id.logo);
    logoText = findViewById(R.id.logo_text);

    rewardedAd = createRewardedAd();
    // The interstitial starts loading near the end of onCreate. After each close, its listener
    // loads a fresh ad so that the next showAdWall call usually finds one ready.
    interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_ad_unit_id));
    interstitialAd.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        Log.i("Ads", "onAdLoaded");
      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
        Log.i("Ads", "onAdFailedToLoad");
      }

      @Override
      public void onAdOpened() {
        Log.i("Ads", "onAdOpened");
      }

      @Override
      public void onAdLeftApplication() {
        Log.i("Ads", "onAdLeftApplication");
      }

      @Override
      public void onAdClosed() {
        Log.i("Ads", "onAdClosed");
        // Reloads right after the ad closes, because a shown interstitial cannot be shown again.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
      }
    });

    errorText = findViewById(R.id.error_text);
    retryButton = findViewById(R.id.retry_button);
    // Retry only calls loadPage again with the same targetUrl; the error views are reset there.
    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadPage();
      }
    });

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setDomStorageEnabled(true);
    // LOAD_NO_CACHE, together with clearCache(true) below, means each page is fetched from the
    // network, which is why connection failures lead straight to the error screen.
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setGeolocationEnabled(true);
    webSettings.setAppCacheEnabled(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setSupportMultipleWindows(true);
    webSettings.setSupportZoom(false);
    webSettings.setBuiltInZoomControls(false);
    webSettings.setDisplayZoomControls(false);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    // Fixed mobile user agent with " WebView" appended, so the server receives the same string on
    // every device.
    webSettings.setUserAgentString(
      "Mozilla/5.0 (Linux; Android 8.0.0;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.108 Mobile Safari/537.36" +
      " WebView");
    // These setters are called by reflection, so a setter the running platform lacks only prints a
    // stack trace and does not stop startup.
    invokeWithBoolean(webSettings, "setPluginsEnabled", new Object[]{ true });
    invokeWithBoolean(webSettings, "setPluginsEnabled", new Object[]{ true });
    invokeWithBoolean(webSettings, "setAllowUniversalAccessFromFileURLs", new Object[]{ false });
    invokeWithBoolean(webSettings, "setAllowFileAccessFromFileURLs", new Object[]{ false });
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.clearHistory();
    webView.clearFormData();
    webView.clearCache(true);

    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.setWebChromeClient(new ChromeClient());
    webView.setWebViewClient(new ViewClient());
    // Page scripts reach the bridge as window.Android, for example Android.domReady(). Only
    // methods annotated with @JavascriptInterface are exposed.
    webView.addJavascriptInterface(new JsBridge(this), "Android");

    adContainer = findViewById(R.id.adViewContainer);
    bannerAd = new AdView(this);
    bannerAd.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
    adContainer.addView(bannerAd);
    // Starts with the banner hidden and the WebView's bottom margin at 0. This must run after
    // webView is found, because hideBannerAd changes its layout params.
    hideBannerAd();

    AdRequest adRequest = new AdRequest.Builder().build();
    interstitialAd.loadAd(adRequest);

    // Asks for both location permissions again in a single request with code 0, in addition to the
    // separate requests made by requestAllPermissions.
    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 0);

    // Saved state overrides the intent: a saved "url" (written by onSaveInstanceState) restores
    // the page that was open, and a saved "action" path takes precedence over it.
    if (savedInstanceState != null) {
      String stateData = savedInstanceState.getString("url");
      if (stateData != null) {
        targetUrl = stateData;
      }
      stateData = savedInstanceState.getString("action");
      if (stateData != null) {
        targetUrl = baseUrl + stateData;
      }

    }
    loadPage();
  }

  // Calls a one-boolean setter by name, if the object has it.
  public static final Object invokeWithBoolean(Object object, String name, Object[] values) {
    try {
      Method method = object.getClass().getMethod(name, boolean.class);
      method.invoke(object, values);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  // True if the URL has the same scheme and host as baseUrl.
  private boolean isAppUrl(String url) {
    if (url == null) {
      return false;
    }
    Uri base = Uri.parse(baseUrl);
    Uri parsed = Uri.parse(url);
    return parsed.getScheme() != null && parsed.getHost() != null &&
           parsed.getScheme().equalsIgnoreCase(base.getScheme()) &&
           parsed.getHost().equalsIgnoreCase(base.getHost());
  }

  public class ViewClient extends WebViewClient {

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public boolean shouldOverrideUrlLoading (WebView view, String url){
      if (isAppUrl(url)) {
        view.loadUrl(url);
      } else {
        // Pages of other sites open outside the app.
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignore) {
        }
      }
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      Log.d("MainActivity", url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      Log.d("MainActivity", "onReceivedError: " + description);
      showError(description);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      showError("SSL Certificate Error");
      handler.cancel();
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse response){
    }
  }

  public class FileChooser {
    public ValueCallback<Uri> uploadCallback;
    public String cameraImagePath;
    public boolean fallbackLaunched;
    public MainActivity.ChooserHost host;

    // Delivers the picker's result to the pending upload callback
    public void handleResult(int resultCode, Intent intent) {
      // After the fallback chooser is cancelled, this clears the flag and returns without calling
      // uploadCallback.
      if (resultCode == RESULT_CANCELED &&
          fallbackLaunched) {

        fallbackLaunched = false;
        return;
      }
      // A content pick returns its Uri in the intent's data. For example, a cancel without the
      // fallback gives null, and the page sees no file selected.
      Uri result = intent != null &&
                   resultCode == RESULT_OK
                 ? intent.getData()
                 : null;
      // When the result is OK but no intent came back, the code treats it as a camera capture that
      // wrote its photo to cameraImagePath, which createImageIntent set.
      if (result == null &&
          intent == null &&
          resultCode == RESULT_OK) {

        File cameraFile = new File(cameraImagePath);
        if (cameraFile.exists()) {
          result = Uri.fromFile(cameraFile);

          // Broadcast to the media scanner that we have a new photo
          // so it will be added into the gallery for the user.
          sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
        }
      }
      uploadCallback.onReceiveValue(result);
      fallbackLaunched = false;
    }

    /**
     * Uses request code 4, which onActivityResult matches. If no activity can handle the given
     * intent, it retries once with the full chooser and sets fallbackLaunched. If that fails too,
     * it shows a toast that uploads are disabled.
     */
    public final void launch(Intent intent) {
      try {
        startActivityForResult(intent, 4);
      } catch (ActivityNotFoundException e) {
        try {
          fallbackLaunched = true;
          intent = createFileChooserIntent();
          startActivityForResult(intent, 4);
        } catch (ActivityNotFoundException fallbackEx) {
          Context context = MainActivity.this;
          String message = context.getString(R.string.uploads_disabled);
          Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
      }
    }

    public final Intent createAudioIntent() {
      return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    public final Intent createContentIntent(String type) {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(type);
      return intent;
    }

    /**
     * The given intents become extra options in the chooser through EXTRA_INITIAL_INTENTS. Callers
     * must add EXTRA_INTENT as the chooser's main target, as createFileChooserIntent and
     * onShowFileChooser do.
     */
    public final Intent createChooser(Intent... intents) {
      Intent intent = new Intent(Intent.ACTION_CHOOSER);
      intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
      String title = getResources().getString(R.string.choose_upload);
      intent.putExtra(Intent.EXTRA_TITLE, title);
      return intent;
    }

    public final Intent createFileChooserIntent() {
      Intent intent = createChooser(createImageIntent(), createVideoIntent(), createAudioIntent());
      // The generic content picker is the chooser's target intent.
      intent.putExtra(Intent.EXTRA_INTENT, createContentIntent("*/*"));
      return intent;
    }

    /**
     * Side effect: each call sets cameraImagePath to a new file named by the current time in
     * milliseconds, under DCIM/browser-photos in public storage. handleResult later reads the path
     * of the last call.
     */
    public final Intent createImageIntent() {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
      dir = new File(dir.getAbsolutePath() + File.separator + "browser-photos");
      // Create directory if it doesn't exist
      dir.mkdirs();
      cameraImagePath = dir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
      File file = new File(cameraImagePath);
      // The camera app receives a content Uri from the FileProvider with authority
      // "<package>.fileprovider", and that authority must match a provider declared for the app.
      // handleResult, by contrast, passes on a file Uri.
      Uri imageUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", file);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
      return intent;
    }

    public final Intent createVideoIntent() {
      return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    public FileChooser(ChooserHost host) {
      this.host = host;
    }
  }

  public class ChooserHost {
  }

  public class ChromeClient extends WebChromeClient {

    public final String extractOrigin(String url) {
      try {
        URL aUrl = new URL(url);
        String host = aUrl.getHost();
        if (host != null &&
            !host.isEmpty()) {

          String protocol = aUrl.getProtocol();
          return protocol + "://" + host;
        }
        // Local files: use the file path instead.
        if (url.startsWith("file:")) {
          String path = aUrl.getFile();
          if (path != null &&
              !path.isEmpty()) {

            return path;
          }
        }
      } catch (Exception ignore) {
      }
      return url;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      callback.invoke(origin, isAppUrl(origin), false);
    }
    @Override
    public boolean onJsAlert(WebView view, String url,
                             String message, final JsResult result) {

      // Returning true means the app shows the dialog itself. Because the dialog cannot be
      // cancelled, the only way out is OK, which always confirms the JsResult that the page's
      // alert() is waiting on.
      final String title = extractOrigin(url);
      AlertDialog dialog =
        new AlertDialog.Builder(MainActivity.this)
          .setTitle(title)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                result.confirm();
              }
            })
          .setCancelable(false)

          .create();
      dialog.show();
      return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url,
                               String message,
                               final JsResult result) {

      // Same pattern as onJsAlert with two buttons: OK makes the page's confirm() return true,
      // Cancel makes it return false. The dialog cannot be dismissed any other way.
      final String title = extractOrigin(url);
      AlertDialog dialog =
        new AlertDialog.Builder(MainActivity.this)
          .setTitle(title)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                result.confirm();
              }
            })
          .setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                result.cancel();
              }
            })
          .setCancelable(false)

          .create();
      dialog.show();
      return true;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request){
      Log.e("Test", "Request permission");
      // For an app origin, every resource the page asked for (for example, camera or microphone)
      // is granted at once. Any other origin is denied.
      if (isAppUrl(request.getOrigin().toString())) {
        request.grant(request.getResources());
      } else {
        request.deny();
      }
    }
    @Override
    public void onPermissionRequestCanceled(PermissionRequest request){
      Log.e("Test", "Request permission Cancelled");
    }
    @Override
    public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams params) {

      String selectedContentTypes = "";
      String captureStr = "filesystem";
      for (int i = 0; i < params.getAcceptTypes().length; ++i) {
        String acceptType = params.getAcceptTypes()[i];
        if (acceptType == null ||
            acceptType.length() == 0) {

          continue;
        }
        selectedContentTypes += acceptType + ";";
      }
      if (selectedContentTypes.length() == 0) {
        selectedContentTypes = "*/*";
      }
      String[] acceptTypes = selectedContentTypes.split(";");
      // Looks for an entry of the form "capture=value" and keeps the last one found. Without such
      // an entry, captureStr stays "filesystem", so no branch below opens capture on its own.
      for (String type : acceptTypes) {
        String[] elements = type.split("=");
        if (elements.length == 2 &&
            "capture".equals(elements[0])) {

          captureStr = elements[1];
        }
      }
      // Adapts the single-Uri FileChooser callback to the WebView's Uri[] form. null stays null,
      // which tells the page the selection was cancelled.
      ValueCallback<Uri> filePathCallbackShim = new ValueCallback<Uri>() {
        @Override
        public void onReceiveValue(Uri obj) {
          Uri[] results = null;
          if (obj != null) {
            results = new Uri[]{ obj };
          }
          filePathCallback.onReceiveValue(results);
        }
      };
      Intent intent;
      // A new chooser is created for each file input and stored in the field so that
      // onActivityResult can reach it.
      fileChooser = new FileChooser(new ChooserHost());
      if (fileChooser.uploadCallback != null) {
        // Skip while an upload is still pending.
        return true;
      }
      fileChooser.uploadCallback = filePathCallbackShim;
      fileChooser.cameraImagePath = null;
      if (acceptTypes[0].equals("image/*")) {

        // Determine whether the user has requested within
        // the HTML that the camera be used.
        if (captureStr.equals("camera")) {
          intent = fileChooser.createImageIntent();
          fileChooser.launch(intent);
          return true;
        }
        Intent chooserIntent = fileChooser.createChooser(new Intent[]{ fileChooser.createImageIntent() });
        String acceptMimeType = "image/*";
        chooserIntent.putExtra(Intent.EXTRA_INTENT, fileChooser.createContentIntent(acceptMimeType));
        fileChooser.launch(chooserIntent);
        return true;
      }
      // Video follows the same pattern as images: capture=camcorder opens recording directly,
      // otherwise a chooser offers recording plus a video picker.
      if (acceptTypes[0].equals("video/*")) {

        // Determine whether the user has requested within
        // the HTML that the camera be used.
        if (captureStr.equals("camcorder")) {
          intent = fileChooser.createVideoIntent();
          fileChooser.launch(intent);
          return true;
        }
        Intent chooserIntent = fileChooser.createChooser(new Intent[]{ fileChooser.createVideoIntent() });
        String acceptMimeType = "video/*";
        chooserIntent.putExtra(Intent.EXTRA_INTENT, fileChooser.createContentIntent(acceptMimeType));
        fileChooser.launch(chooserIntent);
        return true;
      }
      // Audio uses capture=microphone to open the recorder directly, otherwise a chooser offers
      // recording plus an audio picker.
      if (acceptTypes[0].equals("audio/*")) {

        // Determine whether the user has requested within
        // the HTML that the microphone be used.
        if (captureStr.equals("microphone")) {
          intent = fileChooser.createAudioIntent();
          fileChooser.launch(intent);
          return true;
        }
        Intent chooserIntent = fileChooser.createChooser(new Intent[]{ fileChooser.createAudioIntent() });
        String acceptMimeType = "audio/*";
        chooserIntent.putExtra(Intent.EXTRA_INTENT, fileChooser.createContentIntent(acceptMimeType));
        fileChooser.launch(chooserIntent);
        return true;
      }
      // This is the generic case: Just show the full chooser dialog.
      intent = fileChooser.createFileChooserIntent();
      fileChooser.launch(intent);
      return true;
    }
  }
  /**
   * Bridge methods run on a WebView background thread, so each one posts its work with
   * runOnUiThread before it touches views, ads or activities.
   */
  public class JsBridge {
    public Context context;
    public JsBridge(Context c) {
      context = c;
    }
    @JavascriptInterface
    public void domReady() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showPageContent();
        }
      });
    }

    @JavascriptInterface
    public void registerNotifications(final String userId) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          String deviceToken = prefs.getString("deviceToken", null);
          String deviceUserId = userId + deviceToken;
          String registeredResult = prefs.getString(deviceUserId, "no");
          if (deviceToken != null) {
            String code = "register_android('" + deviceToken + "');";
            // evaluateJavascript exists from KitKat onward; older versions run the same code
            // through a javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              webView.evaluateJavascript(code, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
              });
            } else {
              webView.loadUrl("javascript:" + code);
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString(deviceUserId, deviceToken);
            editor.commit();
          }
        }
      });
    }
    @JavascriptInterface
    public void showAdWall() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showInterstitialAd();
        }
      });
    }
    @JavascriptInterface
    public void showBanner() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showBannerAd();
        }
      });
    }
    @JavascriptInterface
    public void hideBanner() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          hideBannerAd();
        }
      });
    }
    @JavascriptInterface
    public void showPurchase() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showPurchaseScreen();
        }
      });
    }
    @JavascriptInterface
    public void showRewardAd() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showRewardedAd();
        }
      });
    }
    @JavascriptInterface
    public void requestCameraAccess() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          requestCameraPermission();
        }
      });
    }
    @JavascriptInterface
    public void requestLocationAccess() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          requestLocationPermissions();
        }
      });
    }
  }

  /**
   * Request code 600 brings the purchase result back to onActivityResult, which reads the "sku"
   * and "purchaseToken" extras.
   */
  public void showPurchaseScreen() {
    Intent intent = new Intent(this, PurchaseActivity.class);
    startActivityForResult(intent, 600);
  }
  /**
   * Swaps the splash views for the page. errorText and retryButton are not touched here, because
   * loadPage has already hidden them.
   */
  public void showPageContent() {
    webView.setVisibility(View.VISIBLE);
    logo.setVisibility(View.INVISIBLE);
    logoText.setVisibility(View.INVISIBLE);
    progressBar.setVisibility(View.INVISIBLE);
  }
  /**
   * Hides the page and shows the logos, a fixed message with the failure text appended, and Retry,
   * which calls loadPage.
   */
  public void showError(String msg) {
    webView.setVisibility(View.INVISIBLE);
    errorText.setText("Unable to connect to appsite.example.  Check your internet connection and tap Retry." + " - " + msg);
    errorText.setVisibility(View.VISIBLE);
    retryButton.setVisibility(View.VISIBLE);
    logo.setVisibility(View.VISIBLE);
    logoText.setVisibility(View.VISIBLE);
  }
  /**
   * Passes the purchase back to the page by calling play_validate_purchase with the SKU and token
   * inserted into the script text. Posting the call to the UI thread keeps every WebView call on
   * that thread.
   */
  public void validatePurchase(String sku, String purchaseToken) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String script = "play_validate_purchase('" + sku + "', '" + purchaseToken + "');";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
          });
        } else {
          webView.loadUrl("javascript:" + script);
        }
      }
    });
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent){
    // The two checks are independent. A file-picker result goes to the current FileChooser, and a
    // successful purchase starts validation in the page.
    if (requestCode == 4 &&
        fileChooser != null) {

      fileChooser.handleResult(resultCode, intent);
    }
    if (requestCode == 600 &&
        resultCode == RESULT_OK) {

      Log.v("MainActivity", "purchase activity completed ok");
      String purchaseToken = intent.getStringExtra("purchaseToken");
      validatePurchase(intent.getStringExtra("sku"), purchaseToken);
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }
  @Override
  public void onBackPressed() {
    // Steps back through the WebView's history first; the activity closes only when there is no
    // history left.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Bundle extras = intent.getExtras();
    setIntent(intent);
    if (extras != null) {
      String action = extras.getString("action");
      if (action != null) {
        Log.d("MainActivity", action);
        if (isAppUrl(baseUrl + action)) {
          webView.loadUrl(baseUrl + action);
        }
        return;
      }
    }
    Uri url = intent.getData();
    if (url != null && isAppUrl(url.toString())) {
      webView.loadUrl(url.toString());
    }
  }
  @Override
  public void onPause() {
    super.onPause();
  }
  @Override
  public void onResume() {
    super.onResume();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the page that is currently open, so that onCreate can restore it after the activity is
    // recreated.
    outState.putString("url", webView.getUrl());
  }

  /**
   * Each missing permission gets its own request: code 100 for camera, 101 for coarse location and
   * 102 for fine location. Permissions already granted are skipped.
   */
  public void requestAllPermissions() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 100);
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, 101);
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 102);
    }
  }

  public void requestCameraPermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 100);
    }
  }

  public void requestLocationPermissions() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, 101);
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 102);
    }
  }

  /**
   * Builds the rewarded ad and starts loading it at once. The load callbacks take no action, so
   * whether it is ready is checked only later, through isLoaded() in showRewardedAd.
   */
  public RewardedAd createRewardedAd() {

    RewardedAd rewardedAd = new RewardedAd(this,
    "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
      @Override
      public void onRewardedAdLoaded() {
        // Ad successfully loaded.
      }
      @Override
      public void onRewardedAdFailedToLoad(int errorCode) {
        // Ad failed to load.
      }
    };
    AdRequest adRequest = new AdRequest.Builder().build();
    rewardedAd.loadAd(adRequest, adLoadCallback);
    return rewardedAd;
  }

  /**
   * If no ad is ready yet, this starts a load and shows nothing, so a later showAdWall call can
   * find one ready.
   */
  public void showInterstitialAd() {
    if (interstitialAd.isLoaded()) {
      interstitialAd.show();
    } else {
      AdRequest adRequest = new AdRequest.Builder().build();
      interstitialAd.loadAd(adRequest);
    }
  }

  /**
   * If the ad has not loaded yet, this only logs. The reward callbacks are empty, so an earned
   * reward is not passed on to the page.
   */
  public void showRewardedAd() {
    if (rewardedAd.isLoaded()) {
      RewardedAdCallback adCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdClosed() {
          // Ad closed.
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem reward) {
          // User earned reward.
        }

        @Override
        public void onRewardedAdFailedToShow(int errorCode) {
          // Ad failed to display.
        }
      };
      rewardedAd.show(this, adCallback);
    } else {
      Log.d("TAG", "The rewarded ad wasn't loaded yet.");
    }
  }

  public void showBannerAd() {
    Log.v("MainActivity","showBannerAd");
    if (bannerShown) {
      return;
    }
    bannerShown = true;
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
    bannerAd.setVisibility(View.VISIBLE);
    AdRequest adRequest = new AdRequest.Builder().build();
    // The adaptive banner width is given in dp, computed as screen pixels divided by density. For
    // example, 1080 px at density 2.625 gives 411 dp.
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);
    float density  = outMetrics.density;
    float adWidthPixels = outMetrics.widthPixels;
    int adWidth = (int) (adWidthPixels / density);
    AdSize adsize = AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth);
    if (!bannerSized) {
      bannerSized = true;
      bannerAd.setAdSize(adsize);
    }
    bannerAd.loadAd(adRequest);
    Log.v("MainActivity","height: " + adsize.getHeight());
    Log.v("MainActivity","heightInPixels: " + adsize.getHeightInPixels(this));
    // Raises the WebView's bottom margin by the banner's height in pixels, so the banner sits
    // below the page instead of covering it.
    lp.bottomMargin = adsize.getHeightInPixels(this);
    webView.setLayoutParams(lp);
  }

  /**
   * Hides the banner and gives the page its full height back. Clearing bannerShown lets the next
   * showBannerAd load a new ad.
   */
  public void hideBannerAd() {
    bannerAd.setVisibility(View.INVISIBLE);
    bannerShown = false;
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
    lp.bottomMargin = 0;
    webView.setLayoutParams(lp);
  }

  /**
   * Resets the error screen and shows the spinner before loading. The WebView stays hidden until
   * the page calls domReady; a failed load calls showError through ViewClient.
   */
  public final void loadPage() {
    errorText.setVisibility(View.INVISIBLE);
    retryButton.setVisibility(View.INVISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    webView.loadUrl(targetUrl);
  }
}
