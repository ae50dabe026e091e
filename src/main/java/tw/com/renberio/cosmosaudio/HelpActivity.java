/*
 * Shows the help screens as swipeable pages, one per entry of the array_help_pages string
 * resource, plus a back button that closes the activity. onCreate builds every page fragment up
 * front from that array and hands the list to GuidePageAdapter, which serves them to the ViewPager
 * by position.
 */
package tw.com.renberio.cosmosaudio;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class HelpActivity extends AppCompatActivity {
    private ViewPager mHelpPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        // The null checks let a layout without the back button or the pager still open.
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        mHelpPager = (ViewPager) findViewById(R.id.viewpager);
        if (null != mHelpPager) {
            ArrayList<Fragment> currentHelpFragments = createCurrentHelpFragments();
            GuidePageAdapter adapter = new GuidePageAdapter(getSupportFragmentManager(),
                    currentHelpFragments);
            mHelpPager.setAdapter(adapter);
            // Opens on the first help page, matching the array's order.
            mHelpPager.setCurrentItem(0);
        }
    }

    /**
     * Each array entry is passed on unchanged as a page's image name, so array order is page order
     * and an empty array gives a pager with no pages.
     */
    private ArrayList<Fragment> createCurrentHelpFragments() {
        ArrayList<Fragment> fragmentArrayList = new ArrayList<Fragment>();
        final String[] helpPageArray = getResources().getStringArray(R.array.array_help_pages);
        if (null != helpPageArray) {
            for (int page_idx = 0; page_idx < helpPageArray.length; page_idx++) {
                Fragment helpPageFragment = HelpPageFragment.newIntance(helpPageArray[page_idx]);
                fragmentArrayList.add(helpPageFragment);
            }
        }
        return fragmentArrayList;
    }

    /**
     * Serves fragments from the prebuilt list; position must be below getCount, as List.get throws
     * otherwise.
     */
    private class GuidePageAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> mFragments;

        public GuidePageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            if (null == mFragments) {
                return null;
            } else {
                return mFragments.get(position);
            }
        }

        @Override
        public int getCount() {
            if (null == mFragments) {
                return 0;
            }
            return mFragments.size();
        }
    }
}
