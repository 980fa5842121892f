/*
 * Turns accessor method names into related names by prefix. Getter names yield at most one
 * property name, setter names yield up to two candidates, and other names go to the default
 * resolver. Every derivation goes through one prefix check, which rejects special names and any
 * name whose prefix is followed by nothing or a lowercase letter.
 */
package nullability

import names.Name
import text.changeFirstLetterCase

/**
 * Returns the names a method name maps to: the property name for getters, the setter names
 * for setters, and otherwise the default resolution.
 */
fun getPropertyNames(methodName: Name): List<Name> {
    val string = methodName.asString()
    return when {
        AccessorNames.isGetterName(string) -> listOfNotNull(getGetterName(methodName))
        AccessorNames.isSetterName(string) -> getFallbackNames(methodName)
        else -> DefaultNameResolver.resolve(methodName)
    }
}

fun getGetterName(methodName: Name): Name? {
    return namedWithPrefix(methodName, "get", true, null)
        ?: namedWithPrefix(methodName, "is", false, null)
}

fun getSetterName(methodName: Name, withIsPrefix: Boolean): Name? {
    return namedWithPrefix(
        methodName,
        "set",
        true,
        if (withIsPrefix) "is" else null
    )
}

private fun namedWithPrefix(
    methodName: Name,
    prefix: String,
    stripPrefix: Boolean,
    newPrefix: String?
): Name? {
    if (methodName.isSpecial) return null
    val identifier = methodName.identifier
    // For example, "getter" fails because 't' follows "get", bare "get" fails on length, and
    // "getURL" passes.
    if (!identifier.startsWith(prefix) || identifier.length == prefix.length || identifier[prefix.length] in 'a'..'z') {
        return null
    }

    return when {
        // For example, "setFoo" with the "is" prefix gives "isFoo".
        newPrefix != null -> Name.identifier(
            newPrefix + identifier.removePrefix(
                prefix
            )
        )
        // An "is" getter such as "isValid" comes back unchanged, with its prefix kept.
        !stripPrefix -> methodName

        else -> {
            val newName = changeFirstLetterCase(
                identifier.removePrefix(
                    prefix
                ),
                true
            )
            // Null when the case-changed remainder is not a valid identifier.
            if (!Name.isValidIdentifier(newName)) return null
            Name.identifier(newName)
        }
    }
}

fun getFallbackNames(methodName: Name) = listOfNotNull(
    getSetterName(methodName, false),
    getSetterName(methodName, true)
)
