/*
 * Shows a full-screen guide image loaded from assets and closes when tapped. A
 * GUIDE_FOR_AUDIO_PAGE extra set to true selects the audio page image; no extras, or a false
 * value, select the bookshelf page image. Tapping either the background or the close button
 * finishes the activity.
 */
package tw.com.renberio.cosmosaudio;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.ralvotra.utility.SystemUtility;

public class QuickQuideActivity extends AppCompatActivity {
    /**
     * Extra key whose value is not read in this class; any call without GUIDE_FOR_AUDIO_PAGE set
     * to true gets the bookshelf image.
     */
    public static final String GUIDE_FOR_BOOKSHELF_PAGE = "BookshelfPageGuide";
    public static final String GUIDE_FOR_AUDIO_PAGE = "AudioPageGuide";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_quide);

        Bundle args = getIntent().getExtras();

        boolean isForAudioPage = false;

        if (null != args) {
            // getBoolean returns false when the key is missing, which selects the bookshelf image.
            isForAudioPage = args.getBoolean(GUIDE_FOR_AUDIO_PAGE);
        }

        ImageView imgGuideView = (ImageView) findViewById(R.id.image_guide);
        if (null != imgGuideView) {
            Bitmap bitmapBuffer = null;
            if (isForAudioPage) {
                // The asset file name comes from a string resource, so each guide image is chosen
                // by resource rather than by a fixed path in code.
                bitmapBuffer = SystemUtility.loadBitmapFromAssets(this, getString(R.string.guide_audio_page));
            } else {
                bitmapBuffer = SystemUtility.loadBitmapFromAssets(this, getString(R.string.guide_bookshelf_page));
            }

            imgGuideView.setImageBitmap(bitmapBuffer);
        }

        // The button covers the whole background, so a tap anywhere closes the guide as the close
        // button does.
        ImageButton imgBtnWholeBk = (ImageButton) findViewById(R.id.btn_whole_bkgnd);
        if (null != imgBtnWholeBk) {
            imgBtnWholeBk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        ImageButton closeButton = (ImageButton) findViewById(R.id.btn_close);
        if (null != closeButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }
}
