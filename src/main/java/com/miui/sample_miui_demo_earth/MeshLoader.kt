package com.miui.sample_miui_demo_earth

import android.content.res.AssetManager
import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.VertexBuffer
import com.google.android.filament.VertexBuffer.AttributeType
import com.google.android.filament.VertexBuffer.VertexAttribute
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A mesh read from a .filamesh asset: one renderable entity with one primitive per part, all
 * parts drawing from the same vertex buffer and index buffer. [destroyMesh] frees all of it.
 */
data class Mesh(
    val renderable: Int,
    val indexBuffer: IndexBuffer,
    val vertexBuffer: VertexBuffer
)

// Bits of the header's flags field. Interleaved or not, the offsets and strides in the header
// locate every attribute, so bit 0 needs no handling of its own.
private const val FLAG_SNORM16_UV = 0x2

// An attribute offset or stride of 0xffffffff marks an absent UV1.
private const val ABSENT = -1

private class Part(
    val offset: Int,
    val indexCount: Int,
    val materialId: Int
)

/**
 * Reads a .filamesh asset (the uncompressed variant, little-endian) and builds its vertex buffer,
 * index buffer and one renderable. Each part takes the instance named by its material in
 * [materials], else materials["DefaultMaterial"]; a part with neither throws.
 */
fun loadMesh(
    assets: AssetManager,
    name: String,
    materials: Map<String, MaterialInstance>,
    engine: Engine
): Mesh {
    val data = assets.open(name).use { ByteBuffer.wrap(it.readBytes()) }.order(ByteOrder.LITTLE_ENDIAN)

    data.position(8) // the FILAMESH magic
    data.int // version
    val partCount = data.int
    val aabb = readBox(data)
    val flags = data.int

    val offsetPosition = data.int
    val stridePosition = data.int
    val offsetTangents = data.int
    val strideTangents = data.int
    val offsetColor = data.int
    val strideColor = data.int
    val offsetUV0 = data.int
    val strideUV0 = data.int
    val offsetUV1 = data.int
    val strideUV1 = data.int
    val hasUV1 = offsetUV1 != ABSENT && strideUV1 != ABSENT
    val vertexCount = data.int
    val vertexSize = data.int
    val indexType = data.int
    val indexCount = data.int
    val indexSize = data.int
    val vertexData = readDirect(data, vertexSize)
    val indexData = readDirect(data, indexSize)

    val parts = List(partCount) {
        val offset = data.int
        val count = data.int
        data.position(data.position() + 8) // minIndex, maxIndex
        val materialId = data.int
        data.position(data.position() + 24) // the part's box
        Part(offset, count, materialId)
    }
    val materialNames = List(data.int) {
        val bytes = ByteArray(data.int)
        data.get(bytes)
        data.get() // the terminating \0
        String(bytes, Charsets.UTF_8)
    }

    // UVs stored as snorm16 go to the renderer as normalized shorts, else as half floats.
    val snormUV = flags and FLAG_SNORM16_UV != 0
    val uvType = if (snormUV) AttributeType.SHORT2 else AttributeType.HALF2

    val vertexBuffer = VertexBuffer.Builder()
        .bufferCount(1)
        .vertexCount(vertexCount)
        .attribute(VertexAttribute.POSITION, 0, AttributeType.HALF4, offsetPosition, stridePosition)
        .attribute(VertexAttribute.TANGENTS, 0, AttributeType.SHORT4, offsetTangents, strideTangents)
        .normalized(VertexAttribute.TANGENTS)
        .attribute(VertexAttribute.COLOR, 0, AttributeType.UBYTE4, offsetColor, strideColor)
        .normalized(VertexAttribute.COLOR)
        .attribute(VertexAttribute.UV0, 0, uvType, offsetUV0, strideUV0)
        .normalized(VertexAttribute.UV0, snormUV)
        .apply {
            if (hasUV1) {
                attribute(VertexAttribute.UV1, 0, uvType, offsetUV1, strideUV1)
                normalized(VertexAttribute.UV1, snormUV)
            }
        }
        .build(engine)
    vertexBuffer.setBufferAt(engine, 0, vertexData)

    val indexBuffer = IndexBuffer.Builder()
        .indexCount(indexCount)
        .bufferType(if (indexType == 1) IndexBuffer.Builder.IndexType.USHORT else IndexBuffer.Builder.IndexType.UINT)
        .build(engine)
    indexBuffer.setBuffer(engine, indexData)

    val builder = RenderableManager.Builder(partCount).boundingBox(aabb)
    parts.forEachIndexed { i, part ->
        val materialName = materialNames.getOrNull(part.materialId)
        val material = materials[materialName] ?: materials["DefaultMaterial"]
            ?: throw IllegalArgumentException(
                "$name: no material instance for part $i ('$materialName') and no DefaultMaterial"
            )
        builder.geometry(i, RenderableManager.PrimitiveType.TRIANGLES, vertexBuffer, indexBuffer,
            part.offset, part.indexCount)
        builder.material(i, material)
    }
    val renderable = EntityManager.get().create()
    builder.build(engine, renderable)

    return Mesh(renderable, indexBuffer, vertexBuffer)
}

fun destroyMesh(engine: Engine, mesh: Mesh) {
    engine.destroyEntity(mesh.renderable)
    engine.destroyIndexBuffer(mesh.indexBuffer)
    engine.destroyVertexBuffer(mesh.vertexBuffer)
    EntityManager.get().destroy(mesh.renderable)
}

/** float3 center followed by float3 half extent, as the header and each part store their AABB. */
private fun readBox(data: ByteBuffer): Box {
    val c = FloatArray(3) { data.float }
    val h = FloatArray(3) { data.float }
    return Box(c[0], c[1], c[2], h[0], h[1], h[2])
}

/** The next [size] bytes copied into a direct buffer, as the renderer takes its data. */
private fun readDirect(data: ByteBuffer, size: Int): ByteBuffer {
    val out = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN)
    val slice = data.slice()
    slice.limit(size)
    out.put(slice).flip()
    data.position(data.position() + size)
    return out
}
