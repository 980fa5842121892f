package app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.AttributeSet
import android.webkit.URLUtil

import com.hyprmx.android.R
import com.hyprmx.android.sdk.banner.HyprMXBannerSize
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.net.URISyntaxException

/**
 * Open given [url] in an external application if available.
 * The [url] can be a standard url or an intent url
 *
 * @return [Boolean] true if successful, or false if the [url] cannot be parsed or startActivity
 * throws ActivityNotFoundException
 */
fun openUrlExternally(context: Context, url: String): Boolean {
    // NEW_TASK is added because the context need not be an Activity, and starting an activity from
    // a non-Activity context without it throws.
    val intent: Intent =
        try {
            Intent.parseUri(
                url,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On M and later, android-app: URIs are parsed as well as intent: and plain
                    // URIs.
                    Intent.URI_INTENT_SCHEME or Intent.URI_ANDROID_APP_SCHEME
                } else {
                    Intent.URI_INTENT_SCHEME
                }
            )
        } catch (exception: URISyntaxException) {
            // An unparsable URL returns before any flag is added or any activity is started.
            return false
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Only ActivityNotFoundException is caught; any other exception from startActivity reaches the
    // caller.
    return try {
        HyprMXLog.d("Starting Activity for intent $intent")
        context.startActivity(intent)
        true
    } catch (exception: ActivityNotFoundException) {
        HyprMXLog.d("Unable to start activity for intent $intent")
        false
    }
}

/**
 * Parse the context provided and return an instance of [HyprMXBannerSize] if successful
 */
fun parseBannerSize(context: Context, attrs: AttributeSet): HyprMXBannerSize? {
    val typedArray = context.theme.obtainStyledAttributes(
        attrs,
        R.styleable.HyprMXView,
        0, 0
    )

    // MIN_VALUE is the default for an unset attribute, so it marks "not declared" apart from the
    // enum values 0 to 5. The array is recycled right after the read and is not used in the
    // branches.
    return when (typedArray.getInteger(R.styleable.HyprMXView_hyprMXAdSize, Integer.MIN_VALUE).also { typedArray.recycle() }) {
        Integer.MIN_VALUE -> {
            HyprMXLog.d("HyprMXAdSize not defined in XML")
            null
        }
        0 -> HyprMXBannerSize.HyprMXAdSizeShort
        1 -> HyprMXBannerSize.HyprMXAdSizeBanner
        2 -> HyprMXBannerSize.HyprMXAdSizeMediumRectangle
        3 -> HyprMXBannerSize.HyprMXAdSizeLeaderboard
        4 -> HyprMXBannerSize.HyprMXAdSizeSkyScraper
        // The custom size starts at 0 by 0.
        5 -> HyprMXBannerSize.HyprMXAdSizeCustom(0, 0)
        else -> {
            HyprMXLog.d("Could not determine HyprMXAdSize from attributes")
            null
        }
    }
}

/**
 * Obtain a [List] of requested permissions from the [Context] provided
 */
fun getRequestedPermissions(context: Context): List<String> {

    val result = mutableListOf<String>()

    val packageInfo = context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_PERMISSIONS
    )

    // requestedPermissions is null when the manifest requests none, which gives an empty list.
    packageInfo.requestedPermissions?.forEach { permission ->
        result.add(permission)
    }

    return result
}

/**
 * Check whether a [String] is a valid URL
 */
fun String.isValidUrl(): Boolean = URLUtil.isValidUrl(this)

/**
 * Checks whether the [Context] provided that is using an attribute set specifies a HyprMX placement name.
 */
fun parsePlacementName(context: Context, attrs: AttributeSet): String? {
    val typedArray = context.theme.obtainStyledAttributes(
        attrs,
        R.styleable.HyprMXView,
        0, 0
    )
    // The string is read before recycle, because the array must not be used after it is recycled.
    val placementName = typedArray.getString(R.styleable.HyprMXView_hyprMXPlacementName)
    typedArray.recycle()
    if (placementName == null) {
        HyprMXLog.d("HyprMXPlacementName not defined in XML")
    }

    return placementName
}
