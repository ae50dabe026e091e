/*
 * Stores the user's owned books in one SQLite table and offers count, lookup, insert, update,
 * delete and list operations on it. The database helper runs CREATE_TABLE when the file is first
 * created. A caller constructs the DAO, which also becomes the static shared instance, and must
 * call open before any query. Every public method first checks that the handle exists and is open;
 * if not, it returns an empty value (0, false, -1, null or an empty list) instead of throwing.
 * Books are looked up by their text book ID, which the schema makes unique, and the two setters
 * turn that ID into the integer primary key before updating. Read errors are caught and printed,
 * while the write methods have no try block, so they pass on whatever the SQLiteDatabase call
 * returns or throws.
 */
package tw.com.renberio.cosmosaudio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Provide data access functions for bookcase database.
 */

public class BookCaseDAO {
    /**
     * Owns the connection; close sets it to null, after which this object cannot reopen.
     */
    private BookCaseDatabaseHelper mDbHelper = null;
    /**
     * Stays null until open succeeds; each query method tests it first.
     */
    private SQLiteDatabase mDatabase = null;

    // ------- Instance methods --------

    public BookCaseDAO(Context context, String databaseName) {
        mDbHelper = new BookCaseDatabaseHelper(context, databaseName);
        // Each construction replaces the static instance, so getSharedInstance returns the most
        // recently built DAO, even one that has not been opened.
        _sharedInstance = this;
    }

