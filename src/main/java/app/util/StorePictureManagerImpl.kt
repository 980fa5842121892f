package app.util

import com.hyprmx.android.sdk.utility.StorePictureManager

/**
 * The module's [StorePictureManager].
 */
class StorePictureManagerImpl : StorePictureManager
