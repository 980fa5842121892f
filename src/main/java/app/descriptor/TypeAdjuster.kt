package app.descriptor

import app.name.ClassId
import app.types.KotlinType

/**
 * Adjusts a type that was computed for a class.
 */
internal fun interface TypeAdjuster {
    /**
     * Returns the type to use for classId in place of computedType.
     */
    fun adjustType(
        classId: ClassId,
        computedType: KotlinType
    ): KotlinType

    /**
     * An identity [TypeAdjuster] that returns the same type that was passed to it.
     */
    object IdentityTypeAdjuster : TypeAdjuster {
        /**
         * Leaves every computed type unchanged, whatever the class.
         */
        override fun adjustType(classId: ClassId, computedType: KotlinType): KotlinType = computedType
    }
}
