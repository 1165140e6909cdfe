package stubs;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.lordeno.flute.MainActivity;
import com.lordeno.flute.config.ApiConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting Flute (README's start command): starts the song server stand-in,
 * registers the media store stand-in with a few songs, launches MainActivity in Robolectric, lets
 * its looper run, and writes its window to target/flute.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class FluteStart {

    @Test
    public void start() throws Exception {
        SongServer server = null;
        if (!Boolean.getBoolean("flute.noServer")) {
            server = SongServer.start(0);
            ApiConstants.SERVER_URL = server.url();
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String[][] songs = {{"Evening Tide", "Harbour Lights", "Mara Quinn"},
                {"Paper Boats", "Harbour Lights", "Mara Quinn"},
                {"Quiet Engine", "Night Shift", "The Lanterns"}};
        for (int i = 0; i < songs.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, songs[i][0]);
            values.put(MediaStore.Audio.Media.ALBUM, songs[i][1]);
            values.put(MediaStore.Audio.Media.ARTIST, songs[i][2]);
            values.put(MediaStore.Audio.Media.DURATION, 180000 + i * 1000);
            values.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/song" + i + ".mp3");
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        // Frames run as the looper's clock moves, so the spinners' endless animations end.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The song server answers on another thread; its answer is handled on the main looper.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/flute.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Flute's screen: " + file);
        if (server != null)
            server.stop();
    }
}
