/*
 * Three reporting levels, each with a lowercase description and flags for ignore and warn.
 */
package nullability

enum class ReportLevel(private val description: String) {
    IGNORE("ignore"),
    WARN("warn"),
    STRICT("strict");

    fun getDescription(): String {
        return description
    }

    val isIgnore: Boolean
        get() = this == IGNORE
    val isWarn: Boolean
        get() = this == WARN

    companion object
}
