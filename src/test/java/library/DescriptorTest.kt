/*
 * Tests that the descriptor filters drop functions annotated as platform-dependent and keep the
 * rest, and that the identity adjuster hands back its type unchanged.
 */
package library

import app.descriptor.DescriptorFilter
import app.descriptor.TypeAdjuster
import app.descriptor.platformDependentFqName
import app.model.Annotations
import app.model.ClassDescriptor
import app.model.FunctionDescriptor
import app.name.ClassId
import app.name.FqName
import app.types.KotlinType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class DescriptorTest {
    private val cls = ClassDescriptor(ClassId(FqName("p"), FqName("C")))

    @Test
    fun filtersAndIdentityAdjuster() {
        val plain = FunctionDescriptor("f", Annotations(listOf(FqName("kotlin.Deprecated"))))
        val platform = FunctionDescriptor("g", Annotations(listOf(FqName("kotlin.internal.PlatformDependent"))))
        val fs = listOf(plain, platform)
        // Only the annotation named by platformDependentFqName excludes a function;
        // kotlin.Deprecated leaves plain in the list.
        assertEquals(listOf(plain), fs.filter { DescriptorFilter.NotPlatformDependentFilter.accept(cls, it) })
        assertEquals(fs, fs.filter { DescriptorFilter.AcceptAllFilter.accept(cls, it) })
        assertEquals(FqName("kotlin.internal.PlatformDependent"), platformDependentFqName)
        val t = KotlinType("kotlin.Int")
        // assertSame checks identity, so even an equal copy of t would fail this check.
        assertSame(t, TypeAdjuster.IdentityTypeAdjuster.adjustType(cls.classId, t))
    }
}
