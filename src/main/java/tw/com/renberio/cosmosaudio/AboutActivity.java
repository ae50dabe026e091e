/*
 * Sets up the about screen in onCreate from the activity_about layout. The version text is filled
 * by formatting GlobalHelper.getAppVersion into the version string resource, and the back button
 * is wired to end the activity.
 */
package tw.com.renberio.cosmosaudio;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version; the back button closes it.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or they would find
        // nothing.
        setContentView(R.layout.activity_about);

        TextView versionView = (TextView) findViewById(R.id.textview_version);
        // A layout without this view is tolerated; the version text is then simply not set.
        if (null != versionView) {
            versionView.setText(getString(R.string.version, GlobalHelper.getAppVersion(this)));
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No result is set, so a caller that started this screen for a result sees the
                    // default.
                    finish();
                }
            });
        }
    }
}
