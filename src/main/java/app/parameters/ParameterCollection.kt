package app.parameters

/** The query parameters of several sources, merged in order. */
typealias ParameterCollection = params.CompositeQueryParameters
