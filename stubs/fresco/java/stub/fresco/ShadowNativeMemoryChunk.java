// Stands in for the native half of Fresco 1.3.0's NativeMemoryChunk (libimagepipeline.so, loaded through
// ImagePipelineNativeLoader and fbcore's SoLoaderShim), which cannot load on the JVM: a Robolectric shadow
// whose memory is Java byte arrays, and whose class initializer loads no library. StandInRunner registers it.
package stub.fresco;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeMemoryChunk.class)
public class ShadowNativeMemoryChunk {
	// A pointer is a chunk's number in the high 32 bits and an offset into it in the low 32 bits.
	private static final Map<Long, byte[]> chunks = new ConcurrentHashMap<>();
	private static final AtomicLong count = new AtomicLong();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static long nativeAllocate(int size) {
		long ptr = count.incrementAndGet() << 32;
		chunks.put(ptr, new byte[size]);
		return ptr;
	}

	@Implementation
	protected static void nativeFree(long ptr) {
		chunks.remove(ptr);
	}

	@Implementation
	protected static void nativeCopyToByteArray(long ptr, byte[] to, int offset, int n) {
		System.arraycopy(chunk(ptr), (int) ptr, to, offset, n);
	}

	@Implementation
	protected static void nativeCopyFromByteArray(long ptr, byte[] from, int offset, int n) {
		System.arraycopy(from, offset, chunk(ptr), (int) ptr, n);
	}

	@Implementation
	protected static void nativeMemcpy(long to, long from, int n) {
		System.arraycopy(chunk(from), (int) from, chunk(to), (int) to, n);
	}

	@Implementation
	protected static byte nativeReadByte(long ptr) {
		return chunk(ptr)[(int) ptr];
	}

	private static byte[] chunk(long ptr) {
		return chunks.get(ptr & ~0xffffffffL);
	}
}
