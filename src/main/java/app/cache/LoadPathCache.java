/*
 * Caches one LoadPath for each combination of data, resource and transcode class, with all map
 * access locked on the map. get borrows a single reusable lookup key from tempKey and hands it
 * back after the lookup, while put always stores a fresh key. A null passed to put is stored as
 * EMPTY_RESULT. As a result, get returns null for a combination never cached and the sentinel for
 * one cached as having no path, and isEmptyResult tells these cases apart.
 */
package app.cache;

import androidx.collection.ArrayMap;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;
import com.bumptech.glide.util.MultiClassKey;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LoadPathCache {

    /**
     * Sentinel stored in place of null to record a cached "no path" answer.
     */
    private static final LoadPath<?, ?, ?> EMPTY_RESULT =
            new LoadPath(Object.class, Object.class, Object.class,
                    Collections.singletonList(new DecodePath(Object.class, Object.class, Object.class,
                            Collections.emptyList(), new UnitTranscoder<>(), null)), null);
    private final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> cache = new ArrayMap<>();
    private final AtomicReference<MultiClassKey> tempKey = new AtomicReference<>();

    @SuppressWarnings("unchecked")
    public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(
            Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
        MultiClassKey key = obtainKey(dataClass, resourceClass, transcodeClass);
        final LoadPath<Data, TResource, Transcode> result;
        synchronized (cache) {
            result = (LoadPath<Data, TResource, Transcode>) cache.get(key);
        }
        tempKey.set(key);
        return result;
    }

    public boolean isEmptyResult(LoadPath<?, ?, ?> result) {
        return EMPTY_RESULT.equals(result);
    }

    public void put(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass,
                    LoadPath<?, ?, ?> result) {
        synchronized (cache) {
            // A new key is stored because the reusable lookup key is changed by later get calls.
            cache.put(
                    new MultiClassKey(dataClass, resourceClass, transcodeClass),
                    result == null ? EMPTY_RESULT : result);
        }
    }

    private MultiClassKey obtainKey(Class<?> dataClass, Class<?> resourceClass,
                                   Class<?> transcodeClass) {
        // getAndSet leaves null behind, so a concurrent get builds its own key instead of changing
        // one in use.
        MultiClassKey key = tempKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }
}
