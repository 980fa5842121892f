package app.descriptor

import app.model.ClassDescriptor
import app.model.FunctionDescriptor

/**
 * A filter that decides whether a function of a class is available.
 */
internal fun interface DescriptorFilter {
    /**
     * Returns true if [functionDescriptor] is available in the context of [classDescriptor].
     */
    fun accept(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean

    /**
     * A [DescriptorFilter] that excludes functions if [functionDescriptor] is annotated with @PlatformDependent.
     */
    object NotPlatformDependentFilter : DescriptorFilter {
        /**
         * Rejects only functions carrying the platformDependentFqName annotation; the class
         * descriptor is never consulted.
         */
        override fun accept(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor): Boolean =
            !functionDescriptor.annotations.hasAnnotation(platformDependentFqName)
    }

    /**
     * A [DescriptorFilter] that accepts all functions.
     */
    object AcceptAllFilter : DescriptorFilter {
        /**
         * Ignores both arguments, so every function counts as available.
         */
        override fun accept(classDescriptor: ClassDescriptor, functionDescriptor: FunctionDescriptor) = true
    }
}
