/*
 * Hosts the app's screens in one fragment container under a navigation drawer. A drawer tap is
 * mapped to its menu index and handed to selectMenuItem, which either swaps in that screen's
 * fragment and title or opens the sleep timer dialog over the current screen. Screen 0 is shown as
 * soon as the views exist. The drawer and the menu button share drawerLayout, which closes after
 * every selection.
 */
package com.lordeno.flute;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lordeno.flute.music.EqualizerFragment;
import com.lordeno.flute.music.LocalMusicFragment;
import com.lordeno.flute.music.OnlineFavouriteFragment;
import com.lordeno.flute.timer.SleepTimerDialog;

/**
 * The launcher: a navigation drawer of Online, My music, Equalizer and Sleep timer over the
 * player panel.
 */
public class MainActivity extends PlayerActivity {

    public NavigationView navigationView;
    // The song server's service_status of its last answer; 0 means maintenance.
    public int serviceStatus;
    private DrawerLayout drawerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Menu menu = navigationView.getMenu();
                // Each item is matched by identity to find its index, because selectMenuItem works
                // by position. The index follows the menu's order, so reordering the menu changes
                // which screen each item opens.
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i) == item)
                        selectMenuItem(i);
                }
                drawerLayout.closeDrawers();
                // selectMenuItem checks the item itself, and only a screen's.
                return false;
            }
        });
        findViewById(R.id.myImageButtonMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        // This runs after navigationView is assigned, because selectMenuItem reads its menu.
        selectMenuItem(0);
    }

    /**
     * Shows the drawer's item: 0 Online, 1 My music, 2 Equalizer; 3, the sleep timer, opens over
     * the current screen.
     */
    public void selectMenuItem(int position) {
        // position must be a valid index into the drawer menu.
        MenuItem item = navigationView.getMenu().getItem(position);
        // The timer returns before setChecked, so the checked item, the title and the fragment
        // stay those of the previous screen.
        if (position == 3) {
            SleepTimerDialog dialog = new SleepTimerDialog(this);
            dialog.show();
            dialog.refreshRemaining();
            return;
        }
        item.setChecked(true);
        Fragment fragment;
        // Any position other than 0, 1 and 3 gets the equalizer.
        if (position == 0)
            fragment = new OnlineFavouriteFragment();
        else if (position == 1)
            fragment = new LocalMusicFragment();
        else
            fragment = new EqualizerFragment();
        ((TextView) findViewById(R.id.myTextViewScreenTitle)).setText(item.getTitle());
        // replace removes whatever fragment the container holds, so only one screen is attached at
        // a time. commit schedules the swap instead of running it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
