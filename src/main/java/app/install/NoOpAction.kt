/*
 * A shared function object whose invocation does nothing at all.
 */
package app.install

object NoOpAction:()->Unit {
    override fun invoke() {
    }

}
