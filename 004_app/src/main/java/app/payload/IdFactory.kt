package app.payload

/**
 * Can be passed wherever a (String) -> IdHolder function is expected.
 */
object IdFactory: (String) -> BrowserEvent.IdHolder {
    override fun invoke(id: String): BrowserEvent.IdHolder {
        return BrowserEvent.IdHolder(id)
    }
}
