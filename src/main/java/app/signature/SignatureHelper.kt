/*
 * Reports the running app's signing certificates as Base64 SHA-1 digests joined by colons. It
 * returns an empty string when the package or the algorithm is unavailable.
 */
package app.signature

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SignatureHelper {
    @JvmStatic
    fun getAppSignatures(ctx: Context): String {
        try {
            val packageName: String = ctx.getPackageName()
            val packageManager: PackageManager = ctx.getPackageManager()
            val signatures = packageManager.getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES
            ).signatures
            val sb = StringBuilder()
            val md: MessageDigest = MessageDigest.getInstance("SHA1")

            // For each signature create a compatible hash
            for (signature in signatures.orEmpty()) {
                md.update(signature.toByteArray())
                // Calling digest() resets the MessageDigest, so each signature is hashed on its
                // own, and Base64.DEFAULT ends each entry with a newline.
                sb.append(Base64.encodeToString(md.digest(), Base64.DEFAULT)).append(":")
            }
            // Drops the trailing colon, and with no signatures the result is empty.
            if (sb.isNotEmpty()) sb.setLength(sb.length - 1)
            return sb.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            // Unable to find package to obtain hash.
        } catch (e: NoSuchAlgorithmException) {
            // The hashing algorithm isn't available on the current platform?
        }
        return ""
    }
}
