package stubs;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Stands in for the device's equalizer effect where Robolectric's own shadow falls short: five
 * bands over a device's usual -1500..1500 mB range, each band level 0 (flat) until it is set.
 * Registered for every run in robolectric.properties.
 */
@Implements(Equalizer.class)
public class EqualizerBandShadow extends AudioEffectShadow {

    private static final int PARAM_NUM_BANDS = 0;
    private static final int PARAM_LEVEL_RANGE = 1;

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        int id = parameter.order(ByteOrder.nativeOrder()).getInt(0);
        if (id == PARAM_NUM_BANDS)
            return Optional.of(shorts((short) 5));
        if (id == PARAM_LEVEL_RANGE)
            return Optional.of(shorts((short) -1500, (short) 1500));
        return Optional.empty();
    }

    private static ByteBuffer shorts(short... values) {
        byte[] bytes = new byte[values.length * 2];
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        for (short value : values)
            buffer.putShort(value);
        return ByteBuffer.wrap(bytes);
    }
}
