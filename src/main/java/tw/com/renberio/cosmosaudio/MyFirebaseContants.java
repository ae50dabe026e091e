/*
 * Holds the notification channel id, name and description used by MainActivity and
 * MyNotificationManager.
 */
package tw.com.renberio.cosmosaudio;

public class MyFirebaseContants {
    public static final String MY_FIREBASE_CHANNEL_ID = "cosmos_channel_01";
    public static final String MY_FIREBASE_CHANNEL_NAME = "cosmos_push_notification";
    public static final String MY_FIREBASE_CHANNEL_DESCRIPTION = "cosmos push notification channel";
}
