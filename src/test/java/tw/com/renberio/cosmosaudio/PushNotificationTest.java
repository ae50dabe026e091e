/*
 * Hands MyFirebaseMessagingService a push message directly, then checks the notification it posts:
 * its title, text, channel and the activity a tap opens.
 */
package tw.com.renberio.cosmosaudio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void aPushShowsANotificationThatOpensTheApp() {
        MainActivity main = AppTestSupport.launch();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle push = new Bundle();
        // With gcm.n.e set to 1, RemoteMessage treats the bundle as a notification message whose
        // title and body come from the gcm.n.title and gcm.n.body keys.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "New book");
        push.putString("gcm.n.body", "Ocean Tales is out now");
        service.onMessageReceived(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first notification recorded by the shadowed notification manager.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New book", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ocean Tales is out now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MyFirebaseContants.MY_FIREBASE_CHANNEL_ID, notification.getChannelId());
        // The channel must already exist under the expected name; MainActivityTest shows that
        // launching MainActivity creates it.
        assertEquals(MyFirebaseContants.MY_FIREBASE_CHANNEL_NAME, manager.getNotificationChannel(notification.getChannelId()).getName());
        // A tap opens MainActivity, read from the intent saved inside the notification's pending
        // intent.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
