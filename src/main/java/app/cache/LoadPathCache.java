package app.cache;

import e2.g_2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import m2.j_2;

import s1.i_2;
import s1.t_2;

/**
 * Caches load-path results per (data, resource, transcode) class triple, storing a shared
 * placeholder where no result exists.
 */
public class LoadPathCache {

    /**
     * Placeholder stored in place of a null result, so a cached "nothing" can be told apart from a
     * missing entry.
     */
    private static final t_2<?, ?, ?> EMPTY_RESULT =
            new t_2(Object.class, Object.class, Object.class,
                    Collections.singletonList(new i_2(Object.class, Object.class, Object.class,
                            Collections.emptyList(), new g_2<>(), null)), null);
    private final n.a_2<j_2, t_2<?, ?, ?>> cache = new n.a_2<>();
    /**
     * Holds at most one spare key for reuse by the next lookup, so repeated lookups need not
     * allocate a key each time.
     */
    private final AtomicReference<j_2> tempKey = new AtomicReference<>();

    @SuppressWarnings("unchecked")
    public <Data, TResource, Transcode> t_2<Data, TResource, Transcode> get(
            Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
        j_2 key = obtainKey(dataClass, resourceClass, transcodeClass);
        final t_2<Data, TResource, Transcode> result;
        // The map is shared across threads; every read and write locks on it.
        synchronized (cache) {
            result = (t_2<Data, TResource, Transcode>) cache.get(key);
        }
        // The key is handed back for reuse only after the lookup has finished with it.
        tempKey.set(key);
        return result;
    }

    /**
     * Callers use this to tell the cached placeholder from a real result.
     */
    public boolean isEmptyResult(t_2<?, ?, ?> result) {
        return EMPTY_RESULT.equals(result);
    }

    public void put(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass,
                    t_2<?, ?, ?> result) {
        synchronized (cache) {
            // A fresh key is built here because a reused key is mutated by later lookups and must
            // never be stored in the map.
            cache.put(
                    new j_2(dataClass, resourceClass, transcodeClass),
                    result == null ? EMPTY_RESULT : result);
        }
    }

    private j_2 obtainKey(Class<?> dataClass, Class<?> resourceClass,
                                   Class<?> transcodeClass) {
        // Taking the spare key and clearing it in one atomic step keeps two threads from mutating
        // the same key.
        j_2 key = tempKey.getAndSet(null);
        if (key == null) {
            key = new j_2();
        }
        key.a(dataClass, resourceClass, transcodeClass);
        return key;
    }
}
