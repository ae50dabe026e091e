package tw.com.ralvotra.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class SystemUtility
{
	// Decodes an image file; null if it is missing or not an image (such as a cover still being
	// downloaded, which the decoder may also report by throwing).
	public static Bitmap loadBitmap(String strFilePath)
	{
		try {
			return BitmapFactory.decodeFile(strFilePath);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Decodes an image from the app's assets; null if it is missing or not an image.
	public static Bitmap loadBitmapFromAssets(Context context, String strAssetPath)
	{
		try (InputStream stream = context.getAssets().open(strAssetPath)) {
			return BitmapFactory.decodeStream(stream);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	} // end of loadBitmapFromAssets()
}
