// Stand-in for the Filament renderer: Utils.init() loads the stand-in's native library
// (libfilament-standin, the native side of ParticleCpu, ParticleCpuManager and Engine).
package com.google.android.filament.utils

import java.io.File

object Utils {
    private const val LIBRARY = "filament-standin"
    private var loaded = false

    /**
     * Loads the library from java.library.path. A JVM lets only one class loader load a given
     * library file; when another class loader (another Robolectric sandbox) already holds it, a
     * private temporary copy is loaded instead.
     */
    @JvmStatic
    @Synchronized
    fun init() {
        if (loaded) return
        try {
            System.loadLibrary(LIBRARY)
        } catch (e: UnsatisfiedLinkError) {
            if (e.message?.contains("already loaded in another classloader") != true) throw e
            System.load(temporaryCopy(e).absolutePath)
        }
        loaded = true
    }

    private fun temporaryCopy(cause: UnsatisfiedLinkError): File {
        val name = System.mapLibraryName(LIBRARY)
        val library = System.getProperty("java.library.path").orEmpty()
            .split(File.pathSeparator)
            .map { File(it, name) }
            .firstOrNull { it.isFile } ?: throw cause
        val copy = File.createTempFile("filament-standin", ".so")
        copy.deleteOnExit()
        library.copyTo(copy, overwrite = true)
        return copy
    }
}
