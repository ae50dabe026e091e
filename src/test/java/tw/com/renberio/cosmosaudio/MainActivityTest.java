/*
 * Robolectric tests of MainActivity's first start. They check the toolbar title, a shelf holding
 * only the built-in book with its size and cover, the cover file in external storage, the
 * notification channel, and a quick guide shown once.
 */
package tw.com.renberio.cosmosaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import tw.com.ralvotra.utility.FileUtility;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsTheShelfWithTheBuiltInBook() {
        MainActivity activity = AppTestSupport.launch();

        assertEquals("Audiobooks", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        GridView shelf = AppTestSupport.shelf(activity);
        assertEquals(1, shelf.getAdapter().getCount());
        assertEquals("AB1001", ((BookItem) shelf.getAdapter().getItem(0)).bookID);
        // The adapter builds a fresh cell, so its size label and cover can be read without laying
        // out the grid.
        View cell = shelf.getAdapter().getView(0, null, shelf);
        assertEquals("1 MB", ((TextView) cell.findViewById(R.id.textview_info)).getText().toString());
        assertNotNull(((ImageView) cell.findViewById(R.id.image_book_cover)).getDrawable());

        // The built-in cover is copied into external storage on first start.
        assertTrue(new File(FileUtility.getExternalStoragePath(activity), "AB1001.png").isFile());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(MyFirebaseContants.MY_FIREBASE_CHANNEL_ID));
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickQuideActivity.class.getName(), guide.getComponent().getClassName());

        // A second launch on the same data starts no guide and does not add the built-in book
        // again.
        MainActivity again = AppTestSupport.launch();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(1, AppTestSupport.shelf(again).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void largeScreensShowTheFullName() {
        MainActivity activity = AppTestSupport.launch();
        assertEquals("Audiobook Player", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
