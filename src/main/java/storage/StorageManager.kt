package storage

/**
 * Makes the caches and memoized functions that computed values are kept in.
 */
interface StorageManager {
    /** Returns [compute] memoized: each key is computed once, null results included. */
    fun <K, V> createMemoizedFunction(compute: (K) -> V): (K) -> V

    /** Returns an empty cache that threads can share. */
    fun createCache(): MutableMap<Any, Any?>
}
