package fc.datememe2;

import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;

// Keeps the push token that JsBridge.registerNotifications hands to the page.
public class MessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
      .putString("deviceToken", token)
      .commit();
  }
}
