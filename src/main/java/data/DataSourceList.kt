package data

import params.CompositeQueryParameters
import params.QueryParams

/**
 * Several parameter sources read as one, in order.
 */
class DataSourceList(sources: Array<QueryParams>) : QueryParams by CompositeQueryParameters(*sources)
