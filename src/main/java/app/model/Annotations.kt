package app.model

import app.name.FqName

/**
 * The annotations on a declaration, by their fully qualified names.
 */
class Annotations(private val names: Collection<FqName>) {
    /**
     * Matches the whole qualified name exactly. An empty collection always gives false.
     */
    fun hasAnnotation(fqName: FqName): Boolean = fqName in names
}
