/*
 * Memoizes functions behind one ReentrantLock per manager. Every function the manager creates
 * shares that lock, so computes from different memoized functions never run at the same time.
 */
package storage

import java.util.Collections
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A storage manager whose memoized functions take one lock; [debugText] names it in toString.
 */
class LockBasedStorageManager(private val debugText: String) : StorageManager {
    private val lock = ReentrantLock()

    override fun <K, V> createMemoizedFunction(compute: (K) -> V): (K) -> V {
        val cache = HashMap<K, V>()
        return { key ->
            lock.withLock {
                // Uses containsKey rather than a null check, so a null result is cached too and
                // not computed again.
                if (cache.containsKey(key)) {
                    @Suppress("UNCHECKED_CAST")
                    cache[key] as V
                } else {
                    compute(key).also { cache[key] = it }
                }
            }
        }
    }

    override fun createCache(): MutableMap<Any, Any?> = Collections.synchronizedMap(HashMap())

    override fun toString(): String = "LockBasedStorageManager ($debugText)"
}
