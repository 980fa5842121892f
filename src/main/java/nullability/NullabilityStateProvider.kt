package nullability

import names.FqName

interface NullabilityStateProvider<NullabilityState> {
    /**
     * The result is nullable, so callers must handle names with no state.
     */
    fun getStateFor(fqName: FqName): NullabilityState?

    companion object {
        // Shared provider backed by an empty state map.
        val defaultProvider: NullabilityStateProvider<*> = MapStateProvider(emptyMap<FqName, Any>())
    }
}
