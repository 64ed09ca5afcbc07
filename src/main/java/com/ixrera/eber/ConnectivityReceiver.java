/*
 * Turns network-change and location-provider broadcasts into callbacks on one static listener. The
 * state passed along is checked fresh through DialogUtils and is not read from the intent. With no
 * listener set, the broadcast is dropped, and other actions are ignored.
 */
package com.ixrera.eber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.ixrera.eber.utils.DialogUtils;

public class ConnectivityReceiver extends BroadcastReceiver {

  /**
   * One shared slot, so only the object assigned last is notified.
   */
  public static ConnectivityListener listener;

  @Override public void onReceive(Context context, Intent intent) {
    switch (intent.getAction()) {
      case ConnectivityManager.CONNECTIVITY_ACTION:
        if (listener != null) {
          listener.onConnectivityChanged(DialogUtils.isInternetConnected(context));
        }
        break;

      case LocationManager.PROVIDERS_CHANGED_ACTION:
        if (listener != null) {
          listener.onLocationProvidersChanged(DialogUtils.isGpsEnabled(context));
        }
        break;
    }
  }

  public interface ConnectivityListener {
    void onConnectivityChanged(boolean isInternetAvailable);

    void onLocationProvidersChanged(boolean isGpsEnabled);
  }
}
