/*
 * Shows the player's statistics as swipeable tabs, one StatsTab fragment per game type, inside a
 * ViewPager linked to the shared tab bar. onCreate builds the pager adapter once, and reloadView
 * rebuilds the layout around it. A configuration change triggers reloadView again after the next
 * layout pass. The page change listener records the selected tab so that each rebuild reopens the
 * same page.
 */
package com.eltatec.directplay.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.eltatec.R;
import com.eltatec.base.activity.DirectPlayDrawerActivity;
import com.eltatec.config.Globals;
import com.eltatec.directplay.fragment.StatsTab;
import com.eltatec.lib.CustomTypefaceSpan;

public class StatsActivity extends DirectPlayDrawerActivity {

    private SampleFragmentPagerAdapter mAdapter;
    private Context mContext;
    /**
     * Type codes handed to StatsTab by page position; the order must match the titles in
     * getPageTitle, and the array length sets the page count.
     */
    private char[] aType = {'l', 'b', 's', 'f', 'p'};
    private ViewPager mViewPager;
    /**
     * Last page the user selected, restored after every rebuild; -1 means no page has been
     * selected yet, so the pager's default is kept.
     */
    private int mViewPagerCurrentTab = -1;
    private boolean mReloadViewInProgress = false;
    /**
     * Margin in dp placed on every side of each tab, converted to pixels in reloadView.
     */
    private int TABLAYOUT_TABS_MARGIN_MOBILE = 4;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new SampleFragmentPagerAdapter(getSupportFragmentManager());
        setTitle(R.string.direct_short_title_stats);

        // Display!
        reloadView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //create a temporary listener
        ViewTreeObserver vto = frameLayout.getViewTreeObserver();
        // The rebuild waits for the next global layout, so the view tree has been laid out under
        // the new configuration before the views are recreated.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so this listener runs only once per configuration change.
                frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                reloadView();
            }
        });
    }


    public ViewPager.OnPageChangeListener mViewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            mViewPagerCurrentTab = position;
        }
    };


    /**
     * Rebuilds the pager screen from scratch; it is called from onCreate and after configuration
     * changes.
     */
    private void reloadView() {
        // A call that arrives during a rebuild is posted to frameLayout to run later, rather than
        // rebuilding on top of a half-built view tree.
        if (mReloadViewInProgress) {
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    reloadView();
                }
            });
            return;
        }
        mReloadViewInProgress = true;

        // Reset to clean
        if (mViewPager != null)
            mViewPager.setAdapter(null);

        // Remove all views
        frameLayout.removeAllViews();

        // Inflate the layout
        View view = layoutInflater.inflate(R.layout.directplay_stats_activity, null, false);
        frameLayout.addView(view);

        // Pagination
        mViewPager = (ViewPager) findViewById(R.id.direct_play_stats_viewpager);
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(mViewPagerOnPageChangeListener);
            // The same adapter instance is reattached after each rebuild, so the page count and
            // titles stay the same.
            mViewPager.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            mTabs.setVisibility(View.VISIBLE);
            // setupWithViewPager creates one tab per adapter page using getPageTitle; the tab bar
            // is then made scrollable and wrap-content wide.
            mTabs.setupWithViewPager(mViewPager);
            mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            ViewGroup.LayoutParams scrollableParams = mTabs.getLayoutParams();
            scrollableParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            mTabs.setLayoutParams(scrollableParams);

            // Append tablayout margins
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                // Child 0 of the TabLayout is taken to be its strip, holding one view per tab at
                // index i, whose layout params are cast to MarginLayoutParams.
                final ViewGroup tab = (ViewGroup)((ViewGroup) mTabs.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                int margin = Globals.convertDpToPixel(TABLAYOUT_TABS_MARGIN_MOBILE);
                p.setMargins(margin,margin,margin,margin);
                tab.requestLayout();
            }

            // Set the current tab index if applicable
            if (mViewPagerCurrentTab >= 0)
                mViewPager.setCurrentItem(mViewPagerCurrentTab);
        }

        mReloadViewInProgress = false;
    }




    class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        SampleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return aType.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 4 map to the type codes in aType, e.g. position 1 passes 'b'.
            return StatsTab.newInstance(aType[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Fontawesome icon definition
            String unicode = "";
            String text = "";

            switch (position) {
                case 0:
                    unicode = "f135";
                    text = "BULLET";
                    break;
                case 1:
                    unicode = "f0e7";
                    text = "BLITZ";
                    break;
                case 2:
                    unicode = "f017";
                    text = "STANDARD";
                    break;
                case 3:
                    unicode = "f074";
                    text = "CHESS960";
                    break;
                case 4:
                    unicode = "f12e";
                    text = "BATTLE";
                    break;
            }

            // The hex string is read as a Unicode code point, and only the first char of its
            // encoding is kept as the icon, followed by a space.
            int hex = Integer.parseInt(unicode, 16);
            char[] chars = Character.toChars(hex);
            String iconTxt  = Character.toString(chars[0]) + ' ';

            CharSequence newTitle = iconTxt + text;

            // Get the font instances depending the text to display
            Typeface fontawesomeTf = Typeface.createFromAsset(getAssets(), "fa-solid-900.ttf");
            Typeface robotoTf = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

            // The icon (first character) uses the Fontawesome typeface and the rest of the title uses Roboto.
            // A new CustomTypefaceSpan object is created for each range, so that each range keeps its own typeface.
            SpannableStringBuilder sb = new SpannableStringBuilder(newTitle);
            sb.setSpan(new CustomTypefaceSpan("", fontawesomeTf), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // The title is split into spans: index 0 (the icon) gets the icon font, and index 1 to
            // the end (the space and the label) gets Roboto.
            sb.setSpan(new CustomTypefaceSpan("", robotoTf), 1, newTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            return sb;
        }
    }
}
