package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.cache.LoadPathCache;
import app.exception.SuppressingThrowableStrategy;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The library classes no screen calls: Glide's load-path cache and Kotlin's addSuppressed strategy. */
public class LibraryClassesTest {

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static LoadPath<?, ?, ?> path(Class<?> data) {
        return new LoadPath(data, Object.class, Object.class, Collections.singletonList(new DecodePath(data,
                Object.class, Object.class, Collections.emptyList(), new UnitTranscoder<>(), null)), null);
    }

    @Test
    public void loadPathCacheKeepsResultsPerClassTriple() throws Exception {
        LoadPathCache cache = new LoadPathCache();
        Class<?>[] data = {String.class, Integer.class, Long.class, Double.class};
        LoadPath<?, ?, ?>[] results = new LoadPath<?, ?, ?>[data.length];
        for (int i = 0; i < data.length; i++) {
            results[i] = path(data[i]);
            cache.put(data[i], Object.class, Object.class, results[i]);
        }
        assertSame(results[0], cache.get(String.class, Object.class, Object.class));
        assertNull(cache.get(String.class, Object.class, String.class));
        assertNull(cache.get(Object.class, String.class, Object.class));
        assertFalse(cache.isEmptyResult(results[0]));

        // a null result is cached as the placeholder, told apart from a real result and from no entry
        cache.put(Object.class, Object.class, Object.class, null);
        LoadPath<?, ?, ?> empty = cache.get(Object.class, Object.class, Object.class);
        assertTrue(empty != null && cache.isEmptyResult(empty));
        assertFalse(cache.isEmptyResult(null));

        // lookups from several threads, which share the cache's spare key, each find their own triple
        AtomicInteger wrong = new AtomicInteger();
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            int i = t % data.length;
            threads[t] = new Thread(() -> {
                for (int n = 0; n < 20000; n++) {
                    if (cache.get(data[i], Object.class, Object.class) != results[i]) wrong.incrementAndGet();
                    if (cache.get(data[i], String.class, Object.class) != null) wrong.incrementAndGet();
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        assertEquals(0, wrong.get());
    }

    @Test
    public void suppressingStrategyAttachesToTheCauseAndRefusesNull() {
        SuppressingThrowableStrategy strategy = new SuppressingThrowableStrategy();
        Throwable cause = new IllegalStateException("cause");
        Throwable exception = new RuntimeException("exception");
        strategy.addSuppressed(cause, exception);
        assertArrayEquals(new Throwable[]{exception}, cause.getSuppressed());

        Throwable fresh = new IllegalStateException("fresh");
        assertTrue(assertThrows(NullPointerException.class, () -> strategy.addSuppressed(fresh, null))
                .getMessage().endsWith("parameter exception"));
        assertEquals(0, fresh.getSuppressed().length);
        assertTrue(assertThrows(NullPointerException.class, () -> strategy.addSuppressed(null, exception))
                .getMessage().endsWith("parameter cause"));
    }
}
