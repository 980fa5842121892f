package com.hyprmx.android.sdk.utility

/**
 * Saves the pictures that ads offer to the device's gallery.
 */
interface StorePictureManager
