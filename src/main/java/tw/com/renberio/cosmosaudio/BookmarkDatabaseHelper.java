package tw.com.renberio.cosmosaudio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database creation and version managements are encapsulated in this class.
 */

public class BookmarkDatabaseHelper extends SQLiteOpenHelper {

    // Constant for database version.
    public static final int VERSION = 1;

    /**
     * This static field is never assigned or read within this class.
     */
    private static SQLiteDatabase myDataBase;

    public BookmarkDatabaseHelper(Context context, String databseName) {
        super(context, databseName, null, VERSION);
    }

    // Create data table tasks in onCreate and onUpgrade only. This method is called
    // when database is created for the 1st time.
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Create a new table within the database.
        database.execSQL(BookmarkDAO.CREATE_TABLE);
    }

    /**
     * A version bump drops every bookmark rather than migrating them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Destroy the old table and create a new one.
        database.execSQL("DROP TABLE IF EXISTS " + BookmarkDAO.TABLE_NAME);
        // The table is rebuilt from the current CREATE_TABLE definition after the drop.
        onCreate(database);
    }
}
