/*
 * Runs the My Music screen (LocalMusicFragment in MainActivity) and ListSongActivity against rows
 * put into the test media store, and checks what the tracks, albums, artists and favourites pages
 * show and which intents their clicks send. Each test starts from freshProcess and a registered
 * store, adds rows, opens a screen and then calls settle so loads finished off the main thread
 * reach the grids before anything is read. The page, grid and select helpers find a pager page by
 * its fragment class, switch the pager and return that page's grid. texts reads only the rows the
 * grid has laid out as children, in screen order, not the adapter's full contents.
 */
package com.lordeno.flute;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordeno.flute.database.SongDao;
import com.lordeno.flute.fragment.home.FavouriteFragment;
import com.lordeno.flute.fragment.library.AlbumFragment;
import com.lordeno.flute.model.Album;
import com.lordeno.flute.model.Artist;
import com.lordeno.flute.fragment.library.ArtistFragment;
import com.lordeno.flute.fragment.library.TrackFragment;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.music.LocalMusicFragment;
import com.lordeno.flute.service.AlbumArtLoader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    /**
     * A new folder for each test, deleted afterwards; it holds the album art file that addSongs
     * writes.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The singletons and the static queue are cleared before the store is registered, so no
        // test reads a database or queue left by another.
        FluteTestSupport.freshProcess();
        FluteTestSupport.registerMediaStore();
    }

    /** Album Blue has art; the ringtone row (is_music 0) is no song. */
    private void addSongs() throws Exception {
        // The 7 by 5 PNG gives the cover a width of 7, which the albums check uses to tell this
        // file apart from the default drawable.
        File art = temp.newFile("blue.png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Totals per album: Blue 2, Red 1, Green 1. Totals per artist: Ann 3, Bob 1. Ring is also
        // by Ann in Blue, but with is_music 0 it must not change either count.
        FluteTestSupport.addAudio("Bravo", "Blue", "Ann", true, art.getPath());
        FluteTestSupport.addAudio("Alpha", "Blue", "Ann", true, art.getPath());
        FluteTestSupport.addAudio("Charlie", "Red", "Bob", true, null);
        FluteTestSupport.addAudio("Delta", "Green", "Ann", true, null);
        FluteTestSupport.addAudio("Ring", "Blue", "Ann", false, null);
    }

    @Test
    public void myMusicListsTracksAlbumsAndArtistsAndOpensTheirSongLists() throws Exception {
        addSongs();
        MainActivity activity = openMyMusic();
        LocalMusicFragment local = (LocalMusicFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Bravo is added before Alpha, yet Alpha comes first, so the tracks page sorts by title
        // rather than by insertion order; Ring does not appear.
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Delta"), texts(grid(local, TrackFragment.class), R.id.title));

        // Pager position 1 holds the albums page; its rows are sorted by name, so Green comes
        // before Red.
        GridView albums = select(local, 1, AlbumFragment.class);
        assertEquals(List.of("Blue", "Green", "Red"), texts(albums, R.id.myTextViewTitle));
        assertEquals("Blue", ((Album) albums.getItemAtPosition(0)).getName());
        assertEquals(List.of("2 tracks", "1 tracks", "1 tracks"), texts(albums, R.id.myTextViewTracks));
        ImageView blueCover = albums.getChildAt(0).findViewById(R.id.myImageViewIcon);
        assertEquals(7, ((BitmapDrawable) blueCover.getDrawable()).getBitmap().getWidth());
        ImageView greenCover = albums.getChildAt(1).findViewById(R.id.myImageViewIcon);
        // Green was added with null art, so its cover must be built from the default album
        // resource.
        assertEquals(R.drawable.ic_default_albulm, shadowOf(greenCover.getDrawable()).getCreatedFromResId());

        // A click on Blue must open ListSongActivity with TYPE 0 and the album's id, name, artist
        // and track count 2.
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListSongActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("TYPE", -1));
        // The expected id is read back through AlbumArtLoader because the store assigns ids
        // itself, so no fixed number would hold.
        assertEquals(AlbumArtLoader.getAlbums(activity).get(0).getId(), intent.getLongExtra("ALBUM_ID", -1));
        assertEquals("Blue", intent.getStringExtra("ALBUM"));
        assertEquals("Ann", intent.getStringExtra("ARTIST"));
        assertEquals(2, intent.getIntExtra("TRACK", -1));

        // Position 2 holds the artists page; Ann's count of 3 excludes the Ring row.
        GridView artists = select(local, 2, ArtistFragment.class);
        assertEquals(List.of("Ann", "Bob"), texts(artists, R.id.myTextViewTitle));
        assertEquals("Bob", ((Artist) artists.getItemAtPosition(1)).getName());
        artists.performItemClick(artists.getChildAt(0), 0, 0);
        intent = shadowOf(activity).getNextStartedActivity();
        // An artist click sends TYPE 1 and the artist's song count, with no album in the intent.
        assertEquals(1, intent.getIntExtra("TYPE", -1));
        assertEquals("Ann", intent.getStringExtra("ARTIST"));
        assertEquals(3, intent.getIntExtra("TRACK", -1));
    }

    @Test
    public void songListShowsOnlyTheAlbumsOrTheArtistsSongs() throws Exception {
        addSongs();
        // Builds the list screen directly from extras shaped like an album click; only Blue's two
        // music songs may appear, Ring excluded.
        ListSongActivity byAlbum = songList(0, 1L, "Blue", "Ann", 2);
        assertEquals("Blue", ((TextView) byAlbum.findViewById(R.id.myTextViewAlbum)).getText().toString());
        assertEquals("2 tracks", ((TextView) byAlbum.findViewById(R.id.myTextViewTracks)).getText().toString());
        assertEquals(List.of("Alpha", "Bravo"), texts((GridView) byAlbum.findViewById(R.id.myGridview), R.id.title));

        // With TYPE 1 and a null album, the heading shows the artist in the album title view, and
        // the list holds Ann's three music songs from every album.
        ListSongActivity byArtist = songList(1, 1L, null, "Ann", 3);
        assertEquals("Ann", ((TextView) byArtist.findViewById(R.id.myTextViewAlbum)).getText().toString());
        assertEquals(List.of("Alpha", "Bravo", "Delta"), texts((GridView) byArtist.findViewById(R.id.myGridview), R.id.title));

        // Two albums of one name by two artists: each lists its own songs, found by its id.
        FluteTestSupport.addAudio("Echo", "Greatest Hits", "Cid", true, null);
        FluteTestSupport.addAudio("Foxtrot", "Greatest Hits", "Dee", true, null);
        FluteTestSupport.addAudio("Golf", "Greatest Hits", "Dee", true, null);
        // Each update sets one album id on every row of one artist (Cid gets 50, Dee gets 51),
        // giving two albums with the same name. Listing by id 51 must then return only Foxtrot and
        // Golf, which shows the filter uses the id and not the name.
        for (String[] album : new String[][]{{"50", "Cid"}, {"51", "Dee"}}) {
            ContentValues id = new ContentValues();
            id.put(MediaStore.Audio.Media.ALBUM_ID, Long.valueOf(album[0]));
            FluteTestSupport.app().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id,
                    MediaStore.Audio.Media.ARTIST + " = ?", new String[]{album[1]});
        }
        ListSongActivity first = songList(0, 50L, "Greatest Hits", "Cid", 1);
        assertEquals(List.of("Echo"), texts((GridView) first.findViewById(R.id.myGridview), R.id.title));
        ListSongActivity second = songList(0, 51L, "Greatest Hits", "Dee", 2);
        assertEquals(List.of("Foxtrot", "Golf"), texts((GridView) second.findViewById(R.id.myGridview), R.id.title));
    }

    @Test
    public void emptyStoreShowsTheEmptyTextOnTracks() throws Exception {
        // No rows are added, so the tracks page loads from an empty store.
        LocalMusicFragment local = (LocalMusicFragment) openMyMusic().getSupportFragmentManager().findFragmentById(R.id.container);
        View page = page(local, TrackFragment.class).getView();
        assertEquals(0, ((GridView) page.findViewById(R.id.myGridview)).getCount());
        // When nothing is listed, the loading layout stays visible and shows the empty_list
        // message.
        assertEquals(View.VISIBLE, page.findViewById(R.id.myLoadingLayout).getVisibility());
        TextView message = page.findViewById(R.id.myTextViewLoadingMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(local.getString(R.string.empty_list), message.getText().toString());
    }

    @Test
    public void favouriteTabListsTheLocalFavouritesOnly() throws Exception {
        MainActivity activity = openMyMusic();
        LocalMusicFragment local = (LocalMusicFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        SongDao dao = SongDao.getInstance(activity);
        // Only an online favourite (offline false) is saved, so the local Favourite tab must stay
        // empty and show its empty text.
        dao.save(favourite("Net", "http://127.0.0.1/1.mp3", false));
        GridView favourites = select(local, 3, FavouriteFragment.class);
        View emptyText = page(local, FavouriteFragment.class).getView().findViewById(R.id.tv_error_message);
        assertEquals(List.of(), texts(favourites, R.id.title));
        assertEquals(View.VISIBLE, emptyText.getVisibility());

        dao.save(favourite("Alpha", "/sdcard/Music/Alpha.mp3", true));
        // Moving away to page 0 and back to page 3 reloads the tab, which now lists the offline
        // Alpha only, and the empty text is hidden.
        select(local, 0, TrackFragment.class);
        select(local, 3, FavouriteFragment.class);
        assertEquals(List.of("Alpha"), texts(favourites, R.id.title));
        assertEquals(View.GONE, emptyText.getVisibility());
    }

    /**
     * A favourite song whose offline flag decides whether the local Favourite tab lists it.
     */
    private static Song favourite(String name, String path, boolean offline) {
        Song song = new Song();
        song.setName(name);
        song.setPath(path);
        song.setOffline(offline);
        song.setFavourite(true);
        return song;
    }

    private static MainActivity openMyMusic() throws Exception {
        // setup() takes the activity through create, start, resume and visible; selectMenuItem(1)
        // is the drawer item that opens LocalMusicFragment.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectMenuItem(1);
        FluteTestSupport.settle();
        return activity;
    }

    private static ListSongActivity songList(int type, long id, String album, String artist, int tracks) throws Exception {
        Intent intent = new Intent(FluteTestSupport.app(), ListSongActivity.class)
                .putExtra("TYPE", type).putExtra("ALBUM_ID", id).putExtra("ALBUM", album)
                .putExtra("ARTIST", artist).putExtra("TRACK", tracks);
        // settle lets the song query run before the caller reads the grid.
        ListSongActivity activity = Robolectric.buildActivity(ListSongActivity.class, intent).setup().get();
        FluteTestSupport.settle();
        return activity;
    }

    /**
     * Searches the child fragments of the pager's host; the AssertionError makes a missing page
     * fail the test.
     */
    private static Fragment page(LocalMusicFragment local, Class<?> type) {
        for (Fragment fragment : local.getChildFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return fragment;
        throw new AssertionError("no page " + type);
    }

    private static GridView grid(LocalMusicFragment local, Class<?> type) {
        return page(local, type).getView().findViewById(R.id.myGridview);
    }

    /** Selects the pager's page as a swipe or tab does and waits for its load. */
    private static GridView select(LocalMusicFragment local, int position, Class<?> type) throws Exception {
        ((ViewPager) local.getView().findViewById(R.id.myViewPage)).setCurrentItem(position);
        // The page loads in the background after it is selected, so the grid is read only after
        // settle.
        FluteTestSupport.settle();
        return grid(local, type);
    }

    /** The text of one view of each row the grid shows. */
    private static List<String> texts(GridView grid, int id) {
        // Rows outside the laid-out children are not counted, which is why the lists here are
        // short enough to fit on screen.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            texts.add(((TextView) grid.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }
}
