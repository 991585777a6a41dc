/*
 * Prints, for a manual look, which URL MainActivity loads and which of its views show after a
 * Robolectric launch. With no url property it starts from a main-action intent, and otherwise from
 * a view intent for that address.
 */
package fc.datememe2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: MainActivity under Robolectric, from a launch intent that carries -Durl=... when given.
// mvn -q test -Dtest=Launcher [-Durl=https://www.appsite.example/some/page]
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() {
    // The empty default covers both an absent and a blank property, and either one leads to the
    // main-action launch.
    String url = System.getProperty("url", "");
    Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    System.out.println("loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
    show("logo", activity.logo);
    show("logo text", activity.logoText);
    show("progress", activity.progressBar);
    show("page", activity.webView);
    show("error", activity.errorText);
    show("retry", activity.retryButton);
    show("banner", activity.bannerAd);
  }

  /**
   * Only VISIBLE prints shown; INVISIBLE and GONE both print hidden.
   */
  static void show(String name, View view) {
    System.out.println(name + ": " + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
  }
}
