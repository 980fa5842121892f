package names

/**
 * Finds the state of a name: its own entry, else that of the nearest enclosing name that has one.
 */
object NullabilityStateLookup {
    /**
     * A root entry covers every name, and a key mapped to null still stops the walk.
     */
    fun <T> lookup(fqName: FqName, states: Map<FqName, T>): T? =
        generateSequence(fqName) { it.parentOrNull() }
            .firstOrNull { it in states }
            ?.let { states[it] }
}
