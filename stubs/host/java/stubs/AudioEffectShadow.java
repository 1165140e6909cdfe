package stubs;

import android.media.audiofx.AudioEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.util.Arrays;

/**
 * Stands in for the device's bass boost and virtualizer effects where Robolectric's own shadow
 * falls short: a value that was never set and is narrower than the four bytes that shadow answers
 * with (a strength) reads as 0 instead of failing. Registered for every run in
 * robolectric.properties.
 */
@Implements(AudioEffect.class)
public class AudioEffectShadow extends ShadowAudioEffect {

    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        try {
            return super.native_getParameter(psize, param, vsize, value);
        } catch (ArrayIndexOutOfBoundsException e) {
            Arrays.fill(value, (byte) 0);
            return vsize;
        }
    }
}
