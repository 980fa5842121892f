/*
 * Function object that wraps an id and an error message into a BrowserEvent.ErrorResult.
 */
package app.payload

object ErrorResultFactory:(String, String) -> BrowserEvent.ErrorResult {
    override operator fun invoke(id: String, errorMessage: String): BrowserEvent.ErrorResult {
        return BrowserEvent.ErrorResult(id, errorMessage)
    }
}
