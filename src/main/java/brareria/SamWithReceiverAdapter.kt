/*
 * Keeps the given resolvers privately and asks the storage manager for a cache once, at
 * construction.
 */
package brareria

import storage.StorageManager

class SamWithReceiverAdapter(
    storageManager: StorageManager,
    samWithReceiverResolvers: Iterable<Any>
) : SamResolver {
    private val resolvers = samWithReceiverResolvers

    init {
        storageManager.createCache()
    }
}
