// Stand-in for androidx.core's PackageInfoCompat (AndroidX core, served only from Google's Maven):
// the one call the installer-service client makes.
package androidx.core.content.pm;

import android.content.pm.PackageInfo;
import android.os.Build;

public final class PackageInfoCompat {
    private PackageInfoCompat() {}

    /** The version code with its major part in the upper 32 bits (API 28+), else versionCode. */
    @SuppressWarnings("deprecation")
    public static long getLongVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }
}
