/*
 * Forwards the client-approved and client-declined broadcast actions to one static listener. A
 * broadcast that arrives while no listener is set is dropped, and other actions are ignored.
 */
package com.ixrera.eber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdminApprovedReceiver extends BroadcastReceiver {

  /**
   * A single shared slot, so whichever object assigned it last receives every callback.
   */
  public static AdminApprovedListener listener;

  @Override public void onReceive(Context context, Intent intent) {
    switch (intent.getAction()) {
      case "eber.client.CLIENT_APPROVED":
        if (listener != null) {
          listener.onClientApproved();
        }
        break;

      case "eber.client.CLIENT_DECLINE":
        if (listener != null) {
          listener.onClientDeclined();
        }
        break;
    }
  }

  public interface AdminApprovedListener {
    void onClientApproved();

    void onClientDeclined();
  }
}
