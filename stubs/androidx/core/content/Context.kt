// Stand-in for androidx core-ktx's Context.getSystemService extension (Google Maven only).
package androidx.core.content

import android.content.Context

inline fun <reified T : Any> Context.getSystemService(): T? = getSystemService(T::class.java)
