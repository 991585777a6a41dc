// Stand-in for Firebase Cloud Messaging's service (a push service, not rebuilt here): an Android Service
// that the push service would hand each new token to through onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
