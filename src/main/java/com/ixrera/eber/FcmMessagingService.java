/*
 * Receives Firebase push messages whose data carries a "message" code. A known code becomes a
 * notification with localized text, usually together with a broadcast, and any other value is
 * shown as raw notification text. onMessageReceived obtains the LocalBroadcastManager before
 * dispatching, so sendLocalBroadcast can use it. Most codes go out as local broadcasts, approval
 * (215) and decline (216) go out as system broadcasts, and 220 instead clears the session and
 * restarts at MainActivity. Every notification opens MainDrawerActivity and uses one fixed id.
 */
package com.ixrera.eber;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixrera.R;
import com.ixrera.eber.utils.AppPreferences;
import com.ixrera.eber.utils.Logger;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {

    private LocalBroadcastManager localBroadcastManager;

    private void showNotification(String message) {
        Intent intent = new Intent(this, MainDrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainDrawerActivity forward instead
        // of stacking a new one. FLAG_UPDATE_CURRENT with request code 0 reuses a single
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(getResources().getString(R.string.app_name)))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(AppPreferences.getInstance(this).isPushNotificationSoundOn()) {
            // sound and lights
            notificationBuilder.setDefaults(5);
        }

        // Because the id is fixed, each new notification replaces the previous one instead of
        // adding another.
        notificationManager.notify(2016, notificationBuilder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop on, the dedicated small status icon is used; earlier versions use the
        // launcher icon.
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.ic_stat_eber : R.mipmap.ic_launcher;
    }

    private void handlePushMessage(String message) {
        // Code 240 only broadcasts and shows no notification. Unknown codes fall to the default
        // branch, which shows the raw text.
        switch (message) {
            case "203": {
                showNotification(getPushMessageText(message));
                sendLocalBroadcast("eber.client.ACCEPTED");
                break;
            }
            case "200": {
                showNotification(getPushMessageText(message));
                sendLocalBroadcast("eber.client.PROVIDER_STARTED");
                break;
            }
            case "204": {
                showNotification(getPushMessageText(message));
                sendLocalBroadcast("eber.client.PROVIDER_ARRIVED");
                break;
            }
            case "206": {
                showNotification(getPushMessageText(message));
                sendLocalBroadcast("eber.client.TRIP_START");
                break;
            }
            case "209": {
                showNotification(getPushMessageText(message));
                sendLocalBroadcast("eber.client.TRIP_END");
                break;
            }
            case "213": {
                sendLocalBroadcast("eber.client.NO_PROVIDER_FOUND");
                showNotification(getPushMessageText(message));
                break;
            }
            case "214": {
                showNotification(getPushMessageText(message));
                sendLocalBroadcast("eber.client.TRIP_CANCEL_BY_PROVIDER");
                break;
            }
            case "220": {
                showNotification(getPushMessageText(message));
                navigateToMainActivity();
                break;
            }
            case "215": {
                showNotification(getPushMessageText(message));
                // Sent through Context.sendBroadcast rather than the local manager, so it reaches
                // receivers registered with the system.
                sendBroadcastAction("eber.client.CLIENT_APPROVED");
                break;
            }
            case "216": {
                showNotification(getPushMessageText(message));
                sendBroadcastAction("eber.client.CLIENT_DECLINE");
                break;
            }
            case "240": {
                sendLocalBroadcast("eber.client.WAITING_FOR_TIP");
                break;
            }
            default: {
                showNotification(message);
            }
        }
    }

    /**
     * Finds a string resource by name from the code; for example, "209" looks up push_message_209
     * in this package.
     */
    private String getPushMessageText(String pushMessageText) {
        String pushMessageKey = "push_message_" + pushMessageText;
        return getResources().getString(getResources().getIdentifier(pushMessageKey, "string", getPackageName()));
    }

    private void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        this.sendBroadcast(intent);
    }

    private void sendLocalBroadcast(String action) {
        Intent intent = new Intent(action);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Must be set before handlePushMessage runs, because sendLocalBroadcast uses this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        if (remoteMessage != null) {

            Logger.log("FcmMessagingService", "From:" + remoteMessage.getFrom());
            Logger.log("FcmMessagingService", "Data:" + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();

            String message = data.get("message");

            // A message whose data lacks a non-empty "message" entry is logged but otherwise
            // ignored.
            if (message != null && !message.isEmpty()) {
                handlePushMessage(message);
                Logger.log("message", message);
            }
        }
    }

    /**
     * Clears the stored session token, then starts MainActivity in a fresh task, which empties the
     * back stack.
     */
    public void navigateToMainActivity() {
        AppPreferences.getInstance(this).putSessionToken(null);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