    // Open database for access. It is OK to call again after open.
    // The DAO object is ready to be used after open method returns.
    public void open() {
        //Create and/or open a database that will be used for reading and writing.
        if (mDatabase == null || mDatabase.isOpen() == false) {
            // Checking isOpen as well as null lets open recover a handle that was closed.
            // getWritableDatabase triggers the helper's onCreate when the file is new.
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    // Close database after completing read or write access.
    // The DAO object can not be used after close.
    public void close() {
        // The guard makes a second close a no-op. Clearing both fields makes every later query hit
        // its closed-database branch.
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    // Get the book count in the bookcase data table.
    public int getBookCount() {
        int bookCount = 0;

        // A closed database reports 0, which looks the same as an empty table.
        if (mDatabase == null || mDatabase.isOpen() == false)
            return bookCount;

        String sqlString = String.format("SELECT COUNT(*) FROM %s ", TABLE_NAME);
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery(sqlString, null);
            // COUNT(*) always yields exactly one row, so one step from before-first reaches it.
            if (cursor.moveToNext()) {
                bookCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            // A query error also leaves the count at 0.
            e.printStackTrace();
        } finally {
            // Runs even when rawQuery or getInt throws. The cursor stays null if rawQuery itself
            // failed.
            if (cursor != null)
                cursor.close();
        }

        return bookCount;
    } // getBookCount() method


    // Check if a book is existing in the bookcase.
    public boolean isBookExisting(String bookID) {
        boolean result = false;

        if (mDatabase == null || mDatabase.isOpen() == false)
            return result;

        // A null or empty ID is rejected without querying and reads as "not existing".
        if (bookID == null || bookID.length() == 0)
            return result;

        String[] sqlWhereArgs = {bookID};
        // Only the name constants are formatted into the SQL. The book ID goes in as a bind
        // argument for the ?, so quotes inside an ID cannot change the query.
        String sqlString = String.format("SELECT %s, %s FROM %s WHERE %s = ?", KEY_ID, BOOK_ID_COLUMN, TABLE_NAME, BOOK_ID_COLUMN);
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery(sqlString, sqlWhereArgs);
            // True exactly when a row matched; the UNIQUE bid column allows at most one.
            result = cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    } // isBookExisting() method


    // Get the primary key of a book in the bookcase.
    public long getRowID(String bookID) {
        // -1 covers four cases: closed database, bad ID, no match and query error. SQLite
        // AUTOINCREMENT keys start at 1, so -1 never collides with a real key.
        long result = -1;

        if (mDatabase == null || mDatabase.isOpen() == false)
            return result;

        if (bookID == null || bookID.length() == 0)
            return result;

        String[] sqlWhereArgs = {bookID};
        String sqlString = String.format("SELECT %s FROM %s WHERE %s = ?", KEY_ID, TABLE_NAME, BOOK_ID_COLUMN);
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery(sqlString, sqlWhereArgs);
            // With bid unique, the first row is the only one, and its key is the result.
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    } // getRowID() method


    // Get a book information. Return null if the book information does not exist.
    public BookItem getBookItem(String bookID) {
        BookItem bookItem = null;

        if (mDatabase == null || mDatabase.isOpen() == false)
            return bookItem;

        if (bookID == null || bookID.length() == 0)
            return bookItem;

        String[] sqlWhereArgs = {bookID};
        // The eleven selected columns must stay in the same order as the idx reads below; adding a
        // field means changing both places.
        String sqlString = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = ?",
                BOOK_ID_COLUMN, BOOK_NAME_COLUMN, BOOK_ICON_COLUMN, BOOK_TYPE_NO_COLUMN, OBTAINED_TIME_COLUMN,
                IS_CONTENT_READY_COLUMN, READING_TIME_COLUMN, BOOK_NUMBER, BOOK_ISBN, BOOK_VERSION, BOOK_FILE_SIZE, TABLE_NAME, BOOK_ID_COLUMN);
        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery(sqlString, sqlWhereArgs);
            if (cursor.moveToFirst()) {
                bookItem = new BookItem();
                // idx advances after each read, so column 0 is the book ID and column 10 is the
                // file size.
                int idx = 0;
                bookItem.bookID = cursor.getString(idx++);
                bookItem.bookTitleName = cursor.getString(idx++);
                bookItem.bookIconName = cursor.getString(idx++);
                bookItem.bookTypeNo = cursor.getInt(idx++);
                bookItem.obtainedTime = cursor.getString(idx++);
                // The flag is stored as an integer. Any value above 0 reads as true and 0 reads as
                // false.
                bookItem.isContentReady = (cursor.getInt(idx++) > 0);
                bookItem.readingTime = cursor.getString(idx++);
                bookItem.bookNumber = cursor.getString(idx++);
                bookItem.bookISBN = cursor.getString(idx++);
                bookItem.bookVersion = cursor.getString(idx++);
                // The REAL column is read back as a float.
                bookItem.bookFileSize = cursor.getFloat(idx++);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return bookItem;
    } // getBookItem() method


    // Insert a book record into bookcase table.
    public long insert(BookItem bookItem) {
        // -1 matches the value SQLiteDatabase.insert returns on failure, so callers check a single
        // sentinel.
        if (mDatabase == null || mDatabase.isOpen() == false)
            return -1;

        if (bookItem == null)
            return -1;

        ContentValues values = new ContentValues();
        // The schema marks bid, name, icon, type, obtained time, reading time, number and ISBN NOT
        // NULL, and bid UNIQUE. A null in any of them, or a duplicate book ID, makes the insert
        // return -1.
        values.put(BOOK_ID_COLUMN, bookItem.bookID);
        values.put(BOOK_NAME_COLUMN, bookItem.bookTitleName);
        values.put(BOOK_ICON_COLUMN, bookItem.bookIconName);
        values.put(BOOK_TYPE_NO_COLUMN, bookItem.bookTypeNo);
        values.put(OBTAINED_TIME_COLUMN, bookItem.obtainedTime);
        // Stored as 1 or 0 because the column is INTEGER; getBookItem turns it back with a
        // greater-than-zero test.
        int ready = bookItem.isContentReady?1:0;
        values.put(IS_CONTENT_READY_COLUMN, ready);
        values.put(READING_TIME_COLUMN, bookItem.readingTime);
        values.put(BOOK_NUMBER, bookItem.bookNumber);
        values.put(BOOK_ISBN, bookItem.bookISBN);
        values.put(BOOK_VERSION, bookItem.bookVersion);
        values.put(BOOK_FILE_SIZE, bookItem.bookFileSize);

        // Returns the new row's primary key.
        return mDatabase.insert(TABLE_NAME, null, values);
    } // insert() method


    // Remove the book record with a book ID.
    public boolean removeBook(String bookID) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;    // database is closed.

        if (bookID == null || bookID.length() == 0)
            return false;   // invalid book ID

        String[] args = {bookID};
        String whereString = String.format("%s = ?", BOOK_ID_COLUMN);

        // delete returns how many rows were removed, which is 0 when no book had this ID.
        int n = mDatabase.delete(TABLE_NAME, whereString, args);

        return (n > 0);
    } // removeBook() method


    /**
     * Sets one book's content-ready flag by finding its primary key and then updating that row.
     * Returns false for a closed database, a bad or unknown ID, or when no row changed.
     */
    public boolean setBookReadyState(String bookID, boolean isReady) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;    // database is closed.

        if (bookID == null || bookID.length() == 0)
            return false;   // invalid book ID

        // If the ID is unknown, getRowID returns -1 and the method exits before any update.
        long rowID = getRowID(bookID);
        if (rowID < 0)
            return false;

        boolean result = false;
        // rowID is a number read from the table, so plain concatenation gives a clause such as
        // "_id=7" with no bind arguments.
        String whereString = KEY_ID + "=" + rowID;
        ContentValues values = new ContentValues();
        int ready = isReady?1:0;
        values.put(IS_CONTENT_READY_COLUMN, ready);

        int n = mDatabase.update(TABLE_NAME, values, whereString, null);
        if (n > 0)
            result = true;

        return result;
    } // setBookReadyState() method


    /**
     * Stores a new last-reading time for one book, using the same key lookup as setBookReadyState.
     * readingTime must be non-null because the column is NOT NULL.
     */
    public boolean setBookReadingTime(String bookID, String readingTime) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;    // database is closed.

        if (bookID == null || bookID.length() == 0)
            return false;   // invalid book ID

        long rowID = getRowID(bookID);
        if (rowID < 0)
            return false;

        boolean result = false;
        String whereString = KEY_ID + "=" + rowID;
        ContentValues values = new ContentValues();
        values.put(READING_TIME_COLUMN, readingTime);

        int n = mDatabase.update(TABLE_NAME, values, whereString, null);
        if (n > 0)
            result = true;

        return result;
    } // setBookReadingTime() method


