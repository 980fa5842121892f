/*
 * Fixed banner sizes as singleton objects, plus a custom size. Each gives a width and height in
 * dp, and toMap gives them keyed "width" and "height".
 */
package com.hyprmx.android.sdk.banner

/**
 * Banner sizes in dp.
 */
sealed class HyprMXBannerSize(val width: Int, val height: Int) {
    fun toMap(): Map<String, Int> = mapOf("width" to width, "height" to height)

    object HyprMXAdSizeShort : HyprMXBannerSize(300, 50)
    object HyprMXAdSizeBanner : HyprMXBannerSize(320, 50)
    object HyprMXAdSizeMediumRectangle : HyprMXBannerSize(300, 250)
    object HyprMXAdSizeLeaderboard : HyprMXBannerSize(728, 90)
    object HyprMXAdSizeSkyScraper : HyprMXBannerSize(160, 600)
    class HyprMXAdSizeCustom(width: Int, height: Int) : HyprMXBannerSize(width, height)
}
