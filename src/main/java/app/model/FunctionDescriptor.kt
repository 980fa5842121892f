package app.model

/**
 * A function declared in a class, with its annotations.
 */
class FunctionDescriptor(val name: String, val annotations: Annotations) {
    /**
     * For example, a function named foo prints as "fun foo", without its annotations.
     */
    override fun toString(): String = "fun $name"
}