    // Get all book items in bookcase and sort by obtained time.
    public ArrayList<BookItem> getAllBooksOrderByObtainedTime() {
        // DESC puts the largest obtained-time string first. SQLite compares these TEXT values as
        // strings, so the order follows time only if the times are written in a fixed-width
        // format.
        String sqlString = String.format(
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s " +
                        "FROM %s ORDER BY %s DESC",
                BOOK_ID_COLUMN, BOOK_NAME_COLUMN, BOOK_ICON_COLUMN, BOOK_TYPE_NO_COLUMN, OBTAINED_TIME_COLUMN,
                IS_CONTENT_READY_COLUMN, READING_TIME_COLUMN, BOOK_NUMBER, BOOK_ISBN, BOOK_VERSION, BOOK_FILE_SIZE,
                TABLE_NAME, OBTAINED_TIME_COLUMN);

        return getAllBookItems(sqlString);
    } // getAllBooksOrderByObtainedTime() method


    // Get all book items in bookcase and sort by last reading time. Obtained time is second sort.
    public ArrayList<BookItem> getAllBooksOrderByReadingTime() {
        // Books with equal reading times are then ordered by obtained time, also newest first.
        String sqlString = String.format(
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s " +
                        "FROM %s ORDER BY %s DESC, %s DESC",
                BOOK_ID_COLUMN, BOOK_NAME_COLUMN, BOOK_ICON_COLUMN, BOOK_TYPE_NO_COLUMN, OBTAINED_TIME_COLUMN,
                IS_CONTENT_READY_COLUMN, READING_TIME_COLUMN, BOOK_NUMBER, BOOK_ISBN, BOOK_VERSION, BOOK_FILE_SIZE,
                TABLE_NAME, READING_TIME_COLUMN, OBTAINED_TIME_COLUMN);

        return getAllBookItems(sqlString);
    } // getAllBooksOrderByReadingTime() method


