package nullability

/**
 * Tells accessor method names by their prefixes: "get" or "is" for getters, "set" for setters.
 */
object AccessorNames {
    /**
     * Matches on the prefix only, so "getter" counts as a getter here; namedWithPrefix applies the
     * stricter check.
     */
    fun isGetterName(name: String): Boolean = name.startsWith("get") || name.startsWith("is")

    fun isSetterName(name: String): Boolean = name.startsWith("set")
}
