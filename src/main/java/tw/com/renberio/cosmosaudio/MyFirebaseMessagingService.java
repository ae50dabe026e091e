/*
 * Turns each incoming Firebase push that has a notification part into a notification on the
 * device, by handing its title and body to the shared MyNotificationManager.
 */
package tw.com.renberio.cosmosaudio;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives Firebase Cloud Messaging pushes and shows each one through MyNotificationManager.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages carry no notification part, so they are dropped here without anything
        // shown.
        if (null != notification) {
            MyNotificationManager.getSharedInstance(getApplicationContext())
                    .displayNotification(notification.getTitle(), notification.getBody());
        }
    }
}
