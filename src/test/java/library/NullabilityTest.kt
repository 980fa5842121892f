/*
 * Tests three things: lookups of nullability report levels by qualified name, the derivation of
 * property names from accessor method names, and that SamWithReceiverAdapter asks its storage
 * manager for exactly one cache when it is created.
 */
package library

import brareria.SamWithReceiverAdapter
import names.FqName
import names.Name
import nullability.MapStateProvider
import nullability.NullabilityStateProvider
import nullability.ReportLevel
import nullability.getPropertyNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import storage.LockBasedStorageManager
import storage.StorageManager

class NullabilityTest {
    @Test
    fun statesLookedUpByNameOrEnclosingName() {
        val provider = MapStateProvider(mapOf(
            FqName("a.b") to ReportLevel.WARN,
            FqName("a.b.Strict") to ReportLevel.STRICT,
        ))
        assertEquals(ReportLevel.STRICT, provider.getStateFor(FqName("a.b.Strict")))
        // a.b.Other has no entry of its own, so the level of its enclosing name a.b applies; the
        // a.bc.X case shows that matching goes by whole name segments, not by string prefix.
        assertEquals(ReportLevel.WARN, provider.getStateFor(FqName("a.b.Other")))
        assertNull(provider.getStateFor(FqName("a.bc.X")))
        // A parent of a listed name gets nothing, because lookups only go outward from the name
        // asked for.
        assertNull(provider.getStateFor(FqName("a")))
        assertNull(NullabilityStateProvider.defaultProvider.getStateFor(FqName("a.b")))
    }

    private fun names(method: String) = getPropertyNames(Name.identifier(method)).map { it.asString() }

    @Test
    fun propertyNamesFromAccessorNames() {
        assertEquals(listOf("userName"), names("getUserName"))
        assertEquals(listOf("isOpen"), names("isOpen"))
        // A setter is expected to yield both the plain name and its is-prefixed form, with the
        // plain name first.
        assertEquals(listOf("open", "isOpen"), names("setOpen"))
        assertEquals(listOf("size"), names("size"))
    }

    @Test
    fun accessorNamesThatNameNoProperty() {
        for (m in listOf("get", "getter", "issue", "settle", "get1st", "<init>")) {
            assertEquals(m, listOf<String>(), names(m))
        }
    }

    @Test
    fun adapterMakesOneCacheOnItsStorageManager() {
        val made = mutableListOf<MutableMap<Any, Any?>>()
        // Delegation leaves every other StorageManager call on the real manager, while createCache
        // records each map it makes.
        val storage = object : StorageManager by LockBasedStorageManager("t") {
            override fun createCache() = HashMap<Any, Any?>().also { made += it }
        }
        SamWithReceiverAdapter(storage, emptyList())
        assertEquals(1, made.size)
    }
}
