/*
 * Function object that turns an id and a URL into a BrowserEvent.UrlLink.
 */
package app.payload

object UrlLinkFactory : (String, String) -> BrowserEvent.UrlLink {
    override fun invoke(id: String, url: String): BrowserEvent.UrlLink {
        return BrowserEvent.UrlLink(id, url)
    }
}
