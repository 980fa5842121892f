package nullability

import names.Name

/**
 * Names a method that is no getter or setter maps to: a plain accessor such as "size()" reads a
 * property of its own name; a special name maps to none.
 */
object DefaultNameResolver {
    /**
     * Any other name maps to itself, for example "size" gives ["size"].
     */
    fun resolve(methodName: Name): List<Name> =
        if (methodName.isSpecial) emptyList() else listOf(methodName)
}
