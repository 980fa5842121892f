package names

/**
 * A dot-separated fully qualified name, such as "javax.annotation.Nonnull"; the root is "".
 */
data class FqName(private val fqName: String) {
    /**
     * Parent examples: "a.b" gives "a", "a" gives the root "", and the root gives null.
     */
    fun asString(): String = fqName

    /** The enclosing name, or null for the root. */
    fun parentOrNull(): FqName? =
        if (fqName.isEmpty()) null else FqName(fqName.substringBeforeLast('.', ""))

    override fun toString(): String = fqName
}
