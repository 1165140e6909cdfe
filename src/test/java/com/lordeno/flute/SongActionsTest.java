/*
 * Tests the heart on the player bar and the song options dialog against a SongServer stub whose
 * like counts are read back. Setup waits until the new-songs adapter holds songs. The tests tap
 * views of rows built straight from that adapter, then the heart or rows of the DialogPlus options
 * list. They check SongDao, the heart drawable, the server's like count, DownloadManager requests,
 * the queue, toasts and system sound settings. Helpers find the options dialog as the last child
 * of the content view and run its closing animation to the end by hand.
 */
package com.lordeno.flute;

import android.app.DownloadManager;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordeno.flute.adapter.QueueAdapter;
import com.lordeno.flute.config.ApiConstants;
import com.lordeno.flute.database.SongDao;
import com.lordeno.flute.fragment.home.NewSongsFragment;
import com.lordeno.flute.model.Song;
import com.lordeno.flute.service.AlbumArtLoader;
import com.lordeno.flute.util.PlaybackQueue;
import com.lordeno.flute.util.PlayerPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.SongServer;

import static com.orhanobut.dialogplus.R.id.dialogplus_content_container;
import static com.orhanobut.dialogplus.R.id.dialogplus_list;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The player's heart and the song options dialog. */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {

    private SongServer server;
    private MainActivity activity;
    private QueueAdapter online;

    @Before
    public void setUp() throws Exception {
        FluteTestSupport.freshProcess();
        FluteTestSupport.registerMediaStore();
        server = SongServer.start(0);
        ApiConstants.SERVER_URL = server.url();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list loads asynchronously, and onlineList returns null until the fragment exists, so
        // both are checked before the count.
        FluteTestSupport.idleUntil(() -> onlineList() != null && onlineList().getCount() > 0);
        online = onlineList();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void heartSavesThePlayingSongAndLikesItASecondLater() throws Exception {
        // Tapping row 0 makes it the playing song that the heart acts on.
        tapRow(0, R.id.root);
        Song song = online.itemAt(0);
        tapHeart();
        // The save to SongDao is immediate and the icon changes at once. The like is sent later:
        // after about 1.3 s of idling and sleeping none has arrived, and the test then waits for
        // exactly one.
        assertTrue(SongDao.getInstance(activity).findByPath(song.getPath()).isFavourite());
        assertEquals(R.drawable.ic_heart_outline_white1, heartImage());
        FluteTestSupport.idle(800);
        Thread.sleep(500);
        assertEquals(0, server.count("like", song.getId()));
        FluteTestSupport.idleUntil(() -> server.count("like", song.getId()) == 1);
        assertEquals(1, server.count("like", song.getId()));
    }

    @Test
    public void quickTapsPostOneLikeAtMostAndASecondTapRemovesTheSong() throws Exception {
        tapRow(0, R.id.root);
        long id = online.itemAt(0).getId();
        // Two quick taps save and then remove the song, so no like is posted, the song is gone
        // from SongDao and the outline icon returns.
        tapHeart();
        tapHeart();
        FluteTestSupport.idle(1500);
        FluteTestSupport.settle();
        assertEquals(0, server.count("like", id));
        assertNull(SongDao.getInstance(activity).findByPath(online.itemAt(0).getPath()));
        assertEquals(R.drawable.ic_heart_outline_white, heartImage());

        // Three more taps, ending favourited, post a single like.
        tapHeart();
        tapHeart();
        tapHeart();
        FluteTestSupport.idle(1500);
        FluteTestSupport.settle();
        assertEquals(1, server.count("like", id));
    }

    @Test
    public void rowMenuDownloadsTheSongIntoTheMusicFolder() {
        Song song = online.itemAt(3);
        tapRow(3, R.id.myImageButtonFunction);
        // A downloadable online row offers two options; row 1 is Download.
        assertEquals(asList("Add to Queue", "Download"), options());
        choose(1);
        ShadowDownloadManager downloads = downloads();
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(song.getUrl(), shadowOf(request).getUri().toString());
        // The file goes to the Music directory, under ApiConstants.MUSIC_FOLDER, named after the
        // song's title with .mp3.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(
                "/Music" + ApiConstants.MUSIC_FOLDER + "/" + song.getTitle() + ".mp3"));
    }

    @Test
    public void undownloadableSongOnlyShowsTheMessage() {
        // Row 4 of the stub's list is not downloadable, so Download only shows the not-available
        // toast and queues no request.
        assertEquals(0, online.itemAt(4).getDownloadable());
        tapRow(4, R.id.myImageButtonFunction);
        choose(1);
        assertEquals(0, downloads().getRequestCount());
        assertEquals(activity.getString(R.string.file_download_is_not_available), toast());
    }

    @Test
    public void addToQueueStartsAnEmptyQueueThenAddsEachSongOnce() {
        // With an empty queue, Add to Queue makes the song the whole queue at index 0 and starts
        // the service. A second song is appended, and adding it again leaves the queue unchanged.
        Song first = online.itemAt(2), second = online.itemAt(3);
        tapRow(2, R.id.myImageButtonFunction);
        choose(0);
        assertEquals(asList(first), PlaybackQueue.songs);
        assertEquals(0, PlayerPrefs.getCurrentIndex(activity));
        assertNotNull(shadowOf(activity).getNextStartedService());
        tapRow(3, R.id.myImageButtonFunction);
        choose(0);
        tapRow(3, R.id.myImageButtonFunction);
        choose(0);
        assertEquals(asList(first, second), PlaybackQueue.songs);
    }

    @Test
    public void eachMenuShapeOffersItsRowsAndEachRowDoesItsAction() {
        FluteTestSupport.addAudio("Local One", "Album", "Artist", true, null);
        Song local = AlbumArtLoader.getSongs(activity).get(0);
        // With false the menu has four rows and row 2 is Set as Alarm; with true Add to Queue is
        // left out, so row 2 becomes Set as Notification.
        activity.showSongOptions(local, false);
        assertEquals(asList("Add to Queue", "Set as default Ringtone", "Set as Alarm",
                "Set as Notification"), options());
        choose(2);
        assertEquals(activity.getString(R.string.complete), toast());
        String alarm = setting(Settings.System.ALARM_ALERT);
        // The song's own row is the alarm, and the song stays in the library as it was.
        assertTrue(alarm.startsWith("content://media/") && alarm.endsWith("/audio/media/" + local.getId()));
        assertEquals("Local One", AlbumArtLoader.getSongs(activity).get(0).getName());

        activity.showSongOptions(local, true);
        assertEquals(asList("Set as default Ringtone", "Set as Alarm", "Set as Notification"), options());
        choose(2);
        String notification = setting(Settings.System.NOTIFICATION_SOUND);
        assertTrue(notification.startsWith("content://media/"));
        // Alarm and notification point to the same media row, and the ringtone, never chosen,
        // stays unset.
        assertEquals(alarm, notification);
        assertEquals(alarm, setting(Settings.System.ALARM_ALERT));
        assertNull(setting(Settings.System.RINGTONE));

        // An online song from the player's bar: only Download.
        tapRow(0, R.id.root);
        activity.findViewById(R.id.myImageButtonPlayerOptions).performClick();
        assertEquals(asList("Download"), options());
        choose(0);
        assertEquals(1, downloads().getRequestCount());
    }

    /**
     * Returns null until a NewSongsFragment is among the container fragment's children; a null
     * fragment list is treated as empty.
     */
    private QueueAdapter onlineList() {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        List<Fragment> fragments = screen.getChildFragmentManager().getFragments();
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments)
            if (f instanceof NewSongsFragment)
                return ((NewSongsFragment) f).adapter;
        return null;
    }

    private void tapRow(int position, int viewId) {
        // The row view is built from the adapter with no parent, rather than taken from the
        // on-screen list, and the view with the given id in it is clicked.
        online.getView(position, null, null).findViewById(viewId).performClick();
        FluteTestSupport.idle(100);
    }

    private void tapHeart() {
        activity.findViewById(R.id.myImageViewFavourite).performClick();
        FluteTestSupport.idle(100);
    }

    private int heartImage() {
        ImageView heart = (ImageView) activity.findViewById(R.id.myImageViewFavourite);
        return shadowOf(heart.getDrawable()).getCreatedFromResId();
    }

    /** The options dialog on screen: the last view DialogPlus added to the content. */
    private ViewGroup dialog() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private List<String> options() {
        ListView list = (ListView) dialog().findViewById(dialogplus_list);
        List<String> rows = new ArrayList<>();
        // Header views come first in the list, so reading starts after them and takes each row's
        // title text.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.myTextViewTitle)).getText().toString());
        return rows;
    }

    /**
     * Taps a row of the dialog, then runs its closing animation to the end, which Robolectric's
     * view animation runner leaves unfinished; at the end DialogPlus removes itself, as on a device.
     */
    private void choose(int row) {
        ViewGroup dialog = dialog();
        ListView list = (ListView) dialog.findViewById(dialogplus_list);
        // The position passed includes the header count, while the id passed is the plain row
        // index.
        list.performItemClick(null, row + list.getHeaderViewsCount(), row);
        Animation closing = dialog.findViewById(dialogplus_content_container).getAnimation();
        // The first call starts the animation at the current time; the second, one full duration
        // later, ends it, which is when DialogPlus removes its view.
        closing.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        closing.getTransformation(SystemClock.uptimeMillis() + closing.getDuration(), new Transformation());
        FluteTestSupport.idle(100);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.myTextViewMessage)).getText().toString();
    }

    private String setting(String name) {
        // Returns null for a setting that was never written, as the ringtone check relies on.
        return Settings.System.getString(activity.getContentResolver(), name);
    }
}
