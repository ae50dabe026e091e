/*
 * Posts a notification on the channel that MainActivity registers, using one process-wide
 * instance. getSharedInstance creates the instance lazily under the class lock, keeps the Context
 * from the first call and ignores the contexts passed later.
 */
package tw.com.renberio.cosmosaudio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

public class MyNotificationManager {

    private Context mCtx;
    private static MyNotificationManager mInstance;

    private MyNotificationManager(Context context) {
        mCtx = context;
    }

    public static synchronized MyNotificationManager getSharedInstance(Context context) {
        if (null == mInstance) {
            mInstance = new MyNotificationManager(context);
        }

        return mInstance;
    }

    /**
     * Builds a notification that opens MainActivity when tapped.
     */
    public void displayNotification(String title, String body) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mCtx, MyFirebaseContants.MY_FIREBASE_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body);

        Intent intent = new Intent(mCtx, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent
                .getActivity(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        NotificationManager mNotificationMgr =
                (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null != mNotificationMgr) {
            // With the fixed id 1, each new notification replaces the previous one if it is still
            // showing.
            mNotificationMgr.notify(1, mBuilder.build());
        }
    }

}
