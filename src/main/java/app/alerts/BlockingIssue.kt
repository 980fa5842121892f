/*
 * Base for issues that are always dismissible, whatever their severity.
 */
package app.alerts

abstract class BlockingIssue : Issue() {
    override val isDismissible: Boolean
        get() = true
}
