/*
 * Registers the Ble module with React Native: the info provider lists it under NativeBleSpec.NAME,
 * and getModule builds a new NativeBleModule for that name on each call.
 */
package com.lantaren.ble

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class NativeBlePackage : BaseReactPackage() {

  /**
   * Unknown names return null, so this package only ever creates the Ble module.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    when (name) {
      NativeBleSpec.NAME -> NativeBleModule(reactContext)
      else -> null
    }

  /**
   * Keys must match the names handled in getModule. The module implements its TurboModule spec.
   */
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    // The four flags are canOverrideExistingModule, needsEagerInit, isCxxModule and isTurboModule;
    // only the last is set.
    mapOf(
      NativeBleSpec.NAME to ReactModuleInfo(
        NativeBleSpec.NAME,
        NativeBleModule::class.java.name,
        false, false, false, true
      )
    )
  }
}
