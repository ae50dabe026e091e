/*
 * Robolectric tests of the screens reached from MainActivity's navigation drawer, and of the quick
 * guide. tapDrawer fires a drawer item and captures the intent it starts. Each test then builds
 * that activity from the intent, checks what it shows, and checks that its close control finishes
 * it. The rate test instead registers fake viewer apps, so intent resolution decides between a
 * market link and a web page.
 */
package tw.com.renberio.cosmosaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /** Taps a drawer entry and returns the screen it starts. */
    private static Intent tapDrawer(MainActivity main, int itemId) {
        // Clears earlier intents, including the quick guide from launch, so the returned intent is
        // this tap's.
        shadowOf(main).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Assumes a BitmapDrawable; any other drawable makes the cast throw.
     */
    private static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void aboutShowsTheVersionAndBackCloses() {
        Intent intent = tapDrawer(AppTestSupport.launch(), R.id.nav_aboutapp);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version 1.0.7", ((TextView) about.findViewById(R.id.textview_version)).getText().toString());
        about.findViewById(R.id.btn_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void userGuidePagesThroughTheHelpImages() {
        Intent intent = tapDrawer(AppTestSupport.launch(), R.id.nav_user_guide);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.viewpager);
        // The pager has three pages; each is shown without animation, and the looper is idled
        // before its fragment is looked up.
        assertEquals(3, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page, false);
            AppTestSupport.idle();
            // Several page fragments can be resumed at once, so the shown page is picked out by
            // its user-visible hint.
            Fragment fragment = help.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f.isResumed() && f.getUserVisibleHint()).findFirst().get();
            Bitmap bitmap = bitmapOf((ImageView) fragment.getView().findViewById(R.id.image_help_page));
            assertEquals(360, bitmap.getWidth());
        }
        help.findViewById(R.id.btn_back).performClick();
        assertTrue(help.isFinishing());
    }

    /** Installs an app that views links of this scheme. */
    private static void installViewer(MainActivity main, String scheme, String packageName) {
        // A VIEW filter with the default category and this scheme matches link-opening intents, so
        // the fake app becomes a handler for such links.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() {
        MainActivity main = AppTestSupport.launch();
        // With activity checks on, starting an intent that no installed app resolves throws, so
        // the test sees the app's own choice of fallback.
        shadowOf(main.getApplication()).checkActivities(true);
        installViewer(main, "https", "org.example.browser");
        // Only an https viewer exists, so rating opens the store's web page.
        Intent page = tapDrawer(main, R.id.nav_to_rate);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=tw.com.renberio.cosmosaudio"), page.getData());

        installViewer(main, "market", "org.example.store");
        // Once a market viewer exists, the market link is used instead.
        Intent details = tapDrawer(main, R.id.nav_to_rate);
        assertEquals(Uri.parse("market://details?id=tw.com.renberio.cosmosaudio"), details.getData());
    }

    @Test
    public void quickGuideShowsItsPageAndClosesOnATap() {
        MainActivity main = AppTestSupport.launch();
        // The guide started at launch is the bookshelf one, and it is built here from its intent.
        Intent bookshelfGuide = shadowOf(main).getNextStartedActivity();
        QuickQuideActivity guide = Robolectric.buildActivity(QuickQuideActivity.class, bookshelfGuide).setup().get();
        // The first pixel tells the bookshelf and audio guide images apart.
        assertEquals(0xFF263238, bitmapOf((ImageView) guide.findViewById(R.id.image_guide)).getPixel(0, 0));
        guide.findViewById(R.id.btn_whole_bkgnd).performClick();
        assertTrue(guide.isFinishing());

        // The audio guide is requested through the GUIDE_FOR_AUDIO_PAGE extra.
        Intent audioGuide = new Intent(main, QuickQuideActivity.class).putExtra(QuickQuideActivity.GUIDE_FOR_AUDIO_PAGE, true);
        guide = Robolectric.buildActivity(QuickQuideActivity.class, audioGuide).setup().get();
        assertEquals(0xFF311B92, bitmapOf((ImageView) guide.findViewById(R.id.image_guide)).getPixel(0, 0));
        // The audio guide closes from its close button, whereas the bookshelf guide closed from a
        // tap on its background.
        guide.findViewById(R.id.btn_close).performClick();
        assertTrue(guide.isFinishing());
    }
}
