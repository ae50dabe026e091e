package tw.com.renberio.cosmosaudio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

/**
 * Provide data access functions for bookmark database.
 */

public class BookmarkDAO {

    private BookmarkDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    public BookmarkDAO(Context context, String databaseName) {

        mDbHelper = new BookmarkDatabaseHelper(context, databaseName);

        // Each new DAO overwrites the shared instance that other classes read through
        // getSharedInstance().
        _sharedInstance = this;
    }

    // Open database for access. It is OK to call again after open.
    // The DAO object is ready to be used after open method returns.
    public void open() {

        //Create and/or open a database that will be used for reading and writing.
        if (mDatabase == null || mDatabase.isOpen() == false) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    // Close database after completing read or write access.
    // The DAO object can not be used after close.
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }


    // Get the bookmark count under a specified book ID.
    public int getBookmarkCountOfBook(String bookID) {
        int bookmarkCount = 0;

        if (mDatabase == null || mDatabase.isOpen() == false)
            return bookmarkCount;

        if (bookID == null || bookID.length() == 0)
            return bookmarkCount;

        String[] sqlWhereArgs = {bookID};
        String sqlString = String.format("SELECT COUNT(*) FROM %s WHERE %s = ? ", TABLE_NAME, BOOK_ID_COLUMN);
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery(sqlString, sqlWhereArgs);
            // COUNT(*) returns one row even with no matches, giving 0.
            if (cursor.moveToNext()) {
                bookmarkCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return bookmarkCount;
    } // getBookmarkCountOfBook() method


    // Check if a track is bookmarked.
    public boolean isBookmarkedTrack(String bookID, String trackName) {
        long rowIdx = getBookmarkRowID(bookID, trackName);

        // -1 covers not found as well as a closed database, invalid input or a query failure, so
        // each of these reads as "not bookmarked".
        if (rowIdx >= 0)
            return true;
        else
            return false;
    }


    /**
     * There is no unique constraint on (bookid, trackname), so duplicates can exist; this returns
     * whichever matching row comes first.
     */
    private long getBookmarkRowID(String bookID, String trackName) {
        long result = -1;

        if (mDatabase == null || mDatabase.isOpen() == false)
            return result;

        if (bookID == null || bookID.length() == 0)
            return result;

        if (trackName == null || trackName.length() == 0)
            return result;

        String[] sqlWhereArgs = {bookID, trackName};
        String sqlString = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?", KEY_ID, TABLE_NAME, BOOK_ID_COLUMN, TRACK_NAME_COLUMN);
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery(sqlString, sqlWhereArgs);
            // The key is narrowed to int by getInt before being widened to the long result.
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    } // getBookmarkRowID() method


    // Get the first track no of the bookmarks under a specified book ID. Return 0 if no bookmark.
    public int getFirstTrackNo(String bookID) {
        // 0 means "no bookmark", so a real track number of 0 cannot be told apart from none.
        int result = 0;

        if (mDatabase == null || mDatabase.isOpen() == false)
            return result;

        if (bookID == null || bookID.length() == 0)
            return result;

        String[] sqlWhereArgs = {bookID};
        // ORDER BY ascending makes the first row the smallest track order number.
        String sqlString = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? ORDER BY %s ", TRACK_ORDER_NO_COLUMN, TABLE_NAME, BOOK_ID_COLUMN, TRACK_ORDER_NO_COLUMN);
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery(sqlString, sqlWhereArgs);
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    } // getFirstTrackNo() method


    // Get the track no of the next bookmark under a specified book ID. Return 0 if there is no next bookmark.
    public int getNextTrackNo(String bookID, int trackNo) {
        int result = 0;

        if (mDatabase == null || mDatabase.isOpen() == false)
            return result;

        if (bookID == null || bookID.length() == 0)
            return result;

        String[] sqlWhereArgs = {bookID};
        // trackNo is an int formatted inline with %d in ASCII digits, whatever the device's
        // locale; the book ID stays a bind argument. The smallest order greater than trackNo is
        // returned, for example bookmarks 2, 5 and 9 with trackNo 5 give 9.
        String sqlString = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s > %d ORDER BY %s ", TRACK_ORDER_NO_COLUMN, TABLE_NAME, BOOK_ID_COLUMN, TRACK_ORDER_NO_COLUMN, trackNo, TRACK_ORDER_NO_COLUMN);
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery(sqlString, sqlWhereArgs);
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    } // getNextTrackNo() method


    // Insert a bookmark record into bookmark table.
    public long insertBookmark(String bookID, String trackName, int trackNo) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return -1;

        if (bookID == null || bookID.length() == 0)
            return -1;

        if (trackName == null || trackName.length() == 0)
            return -1;

        ContentValues values = new ContentValues();
        values.put(BOOK_ID_COLUMN, bookID);
        values.put(TRACK_NAME_COLUMN, trackName);
        values.put(TRACK_ORDER_NO_COLUMN, trackNo);

        // Nothing stops inserting the same book and track twice; the caller should check
        // isBookmarkedTrack first.
        return mDatabase.insert(TABLE_NAME, null, values);
    } // insertBookmark() method


    // Remove bookmarks under a book ID and a track name.
    public boolean removBookmark(String bookID, String trackName) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;    // database is closed.

        if (bookID == null || bookID.length() == 0)
            return false;   // invalid book ID

        if (trackName == null || trackName.length() == 0)
            return false;   // invalid track name

        String[] args = {bookID, trackName};
        String whereString = String.format("%s = ? AND %s = ?", BOOK_ID_COLUMN, TRACK_NAME_COLUMN);

        // All duplicate rows for the book and track pair are deleted together.
        int n = mDatabase.delete(TABLE_NAME, whereString, args);

        return (n > 0);
    } // removBookmark() method


    // Remove all bookmarks under a book ID.
    public boolean clearBookmarksOfBook(String bookID) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;    // database is closed.

        if (bookID == null || bookID.length() == 0)
            return false;   // invalid book ID

        String[] args = {bookID};
        String whereString = String.format("%s = ? ", BOOK_ID_COLUMN);

        int n = mDatabase.delete(TABLE_NAME, whereString, args);

        return (n > 0);
    } // clearBookmarksOfBook() method


    //------- Class variables --------

    public static final String TABLE_NAME = "bookmarks";

    public static final String KEY_ID = "_id";      // primary key

    public static final String BOOK_ID_COLUMN = "bookid";     // book ID
    public static final String TRACK_NAME_COLUMN = "trackname";     // track name
    public static final String TRACK_ORDER_NO_COLUMN = "trackorder";    // track ordering No
    public static final String RESERVE1_COLUMN = "reserve1";    // reservation column
    public static final String RESERVE2_COLUMN = "reserve2";    // reservation column

    /**
     * trackorder is nullable; a NULL order reads back as 0 through getInt.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY " + "AUTOINCREMENT, " +
                    BOOK_ID_COLUMN + " TEXT NOT NULL, " +
                    TRACK_NAME_COLUMN + " TEXT NOT NULL, " +
                    TRACK_ORDER_NO_COLUMN + " INTEGER, " +
                    RESERVE1_COLUMN + " INTEGER, " +
                    RESERVE2_COLUMN + " TEXT " +
                    ") ";

    // A static class variable holds an instance of this DAO class.
    // Other class can get this instance to perform database access.
    private static BookmarkDAO _sharedInstance = null;

    public static BookmarkDAO getSharedInstance() {
        return _sharedInstance;
    }
}
