package tw.com.ralvotra.utility;

import android.content.Context;

import java.io.File;

public class FileUtility
{
    // Returns the app's external "content" directory, creating it if needed; null if it is unavailable.
	public static String getExternalStoragePath(Context context)
	{
		String                      externalStoragePath = null;

        if (context == null)
            return null;

        // getExternalFilesDir returns null when shared storage is unavailable. The path then falls
        // back to a relative "content".
        externalStoragePath = new File(context.getExternalFilesDir(null), "content").getPath();
        if (!isDirectoryExist(externalStoragePath)) {
            File dirStorage = new File(externalStoragePath);
            dirStorage.mkdir();
        }

        File file = new File(externalStoragePath);
        // Returns null when creation failed or when a plain file already occupies the name.
        return ((file.exists() && file.isDirectory()) ? externalStoragePath : null);
	} // end of getExternalStoragePath()

	public static boolean isFileExist(String strPath) {
		File file = new File(strPath);
		return file.exists();
	}

	public static boolean isDirectoryExist(String strDirPath)
	{
		// This only tests existence, so a plain file at the path also counts as a directory.
		return isFileExist(strDirPath);
	}

	public static boolean createDirectory(String strDirPath)
	{
		if (isDirectoryExist(strDirPath))
			return true;

		File file = new File(strDirPath);
		return file.mkdirs();
	}

	public static void deleteDirectory(String strDir)
	{
	     File dir = new File(strDir);
	     if (dir.isDirectory()) {
	          String[] children = dir.list();
	          // Deletes children depth-first, because File.delete removes only empty directories.
	          for (int i=0; i<children.length; i++) {
		         File file = new File(dir, children[i]);
	             if (file.isDirectory()) {
			        deleteDirectory(file.getAbsolutePath());
	             }
	             else
	                 file.delete();
	          } // end of for
	          dir.delete();
	     } // end of if

	     return;
	} // end of deleteDirectory()

	public static boolean deleteFile(String strFilePath) {
	    File file = new File(strFilePath);
        if (file.exists() == false)
            return false;

        return file.delete();
    }

	public static String getExtension(String strFilePath)
	{
		// With no dot, lastIndexOf gives -1 and the whole path is returned. For example, "a/b.mp3"
		// gives "mp3".
		int nDotPos = strFilePath.lastIndexOf(".");
		return strFilePath.substring(nDotPos + 1);
	} // end of getExtension()

    public static String getPureFilename(String strFilePath)
    {
        int nLastSlashPos = strFilePath.lastIndexOf("/");
        int nLastDotPos = strFilePath.lastIndexOf(".");
        // The extension is cut at the last dot. For example, "/d/song.mp3" gives "song". A name
        // with no dot of its own, such as "/d.x/song", is kept whole.
        if (nLastDotPos <= nLastSlashPos)  nLastDotPos = strFilePath.length();
        return strFilePath.substring(nLastSlashPos + 1, nLastDotPos);
    } // end of getPureFilename()

    public static String getPath(String strFilePath) {
        int nLastSlashPos = strFilePath.lastIndexOf("/");
        // A bare file name lies in the current folder.
        if (nLastSlashPos < 0)  return ".";
        return strFilePath.substring(0, nLastSlashPos);
    }
}
