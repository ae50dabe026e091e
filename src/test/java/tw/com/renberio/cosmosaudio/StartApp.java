/*
 * Prints a text picture of MainActivity after a real launch against a running store: the toolbar
 * title, the drawer's items joined by " | ", one line per shelf book with its title, id, info
 * text, cover and download state, and the activity opened on top, if any. The store is stopped in
 * finally even when launching or reading a view throws.
 */
package tw.com.renberio.cosmosaudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storeserver.StoreServer;

/**
 * The app's start on this machine (see README): the store stand-in first, then MainActivity
 * launched under Robolectric through the manifest's launcher intent; prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StoreServer store = AppTestSupport.startStore();
        try {
            MainActivity activity = AppTestSupport.launch();
            StringBuilder screen = new StringBuilder("\n=== Main screen ===\n");
            screen.append("Toolbar: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
            Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            screen.append("Drawer:");
            for (int i = 0; i < drawer.size(); i++) {
                screen.append(i == 0 ? " " : " | ").append(drawer.getItem(i).getTitle());
            }
            screen.append("\nBookshelf:\n");
            // The shelf's adapter supplies both the BookItem and the cell for each position;
            // passing no view to reuse makes each cell freshly built.
            Adapter shelf = AppTestSupport.shelf(activity).getAdapter();
            for (int i = 0; i < shelf.getCount(); i++) {
                BookItem book = (BookItem) shelf.getItem(i);
                View cell = shelf.getView(i, null, AppTestSupport.shelf(activity));
                // Whether a cover is shown is read from the cell's ImageView having a drawable,
                // not from the book.
                screen.append("  ").append(book.bookTitleName).append(" [").append(book.bookID).append("] ")
                        .append(((TextView) cell.findViewById(R.id.textview_info)).getText())
                        .append(((ImageView) cell.findViewById(R.id.image_book_cover)).getDrawable() != null ? ", cover shown" : ", no cover")
                        .append(book.isContentReady ? ", ready to play" : ", not downloaded").append('\n');
            }
            // Only the first activity MainActivity started is reported.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                screen.append("Opened on top: ").append(next.getComponent().getShortClassName()).append('\n');
            }
            System.out.println(screen);
        } finally {
            store.stop();
        }
    }
}
