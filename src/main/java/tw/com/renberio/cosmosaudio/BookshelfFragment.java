/*
 * Shows the user's audio books in a grid and lets them search, sort, delete, open and download
 * book content, and adds new books from scanned QR codes. Book records come from the shared
 * BookCaseDAO into mArrayOfAllBooks. mArrayOfFilteredBooks holds what BookshelfAdapter draws:
 * either a copy of the full list or the current search hits, and each change to it is followed by
 * notifyDataSetChanged. Content downloads run as DownloadContentFileAsyncTask instances tracked in
 * mDownloadContentTasks; they report through a listener to the progress bar the adapter registered
 * for that book ID, and on success they unzip the archive and mark the book ready. A scanned QR
 * query with bid and tid values either opens a known book at a track, offers its download, or
 * fetches its XML metadata and inserts a new record. The sort choice and the one-time flags live
 * in a private SharedPreferences file named by BOOKSHELF_TAG.
 */
package tw.com.renberio.cosmosaudio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SystemUtility;

public class BookshelfFragment extends Fragment {

    /**
     * Keys in the BOOKSHELF_TAG preferences file: the saved sort choice, the flag that the
     * built-in book was already added, and the flag that the storage question was already asked.
     */
    private static final String      BOOKSHELF_SORT_TYPE  = "SortType";
    private static final String      BUILDIN_CREATED      = "BuildInCreated";
    private static final String      CHECK_SD_KEY         = "CheckSD";
    /**
     * Request codes that route the QR scanner result and the camera permission reply back to
     * onActivityResult and onRequestPermissionsResult.
     */
    private static final int         REQUESTCODE_QR       = 101;
    private static final int         MY_PERMISSIONS_REQUEST_CAMERA = 1002;
    /**
     * Also serves as the name of the private SharedPreferences file that holds the keys above.
     */
    private static final String      BOOKSHELF_TAG        = "BookshelfFragment";

    private View                     mRootView;
    /**
     * Created in onCreateView on the main thread, so anything posted to it runs on the main
     * thread's looper.
     */
    private Handler                  mHandler;
    private GridView                 mGridView;
    private BookshelfAdapter         mBookshelfAdapter;
    /**
     * Every book on the shelf, in the order of the current sort; reloadBookItems may replace this
     * reference with a new list from the DAO.
     */
    private ArrayList<BookItem>      mArrayOfAllBooks     = new ArrayList<>();
    /**
     * The books the grid shows; it holds the same BookItem objects as mArrayOfAllBooks, so a
     * change to a book's fields shows in both lists.
     */
    private ArrayList<BookItem>      mArrayOfFilteredBooks= new ArrayList<>();
    /**
     * Running content downloads; downloadContentFile keeps at most one per book ID, and each task
     * removes itself in onCancelled or onPostExecute.
     */
    private ArrayList<DownloadContentFileAsyncTask> mDownloadContentTasks =
                                                            new ArrayList<>();
    private RelativeLayout           mLayoutSearch;
    private EditText                 mEditInput;
    private Button                   mClearInputButton;
    /**
     * While true, the grid shows delete buttons, covers refuse to open, and entering the mode has
     * stopped all downloads.
     */
    private boolean                  mIsInDeleteMode      = false;
    /**
     * A value of 1 sorts by obtained time and any other value by reading time; this matches the
     * item order of the sort dialog.
     */
    private int                      mSortType            = 0;
    /**
     * Holds the pending choice while the sort dialog is open; it is copied into mSortType only
     * when OK is pressed.
     */
    private int                      mTempSortType        = 0;

    public static BookshelfFragment newInstance() {
        BookshelfFragment fragment = new BookshelfFragment();
        return fragment;
    }

