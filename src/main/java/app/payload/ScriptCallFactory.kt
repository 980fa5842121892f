/*
 * Function object that builds a BrowserEvent.ScriptCall from an id, a script body and an arguments
 * string.
 */
package app.payload

object ScriptCallFactory:(String, String, String) -> BrowserEvent.ScriptCall {
    override operator fun invoke(id: String, body: String, args: String): BrowserEvent.ScriptCall {
        return BrowserEvent.ScriptCall(id, body, args)
    }
}
