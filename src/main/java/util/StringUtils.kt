/*
 * True for null or zero-length text; text made only of spaces counts as not empty.
 */
package util

object StringUtils {
    fun isEmpty(value: CharSequence?): Boolean = value == null || value.isEmpty()
}
