/*
 * Shows a one-row settings list whose row names the current app storage, and lets the user move
 * app storage between device storage and SD storage through a chain of dialogs. Tapping the row
 * asks StorageHelper whether secondary storage exists, which decides between a warning followed by
 * a choice dialog, an offer to move back to device storage, or a plain message. Switching saves
 * the new index, refreshes the row and reconciles every book's ready state with whether its XML
 * file exists under the new storage. mStoragePathChanged records whether any switch happened, and
 * exitMe turns it into the activity result when the user leaves by the back button or back key.
 */
package tw.com.renberio.cosmosaudio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.ralvotra.utility.FileUtility;

public class AppSettingActivity extends AppCompatActivity {
    public final static String APP_SETTING = "AppSettingActivity";
    /**
     * Result code sent back when the storage index changed during this visit; otherwise the result
     * is RESULT_CANCELED.
     */
    public final static int APP_STORAGE_CHAGED = 1;

    private AppSettingListAdapter mListAdapter;
    /**
     * Choice in the storage dialog, where 0 is device storage and 1 is SD storage, following the
     * order of the names in showStoragePathDialog; the item listener writes it and the OK listener
     * reads it.
     */
    private int mSelectedStorageIndex = 0;
    /**
     * Turned on by a successful switch; the choice dialog ORs new results into it, so a later
     * no-op choice there does not turn it off.
     */
    private boolean mStoragePathChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);

        mListAdapter = new AppSettingListAdapter(this);

        ListView listView = (ListView) findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(mListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter reports a single row, so position 0 is the storage row.
                    if (position == 0) {
                        // Change app storage.
                        boolean hasSecondaryStorage = StorageHelper.isSecondaryStorageAvailable(AppSettingActivity.this);
                        confirmStorageChangeDialog(hasSecondaryStorage);
                    }
                }
            });
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitMe();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through exitMe so the result code is set before finishing; returning true
        // consumes the key so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitMe();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void exitMe() {
        setResult(mStoragePathChanged ? APP_STORAGE_CHAGED : RESULT_CANCELED);
        finish();
    }

    /**
     * With secondary storage, a warning must be accepted before the choice dialog opens. Without
     * it, index 0 means storage is already on the device and only a message is shown; any other
     * index gets an offer to move back to index 0.
     */
    private void confirmStorageChangeDialog(boolean hasSecondaryStorage) {
        if (hasSecondaryStorage) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.setting_storage_change_warning);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showStoragePathDialog(hasSecondaryStorage);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // No secondary storage.
            int currentIndex = StorageHelper.getAppStorageIndex(this);
            if (currentIndex == 0) {
                // Currently in build-in storage. Can't do anything.
                GlobalHelper.showMessage(this, R.string.setting_cannot_chage_storage);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.setting_restore_storage_to_internal);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Assigned directly from the switch result, which is true here because the
                        // current index was checked to be nonzero.
                        mStoragePathChanged = changeAppStoragePath(0);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    private void showStoragePathDialog(boolean hasSecondaryStorage) {
        String[] storageNames;
        int selectedStorageIndex = 0;

        // With secondary storage both names are offered and the current index is preselected;
        // otherwise only device storage is listed, at index 0.
        if (hasSecondaryStorage) {
            storageNames = new String[] { getString(R.string.bookshelf_device_storage), getString(R.string.bookshelf_sd_storage) };
            selectedStorageIndex = StorageHelper.getAppStorageIndex(this);
        } else {
            storageNames = new String[]{getString(R.string.bookshelf_device_storage),};
        }
        // Start from the item shown as checked, so OK without a new choice keeps it.
        mSelectedStorageIndex = selectedStorageIndex;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_change_storage);
        // Tapping a name only records it; nothing is applied until OK.
        builder.setSingleChoiceItems(storageNames, selectedStorageIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedStorageIndex = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only indexes 0 and 1 are passed on.
                if (mSelectedStorageIndex <= 1) {
                    // The OR keeps an earlier change reported: after moving to SD (true), choosing
                    // SD again returns false, and false || true stays true.
                    mStoragePathChanged = changeAppStoragePath(mSelectedStorageIndex) || mStoragePathChanged;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false with no side effects when the index is already current; otherwise saves it,
     * redraws the row, updates book ready states and returns true.
     */
    private boolean changeAppStoragePath(int storageIndex) {
        boolean result;
        int currentIndex = StorageHelper.getAppStorageIndex(this);
        if (currentIndex == storageIndex) {
            // Ignore.
            result = false;
        } else {
            // Check book-content XML file to update ready state.
            StorageHelper.setAppStorageIndex(this, storageIndex);

            // getView re-reads the index from StorageHelper, so the row shows the new storage
            // name.
            mListAdapter.notifyDataSetChanged();

            BookCaseDAO bookCaseDao = BookCaseDAO.getSharedInstance();
            for(BookItem book : bookCaseDao.getAllBooksOrderByReadingTime()) {
                // Each book's XML is expected at <storage>/<bookID>/<bookID>.xml, for example
                // <storage>/b1/b1.xml for bookID "b1".
                String xmlPathname = String.format("%s/%s/%s.xml",
                        StorageHelper.getAppStoragePath(AppSettingActivity.this), book.bookID, book.bookID);
                // The ready flag follows the file: ready books whose file is missing become not
                // ready, and not-ready books whose file exists become ready; books that already
                // match are left alone.
                if (book.isContentReady && !FileUtility.isFileExist(xmlPathname)) {
                    bookCaseDao.setBookReadyState(book.bookID, false);
                } else if (!book.isContentReady && FileUtility.isFileExist(xmlPathname)) {
                    bookCaseDao.setBookReadyState(book.bookID, true);
                }
            }

            result = true;
        }
        return result;
    }

    public class AppSettingListAdapter extends BaseAdapter {
        private Context mContext;

        public AppSettingListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only position 0 builds a view; every call inflates a new cell instead of reusing
            // convertView.
            View cellView = null;
            if (position ==0) {
                String title = getString(R.string.setting_change_storage);
                cellView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_setting_storage, parent, false);

                TextView textview = (TextView)cellView.findViewById(R.id.textview_title);
                if (textview != null) {
                    textview.setText(title);
                }

                if (position == 0) {
                    TextView textviewStoragePath = (TextView)cellView.findViewById(R.id.textview_storage_path);
                    if (textviewStoragePath != null) {
                        int index = StorageHelper.getAppStorageIndex(mContext);
                        // Any index above 0 is shown with the SD storage name.
                        int nameID = index > 0 ? R.string.bookshelf_sd_storage : R.string.bookshelf_device_storage;
                        textviewStoragePath.setText(getString(nameID));
                    }
                }
            }
            return cellView;
        }

        @Override
        public int getCount() {
            // Fixed at one row, the storage setting.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
}
