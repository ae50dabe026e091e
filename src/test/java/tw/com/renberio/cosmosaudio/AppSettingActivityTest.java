/*
 * Robolectric tests for the storage setting, driven as a user would. The settings screen is opened
 * from the main screen's drawer, the storage row is tapped and its dialogs are answered. The tests
 * then check the stored storage index and path, each book's readiness, and the result code. One
 * test uses the device volume only. The other adds an SD card through a context shadow and hands
 * the result back to MainActivity, whose bookshelf is rebuilt.
 */
package tw.com.renberio.cosmosaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {

    /**
     * Picks the settings item in the navigation drawer. Robolectric only records the start, so the
     * settings activity is then built by hand from the recorded intent.
     */
    private static AppSettingActivity openSettings(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(AppSettingActivity.class, request.intent).setup().get();
    }

    private static void tapStorageRow(AppSettingActivity settings) {
        ListView list = (ListView) settings.findViewById(R.id.listview1);
        // Clicks a freshly bound view of row 0, the storage row. The idle lets the dialog it opens
        // appear.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppTestSupport.idle();
    }

    @Test
    public void withoutAnSdCardTheStorageCannotChangeButCanComeBack() {
        AppSettingActivity settings = openSettings(AppTestSupport.launch());
        tapStorageRow(settings);
        // With only the device volume, the row just explains that storage cannot change, and the
        // index stays 0.
        assertEquals(settings.getString(R.string.setting_cannot_chage_storage), AppTestSupport.latestDialogMessage());
        assertEquals(0, StorageHelper.getAppStorageIndex(settings));

        // The SD card chosen before is gone: books fall back to the device, which the row offers to keep.
        StorageHelper.setAppStorageIndex(settings, 1);
        // Index 1 with no second volume resolves to the device path, getExternalFilesDir plus
        // "/content".
        assertEquals(settings.getExternalFilesDir(null) + "/content", StorageHelper.getAppStoragePath(settings));
        tapStorageRow(settings);
        assertEquals(settings.getString(R.string.setting_restore_storage_to_internal), AppTestSupport.latestDialogMessage());
        // Confirming the offer resets the index to 0.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, StorageHelper.getAppStorageIndex(settings));
        settings.findViewById(R.id.bt_back).performClick();
        // Even this move back to the device counts as a change, so the back button reports
        // APP_STORAGE_CHAGED.
        assertEquals(AppSettingActivity.APP_STORAGE_CHAGED, shadowOf(settings).getResultCode());
    }

    /** The device's SD card: a second external volume, which Robolectric's context does not list. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowContextWithSdCard extends ShadowContextImpl {
        /**
         * Static because Robolectric builds the shadow itself; the test sets it before the
         * settings screen reads the volumes.
         */
        static File sSdCard;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Keeps Robolectric's own first directory as the device volume at index 0 and appends
            // the SD card, which storage index 1 then refers to.
            return new File[] {super.getExternalFilesDirs(type)[0], sSdCard};
        }
    }

    @Test
    @Config(shadows = ShadowContextWithSdCard.class)
    public void movingToTheSdCardRechecksEachBookAndRebuildsTheShelf() throws Exception {
        File sdCard = ShadowEnvironment.addExternalDir("sdcard1");
        // The SD card is marked mounted and handed to the shadow before the app is launched.
        ShadowEnvironment.setExternalStorageState(sdCard, Environment.MEDIA_MOUNTED);
        ShadowContextWithSdCard.sSdCard = sdCard;
        // The flags are the reverse of where the files end up: AB2001 is put only on the device
        // and AB3001_50 only on the SD card. After the move, readiness should therefore flip.
        AppTestSupport.addBook("AB2001", "Night Sky Stories", true);
        AppTestSupport.addBook("AB3001_50", "Ocean Tales (trial)", false);
        MainActivity main = AppTestSupport.launch();
        File deviceBook = new File(StorageHelper.getAppStoragePath(main), "AB2001");
        assertTrue(deviceBook.mkdirs() && new File(deviceBook, "AB2001.xml").createNewFile());
        File sdBook = new File(main.getExternalFilesDirs(null)[1], "AB3001_50");
        assertTrue(sdBook.mkdirs() && new File(sdBook, "AB3001_50.xml").createNewFile());
        // Kept so the end of the test can show that the shelf fragment was replaced, not only
        // refreshed.
        Fragment shelfBefore = main.getSupportFragmentManager().findFragmentByTag("Bookshelf");

        AppSettingActivity settings = openSettings(main);
        tapStorageRow(settings);
        // The first dialog is a warning. Confirming it opens a choice list, where item 1 (the SD
        // card) is picked and then confirmed.
        assertEquals(settings.getString(R.string.setting_storage_change_warning), AppTestSupport.latestDialogMessage());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.latestDialog().getListView().performItemClick(null, 1, 1);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, StorageHelper.getAppStorageIndex(settings));
        // Readiness is worked out again from where the files now are, whatever the flag was
        // before.
        assertFalse(BookCaseDAO.getSharedInstance().getBookItem("AB2001").isContentReady);
        assertTrue(BookCaseDAO.getSharedInstance().getBookItem("AB3001_50").isContentReady);
        ListView list = (ListView) settings.findViewById(R.id.listview1);
        assertEquals("SD card", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textview_storage_path)).getText().toString());
        // Opened again and confirmed without a new pick: the SD card stays, and so does the change.
        tapStorageRow(settings);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, StorageHelper.getAppStorageIndex(settings));

        settings.findViewById(R.id.bt_back).performClick();
        assertEquals(AppSettingActivity.APP_STORAGE_CHAGED, shadowOf(settings).getResultCode());
        // Robolectric does not route results between activities, so the settings result is passed
        // to MainActivity by hand.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(settings).getResultCode(), null);
        AppTestSupport.idle();
        assertNotSame(shelfBefore, main.getSupportFragmentManager().findFragmentByTag("Bookshelf"));
        // The action button ends up hidden only for the book whose files sit on the SD card, and
        // shown for AB2001, which was left on the device.
        assertEquals(View.GONE, AppTestSupport.cell(main, "AB3001_50").findViewById(R.id.btn_action).getVisibility());
        assertEquals(View.VISIBLE, AppTestSupport.cell(main, "AB2001").findViewById(R.id.btn_action).getVisibility());
    }
}
