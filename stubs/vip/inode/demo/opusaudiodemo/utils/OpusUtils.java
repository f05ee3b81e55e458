// Stands in for the opus helper library's OpusUtils; decoding is handed on to concentus.
package vip.inode.demo.opusaudiodemo.utils;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class OpusUtils {
    private final Map<Long, OpusDecoder> decoders = new ConcurrentHashMap<>();
    private final AtomicLong lastHandle = new AtomicLong();

    public static class InstanceHolder {
        private static final OpusUtils INSTANCE = new OpusUtils();

        public static OpusUtils getInstance() {
            return INSTANCE;
        }
    }

    /** Returns 0 when no decoder can be made for the rate and channels. */
    public long createDecoder(int sampleRate, int channels) {
        try {
            OpusDecoder decoder = new OpusDecoder(sampleRate, channels);
            long handle = lastHandle.incrementAndGet();
            decoders.put(handle, decoder);
            return handle;
        } catch (OpusException e) {
            return 0;
        }
    }

    /** Decodes one packet into out; returns the samples per channel, or -1 on an error. */
    public int decode(long handle, byte[] in, short[] out) {
        OpusDecoder decoder = decoders.get(handle);
        if (decoder == null) {
            return -1;
        }
        try {
            return decoder.decode(in, 0, in.length, out, 0, out.length, false);
        } catch (OpusException e) {
            return -1;
        }
    }

    public void destroyDecoder(long handle) {
        decoders.remove(handle);
    }
}
