package tw.com.renberio.cosmosaudio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database creation and version managements are encapsulated in this class.
 */

public class BookCaseDatabaseHelper extends SQLiteOpenHelper {

    // Constant for database version.
    public static final int VERSION = 1;

    private static SQLiteDatabase myDataBase;

    public BookCaseDatabaseHelper(Context context, String databseName) {
        super(context, databseName, null, VERSION);
    }

    // Create data table tasks in onCreate and onUpgrade only. This method is called
    // when database is created for the 1st time.
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Create a new table within the database.
        database.execSQL(BookCaseDAO.CREATE_TABLE);
    }

    /**
     * Any version change wipes the books table; nothing is migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Destroy the old table and create a new one.
        database.execSQL("DROP TABLE IF EXISTS " + BookCaseDAO.TABLE_NAME);
        // Recreates the table with the current CREATE_TABLE so the schema matches the DAO's column
        // constants.
        onCreate(database);
    }
}
