/*
 * Shows the local library as four swipeable pages, tracks, albums, artists and favourites, under a
 * tab strip built from tabTitles. The pager adapter creates the page fragments and, through
 * instantiateItem, keeps a field pointing at each page. The page-change listener uses those fields
 * to reload or redraw the page that comes into view a moment later. refreshLists lets outside
 * callers redraw the track and favourite lists.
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
import com.lordeno.flute.fragment.library.AlbumFragment;
import com.lordeno.flute.fragment.library.ArtistFragment;
import com.lordeno.flute.fragment.library.TrackFragment;

public class LocalMusicFragment extends Fragment {

    private MainActivity activity;

    LocalMusicPagerAdapter pagerAdapter;

    /**
     * Set by the pager adapter and null until that page exists; the listener and refreshLists
     * check for null before using them.
     */
    TrackFragment tracksFragment;
    AlbumFragment albumFragment;
    FavouriteFragment favouriteFragment;
    ArtistFragment artistFragment;

    /**
     * Order here fixes page order: index i is both the tab title and the page getItem builds for
     * i, and the length is the page count.
     */
    private final int[] tabTitles = {
            R.string.tracks,
            R.string.album,
            R.string.artist,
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
        // The child fragment manager makes the pages belong to this fragment, so they are kept and
        // restored with it.
        pagerAdapter = new LocalMusicPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) parentView.findViewById(R.id.myViewPage);
        viewPager.setAdapter(pagerAdapter);
        // An offscreen limit of 3 keeps all four pages alive, so the fragment fields set in
        // instantiateItem refer to live pages.
        viewPager.setOffscreenPageLimit(tabTitles.length - 1);

        tabLayout = (TabLayout) parentView.findViewById(R.id.myTabs);
        // setupWithViewPager creates one tab per page title, and styleTabs relies on those tabs
        // existing, so it must come after this call.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.bg_tab_indicator));

        styleTabs();
        viewPager.setCurrentItem(0);


        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tapping a tab moves the pager to the matching page.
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
            public void onPageSelected(int position) {

                // Each branch posts its refresh on the main thread 50 ms later; the tracks page
                // only redraws its adapter, while albums, artists and favourites reload.
                if(position == 0){

                    if(tracksFragment != null)
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        tracksFragment.adapter.notifyDataSetChanged();
                                    }
                                }, 50);

                }else if(position == 1) {

                    if(albumFragment != null)
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        albumFragment.loadAlbums();
                                    }
                                }, 50);

                }else if(position == 2) {

                    if(artistFragment != null)
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        artistFragment.loadArtists();
                                    }
                                }, 50);

                }else if(position == 3){

                    if(favouriteFragment != null) {
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        favouriteFragment.loadFavourites();
                                    }
                                }, 50);

                        // The favourites adapter is redrawn at once with the data it already
                        // holds, before the posted reload runs.
                        favouriteFragment.adapter.notifyDataSetChanged();
                    }

                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


    }

    /**
     * Replaces each tab's label with a TextView in the bundled bold font at 18 sp; getTabAt(i)
     * depends on setupWithViewPager having made tabTitles.length tabs.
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
     * Redraws the track and favourite adapters with their current data; pages not yet created are
     * skipped.
     */
    public void refreshLists(){

        if(tracksFragment != null)
            tracksFragment.adapter.notifyDataSetChanged();

        if(favouriteFragment != null)
            favouriteFragment.adapter.notifyDataSetChanged();

    }

    /**
     * FragmentPagerAdapter keeps created pages in the fragment manager and calls getItem only for
     * a position it has not stored yet.
     */
    public class LocalMusicPagerAdapter extends FragmentPagerAdapter {

        public LocalMusicPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int i) {

            // Cases follow tabTitles; for every position getCount allows (0..3) a case returns.
            switch (i) {
                case 0:

                    tracksFragment = TrackFragment.newInstance(activity);
                    return tracksFragment;

                case 1:

                    albumFragment = AlbumFragment.newInstance(activity);
                    return albumFragment;

                case 2:

                    artistFragment = ArtistFragment.newInstance(activity);
                    return artistFragment;

                case 3:

                    favouriteFragment = FavouriteFragment.newInstance(true,activity);
                    return favouriteFragment;

            }

            return null;
        }

        // A page that the system restored comes back here without getItem, so the fields are
        // set from every page the pager gets.
        @Override
        public Object instantiateItem(ViewGroup container, int i) {

            Fragment page = (Fragment) super.instantiateItem(container, i);

            switch (i) {
                case 0: tracksFragment = (TrackFragment) page; break;
                case 1: albumFragment = (AlbumFragment) page; break;
                case 2: artistFragment = (ArtistFragment) page; break;
                case 3: favouriteFragment = (FavouriteFragment) page; break;
            }

            return page;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // Titles come from tabTitles, which setupWithViewPager uses to label the tabs.
            return getString(tabTitles[i]);
        }
    }

}
