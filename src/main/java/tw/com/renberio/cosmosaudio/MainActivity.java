/*
 * Hosts the app's main screen: a toolbar and a navigation drawer around a content area that
 * refreshCurrentMode fills with a BookshelfFragment. On first start onCreate copies the asset
 * files named in _assetsFiles to external storage and records the outcome in private preferences.
 * onPostCreate then opens the two DAOs, shows the bookshelf, registers the notification channel on
 * API 26+ and opens the quick guide once. onDestroy closes the DAOs that onPostCreate opened.
 * Drawer items launch other screens; only the settings screen is started for a result, and its
 * storage-changed code rebuilds the bookshelf.
 */
package tw.com.renberio.cosmosaudio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tw.com.ralvotra.utility.FileUtility;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The only fragment mode here; refreshCurrentMode builds a fragment only when mFagmentMode
     * equals this value.
     */
    private static final int MODE_BOOKSHELF = 1;
    /**
     * Matched in onActivityResult to pick out the result coming back from the settings screen.
     */
    private static final int REQUESTCODE_SETTING = 1003;
    /**
     * Tag given to the bookshelf fragment when it replaces the content area.
     */
    private static final String FRAGMENT_BOOKSHELF_NAME = "Bookshelf";
    /**
     * Key in the private preference file named by MAIN_TAG; it holds true once every built-in
     * asset has been copied.
     */
    private static final String BUILDIN_MOVED = "BuildInMoved";
    /**
     * Key set to true just before the quick guide is first launched, so the guide opens only once.
     */
    private static final String QUICK_QUIDE_SHOWN = "QuickGuideShown";
    private static final String MAIN_TAG = "MainActivity";

    /**
     * Created only when the drawer layout exists; onDestroy unregisters it from the drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle = null;
    private DrawerLayout mDrawer;

    private Toolbar mToolbar;
    /**
     * Selects what refreshCurrentMode shows; it is set to MODE_BOOKSHELF in onCreate and changed
     * nowhere else in this class.
     */
    private int mFagmentMode;

    private BookCaseDAO mBookCaseDAO = null;
    private BookmarkDAO mBookmarkDAO = null;

    /**
     * Names of the assets to copy, filled in onCreate before moveBuildInContentToStorage iterates
     * over it.
     */
    private String[] _assetsFiles = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != mToolbar) {
            setSupportActionBar(mToolbar);
        }

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (null != mDrawer) {
            // The toggle links the drawer to the toolbar's navigation button, and syncState makes
            // the indicator match the drawer's current open or closed state.
            mDrawerToggle = new ActionBarDrawerToggle(
                    this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawer.addDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (null != navigationView) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // Set here so that refreshCurrentMode, called later in onPostCreate, finds a mode it can
        // show.
        mFagmentMode = MODE_BOOKSHELF;

        String strBuildIn1 = getString(R.string.buildin_book1_icon);

        // Holds a single name taken from the buildin_book1_icon string; it must be assigned before
        // the copy below reads it.
        _assetsFiles = new String[] { strBuildIn1 };

        SharedPreferences prefs = getSharedPreferences(MAIN_TAG, MODE_PRIVATE);
        boolean isBuildInMoved = prefs.getBoolean(BUILDIN_MOVED, false);
        // The flag is set only when every copy succeeded, so a failed copy is tried again on the
        // next start.
        if (false == isBuildInMoved) {
            boolean moved = moveBuildInContentToStorage();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(BUILDIN_MOVED, moved);
            editor.apply();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The DAOs are opened here rather than in onCreate; onDestroy closes each one only if it
        // was created.
        mBookCaseDAO = new BookCaseDAO(this, "bookcase.sqlite");
        mBookCaseDAO.open();

        mBookmarkDAO = new BookmarkDAO(this, "bookmarks.sqlite");
        mBookmarkDAO.open();

        // Puts a new bookshelf fragment into the content area.
        refreshCurrentMode();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String name = MyFirebaseContants.MY_FIREBASE_CHANNEL_NAME;
            String description = MyFirebaseContants.MY_FIREBASE_CHANNEL_DESCRIPTION;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Uses the same channel id that MyNotificationManager posts to, so its notifications
            // go through this channel.
            NotificationChannel channel = new NotificationChannel(MyFirebaseContants.MY_FIREBASE_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        SharedPreferences prefs = getSharedPreferences(MAIN_TAG, MODE_PRIVATE);
        boolean isQuickQuideShown = prefs.getBoolean(QUICK_QUIDE_SHOWN, false);
        if (false == isQuickQuideShown) {
            // The flag is saved before the guide starts, so the guide opens at most once even if
            // the user leaves it right away.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(QUICK_QUIDE_SHOWN, true);
            editor.apply();

            Intent it_Quide = new Intent(this, QuickQuideActivity.class);

            Bundle args = new Bundle();
            args.putBoolean(QuickQuideActivity.GUIDE_FOR_BOOKSHELF_PAGE, true);
            it_Quide.putExtras(args);

            startActivity(it_Quide);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addDrawerListener call from onCreate; the null checks cover an activity
        // destroyed before onPostCreate created the DAOs.
        if (null != mDrawer) {
            mDrawer.removeDrawerListener(mDrawerToggle);
        }
        if (null != mBookCaseDAO) {
            mBookCaseDAO.close();
        }
        if (null != mBookmarkDAO) {
            mBookmarkDAO.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Passes the result to the superclass unchanged; no request codes are handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUESTCODE_SETTING == requestCode) {
            // APP_STORAGE_CHAGED from the settings screen means the bookshelf must be rebuilt; any
            // other code, including RESULT_CANCELED, leaves it as is.
            if (AppSettingActivity.APP_STORAGE_CHAGED == resultCode) {
                // Rebuilds only while the bookshelf is showing, because the bookshelf is what
                // depends on the storage location.
                if (MODE_BOOKSHELF == mFagmentMode) {
                    refreshCurrentMode();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed or missing does the
        // default back handling run.
        if (null != mDrawer && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this activity adds no items to the options
        // menu.
        return  true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each known id starts its screen; any other id falls through and only closes the drawer.
        if (id == R.id.nav_aboutapp) {
            Intent it_about = new Intent(this, AboutActivity.class);
            startActivity(it_about);
        } else if (id == R.id.nav_to_rate) {
            // First tries the store app through the market scheme for this package; if no activity
            // can handle it, the catch opens the store's web page for the same package id.
            Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName())));
            }
        } else if (id == R.id.nav_user_guide) {
            Intent it_help = new Intent(this, HelpActivity.class);
            startActivity(it_help);
        } else if (id == R.id.nav_more_products) {
            Intent it_recommend = new Intent(this, RecommendActivity.class);
            startActivity(it_recommend);
        } else if (id == R.id.nav_settings) {
            Intent it_setting = new Intent(this, AppSettingActivity.class);
            // Started for a result so that onActivityResult can rebuild the bookshelf after the
            // storage setting changes.
            startActivityForResult(it_setting, REQUESTCODE_SETTING);
        }

        // The drawer is closed after every selection, including ids that are not handled above.
        if (null != mDrawer) {
            mDrawer.closeDrawer(GravityCompat.START);
        }
        
        return false;
    }

    /**
     * Creates a new fragment for the current mode, sets the toolbar title and swaps the fragment
     * into layout_content, replacing any fragment already there. For a mode other than
     * MODE_BOOKSHELF the fragment stays null and nothing changes.
     */
    private void refreshCurrentMode() {
        BookshelfFragment fragment = null;
        String strFragmentName = "";

        if (MODE_BOOKSHELF == mFagmentMode) {            
            fragment = BookshelfFragment.newInstance();
            if (null != mToolbar) {
                // LARGE and XLARGE screens are treated as tablets and get the full app name.
                int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                boolean isTablet = (Configuration.SCREENLAYOUT_SIZE_XLARGE == screenSize || Configuration.SCREENLAYOUT_SIZE_LARGE == screenSize);
                if (isTablet) {
                    mToolbar.setTitle(R.string.app_full_name);
                } else {
                    mToolbar.setTitle(R.string.app_name);
                }
            }
            strFragmentName = FRAGMENT_BOOKSHELF_NAME;
        }

        if (null != fragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (null != transaction) {
                // replace removes whatever fragments are in the container before adding the new
                // one, and commit schedules the change instead of running it at once.
                transaction.replace(R.id.layout_content, fragment, strFragmentName);
                transaction.commit();
            }
        }
    }

    /**
     * Copies each file in _assetsFiles to the external storage root, overwriting any file already
     * there; a failure is logged and the loop moves on. Returns false if any copy failed.
     */
    private boolean moveBuildInContentToStorage() {
        AssetManager asset = getAssets();

        String external_root = String.format("%s", FileUtility.getExternalStoragePath(this));

        File rootDir = new File(external_root);

        // Creates the root folder only if it is missing; mkdir creates just the last level of the
        // path.
        if (false == FileUtility.isDirectoryExist(external_root)) {
            rootDir.mkdir();
        }

        boolean moved = true;
        for(String x : _assetsFiles){
            // The same name serves both as the asset path and as the file name relative to the
            // storage root.
            File file = new File(external_root, x);
            // Both streams are closed whether the copy succeeds or fails.
            try (InputStream br = asset.open(x); OutputStream bw = new FileOutputStream(file)) {
                copyFile(br, bw);

                // Writes out any buffered bytes before try-with-resources closes the stream.
                bw.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // Records the failure but keeps going, so the remaining assets are still copied.
                moved = false;
            }
        }
        return moved;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte stream is written
     * as 1024, 1024 and then 452 bytes. The caller owns both streams and closes them.
     */
    private  void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];

        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
}
