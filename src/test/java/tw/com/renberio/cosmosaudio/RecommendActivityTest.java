/*
 * Follows the drawer's more-products entry to RecommendActivity and checks its promo list: two
 * rows, the second row's banner saved to external storage with the catalogue file's exact bytes
 * and then drawn in the row, and a click on that row opening its link for viewing.
 */
package tw.com.renberio.cosmosaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import tw.com.ralvotra.utility.FileUtility;

@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

    @Rule
    public final AppTestSupport.StoreRule mStore = new AppTestSupport.StoreRule();

    @Test
    public void moreProductsListsThePromosWithTheirBanners() throws Exception {
        MainActivity main = AppTestSupport.launch();
        // Drops what the launch started, so the next intent read is the drawer's.
        shadowOf(main).getNextStartedActivity();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_more_products, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RecommendActivity.class.getName(), intent.getComponent().getClassName());

        RecommendActivity activity = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
        // The banner downloads wait behind the promo list's while the list is drawn again.
        CountDownLatch busy = AppTestSupport.holdQueuedTasks();
        ListView list = (ListView) activity.findViewById(R.id.listview1);
        // The list fills asynchronously, so the test waits for both rows.
        AppTestSupport.idleUntil("the promo list", () -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, null, list);
        // Releasing the latch lets the held work run, and finishQueuedTasks then waits for all of
        // it, downloads included.
        busy.countDown();
        AppTestSupport.finishQueuedTasks();
        File banner = new File(FileUtility.getExternalStoragePath(activity), "promo_ocean.png");
        // The saved banner must match P001/banners/promo_ocean.png under the directory the
        // store.catalogue property names.
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("store.catalogue"), "P001/banners/promo_ocean.png").toPath()),
                Files.readAllBytes(banner.toPath()));
        AppTestSupport.idle();
        // A fresh row, built with no view to reuse, must now show the saved banner.
        ImageView image = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.image_banner);
        assertNotNull(image.getDrawable());

        // Clicks position 1, the row whose banner was checked.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:18765/P001/books/AB3001_50.xml", link.getDataString());
    }
}
