/*
 * Robolectric tests of the shelf's everyday jobs in MainActivity: sorting, searching, delete mode
 * and opening a ready book. Each test seeds rows through AppTestSupport.addBook, launches the
 * activity, and acts through menu items, dialogs and cell buttons. It then reads the grid adapter
 * or the shared BookCaseDAO to check the result.
 */
package tw.com.renberio.cosmosaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import tw.com.ralvotra.utility.FileUtility;

@RunWith(RobolectricTestRunner.class)
public class BookshelfJobsTest {

    /**
     * Joins the adapter's book ids in display order with single spaces, so one string comparison
     * checks the whole order; an empty adapter gives an empty string.
     */
    private static String shelfOrder(MainActivity activity) {
        Adapter adapter = AppTestSupport.shelf(activity).getAdapter();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.append(i == 0 ? "" : " ").append(((BookItem) adapter.getItem(i)).bookID);
        }
        return ids.toString();
    }

    /**
     * Fires the search action the keyboard would send rather than filtering directly, then idles
     * so the shelf has refreshed before the caller reads it.
     */
    private static void search(MainActivity activity, String text) {
        EditText input = (EditText) activity.findViewById(R.id.edit_input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppTestSupport.idle();
    }

    @Test
    public void sortingByObtainedTimeIsRemembered() {
        AppTestSupport.addBook("AB2001", "Night Sky Stories", false);
        AppTestSupport.addBook("AB3001_50", "Ocean Tales (trial)", false);
        // A separate DAO on bookcase.sqlite writes a late reading time for AB2001 before launch.
        BookCaseDAO dao = new BookCaseDAO(AppTestSupport.context(), "bookcase.sqlite");
        dao.open();
        dao.setBookReadingTime("AB2001", "20261201000000");
        dao.close();
        MainActivity activity = AppTestSupport.launch();
        // The default order is by reading time, and AB2001 leads because of the late time written
        // above.
        assertEquals("AB2001 AB3001_50 AB1001", shelfOrder(activity));

        shadowOf(activity).clickMenuItem(R.id.action_sort_book);
        AlertDialog dialog = AppTestSupport.latestDialog();
        // Picks the second entry of the sort list, and the positive button applies it.
        dialog.getListView().performItemClick(null, 1, 1);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // AB3001_50 was added after AB2001
        assertEquals("AB3001_50 AB2001 AB1001", shelfOrder(activity));

        // A fresh launch shows the same order, so the chosen sort is stored rather than held only
        // in the activity.
        assertEquals("AB3001_50 AB2001 AB1001", shelfOrder(AppTestSupport.launch()));
    }

    @Test
    public void searchFindsByTitleIsbnOrNumber() {
        AppTestSupport.addBook("AB2001", "Night Sky Stories", false);
        MainActivity activity = AppTestSupport.launch();
        View bar = activity.findViewById(R.id.layout_search_bar);
        // The search bar stays hidden until the search menu item is chosen.
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_search_book);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Matching ignores case here, since "sky" finds "Night Sky Stories"; next, the ISBN
        // 9780000010015 finds only AB1001, and "2001" finds only AB2001.
        search(activity, "sky");
        assertEquals("AB2001", shelfOrder(activity));
        search(activity, "9780000010015");
        assertEquals("AB1001", shelfOrder(activity));
        search(activity, "2001");
        assertEquals("AB2001", shelfOrder(activity));
        search(activity, "poetry");
        // A search with no match shows the not-found message and leaves the grid empty.
        assertEquals(activity.getString(R.string.bookshelf_search_not_found), AppTestSupport.latestDialogMessage());
        assertEquals(0, AppTestSupport.shelf(activity).getCount());

        View clear = activity.findViewById(R.id.btn_clear_input);
        // The clear button shows while the box has text and hides once it is emptied.
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_input)).getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        activity.findViewById(R.id.btn_search_close).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        // Closing the bar drops the filter and brings back both books.
        assertEquals(2, AppTestSupport.shelf(activity).getAdapter().getCount());
    }

    @Test
    public void deletingRemovesARetailBookButKeepsATrialBooksRecord() throws Exception {
        // Both books are added as ready, and the icon file and trial folder are created below so
        // their removal can be checked.
        AppTestSupport.addBook("AB2001", "Night Sky Stories", true);
        AppTestSupport.addBook("AB3001_50", "Ocean Tales (trial)", true);
        MainActivity activity = AppTestSupport.launch();
        String storage = StorageHelper.getAppStoragePath(activity);
        File icon = new File(FileUtility.getExternalStoragePath(activity), "AB2001.png");
        assertTrue(icon.createNewFile());
        assertTrue(new File(storage, "AB3001_50").mkdirs());
        // Delete buttons stay hidden until delete mode is switched on from the menu.
        assertEquals(View.GONE, AppTestSupport.cell(activity, "AB2001").findViewById(R.id.btn_delete_book).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_delete_book);
        // In delete mode a cover tap only shows a message; the one started activity is the quick
        // guide from launch, and nothing follows it.
        AppTestSupport.cell(activity, "AB2001").findViewById(R.id.btn_book_cover).performClick();
        assertEquals(activity.getString(R.string.msg_end_delete_mode_before_open), AppTestSupport.latestDialogMessage());
        assertEquals(QuickQuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Deleting a retail book removes its row, its grid entry and its cover icon in external
        // storage.
        AppTestSupport.cell(activity, "AB2001").findViewById(R.id.btn_delete_book).performClick();
        assertEquals(activity.getString(R.string.msg_confirm_to_delete_retail_book), AppTestSupport.latestDialogMessage());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(BookCaseDAO.getSharedInstance().isBookExisting("AB2001"));
        assertEquals(-1, AppTestSupport.positionOf(activity, "AB2001"));
        assertFalse(icon.exists());

        View trial = AppTestSupport.cell(activity, "AB3001_50");
        assertEquals(View.VISIBLE, trial.findViewById(R.id.btn_delete_book).getVisibility());
        // Deleting a trial book keeps its row but marks it not ready and removes its content
        // folder; its delete button then hides.
        trial.findViewById(R.id.btn_delete_book).performClick();
        assertEquals(activity.getString(R.string.msg_confirm_to_delete_trial_book), AppTestSupport.latestDialogMessage());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(BookCaseDAO.getSharedInstance().getBookItem("AB3001_50").isContentReady);
        assertFalse(new File(storage, "AB3001_50").exists());
        assertEquals(View.GONE, AppTestSupport.cell(activity, "AB3001_50").findViewById(R.id.btn_delete_book).getVisibility());
    }

    @Test
    public void tappingAReadyBooksCoverOpensThePlayer() {
        AppTestSupport.addBook("AB2001", "Night Sky Stories", true);
        MainActivity activity = AppTestSupport.launch();
        // Discards the quick guide started at launch so the next started intent is the cover
        // tap's.
        shadowOf(activity).getNextStartedActivity();

        AppTestSupport.cell(activity, "AB2001").findViewById(R.id.btn_book_cover).performClick();
        // The player intent carries the book id, name and type number as extras.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioBookActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("AB2001", player.getStringExtra(AudioBookActivity.BOOK_ID_KEY));
        assertEquals("Night Sky Stories", player.getStringExtra(AudioBookActivity.BOOK_NAME_KEY));
        assertEquals(1, player.getIntExtra(AudioBookActivity.BOOK_TYPE_NO_KEY, 0));
        // Opening the book replaces its reading time, which then no longer starts with
        // GlobalHelper's minimum year string.
        assertFalse(BookCaseDAO.getSharedInstance().getBookItem("AB2001").readingTime.startsWith(GlobalHelper.getMinYearString()));
    }
}
