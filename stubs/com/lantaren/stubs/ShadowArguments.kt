// Stand-in for React Native's JNI-backed Arguments (see README, "Stand-ins").
package com.lantaren.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for React Native's JNI-backed arrays and maps, which need the native bridge: under
 * Robolectric, Arguments.createArray and createMap give React Native's plain Java ones.
 * Installed by src/test/resources/robolectric.properties.
 */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()

    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}
