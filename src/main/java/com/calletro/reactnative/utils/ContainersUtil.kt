/*
 * Wraps Arguments.makeNativeMap so Kotlin and Java callers get a WritableMap; QuickBrickManager
 * uses it for key events.
 */
package com.calletro.reactnative.utils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Turns Kotlin containers into React Native ones for JS: maps and lists nest, numbers become JS
 * numbers, strings, booleans and nulls stay.
 */
object ContainersUtil {
    @JvmStatic
    fun toRN(map: Map<String, Any?>): WritableMap = Arguments.makeNativeMap(map)
}
