/*
 * Shows two swipeable pages, an online page and a favourites page, under a styled tab strip, using
 * the same layout as the local music screen. The pager adapter creates the pages and records them
 * in fields through instantiateItem. The page-change listener uses those fields to refresh the
 * selected page after a 150 ms delay. refreshTabs lets outside callers redraw both lists at once.
 */
package com.lordeno.flute.music;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordeno.flute.MainActivity;
import com.lordeno.flute.R;
import com.lordeno.flute.fragment.home.FavouriteFragment;
import com.lordeno.flute.fragment.home.NewSongsFragment;

public class OnlineFavouriteFragment extends Fragment {

    private MainActivity activity;

    OnlineFavouritePagerAdapter pagerAdapter;

    /**
     * Null until the pager adapter creates or restores that page; every use checks for null first.
     */
    NewSongsFragment onlineFragment;
    FavouriteFragment favouriteFragment;

    /**
     * Index 0 is the online page and 1 the favourites page; getItem and instantiateItem follow
     * this order.
     */
    private final int[] tabTitles = {
            R.string.online,
            R.string.favourite
    };

    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_music, container, false);
        setupViews(view);

        return view;

    }

    protected void setupViews(View parentView) {
        // Child fragment manager, so both pages are owned by this fragment and restored with it.
        pagerAdapter = new OnlineFavouritePagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) parentView.findViewById(R.id.myViewPage);
        viewPager.setAdapter(pagerAdapter);
        // An offscreen limit of tab count - 1 keeps both pages alive, so the fragment fields
        // filled in instantiateItem stay in use.
        viewPager.setOffscreenPageLimit(tabTitles.length - 1);

        tabLayout = (TabLayout) parentView.findViewById(R.id.myTabs);
        // setupWithViewPager builds the tabs that styleTabs then restyles, so the two calls must
        // stay in this order.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.bg_tab_indicator));



        styleTabs();
        viewPager.setCurrentItem(0);


        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // For favourites, the adapter is redrawn now and the data is reloaded in a task
                // posted 150 ms later.
                if(i == 1){

                    if(favouriteFragment != null) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                favouriteFragment.loadFavourites();
                            }
                        }, 150);

                        favouriteFragment.adapter.notifyDataSetChanged();
                    }


                }else if(i == 0){

                    // Here the null check sits inside the task, so it reads the field when the
                    // task runs rather than when the page was selected.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (onlineFragment != null)
                                onlineFragment.adapter.notifyDataSetChanged();
                        }
                    }, 150);

                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * Swaps each tab's label for a TextView in the bundled bold font; getTabAt(i) relies on the
     * tabs created by setupWithViewPager.
     */
    private void styleTabs(){

        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/bold.ttf");

        TextView textView;

        for (int i = 0; i < tabTitles.length; i++) {
            textView = new TextView(activity);
            textView.setText(getString(tabTitles[i]));
            textView.setTypeface(typeface, Typeface.NORMAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getResources().getColor(R.color.text_white));
            textView.setPadding(10,0,10,0);
            tabLayout.getTabAt(i).setCustomView(textView);
        }

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    /**
     * Redraws both page adapters with the data they hold, skipping any page not yet created.
     */
    public void refreshTabs(){

        if(onlineFragment != null)
            onlineFragment.adapter.notifyDataSetChanged();

        if(favouriteFragment != null)
            favouriteFragment.adapter.notifyDataSetChanged();

    }


    public class OnlineFavouritePagerAdapter extends FragmentPagerAdapter {

        public OnlineFavouritePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int i) {

            // The online page is built directly and the favourites page through its factory; both
            // are recorded in fields for later refreshes.
            switch (i) {
                case 0:
                    onlineFragment = new NewSongsFragment();
                    return onlineFragment;

                case 1:
                    favouriteFragment = FavouriteFragment.newInstance(false,activity);
                    return favouriteFragment;

            }

            return null;
        }

        // A page that the system restored comes back here without getItem, so the fields are
        // set from every page the pager gets.
        @Override
        public Object instantiateItem(ViewGroup container, int i) {

            Fragment page = (Fragment) super.instantiateItem(container, i);

            // Any position other than 0 is taken as the favourites page, which is correct because
            // getCount limits positions to 0 and 1.
            if (i == 0)
                onlineFragment = (NewSongsFragment) page;
            else
                favouriteFragment = (FavouriteFragment) page;

            return page;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return getString(tabTitles[i]);
        }
    }

}
