// Stand-in for a device part: Fresco's native memory chunk (libimagepipeline.so exists only for
// Android ABIs), kept on the Java heap as a Robolectric shadow so images decode in tests.
package shadows;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Java-heap stand-in for Fresco's libimagepipeline.so memory chunk (Android-ABI only). */
@Implements(value = NativeMemoryChunk.class, isInAndroidSdk = false)
public class ShadowNativeMemoryChunk {
    private static final NavigableMap<Long, byte[]> MEM = new ConcurrentSkipListMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1L << 20);

    @Implementation protected static void __staticInitializer__() { /* skip System.loadLibrary */ }

    private static Map.Entry<Long, byte[]> at(long address) { return MEM.floorEntry(address); }

    /**
     * Unlike Fresco's native allocation, this gives a Java array under a made-up address. Bases
     * step by size + 4096: 100 bytes at 1048576 puts the next chunk at 1052772, so floorEntry in
     * at finds the owning array.
     */
    @Implementation protected static long nativeAllocate(int size) {
        long a = NEXT.getAndAdd(size + 4096L);
        MEM.put(a, new byte[size]);
        return a;
    }
    @Implementation protected static void nativeFree(long address) { MEM.remove(address); }
    @Implementation protected static void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
        Map.Entry<Long, byte[]> e = at(address);
        System.arraycopy(e.getValue(), (int) (address - e.getKey()), array, offset, count);
    }
    @Implementation protected static void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
        Map.Entry<Long, byte[]> e = at(address);
        System.arraycopy(array, offset, e.getValue(), (int) (address - e.getKey()), count);
    }
    @Implementation protected static void nativeMemcpy(long dst, long src, int count) {
        Map.Entry<Long, byte[]> d = at(dst), s = at(src);
        System.arraycopy(s.getValue(), (int) (src - s.getKey()), d.getValue(), (int) (dst - d.getKey()), count);
    }
    @Implementation protected static byte nativeReadByte(long address) {
        Map.Entry<Long, byte[]> e = at(address);
        return e.getValue()[(int) (address - e.getKey())];
    }
}
