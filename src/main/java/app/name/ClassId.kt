package app.name

/**
 * Names a class by its package and its name relative to that package.
 */
data class ClassId(val packageFqName: FqName, val relativeClassName: FqName) {
    /**
     * For example, an empty package with Map.Entry prints "Map.Entry" rather than ".Map.Entry".
     */
    override fun toString(): String =
        if (packageFqName.asString().isEmpty()) relativeClassName.asString()
        else "${packageFqName.asString()}.${relativeClassName.asString()}"
}
