// Stand-in for the Filament renderer: KTX1Loader reads the header of a KTX 1 file into a Texture
// (size, mip level count, format); the image data is not uploaded anywhere.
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

    // Block sizes of the ASTC formats, in the order of their GL enums.
    private val ASTC_BLOCKS = listOf(
        "4x4", "5x4", "5x5", "6x5", "6x6", "8x5", "8x6", "8x8", "10x5", "10x6", "10x8", "10x10", "12x10", "12x12"
    )

    /**
     * A texture with the width, height, mip level count and format of the KTX 1 file in buffer
     * (read from its position, which is left unchanged). Throws IllegalArgumentException when the
     * buffer does not hold a KTX 1 header or names a format the stand-in does not know.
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
        val glInternalFormat = data.int
        data.int // glBaseInternalFormat
        val width = data.int
        val height = data.int
        data.int // pixelDepth
        data.int // numberOfArrayElements
        data.int // numberOfFaces
        val levels = data.int
        val keyValueBytes = data.int
        require(width > 0 && height > 0) { "KTX 1 file of ${width}x$height pixels" }
        require(keyValueBytes in 0..data.remaining()) { "KTX 1 file truncated in its key/value data" }
        val format = internalFormat(glInternalFormat)
            ?: throw IllegalArgumentException("KTX 1 glInternalFormat 0x%04x is not supported".format(glInternalFormat))
        return Texture.Builder()
            .width(width)
            .height(height)
            .levels(maxOf(levels, 1))
            .format(format)
            .build(engine)
    }

    private fun internalFormat(glInternalFormat: Int): Texture.InternalFormat? = when (glInternalFormat) {
        0x8229 -> Texture.InternalFormat.R8
        0x822B -> Texture.InternalFormat.RG8
        0x8051 -> Texture.InternalFormat.RGB8
        0x8C41 -> Texture.InternalFormat.SRGB8
        0x8058 -> Texture.InternalFormat.RGBA8
        0x8C43 -> Texture.InternalFormat.SRGB8_A8
        0x9274 -> Texture.InternalFormat.ETC2_RGB8
        0x9275 -> Texture.InternalFormat.ETC2_SRGB8
        0x9278 -> Texture.InternalFormat.ETC2_EAC_RGBA8
        0x9279 -> Texture.InternalFormat.ETC2_EAC_SRGBA8
        in 0x93B0 until 0x93B0 + ASTC_BLOCKS.size ->
            Texture.InternalFormat.valueOf("RGBA_ASTC_" + ASTC_BLOCKS[glInternalFormat - 0x93B0])
        in 0x93D0 until 0x93D0 + ASTC_BLOCKS.size ->
            Texture.InternalFormat.valueOf("SRGB8_ALPHA8_ASTC_" + ASTC_BLOCKS[glInternalFormat - 0x93D0])
        else -> null
    }
}
