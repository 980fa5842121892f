package names

/**
 * A simple name; special names (such as "<init>") are written in angle brackets and name no
 * identifier of the source.
 */
class Name private constructor(private val name: String) {
    val isSpecial: Boolean
        get() = name.startsWith('<')

    val identifier: String
        get() {
            // Throws IllegalStateException for a special name, so check isSpecial first.
            check(!isSpecial) { "Not an identifier: $name" }
            return name
        }

    fun asString(): String = name

    override fun equals(other: Any?): Boolean = other is Name && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name

    companion object {
        /**
         * Accepts any string without validation, so identifier("<init>") makes a special name.
         */
        @JvmStatic
        fun identifier(name: String): Name = Name(name)

        /** True when [name] is a Java identifier: a start character followed by part characters. */
        @JvmStatic
        fun isValidIdentifier(name: String): Boolean =
            name.isNotEmpty() && Character.isJavaIdentifierStart(name[0]) &&
                name.drop(1).all { Character.isJavaIdentifierPart(it) }
    }
}
