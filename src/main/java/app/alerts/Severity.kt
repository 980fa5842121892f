/*
 * Declaration order sets the comparison order, so WARNING ranks lowest.
 */
package app.alerts

enum class Severity {
    WARNING,
    ERROR,
    HIDDEN,
}
