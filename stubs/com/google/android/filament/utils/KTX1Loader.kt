// Stand-in for the Filament renderer: KTX1Loader checks the header of a KTX 1 file and makes a
// Texture; the image data is not uploaded anywhere.
package com.google.android.filament.utils

import com.google.android.filament.Engine
import com.google.android.filament.Texture
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

object KTX1Loader {
    private val IDENTIFIER = byteArrayOf(
        0xAB.toByte(), 0x4B, 0x54, 0x58, 0x20, 0x31, 0x31, 0xBB.toByte(), 0x0D, 0x0A, 0x1A, 0x0A
    )
    private const val HEADER_SIZE = 64

    /**
     * A texture for the KTX 1 file in buffer (read from its position, which is left unchanged).
     * Throws IllegalArgumentException when the buffer does not hold a KTX 1 header.
     */
    fun createTexture(engine: Engine, buffer: Buffer): Texture {
        require(buffer is ByteBuffer) { "KTX1Loader reads a ByteBuffer" }
        val data = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        require(data.remaining() >= HEADER_SIZE) { "Not a KTX 1 file: ${data.remaining()} bytes, less than a header" }
        val identifier = ByteArray(IDENTIFIER.size)
        data.get(identifier)
        require(identifier.contentEquals(IDENTIFIER)) { "Not a KTX 1 file: wrong identifier" }
        when (val endianness = data.int) {
            0x04030201 -> {}
            0x01020304 -> data.order(ByteOrder.BIG_ENDIAN)
            else -> throw IllegalArgumentException("Not a KTX 1 file: endianness 0x%08x".format(endianness))
        }
        data.int // glType
        data.int // glTypeSize
        data.int // glFormat
        data.int // glInternalFormat
        data.int // glBaseInternalFormat
        val width = data.int
        val height = data.int
        data.int // pixelDepth
        data.int // numberOfArrayElements
        data.int // numberOfFaces
        data.int // numberOfMipmapLevels
        val keyValueBytes = data.int
        require(width > 0 && height > 0) { "KTX 1 file of ${width}x$height pixels" }
        require(keyValueBytes in 0..data.remaining()) { "KTX 1 file truncated in its key/value data" }
        return Texture.Builder().build(engine)
    }
}
