package app.types

/**
 * A type as written in source, such as "kotlin.String?".
 */
class KotlinType(private val presentation: String) {
    /**
     * Returns the text exactly as given, including any trailing "?".
     */
    override fun toString(): String = presentation
}
