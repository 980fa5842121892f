/*
 * Answers nullability state queries for a fully qualified name from a fixed map. Each lookup runs
 * through a memoized function made by a lock-based storage manager owned by the provider.
 */
package nullability

import names.FqName
import names.NullabilityStateLookup
import storage.LockBasedStorageManager

class MapStateProvider<NullabilityState>(
    val states: Map<FqName, NullabilityState>
) : NullabilityStateProvider<NullabilityState> {

    private val storageManager = LockBasedStorageManager("Java nullability annotation states")

    private val memoizedStates = storageManager
        .createMemoizedFunction { fqName: FqName ->
            NullabilityStateLookup.lookup(fqName, states)
        }

    override fun getStateFor(fqName: FqName) = memoizedStates(fqName)
}