    /**
     * Shared row reader for both list queries. The SQL passed in must select the same eleven
     * columns, in the same order, that getBookItem reads.
     */
    private ArrayList<BookItem> getAllBookItems(String sqlString) {
        ArrayList<BookItem> bookItems = new ArrayList<BookItem>();

        // Returns an empty list, never null, so callers can iterate without checking.
        if (mDatabase == null || mDatabase.isOpen() == false)
            return bookItems;

        Cursor cursor = null;

        try {
            cursor = mDatabase.rawQuery(sqlString, null);
            // moveToFirst is false on an empty result, so the do-while body runs only when at
            // least one row exists.
            if (cursor.moveToFirst()) {
                do {
                    BookItem bookItem = new BookItem();
                    int idx = 0;
                    bookItem.bookID = cursor.getString(idx++);
                    bookItem.bookTitleName = cursor.getString(idx++);
                    bookItem.bookIconName = cursor.getString(idx++);
                    bookItem.bookTypeNo = cursor.getInt(idx++);
                    bookItem.obtainedTime = cursor.getString(idx++);
                    bookItem.isContentReady = (cursor.getInt(idx++) > 0);
                    bookItem.readingTime = cursor.getString(idx++);
                    bookItem.bookNumber = cursor.getString(idx++);
                    bookItem.bookISBN = cursor.getString(idx++);
                    bookItem.bookVersion = cursor.getString(idx++);
                    bookItem.bookFileSize = cursor.getFloat(idx++);

                    // Rows whose book ID reads as null are left out of the list.
                    if (bookItem.bookID!=null) {
                        bookItems.add(bookItem);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An error partway through keeps the books already added, so the list may be partial.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return bookItems;
    } // getAllBookItems() method


    // Delete all bookcase records
    public boolean clearAll() {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;

        boolean result = false;

        // A null where clause deletes every row. On an already empty table n is 0, so the call
        // returns false even though nothing failed.
        int n = mDatabase.delete(TABLE_NAME, null, null);
        if (n > 0)
            result = true;

        return result;
    }

    //------- Class variables --------

    public static final String  TABLE_NAME = "books";

    /**
     * The setters match on this integer key after resolving a book ID.
     */
    public static final String  KEY_ID = "_id";             // primary key

    public static final String  BOOK_ID_COLUMN = "bid";     // book ID
    public static final String  BOOK_NAME_COLUMN = "bookname";
    public static final String  BOOK_ICON_COLUMN = "iconname";
    public static final String  BOOK_TYPE_NO_COLUMN = "typeno";
    public static final String  OBTAINED_TIME_COLUMN = "obtainedtime";
    public static final String  IS_CONTENT_READY_COLUMN = "contentready";
    public static final String  READING_TIME_COLUMN = "readingtime";
    public static final String  BOOK_NUMBER = "booknumber";
    public static final String  BOOK_ISBN = "bookISBN";
    public static final String  BOOK_VERSION = "bookversion";
    public static final String  BOOK_FILE_SIZE = "bookfilesize";
    /**
     * The three reserve columns exist in the schema, but this class never reads or writes them.
     */
    public static final String  BOOK_RESERVE1_COLUMN = "reserve1";
    public static final String  BOOK_RESERVE2_COLUMN = "reserve2";
    public static final String  BOOK_RESERVE3_COLUMN = "reserve3";

    /**
     * The helper executes this in onCreate. Its onUpgrade drops the table and runs this again, so
     * changing the schema through a version bump discards all stored books.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY " + "AUTOINCREMENT, " +
                    BOOK_ID_COLUMN + " TEXT UNIQUE NOT NULL, " +
                    BOOK_NAME_COLUMN + " TEXT NOT NULL, " +
                    BOOK_ICON_COLUMN + " TEXT NOT NULL, " +
                    BOOK_TYPE_NO_COLUMN + " INTEGER NOT NULL, " +
                    OBTAINED_TIME_COLUMN + " TEXT NOT NULL, " +
                    IS_CONTENT_READY_COLUMN + " INTEGER, " +
                    READING_TIME_COLUMN + " TEXT NOT NULL, " +
                    BOOK_NUMBER + " TEXT NOT NULL, " +
                    BOOK_ISBN + " TEXT NOT NULL, " +
                    BOOK_VERSION + " TEXT, " +
                    BOOK_FILE_SIZE + " REAL, " +
                    BOOK_RESERVE1_COLUMN + " TEXT, " +
                    BOOK_RESERVE2_COLUMN + " INTEGER, " +
                    BOOK_RESERVE3_COLUMN + " TEXT " +
                    ") ";

    // A static class variable holds an instance of this DAO class.
    // Other class can get this instance to perform database access.
    private static BookCaseDAO _sharedInstance = null;

    /**
     * Returns null until some BookCaseDAO has been constructed.
     */
    public static BookCaseDAO getSharedInstance() {
        return _sharedInstance;
    }
}