    /**
     * Builds the view and wires the search bar, clear button and scan button. It also seeds the
     * built-in book before onResume first loads the shelf, so a fresh install shows that book at
     * once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_bookshelf,
                container, false);
        mHandler = new Handler();
        mGridView = (GridView) mRootView.findViewById(R.id.gridview);
        if (null != mGridView) {
            mBookshelfAdapter = new BookshelfAdapter(getActivity());
            mGridView.setAdapter(mBookshelfAdapter);
        }
        createBuildInBooksIfNotAvailable();
        mLayoutSearch = (RelativeLayout) mRootView.findViewById(R.id.layout_search_bar);
        if (mLayoutSearch != null) {
            // The search bar starts hidden, so populateFilteredBookItems copies the full shelf
            // into the grid.
            mLayoutSearch.setVisibility(View.GONE);
        }
        ImageButton btn = (ImageButton) mRootView.findViewById(R.id.btn_search_close);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSearchBar();
                }
            });
        }
        mEditInput = (EditText) mRootView.findViewById(R.id.edit_input);
        if (mEditInput != null) {
            mEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the keyboard's search action runs a search. Returning false lets the
                    // editor carry on with its own handling of the action.
                    if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                        String sString = mEditInput.getText().toString().trim();
                        if (sString.length() > 0) {
                            int nCount = applySearch(sString);
                            // The shelf shows the search's result, whether it found books or not.
                            if (mBookshelfAdapter != null) {
                                mBookshelfAdapter.notifyDataSetChanged();
                            }
                            // The keyboard is hidden only when there are hits, so after a miss the
                            // user can retype straight away.
                            if (nCount > 0) {
                                hideKeyboard();
                            }
                            else {
                                GlobalHelper.showMessage(getActivity(), R.string.bookshelf_search_not_found);
                            }
                        }
                    }
                    return false;
                }
            });

            mEditInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}

                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {}

                public void onTextChanged(CharSequence s,
                                          int start, int before, int count) {
                    // The clear button is visible only while the field holds text.
                    if (mClearInputButton != null) {
                        int nValue = (mEditInput.getText().toString().length() > 0 ?
                                View.VISIBLE : View.GONE);
                        mClearInputButton.setVisibility(nValue);
                    }
                }
            });
        }
        mClearInputButton = (Button) mRootView.findViewById(R.id.btn_clear_input);
        if (mClearInputButton != null) {
            mClearInputButton.setVisibility(View.GONE);
            mClearInputButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mEditInput != null)  mEditInput.setText("");
                    // Emptying the grid list leaves the grid blank until the next search, while
                    // the search bar stays open.
                    mArrayOfFilteredBooks.clear();
                    if (mBookshelfAdapter != null)  {
                        mBookshelfAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        ImageButton button = (ImageButton)mRootView.findViewById(
                R.id.btn_scan_qrcode);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressScanQRCode();
                }
            });
        }
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bookshelf, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search opens the bar over an empty grid, delete toggles delete mode and swaps the icon,
        // and sort opens the dialog. Any other item goes to the base class.
        boolean bHandled = true;
        switch (item.getItemId()) {
            case R.id.action_search_book:
                if (mLayoutSearch != null) {
                    mLayoutSearch.setVisibility(View.VISIBLE);
                    mArrayOfFilteredBooks.clear();
                    if (mBookshelfAdapter != null) {
                        mBookshelfAdapter.notifyDataSetChanged();
                    }
                    showKeyboard();
                }
                break;
            case R.id.action_delete_book:
                toggleDeleteMode();
                int nIconId = R.drawable.home_bt_delete;
                // The deleteoff image marks the item while delete mode is on.
                if (mIsInDeleteMode == true)
                    nIconId = R.drawable.home_bt_deleteoff;
                item.setIcon(ContextCompat.getDrawable(getActivity(), nIconId));
                break;
            case R.id.action_sort_book:
                showSortOptions();
                break;
            default:
                bHandled = false;
                break;
        }
        if (!bHandled)
            bHandled = super.onOptionsItemSelected(item);
        return bHandled;
    }

    /**
     * Reloads on every resume, so the shelf reflects the saved sort and any reading time updated
     * by opening a book.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = getActivity().getSharedPreferences(
                BOOKSHELF_TAG, Activity.MODE_PRIVATE);
        mSortType = sp.getInt(BOOKSHELF_SORT_TYPE, 0);
        reloadBookItems();
        if (null != mBookshelfAdapter)  mBookshelfAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops downloads when the view goes away, since their listeners touch this view's
        // progress bars and adapter.
        cancelAllDownloadingTasks();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUESTCODE_QR == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            String sURL = data.getStringExtra(QRCodeActivity.QRCODE_URL);
            if (sURL != null && sURL.length() > 0) {
                try {
                    URL url = new URL(sURL);
                    // The book data lives in the URL's query, for example "bid=B1&tid=7". A URL
                    // with no query, or one that fails to parse, gets the same not-our-code
                    // message.
                    String query = url.getQuery();
                    if (query != null && query.length() > 0) {
                        obtainOrOpenBook(query);
                    } else {
                        GlobalHelper.showMessage(getActivity(), R.string.msg_not_our_qrcode);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    GlobalHelper.showMessage(getActivity(), R.string.msg_not_our_qrcode);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (MY_PERMISSIONS_REQUEST_CAMERA == requestCode) {
            final FragmentActivity activity = getActivity();
            // An empty results array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchQRCodeActivity();
            } else {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                builder.setTitle(R.string.no_camera_permission);
                builder.setMessage(R.string.msg_no_permission_to_start_camera_for_qrcode);
                builder.setPositiveButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                GlobalHelper.showMessage(activity, R.string.msg_cannot_start_camera_for_qrcode);
                            }
                        });
                // The neutral button opens this app's details page in system settings, where the
                // user can grant the camera.
                builder.setNeutralButton(R.string.open_app_setting,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        GlobalHelper.getAppPackageName(activity), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                android.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs on the main thread after a scanned book was inserted: it announces the book and reloads
     * the shelf so the book appears, then offers its download.
     */
    private void onNewBookScannedToBookshelf(BookItem bookItem, String sTrackID) {
        String sFmt = getString(R.string.msg_new_book_obtained);
        String sMsg = String.format(sFmt, bookItem.bookTitleName);
        Toast.makeText(getActivity(), sMsg, Toast.LENGTH_SHORT).show();
        reloadBookItems();
        if (mBookshelfAdapter != null) {
            mBookshelfAdapter.notifyDataSetChanged();
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showDownloadTipDialog(bookItem);
            }
        };
        // The tip dialog runs 100 ms later through the handler, after the toast and the grid
        // refresh.
        mHandler.postDelayed(runnable, 100);
    }

    /**
     * Opens the scanner at once when the camera is already granted. Otherwise it asks, and
     * onRequestPermissionsResult continues under MY_PERMISSIONS_REQUEST_CAMERA.
     */
    private void onPressScanQRCode() {
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchQRCodeActivity();
        } else {
            requestPermissions(new String[] {Manifest.permission.CAMERA }, MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    private void launchQRCodeActivity() {
        // Closing the search bar first restores the full shelf before the scanner covers the
        // screen.
        if (mLayoutSearch != null) {
            if (mLayoutSearch.getVisibility() == View.VISIBLE) {
                hideSearchBar();
            }
        }
        Intent it = new Intent(getActivity(), QRCodeActivity.class);
        startActivityForResult(it, REQUESTCODE_QR);
    }

    private void hideSearchBar() {
        hideKeyboard();
        if (mLayoutSearch != null) {
            // The bar is hidden before populateFilteredBookItems runs, because that method copies
            // the full shelf only when the bar is not visible.
            mLayoutSearch.setVisibility(View.GONE);
            populateFilteredBookItems();
            if (mBookshelfAdapter != null) {
                mBookshelfAdapter.notifyDataSetChanged();
            }
        }
    }

    private void toggleDeleteMode() {
        // Entering delete mode cancels every download; leaving it does not restart them.
        mIsInDeleteMode = (mIsInDeleteMode == true ? false : true);
        if (mIsInDeleteMode == true) {
            // stop all downloads.
            cancelAllDownloadingTasks();
        }
        if (mBookshelfAdapter != null) {
            mBookshelfAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a single-choice dialog. Index 0 is reading time and index 1 is obtained time, the same
     * values mSortType uses.
     */
    private void showSortOptions() {
        String[] sItems = new String[2];
        sItems[0] = getString(R.string.bookshelf_sort_by_reading_time);
        sItems[1] = getString(R.string.bookshelf_sort_by_obtain_time);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.msg_choose_sort_books_options);
        mTempSortType = mSortType;
        builder.setSingleChoiceItems(sItems, mTempSortType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mTempSortType = i;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Choosing the current order does nothing. Otherwise the choice is saved for
                // onResume and the shelf is reloaded in the new order.
                if (mTempSortType == mSortType)  return;
                mSortType = mTempSortType;
                SharedPreferences sp = getActivity().getSharedPreferences(
                        BOOKSHELF_TAG, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(BOOKSHELF_SORT_TYPE, mSortType);
                editor.apply();
                reloadBookItems();
                if (mBookshelfAdapter != null) {
                    mBookshelfAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Inserts the built-in book described by string resources the first time this runs. The flag
     * is saved before the insert, so the insert is never tried again, and isBookExisting prevents
     * a second copy.
     */
    private void createBuildInBooksIfNotAvailable() {
        final FragmentActivity activity = getActivity();
        if (activity == null)  return;
        SharedPreferences sp = activity.getSharedPreferences(BOOKSHELF_TAG,
                Activity.MODE_PRIVATE);
        boolean bCreated = sp.getBoolean(BUILDIN_CREATED, false);
        if (bCreated == false) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(BUILDIN_CREATED, true);
            editor.apply();
            BookCaseDAO sharedDAO = BookCaseDAO.getSharedInstance();
            final String BUILDIN_1 = getString(R.string.buildin_book1_bid);
            if (sharedDAO.isBookExisting(BUILDIN_1) == false) {
                final BookItem book = new BookItem();
                book.bookID = BUILDIN_1;
                book.bookTitleName = getString(R.string.buildin_book1_name);
                book.bookIconName = getString(R.string.buildin_book1_icon);
                // Falls back to type 1 when the resource text is not a number; the file size falls
                // back to 0 the same way.
                int nTypeNode = 1;
                try {
                    nTypeNode = Integer.parseInt(getString(R.string.buildin_book1_typeno));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                book.bookTypeNo = nTypeNode;
                book.obtainedTime = GlobalHelper.getMinDateHourMin(0, 0);
                book.isContentReady = false;
                book.readingTime = GlobalHelper.getMinDateHourMin(0, 0);
                book.bookNumber = getString(R.string.buildin_book1_number);
                book.bookISBN = getString(R.string.buildin_book1_isbn);
                book.bookVersion = "";
                float fFileSize = 0;
                String sFileSize = getString(R.string.buildin_book1_filesize);
                try {
                    fFileSize = Float.parseFloat(sFileSize);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                book.bookFileSize = fFileSize;
                sharedDAO.insert(book);
            }
        }
    }

    /**
     * Reads all books in the order chosen by mSortType. A null or empty result leaves an empty
     * shelf instead of the old list, and the grid list is then rebuilt.
     */
    private void reloadBookItems() {
        BookCaseDAO sharedInstance = BookCaseDAO.getSharedInstance();
        ArrayList<BookItem> books = null;
        if (1 == mSortType) {
            books = sharedInstance.getAllBooksOrderByObtainedTime();
        } else {
            books = sharedInstance.getAllBooksOrderByReadingTime();
        }
        if (books != null && books.size() > 0) {
            mArrayOfAllBooks = books;
        } else {
            mArrayOfAllBooks.clear();
        }
        populateFilteredBookItems();
    }

    private void populateFilteredBookItems() {
        // Bar open with text: the search is rerun over the new list. Bar open with no text: the
        // grid list is left unchanged. Bar closed: the grid shows every book.
        if (mLayoutSearch != null && mLayoutSearch.getVisibility() == View.VISIBLE) {
            String sString = mEditInput.getText().toString().trim();
            if (sString.length() > 0) {
                applySearch(sString);
            }
        } else {
            mArrayOfFilteredBooks.clear();
            mArrayOfFilteredBooks.addAll(mArrayOfAllBooks);
        }
    }

    /**
     * Fills the grid list with books whose title contains the token, or whose ISBN or book number
     * equals it, ignoring case, and returns the number of hits. For example, "sea" matches the
     * title "The Sea Wolf" but matches an ISBN only if the whole ISBN is "sea". A null or blank
     * token returns 0 and leaves the list untouched.
     */
    private int applySearch(String sText) {
        if (sText == null)  return 0;
        String sToken = sText.trim();
        if (sToken.length() == 0)  return 0;
        mArrayOfFilteredBooks.clear();
        for (BookItem item : mArrayOfAllBooks) {
            boolean bFound = false;
            if (item.bookTitleName.toLowerCase().contains(sToken.toLowerCase()) == true) {
                bFound = true;
            }
            else if (item.bookISBN.equalsIgnoreCase(sToken) == true) {
                bFound = true;
            }
            else if (item.bookNumber.equalsIgnoreCase(sToken) == true) {
                bFound = true;
            }
            if (bFound == true) {
                mArrayOfFilteredBooks.add(item);
            }
        }
        return mArrayOfFilteredBooks.size();
    }

    // find book item data from specified book id in mArrayOfAllBooks.
    private BookItem findBookItem(String sBookID) {
        BookItem bookItem = null;
        // The match is exact and case-sensitive, unlike getContentDownloadingTask; it returns the
        // first match, or null.
        for (int i = 0; i < mArrayOfAllBooks.size(); i++) {
            BookItem book = mArrayOfAllBooks.get(i);
            if (sBookID.compareTo(book.bookID) == 0) {
                bookItem = book;
                break;
            }
        }
        return bookItem;
    }

    /**
     * Clears and focuses the field, then asks for the keyboard 50 ms later through the field's
     * queue. The activity is checked again at that point because the fragment may have lost it by
     * then.
     */
    private void showKeyboard() {
        if (mEditInput == null)  return;
        mEditInput.setText("");
        mEditInput.requestFocus();
        mEditInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    InputMethodManager imm =
                            (InputMethodManager)activity.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(mEditInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        }, 50);
    }

    /**
     * Hides the keyboard using the field's window token; it does nothing when the field or the
     * activity is gone.
     */
    private void hideKeyboard() {
        if (mEditInput == null)  return;
        FragmentActivity activity = getActivity();
        if (activity == null)  return;
        InputMethodManager imm =
                (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditInput.getWindowToken(), 0);
        }
    }

    /**
     * Stores the current time from GlobalHelper as the book's reading time, which the reading-time
     * sort uses.
     */
    private void setLatestReadingTime(String sBookID) {
        if (sBookID == null)  return;
        String sDateTime = GlobalHelper.getNowDateTime();
        BookCaseDAO sharedDAO = BookCaseDAO.getSharedInstance();
        sharedDAO.setBookReadingTime(sBookID, sDateTime);
    }

    /**
     * Updates the ready flag in the database and in mArrayOfAllBooks; the grid list shares those
     * objects, so it sees the change too.
     */
    private void setReadyStateOfBook(String sBookID, boolean bReady) {
        if (sBookID == null)  return;
        BookCaseDAO sharedDAO = BookCaseDAO.getSharedInstance();
        if (sharedDAO != null) {
            sharedDAO.setBookReadyState(sBookID, bReady);
        }
        setReadyStateOfBookInArray(sBookID, bReady, mArrayOfAllBooks);
    }

    /**
     * Sets the flag on the first book with the given ID and reports whether one was found.
     */
    private boolean setReadyStateOfBookInArray(String sBookID, boolean bReady, ArrayList<BookItem> items) {
        if (sBookID == null)  return false;
        if (items == null || items.size() == 0)  return false;
        for (BookItem bookItem : items) {
            if (sBookID.compareTo(bookItem.bookID) == 0) {
                bookItem.isContentReady = bReady;
                return true;
            }
        }
        return false;
    }

    /**
     * Asks before deleting; a null or empty ID shows no dialog. A trial book keeps its record and
     * icon and loses only its downloaded content, while any other book is removed entirely. If no
     * deletable book remains in the grid, delete mode ends and the options menu is rebuilt from
     * its resource.
     */
    private void confirmToDeleteBook(final String sBookID) {
        if (sBookID == null || sBookID.length() == 0)  return;
        final boolean bTrial = BookItem.isTrialBook(sBookID);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage((bTrial ? R.string.msg_confirm_to_delete_trial_book :
                                R.string.msg_confirm_to_delete_retail_book));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (bTrial) {// trial book
                    deleteBook(sBookID, false, false);
                } else {
                    deleteBook(sBookID, true, true);
                }
                if (isAnyBookAvailableForDeletion() == false) {
                    mIsInDeleteMode = false;
                    final FragmentActivity activity = getActivity();
                    if (activity != null)  activity.invalidateOptionsMenu();
                }
                if (mBookshelfAdapter != null) {
                    mBookshelfAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Deletes the book's icon on external storage when bDeleteIcon is set, then its zip and
     * unpacked folder under the app storage path, all named after the book ID. With bDeleteShared
     * it also removes the record and drops the book from both lists; otherwise it marks the book
     * not ready. Returns false only for a null or empty ID.
     */
    private boolean deleteBook(String sBookID, boolean bDeleteShared, boolean bDeleteIcon) {
        if (sBookID == null || sBookID.length() == 0)  return false;
        String sFilename = String.format("%s/%s.png", FileUtility.getExternalStoragePath(getActivity()), sBookID);
        if (bDeleteIcon && FileUtility.isFileExist(sFilename) == true) {
            FileUtility.deleteFile(sFilename);
        }
        sFilename = String.format("%s/%s.zip", StorageHelper.getAppStoragePath(getActivity()), sBookID);
        if (FileUtility.isFileExist(sFilename) == true) {
            FileUtility.deleteFile(sFilename);
        }
        String sPathname = String.format("%s/%s", StorageHelper.getAppStoragePath(getActivity()), sBookID);
        FileUtility.deleteDirectory(sPathname);
        if (bDeleteShared) {
            BookCaseDAO sharedDAO = BookCaseDAO.getSharedInstance();
            sharedDAO.removeBook(sBookID);
            removeBookFromShelf(sBookID);
        } else {
            setReadyStateOfBook(sBookID, false);
        }
        return true;
    }

    /**
     * The grid list is a separate list holding the same objects, so the book must be removed from
     * each list.
     */
    private void removeBookFromShelf(String sBookID) {
        if (sBookID == null)  return;
        removeBookFromArray(sBookID, mArrayOfAllBooks);
        removeBookFromArray(sBookID, mArrayOfFilteredBooks);
    }

    /**
     * Removes only the first book with the ID and reports whether one was removed.
     */
    private boolean removeBookFromArray(String sBookID, ArrayList<BookItem> items) {
        if (sBookID == null)  return false;
        if (items == null || items.size() == 0)  return false;
        final int nCount = items.size();
        int nSelect = -1;
        for (int i = 0; i < nCount; i++) {
            BookItem bookItem = items.get(i);
            if (sBookID.compareTo(bookItem.bookID) == 0) {
                nSelect = i;
                break;
            }
        }
        if (nSelect >= 0) {
            items.remove(nSelect);
            return true;
        }
        return false;
    }

    /**
     * Uses the same rule as the delete button in getView: a book is deletable when it is not a
     * trial book or its content is ready. Only the books in the grid are checked.
     */
    private boolean isAnyBookAvailableForDeletion() {
        if (mArrayOfFilteredBooks == null)  return false;
        for (int i = 0; i < mArrayOfFilteredBooks.size(); i++) {
            BookItem bookItem = mArrayOfFilteredBooks.get(i);
            if (BookItem.isTrialBook(bookItem.bookID) == false ||
                    bookItem.isContentReady == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the grid list as cells and records each book's progress bar by ID, so download
     * callbacks can reach the right bar.
     */
    public class BookshelfAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * Maps a book ID to the progress bar of the cell that last drew that book; each getView
         * call overwrites the entry.
         */
        private HashMap<String, ProgressBar> mMapOfProgressBar = new HashMap<>();

        public BookshelfAdapter(Context context) {
            mContext = context;
        }

        public ProgressBar getProgressBarOfBook(String sBookID) {
            if (sBookID == null)  return null;
            return mMapOfProgressBar.get(sBookID);
        }

        @Override
        public int getCount() {
            if (mArrayOfFilteredBooks != null) {
                return mArrayOfFilteredBooks.size();
            } else {
                return 0;
            }
        }

        @Override
        public BookItem getItem(int i) {
            if (mArrayOfFilteredBooks != null) {
                return mArrayOfFilteredBooks.get(i);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Binds one cell. Visibility, images and listeners are set again on every call because a
         * cell may have shown a different book before.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final BookItem bookItem = getItem(position);
            if (bookItem == null) return null;
            // 判斷是否正在載入中且view本來指向原本item的view物件, 則view必須重設指向至null
            // 將重新產生新的view物件給這個item.
            if (view != null) {
                // holder.bookID is set only when a cell is inflated, so it names the book the cell
                // was first made for.
                BookshelfCellHolder holder = (BookshelfCellHolder)view.getTag();
                if (holder != null) {
                    DownloadContentFileAsyncTask syncTask = getContentDownloadingTask(holder.bookID);
                    if (syncTask != null)   view = null;
                }
            }
            BookshelfCellHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.layout_bookshelf_grid_item, viewGroup, false);
                holder = new BookshelfCellHolder();
                holder.bookID = bookItem.bookID;
                holder.textViewInfo = view.findViewById(R.id.textview_info);
                holder.btnAction = view.findViewById(R.id.btn_action);
                holder.imageBookCover = (ImageView)view.findViewById(R.id.image_book_cover);
                holder.btnDeleteBook = (ImageButton)view.findViewById(R.id.btn_delete_book);
                holder.btnBookCover = (ImageButton)view.findViewById(R.id.btn_book_cover);
                holder.progressBar = (ProgressBar)view.findViewById(R.id.progress_downloading);
                holder.btnTop = (ImageButton)view.findViewById(R.id.btn_top_cover);
                view.setTag(holder);
            } else {
                holder = (BookshelfCellHolder)view.getTag();
            }
            if (holder.textViewInfo != null) {
                String sFmt = getString(R.string.msg_file_size);
                // Rounds the size to the nearest whole number: 12.4 gives 12 and 12.5 gives 13.
                int nFileSize = (int) (bookItem.bookFileSize + 0.5F);
                String sText = String.format(sFmt, nFileSize);
                holder.textViewInfo.setText(sText);
            }
            final DownloadContentFileAsyncTask downloadingTask = getContentDownloadingTask(bookItem.bookID);
            ProgressBar progressBar = holder.progressBar;
            if (progressBar != null) {
                // 判斷此item是否正在被下載?
                if (downloadingTask != null && downloadingTask.isCancelled() == false) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                // 建立此item與進度條的對照表, 當下載進行時, 用book ID從對照表取progressbar指標來
                // 調整進度百分比.
                mMapOfProgressBar.put(bookItem.bookID, progressBar);
            }
            ImageButton btnAction = holder.btnAction;
            if (btnAction != null) {
                // The action button is hidden once the content is ready; otherwise its image shows
                // whether a download is running.
                if (bookItem.isContentReady == true) {
                    btnAction.setVisibility(View.GONE);
                } else {
                    btnAction.setVisibility(View.VISIBLE);
                    if (downloadingTask != null && downloadingTask.isCancelled() == false) {
                        btnAction.setBackgroundResource(R.drawable.shelf_bt_download2);
                    } else {
                        btnAction.setBackgroundResource(R.drawable.shelf_bt_download1);
                    }
                    // setup button listener.
                    btnAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The task captured at bind time decides whether a click stops or
                            // starts a download. Each start or stop refreshes the grid, so the
                            // captured task is renewed on the next bind.
                            boolean bDownloading = false;
                            if (downloadingTask != null &&
                                    downloadingTask.isCancelled() == false) {
                                bDownloading = true;
                            }
                            onPressTopCoverButton(bDownloading, bookItem);
                        }
                    });
                }
            }
            ImageView imageBookCover = holder.imageBookCover;
            if (imageBookCover != null) {
                if (bookItem.bookIconName != null) {
                    // The cover is looked up by bookIconName under external storage. If the file
                    // is missing, the image is cleared and a download to that path starts; when it
                    // finishes, the grid redraws.
                    String sFilename = String.format("%s/%s", FileUtility.getExternalStoragePath(mContext), bookItem.bookIconName);
                    if (FileUtility.isFileExist(sFilename) == true) {
                        Bitmap bitmap = SystemUtility.loadBitmap(sFilename);
                        if (bitmap != null) {
                            imageBookCover.setImageBitmap(bitmap);
                        } else {
                            // A file that cannot be decoded leaves the cover empty.
                            imageBookCover.setImageResource(0);
                        }
                    } else {
                        imageBookCover.setImageResource(0);
                        String sFGetURL = getString(R.string.url_get_book_cover);
                        String sURL = String.format(sFGetURL, getString(R.string.url_domain_name),
                                getString(R.string.publisher_id), bookItem.bookID);
                        DownloadIconAsyncTask syncTask = new DownloadIconAsyncTask(mContext,
                                new DownloadIconAsyncTask.DownloadIconListener() {
                            @Override
                            public void onDownloadIconComplete() {
                                notifyDataSetChanged();
                            }
                        });
                        syncTask.execute(sURL, sFilename);
                    }
                }
            }
            ImageButton btnDeleteBook = holder.btnDeleteBook;
            if (btnDeleteBook != null) {
                // trial books without downloaded content cannot be deleted.
                boolean bVisible = (BookItem.isTrialBook(bookItem.bookID) == false);
                if (bookItem.isContentReady == true) {
                    bVisible = true;
                }
                // The button shows only in delete mode. Its tag carries the book ID, so the
                // listener reads the ID of the book the cell is bound to now.
                int nVisibility = View.GONE;
                if (bVisible == true && mIsInDeleteMode == true)
                    nVisibility = View.VISIBLE;
                btnDeleteBook.setVisibility(nVisibility);
                btnDeleteBook.setTag(bookItem.bookID);
                btnDeleteBook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String sBookID = (String)view.getTag();
                        if (sBookID == null)  return;
                        confirmToDeleteBook(sBookID);
                    }
                });
            }
            ImageButton btnBookCover = holder.btnBookCover;
            if (btnBookCover != null) {
                btnBookCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position indexes the grid list as it stands when the cover is
                        // clicked.
                        if (mIsInDeleteMode == true) {
                            GlobalHelper.showMessage(getActivity(), R.string.msg_end_delete_mode_before_open);
                            return;
                        }
                        openBook(position);
                    }
                });
            }
            ImageButton imgTop = holder.btnTop;
            if (imgTop != null) {
                // The top cover shows only on books not yet downloaded, and tapping it acts like
                // the action button.
                int nVisibility = (bookItem.isContentReady == true ?
                        View.INVISIBLE : View.VISIBLE);
                imgTop.setVisibility(nVisibility);
                imgTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean bDownloading = false;
                        if (downloadingTask != null &&
                                downloadingTask.isCancelled() == false) {
                            bDownloading = true;
                        }
                        onPressTopCoverButton(bDownloading, bookItem);
                    }
                });
            }
            return view;
        }

        /**
         * While a download runs, the press cancels it through toggleDownloadBookContent. Otherwise
         * a non-trial book gets the size dialog first, and a trial book starts downloading at once
         * through onPressBookCover.
         */
        private void onPressTopCoverButton(boolean bDownloading, BookItem bookItem) {
            if (bDownloading == true) {
                toggleDownloadBookContent(bookItem.bookID);
                notifyDataSetChanged();
            } else {
                if (BookItem.isTrialBook(bookItem.bookID) == false) {
                    showDownloadTipDialog(bookItem);
                } else {
                    onPressBookCover(bookItem);
                }
            }
        }

        /**
         * Starts or stops the download. The first time this runs, and only if secondary storage is
         * available, the storage dialog is shown and the download starts after a choice. The flag
         * is saved beforehand, so the question is asked only once.
         */
        private void onPressBookCover(final BookItem bookItem) {
            SharedPreferences sp = getActivity().getSharedPreferences(
                    BOOKSHELF_TAG, Activity.MODE_PRIVATE);
            boolean bCheckSD = sp.getBoolean(CHECK_SD_KEY, false);
            if (bCheckSD == false) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(CHECK_SD_KEY, true);
                editor.apply();
                if (StorageHelper.isSecondaryStorageAvailable(getActivity())) {
                    showBookshelfStorageOption(new DialogDissmissListener() {
                        @Override
                        public void onDialogDismiss() {
                            toggleDownloadBookContent(bookItem.bookID);
                            notifyDataSetChanged();
                        }
                    });
                    return;
                }
            }
            toggleDownloadBookContent(bookItem.bookID);
            notifyDataSetChanged();
        }

        /**
         * Goes through the fragment so the download callbacks can reach this adapter's progress
         * bars.
         */
        protected void toggleDownloadBookContent(String sBookID) {
            toggleDownloadTask(sBookID, this);
        }
    }

    /**
     * Opens the book at a grid position after stopping all downloads; an index outside the grid
     * list does nothing.
     */
    private void openBook(int nIndex) {
        if (mArrayOfFilteredBooks == null ||
            mArrayOfFilteredBooks.size() == 0 ||
            nIndex < 0 ||
            nIndex >= mArrayOfFilteredBooks.size())   return;
        final BookItem bookItem = mArrayOfFilteredBooks.get(nIndex);
        if (bookItem == null)  return;
        cancelAllDownloadingTasks();
        if (mBookshelfAdapter != null)  mBookshelfAdapter.notifyDataSetChanged();
        // determine if the book is a trial book.
        boolean bTrial = BookItem.isTrialBook(bookItem.bookID);
        if (bTrial == true) {
            openAudioBook(bookItem, bookItem.bookTitleName, null);
        } else {
            openAudioBook(bookItem, bookItem.bookTitleName, null);
        }
    }

    /**
     * Records the reading time, then starts AudioBookActivity with the book's ID, name and type; a
     * track name is added only when a scan supplied one. FLAG_ACTIVITY_CLEAR_TOP closes any
     * activities above an existing AudioBookActivity in the task.
     */
    private void openAudioBook(BookItem bookItem, String sBookName, String sInitTrack) {
        // update latest reading time.
        setLatestReadingTime(bookItem.bookID);

        Intent intent = new Intent(getActivity(), AudioBookActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString(AudioBookActivity.BOOK_ID_KEY, bookItem.bookID);
        bundle.putString(AudioBookActivity.BOOK_NAME_KEY, sBookName);
        bundle.putInt(AudioBookActivity.BOOK_TYPE_NO_KEY, bookItem.bookTypeNo);
        if (sInitTrack != null) {
            bundle.putString(AudioBookActivity.BOOK_INIT_TRACK_NAME_KEY, sInitTrack);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Called after the storage dialog closes through either of its buttons.
     */
    private interface DialogDissmissListener {
        public void onDialogDismiss();
    }

    /**
     * The dialog cannot be cancelled, so the user must pick. The device button sets index 0; the
     * SD button sets 1 only if secondary storage is still available and 0 otherwise. The listener
     * then runs.
     */
    private void showBookshelfStorageOption(
            final DialogDissmissListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.bookshelf_set_storage_path);
        builder.setMessage(R.string.bookshelf_storage_option);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.bookshelf_device_storage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                StorageHelper.setAppStorageIndex(getActivity(), 0);
                dialogInterface.dismiss();
                if (listener != null)   listener.onDialogDismiss();
            }
        });
        builder.setNeutralButton(R.string.bookshelf_sd_storage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                boolean bAvailable =
                        StorageHelper.isSecondaryStorageAvailable(getActivity());
                int nIndex = 0;
                if (bAvailable == true) nIndex = 1;
                StorageHelper.setAppStorageIndex(getActivity(), nIndex);
                dialogInterface.dismiss();
                if (listener != null)   listener.onDialogDismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a custom dialog with the book's title and its size rounded as in getView. Download
     * hands the book to onPressBookCover, and Cancel just closes the dialog.
     */
    private void showDownloadTipDialog(final BookItem bookItem) {
        final FragmentActivity activity = getActivity();
        int nFileSize = (int) (bookItem.bookFileSize + 0.5F);
        RelativeLayout layoutView = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.layout_confirm_download, null);
        if (layoutView == null)  return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layoutView);
        final AlertDialog dialogBox = builder.create();
        // The dialog is shown before its views are filled; they belong to layoutView, which the
        // dialog displays, so the text still appears.
        dialogBox.show();
        Window window = dialogBox.getWindow();
        if (window != null) {
            // A transparent window background means only the layout's own background shows.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        TextView textViewTitle = (TextView)layoutView.findViewById(R.id.textview_title);
        if (textViewTitle != null) {
            textViewTitle.setText(bookItem.bookTitleName);
        }
        TextView textViewMessage = (TextView)layoutView.findViewById(R.id.textview_message);
        if (textViewMessage != null) {
            String sFmt = getString(R.string.bookshelf_download_tip_format_text);
            String sMessage = String.format(sFmt, nFileSize);
            textViewMessage.setText(sMessage);
        }
        Button btnCancel = (Button)layoutView.findViewById(R.id.btn_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogBox.dismiss();
                }
            });
        }
        Button btnDownload = (Button)layoutView.findViewById(R.id.btn_download);
        if (btnDownload != null) {
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogBox.dismiss();
                    if (mBookshelfAdapter != null) {
                        mBookshelfAdapter.onPressBookCover(bookItem);
                    }
                }
            });
        }
    }

    /**
     * Starts a download for the book, or cancels the running one, and returns true only when a new
     * task began. Each callback looks up the progress bar by ID when it runs, because the cell
     * drawing the book may have changed since the task began.
     */
    private boolean toggleDownloadTask(String sBookID, final BookshelfAdapter adapter) {
        if (sBookID == null)  return false;
        boolean bStarted = downloadContentFile(sBookID, new DownloadContentFileListener() {
            @Override
            public void onDownloadContentFileStarted() {
                if (adapter != null) {
                    ProgressBar progressBar = adapter.getProgressBarOfBook(sBookID);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setMax(100);
                        progressBar.setProgress(0);
                    }
                }
            }

            @Override
            public void onDownloadContentFilePercentage(int nPercent) {
                if (adapter != null) {
                    ProgressBar progressBar = adapter.getProgressBarOfBook(sBookID);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(nPercent);
                    }
                }
            }

            @Override
            public void onDownloadContentFileCancelled() {
                if (adapter != null) {
                    ProgressBar progressBar = adapter.getProgressBarOfBook(sBookID);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDownloadContentFileCompleted() {
                // The book is marked ready before the refresh, so the redraw hides its download
                // buttons.
                setReadyStateOfBook(sBookID, true);
                if (adapter != null) {
                    ProgressBar progressBar = adapter.getProgressBarOfBook(sBookID);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDownloadContentFileFailure() {
                if (adapter != null) {
                    ProgressBar progressBar = adapter.getProgressBarOfBook(sBookID);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return bStarted;
    }

    /**
     * If a task for this ID exists, it is cancelled and removed and false is returned. Otherwise
     * the URL is built from a resource format with the domain, publisher ID and book ID, and the
     * zip goes to "<app storage>/<ID>.zip". The thread pool executor lets several books download
     * at once instead of queueing on AsyncTask's serial executor.
     */
    private boolean downloadContentFile(String sBookID, DownloadContentFileListener listener) {
        if (sBookID == null)  return false;
        DownloadContentFileAsyncTask syncTask = getContentDownloadingTask(sBookID);
        if (syncTask != null) {
            syncTask.cancel(true);
            mDownloadContentTasks.remove(syncTask);
            return false;
        }
        final String sFmtURL = getResources().getString(R.string.url_download_book_file);
        final String sGetZipUrl = String.format(Locale.getDefault(), sFmtURL,
                getResources().getString(R.string.url_domain_name),
                getResources().getString(R.string.publisher_id), sBookID);
        final String sZippedFile = String.format(Locale.getDefault(), "%s/%s.zip",
                StorageHelper.getAppStoragePath(getActivity()), sBookID);
        syncTask = new DownloadContentFileAsyncTask(getActivity(), sBookID, listener);
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sGetZipUrl, sZippedFile);
        // Adding the task after executeOnExecutor works because the removal callbacks run on this
        // same main thread, so they cannot run before this line.
        mDownloadContentTasks.add(syncTask);
        return true;
    }

    /**
     * Matches ignoring case and returns the first match; a null ID matches nothing.
     */
    private DownloadContentFileAsyncTask getContentDownloadingTask(String sBookID) {
        for (DownloadContentFileAsyncTask syncTask : mDownloadContentTasks) {
            if (syncTask.getBookID().equalsIgnoreCase(sBookID))
                return syncTask;
        }
        return null;
    }

    /**
     * Only requests cancellation. Each task leaves the list later, in its own onCancelled on the
     * main thread, so this loop is not disturbed. Returns whether any task was listed.
     */
    private boolean cancelAllDownloadingTasks() {
        boolean bCancelled = (mDownloadContentTasks.size() > 0 ? true : false);
        for (DownloadContentFileAsyncTask syncTask : mDownloadContentTasks) {
            syncTask.cancel(true);
        }
        return bCancelled;
    }

    /**
     * AsyncTask runs these callbacks on the main thread: started before any work, percentage once
     * per chunk, and at the end at most one of cancelled, completed or failure.
     */
    private interface DownloadContentFileListener {
        void onDownloadContentFileStarted();
        void onDownloadContentFilePercentage(int nPercent);
        void onDownloadContentFileCancelled();
        void onDownloadContentFileCompleted();
        void onDownloadContentFileFailure();
    };

    /**
     * Downloads one book's zip with resume support, unpacks it and reports through the listener.
     * Its two parameters are the URL and the zip path.
     */
    public class DownloadContentFileAsyncTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Result codes returned by doInBackground; onPostExecute maps them to messages.
         */
        private static final int DOWNLOAD_OK = 0;
        private static final int DOWNLOAD_CANCELLED = 1;
        private static final int DOWNLOAD_ERROR_URL = 2;
        private static final int DOWNLOAD_HTTP_CONNECTION_FAILURE = 3;
        private static final int DOWNLOAD_HTTP_URL_NOT_FOUND = 4;
        private static final int DOWNLOAD_ERROR_EXCEPTION = 5;
        private static final int DOWNLOAD_BAD_ZIPPED_FILE = 6;

        private Context mContext;
        private DownloadContentFileListener mDownloadListener;
        private String  mBookID;

        public DownloadContentFileAsyncTask(Context context, String sBookID,
                                            DownloadContentFileListener listener) {
            mContext = context;
            mBookID = sBookID;
            mDownloadListener = listener;
        }

        public String getBookID() {
            return mBookID;
        }

        @Override
        protected void onPreExecute() {
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadContentFileStarted();
            }
        }

        @Override
        protected Integer doInBackground(String... request) {
            int nResult = DOWNLOAD_OK;
            InputStream input = null;
            FileOutputStream out = null;
            HttpURLConnection urlConnection = null;
            String sUrl = request[0];
            String sZippedFile = request[1];
            try {
                // The size of any earlier partial zip becomes the resume point. A missing file
                // gives 0, so the request asks from byte 0.
                File file = new File(sZippedFile);
                long httpStartPos = file.length();
                URL url = new URL(sUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // resume from the bytes already stored in the local file.
                urlConnection.setRequestProperty("Range", "bytes=" + String.valueOf(httpStartPos)+ "-");
                // A 10 s read timeout and a 15 s connect timeout; when either expires, the
                // exception ends the task as DOWNLOAD_ERROR_EXCEPTION.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if (HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_PARTIAL == responseCode) {
                    input = urlConnection.getInputStream();
                    int byteRead = 0;
                    BufferedInputStream is = new BufferedInputStream(input);
                    // A server that ignores the Range sends the whole file again (200), which
                    // replaces the stored part; only a partial reply (206) is appended.
                    if (HttpURLConnection.HTTP_OK == responseCode)  httpStartPos = 0;
                    out = new FileOutputStream(sZippedFile, HttpURLConnection.HTTP_PARTIAL == responseCode);
                    byte[] data = new byte[1024];
                    // The reply's content length is the part still to come. Example: with 500
                    // bytes stored and a reply length of 1500, total is 2000; after the first
                    // 1024-byte read the position is 1524 and progress is 76.
                    long total = httpStartPos + urlConnection.getContentLength();
                    boolean bDownloadCompleted = true;
                    while ((byteRead = is.read(data)) != -1) {
                        httpStartPos += byteRead;
                        int nPercentage = (int)((100 * httpStartPos) / total);
                        publishProgress(nPercentage);
                        // Cancellation is checked after a chunk is read but before it is written,
                        // so that chunk is dropped. The partial zip stays on disk for a later
                        // resume.
                        if (isCancelled()) {// user cancelled the downloading task.
                            nResult = DOWNLOAD_CANCELLED;
                            bDownloadCompleted = false;
                            break;
                        }
                        out.write(data, 0, byteRead);
                    }
                    out.flush();
                    out.close();
                    is.close();
                    // After a full download the archive is unpacked next to itself. The zip is
                    // deleted whether or not unpacking works, and a failure reports
                    // DOWNLOAD_BAD_ZIPPED_FILE.
                    if (bDownloadCompleted) {
                        if (unzipZippedFile(sZippedFile)) {
                            FileUtility.deleteFile(sZippedFile);
                        }
                        else {
                            FileUtility.deleteFile(sZippedFile);
                            nResult = DOWNLOAD_BAD_ZIPPED_FILE;
                        }
                    } else {
                        nResult = DOWNLOAD_CANCELLED;
                    }
                }
                else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
                    nResult = DOWNLOAD_HTTP_URL_NOT_FOUND;
                }
                else {
                    // Any other status counts as a connection failure.
                    nResult = DOWNLOAD_HTTP_CONNECTION_FAILURE;
                }
            } catch (MalformedURLException e) {
                nResult = DOWNLOAD_ERROR_URL;
                e.printStackTrace();
            } catch (Exception e) {
                nResult = DOWNLOAD_ERROR_EXCEPTION;
                e.printStackTrace();
            } finally {
                // Runs on every path. Streams already closed above are closed again here, and an
                // error while closing turns the result into DOWNLOAD_ERROR_EXCEPTION.
                if (urlConnection != null) urlConnection.disconnect();
                try {
                    if (input != null) input.close();
                    if (out != null) out.close();
                } catch (IOException e) {
                    nResult = DOWNLOAD_ERROR_EXCEPTION;
                    e.printStackTrace();
                }
            }
            return nResult;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadContentFilePercentage(values[0]);
            }
        }
        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled task leaves
         * the list here.
         */
        @Override
        protected void onCancelled(Integer nResult) {
            mDownloadContentTasks.remove(this);
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadContentFileCancelled();
            }
        }
        @Override
        protected void onPostExecute(Integer nResult) {
            // The task leaves the list first, so the book no longer counts as downloading when the
            // grid redraws.
            mDownloadContentTasks.remove(this);
            String sMessage = null;
            if (DOWNLOAD_HTTP_CONNECTION_FAILURE == nResult) {
                sMessage = getResources().getString(R.string.msg_fail_to_connect);
            }
            else if (DOWNLOAD_HTTP_URL_NOT_FOUND == nResult) {
                sMessage = mContext.getString(R.string.msg_download_url_not_found);
            }
            else if (DOWNLOAD_BAD_ZIPPED_FILE == nResult) {
                sMessage = getResources().getString(R.string.msg_fail_to_unzip_content_file);
            }
            else if (nResult == DOWNLOAD_OK || nResult == DOWNLOAD_CANCELLED) {
                sMessage = null;
            }
            else {
                sMessage = getResources().getString(R.string.msg_fail_to_download_book_file);
            }
            if (sMessage != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.app_name))
                        .setMessage(sMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadContentFileFailure();
                }
            }
            else {
                if (nResult == DOWNLOAD_OK) {
                    if (mDownloadListener != null) {
                        mDownloadListener.onDownloadContentFileCompleted();
                    }
                }
            }
        }
    };

    /**
     * Unpacks the zip into a folder built by FileUtility from the zip's path and file name,
     * creating the folder if needed. Returns false if the zip is missing, the folder cannot be
     * made, an entry resolves outside the folder, or reading fails.
     */
    public boolean unzipZippedFile(String sZipPathname) {
        if (FileUtility.isFileExist(sZipPathname) == false)  return false;
        String sPath = FileUtility.getPath(sZipPathname);
        String sFilename = FileUtility.getPureFilename(sZipPathname);
        String sFmt = "%s/%s/";
        String sTargetDirectory = String.format(sFmt, sPath, sFilename);
        if (FileUtility.isDirectoryExist(sTargetDirectory) == false) {
            File file = new File(sTargetDirectory);
            if (file.mkdirs() == false) {
                return false;
            }
        }
        int BUFFER_SIZE = 4096;
        ZipInputStream zis = null;
        try{
            zis = new ZipInputStream(new BufferedInputStream(
                                         new FileInputStream(sZipPathname)));
            // The resolved base path ends with a separator, so a sibling folder whose name merely
            // begins with the same text fails the prefix test.
            String sCanonicalBase = new File(sTargetDirectory).getCanonicalPath() + File.separator;
            ZipEntry ze;
            while((ze = zis.getNextEntry()) != null) {
                String sName = ze.getName();
                byte[] bytes = new byte[BUFFER_SIZE];
                String sPathname = sTargetDirectory + sName;
                // An entry whose resolved path lies outside the target folder, such as one with
                // "../" in its name, stops extraction and returns false; files already written
                // stay in place.
                if (!new File(sPathname).getCanonicalPath().startsWith(sCanonicalBase)) {
                    return false;
                }
                // Folders in the archive are made as they come, and so is the folder of each file.
                if (ze.isDirectory()) {
                    new File(sPathname).mkdirs();
                    continue;
                }
                // The parent is always inside the target folder, so it exists as a path even for
                // nested entries.
                new File(sPathname).getParentFile().mkdirs();
                BufferedOutputStream bos = new BufferedOutputStream
                        (new FileOutputStream(sPathname), BUFFER_SIZE);
                try {
                    int nLen;
                    while ((nLen = zis.read(bytes, 0, BUFFER_SIZE)) != -1) {
                        bos.write(bytes, 0, nLen);
                    }
                    bos.flush();
                } finally {
                    // Each output file is closed even when a write fails.
                    bos.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // methods to support online/trial book scanner.
    //////////////////////////////////////////////////////////////////////////////////
    private void obtainOrOpenBook(String sQuery) {
        // Parses a query such as "bid=B1&tid=07" into book B1 and track 07. A key must start its
        // token after trimming, and a later duplicate overwrites an earlier one. Fewer than two
        // tokens returns with no message, while a missing key shows the not-our-code message.
        if (sQuery == null || sQuery.length() == 0)  return;
        String[] sTokens = sQuery.split("&");
        if (sTokens.length < 2)  return;
        String sBookID = null;
        String sTrackID = null;
        for (String sToken : sTokens) {
            sToken = sToken.trim();
            if (sToken.indexOf("bid=") == 0) {
                sBookID = sToken.substring(4);
            } else if (sToken.indexOf("tid=") == 0) {
                sTrackID = sToken.substring(4);
            }
        }
        if (sBookID == null || sTrackID == null) {
            GlobalHelper.showMessage(getActivity(), R.string.msg_not_our_qrcode);
            return;
        }
        // Known book: if ready, it opens at the track; if downloading, nothing happens; otherwise
        // the tip dialog is shown. Unknown book: its metadata is fetched.
        BookItem bookItem = findBookItem(sBookID);
        if (bookItem != null) {
            if (bookItem.isContentReady == true) {
                openAudioBook(bookItem, bookItem.bookTitleName, sTrackID);
            } else {
                DownloadContentFileAsyncTask syncTask =
                        getContentDownloadingTask(bookItem.bookID);
                if (syncTask != null)    return;
                // show download tip dialog page.
                showDownloadTipDialog(bookItem);
            }
        } else {
            downloadBookMetadata(sBookID, sTrackID);
        }
    }

    /**
     * Fetches the book's XML metadata from a URL built from resources. On success, a parse failure
     * returns silently and an empty ID shows a message. A book already in the database opens at
     * the track; a new one is stamped, given the icon name "<ID>.png", stored as not ready, and
     * announced.
     */
    private void downloadBookMetadata(String sBookID, final String sTrackID) {
        if (sBookID == null || sBookID.length() == 0)   return;
        String sFGetURL = getString(R.string.url_get_book_metadata);
        String sURL = String.format(sFGetURL,
                getString(R.string.url_domain_name),
                getString(R.string.publisher_id), sBookID);
        GenericDownloadAsyncTask task = new GenericDownloadAsyncTask(
                getActivity(), new GenericDownloadAsyncTask.GenericDownloadListener() {
            @Override
            public void onGenericDownloadSuccessfully(String sXmlString) {
                final BookItem bookItem = onParseStoreBookDataResult(sXmlString);
                if (bookItem == null)   return;
                if (bookItem.bookID == null || bookItem.bookID.length() == 0) {
                    GlobalHelper.showMessage(getActivity(), R.string.bookshelf_no_qrcode_book);
                   return;
                }
                BookCaseDAO sharedDAO = BookCaseDAO.getSharedInstance();
                if (sharedDAO == null)  return;
                if (sharedDAO.isBookExisting(bookItem.bookID) == true) {
                    // book already existed in database, just open the book.
                    openAudioBook(bookItem, bookItem.bookTitleName, sTrackID);
                    return;
                }
                bookItem.obtainedTime = GlobalHelper.getNowDateTime();
                // The icon name matches the "<ID>.png" file that deleteBook removes and that
                // getView loads or downloads under external storage.
                bookItem.bookIconName = String.format("%s.png", bookItem.bookID);
                bookItem.isContentReady = false;
                bookItem.readingTime = GlobalHelper.getNowDateTime();
                sharedDAO.insert(bookItem);
                // The shelf update is posted through mHandler, so it runs on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onNewBookScannedToBookshelf(bookItem, sTrackID);
                    }
                });
            }
            @Override
            public void onGenericDownloadConnectionFailure() {
                GlobalHelper.showMessage(getActivity(), R.string.generic_connection_failure);
            }
        }, getString(R.string.msg_downloading_book_metadata));
        task.execute(sURL);
    }

    /**
     * Parses with SAX and StoreBookDataHandler and returns the handler's book. Returns null for
     * empty input or when any exception occurs.
     */
    private BookItem onParseStoreBookDataResult(String sXmlString) {
        if (sXmlString == null || sXmlString.length() == 0)    return null;
        BookItem bookItem = null;
        try {
            SAXParserFactory sf = SAXParserFactory.newInstance();
            SAXParser sp = sf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // do not resolve external entities from downloaded data.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Namespace processing is turned on for the handler.
            xr.setFeature("http://xml.org/sax/features/namespaces", true);
            StoreBookDataHandler handler = new StoreBookDataHandler();
            xr.setContentHandler(handler);
            StringReader sr = new StringReader(sXmlString);
            InputSource is = new InputSource(sr);
            xr.parse(is);
            bookItem = handler.getBookItem();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookItem;
    }

    /**
     * View references of one grid cell, kept in the view's tag so a reused cell skips
     * findViewById. bookID names the book the cell was inflated for, and getView checks it against
     * running downloads.
     */
    static class BookshelfCellHolder {
        String bookID;
        ImageView imageBookCover;
        ImageButton btnDeleteBook;
        ImageButton btnBookCover;
        ProgressBar progressBar;
        ImageButton btnTop;
        TextView textViewInfo;
        ImageButton btnAction;
    }
}
