package app.payload

/**
 * Can be passed wherever a (String) -> HideLoading function is expected.
 */
object HideLoadingFactory: (String) -> BrowserEvent.HideLoading {
    /**
     * The id goes to HideLoading unchanged, with no checks.
     */
    override fun invoke(id: String): BrowserEvent.HideLoading {
        return BrowserEvent.HideLoading(id)
    }
}
