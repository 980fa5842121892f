package app.name

/**
 * A fully qualified name, dot-separated, such as "kotlin.internal.PlatformDependent".
 */
data class FqName(private val fqName: String) {
    /**
     * Returns the name exactly as given. Nothing is validated or split here.
     */
    fun asString(): String = fqName

    override fun toString(): String = fqName
}
