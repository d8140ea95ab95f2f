/*
 * Registers the two native modules of this folder with React Native, building each one on demand
 * by its name.
 */
package com.lantaren.file

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class FileOpenerPackage : BaseReactPackage() {

    /**
     * Unknown names return null, so React Native finds no module for them here.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        when (name) {
            FileOpenerModule.NAME -> FileOpenerModule(reactContext)
            JournalPdfModule.NAME -> JournalPdfModule(reactContext)
            else -> null
        }

    /**
     * Both modules are described by name and class with every ReactModuleInfo flag set to false;
     * these names must match the ones getModule accepts.
     */
    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        mapOf(
            FileOpenerModule.NAME to ReactModuleInfo(
                FileOpenerModule.NAME,
                FileOpenerModule::class.java.name,
                false, false, false, false
            ),
            JournalPdfModule.NAME to ReactModuleInfo(
                JournalPdfModule.NAME,
                JournalPdfModule::class.java.name,
                false, false, false, false
            )
        )
    }
}
