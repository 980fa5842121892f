package app.model

import app.name.ClassId

/**
 * A class whose functions are filtered.
 */
class ClassDescriptor(val classId: ClassId) {
    /**
     * For example, package kotlin with name Any prints as "class kotlin.Any".
     */
    override fun toString(): String = "class $classId"
}
