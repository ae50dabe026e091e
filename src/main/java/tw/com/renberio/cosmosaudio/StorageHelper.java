/*
 * Chooses where the app keeps its files, based on a storage index saved in the private
 * SharedPreferences file "StorageOptions". Any index above zero selects the app's files directory
 * on the second external volume, but only while that volume is mounted. Otherwise, and for the
 * default index 0, the path falls back to the "content" folder that FileUtility creates on the
 * primary external volume. isSecondaryStorageAvailable applies the same mounted check, so a caller
 * can test it before offering the choice.
 */
package tw.com.renberio.cosmosaudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

import tw.com.ralvotra.utility.FileUtility;

public class StorageHelper
{
    public  static String           STORAGE_OPTIONS = "StorageOptions";
    public  static String           STORAGE_OPTION_KEY = "StorageOptionKey";

    public static String getAppStoragePath(Context context) {
        int nAppStorageIndex = getAppStorageIndex(context);
        if (nAppStorageIndex > 0) {
            // Check external secondary storage.
            File[] files = ContextCompat.getExternalFilesDirs(context, null);
            // Entries from getExternalFilesDirs can be null for a volume that is not available, so
            // each test guards the next one.
            if (files.length > 1
                    && files[1] != null
                    && Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(files[1])))
            {
                return files[1].getAbsolutePath();
            }
        }

        return FileUtility.getExternalStoragePath(context);
    }

    public static boolean isSecondaryStorageAvailable(Context context)
    {
        // Check external secondary storage.
        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        if (files.length > 1
                && files[1] != null
                && Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(files[1]))) {
            return true;
        }

        return false;
    }

    public static int getAppStorageIndex(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(STORAGE_OPTIONS, Context.MODE_PRIVATE);
        // Returns 0, meaning primary storage, when nothing has been saved yet.
        return sharedPref.getInt(STORAGE_OPTION_KEY, 0);
    }

    public static void setAppStorageIndex(Context context, int nAppStorageIndex) {
        SharedPreferences sharedPref = context.getSharedPreferences(STORAGE_OPTIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(STORAGE_OPTION_KEY, nAppStorageIndex);
        // commit writes synchronously, so a getAppStoragePath call made right after sees the new
        // index; its success result is not checked.
        editor.commit();
        return;
    }
}
