/*
 * Orders issues by severity first, then puts dismissible issues before non-dismissible ones of
 * equal severity.
 */
package app.alerts

abstract class Issue : Comparable<Issue> {
    abstract val severity: Severity
    abstract val isDismissible: Boolean
    override operator fun compareTo(other: Issue): Int {
        var c = severity.compareTo(other.severity)
        if (c == 0 && isDismissible != other.isDismissible)
            c = if (isDismissible) -1 else +1
        return c
    }
}
