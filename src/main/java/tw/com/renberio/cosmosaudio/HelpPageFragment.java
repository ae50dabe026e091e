/*
 * Displays one help page as an image loaded from the app's assets. newIntance stores the image
 * name in the argument bundle and onCreateView reads it back, so the name survives when the
 * framework re-creates the fragment.
 */
package tw.com.renberio.cosmosaudio;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import tw.com.ralvotra.utility.SystemUtility;

/*
 * Use the Factory method to create fragments
*/
public class HelpPageFragment extends Fragment {
    /**
     * Bundle key shared by newIntance and onCreateView.
     */
    private static final String HELP_PAGE_IMAGE_KEY = "Arg1";

    /**
     * The framework re-creates fragments through this no-argument constructor, which is why the
     * image name travels in the arguments rather than in a field.
     */
    public HelpPageFragment() {
    }

    /*
     * @return A new instance of fragment HelpPageFragment.
     */
    public static HelpPageFragment newIntance(String helpPageImage) {
        Bundle bundle = new Bundle();
        bundle.putString(HELP_PAGE_IMAGE_KEY, helpPageImage);
        HelpPageFragment fragment = new HelpPageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String helpPageImage = null;
        View rootView = inflater.inflate(R.layout.fragment_help_page, container, false);
        Bundle arguments = getArguments();
        if (null != arguments) {
            helpPageImage = arguments.getString(HELP_PAGE_IMAGE_KEY, null);
        }
        ImageView imageView = (ImageView) rootView.findViewById(R.id.image_help_page);
        // With no image name or no ImageView the page inflates empty instead of failing.
        if (null != imageView && null != helpPageImage) {
            Bitmap bitmap = SystemUtility.loadBitmapFromAssets(getActivity(), helpPageImage);
            imageView.setImageBitmap(bitmap);
        }
        return rootView;
    }
}
