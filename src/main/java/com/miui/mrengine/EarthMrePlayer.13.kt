package com.miui.mrengine

import android.animation.ValueAnimator
import android.content.res.AssetManager
import android.view.Choreographer
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.TransformManager
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.android.UiHelper
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4
import com.google.android.filament.utils.Mat4
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.transpose
import com.google.android.filament.utils.translation
import com.miui.sample_miui_demo_earth.Mesh
import com.miui.sample_miui_demo_earth.destroyMesh
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/*
 * Builds the sky plane geometry, sets the camera and light transforms, converts coordinates between
 * handedness conventions, reads assets, handles frame callbacks and lifecycle, and releases the engine
 * resources.
 */
class EarthMrePlayer {
    private var root: Int = 0
    private var cameraRoot: Int = 0
    private var earth: Int = 0
    private var particleNodes = IntArray(7)
    private var tempLightRoot: Int = 0
    private var tempLight: Int = 0
    private var light: Int = 0
    private lateinit var earthMesh: Mesh
    private lateinit var atomMesh: Mesh
    private lateinit var camera: Camera
    private lateinit var engine: Engine
    private lateinit var uiHelper: UiHelper
    private lateinit var animatorAod: ValueAnimator
    private lateinit var animatorLock: ValueAnimator
    private lateinit var animatorHome: ValueAnimator
    private lateinit var animatorProgress: ValueAnimator
    private lateinit var animatorZoom: ValueAnimator
    private lateinit var animatorCurLandChange: ValueAnimator
    private lateinit var animatorPreLandChange: ValueAnimator
    private lateinit var animatorLandAutoRot: ValueAnimator
    private lateinit var animatorEarthAutoRot: ValueAnimator
    private lateinit var renderer: Renderer
    private lateinit var scene: Scene
    private lateinit var view: View
    private lateinit var transformManager: TransformManager
    private lateinit var skyPlaneMaterialInstance: MaterialInstance
    private lateinit var skyPlaneVertexBuffer: VertexBuffer
    private lateinit var skyPlaneIndexBuffer: IndexBuffer
    private var skyPlaneRenderable: Int = 0

    // Handedness conversion matrices
    private lateinit var mirrorTransform: Mat4
    private lateinit var stCameraLeft: Mat4
    private lateinit var stCameraRight: Mat4

    /**
     * Five floats of 4 bytes each make the 20-byte stride given to both vertex attributes below.
     */
    private data class SkyPlaneVertex(var x: Float, var y: Float, var z: Float, var texU: Float, var texV: Float)

    private fun createSkyPlanesPut(buffer: ByteBuffer, scale: Float, vertex: SkyPlaneVertex): ByteBuffer {
        buffer.putFloat(vertex.x * scale)
        buffer.putFloat(vertex.y * scale)
        buffer.putFloat(vertex.z * scale)
        buffer.putFloat(vertex.texU)
        buffer.putFloat(vertex.texV)

        return buffer
    }

    private fun createSkyPlanes() {
        // vec3(x, y, z) vec2(texU, texV)
        var verTexData = ByteBuffer.allocate(80).order(ByteOrder.nativeOrder())
        // Four vertices of 20 bytes fill the 80-byte buffer exactly. Scaling by 0.5 maps (-1, -1,
        // 1) to (-0.5, -0.5, 0.5), so the quad lies in the plane x = -0.5 and spans -0.5..0.5 in y
        // and z.
        verTexData = createSkyPlanesPut(verTexData, 0.5f, SkyPlaneVertex(-1.0f, -1.0f, 1.0f, 0.0f, 0.0f))
        verTexData = createSkyPlanesPut(verTexData, 0.5f, SkyPlaneVertex(-1.0f, 1.0f, 1.0f, 1.0f, 0.0f))
        verTexData = createSkyPlanesPut(verTexData, 0.5f, SkyPlaneVertex(-1.0f, 1.0f, -1.0f, 1.0f, 1.0f))
        verTexData = createSkyPlanesPut(verTexData, 0.5f, SkyPlaneVertex(-1.0f, -1.0f, -1.0f, 0.0f, 1.0f))
        (verTexData as Buffer).flip()

        var bounds: MutableList<Box> = mutableListOf(
            Box(-0.5f, 0.0f, 0.0f, 1.0f, 0.5f, 0.5f),
        )

        // POSITION reads 12 bytes from offset 0 and UV0 reads 8 bytes from offset 12, both with
        // the same 20-byte stride.
        skyPlaneVertexBuffer = VertexBuffer.Builder()
            .bufferCount(1)
            .vertexCount(4)
            .attribute(
                VertexBuffer.VertexAttribute.POSITION, 0,
                VertexBuffer.AttributeType.FLOAT3, 0, 20
            )
            .attribute(
                VertexBuffer.VertexAttribute.UV0, 0,
                VertexBuffer.AttributeType.FLOAT2, 12, 20
            )
            .build(engine)
        skyPlaneVertexBuffer.setBufferAt(engine, 0, verTexData)

        // 12 bytes hold six 16-bit indices, which is one plane's two triangles. Each extra box in
        // bounds needs 12 more bytes, or putShort throws BufferOverflowException.
        var indicers = ByteBuffer.allocate(12).order(ByteOrder.nativeOrder())
        for (plane in 0 until bounds.size) {
            // Each plane owns four consecutive vertices, split into triangles (0,1,2) and (0,2,3).
            // For plane 1 that would be (4,5,6) and (4,6,7).
            var base = (plane * 4).toShort()
            indicers.putShort(base).putShort((base+1).toShort()).putShort((base+2).toShort())
            indicers.putShort(base).putShort((base+2).toShort()).putShort((base+3).toShort())
        }
        (indicers as Buffer).flip()

        skyPlaneIndexBuffer = IndexBuffer.Builder()
            .indexCount(8)
            .bufferType(IndexBuffer.Builder.IndexType.USHORT)
            .build(engine)
        skyPlaneIndexBuffer.setBuffer(engine, indicers)

        for (plane in 0 until bounds.size) {
            skyPlaneRenderable = EntityManager.get().create();
            // The offset plane * 6 and count 6 select this plane's six indices. Culling is off, so
            // the bounding box never hides the quad.
            RenderableManager.Builder(1)
                .boundingBox(bounds[plane])
                .culling(false)
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, skyPlaneVertexBuffer,
                    skyPlaneIndexBuffer, plane * 6, 6)
                .material(0, skyPlaneMaterialInstance)
                .build(engine, skyPlaneRenderable)
        }
    }

    /**
     * Converts a left-handed camera matrix by wrapping it between the two fixed camera conversion
     * matrices.
     */
    private fun lhToRhCamera(lhm: Mat4): Mat4 {
        val rhm = stCameraLeft * lhm * stCameraRight
        return rhm
    }

    /**
     * Rotation in YXZ order is applied before the translation. The matrix is transposed before
     * flattening, as the light transforms are, so every matrix handed to Filament uses one layout.
     */
    private fun cameraTransform(cameraPos: Float3, cameraRot: Float3) {
        var m = translation(cameraPos) * rotation(cameraRot, RotationsOrder.YXZ)

        m = lhToRhCamera(m)
        camera.setModelMatrix(transpose(m).toFloatArray())
    }

    /**
     * Conjugating by the same mirror on both sides needs mirrorTransform to be its own inverse.
     */
    private fun lhToRh(lhm: Mat4): Mat4 {
        val rhm = mirrorTransform * lhm * mirrorTransform
        return rhm
    }

    /**
     * Writes both rotations, then reads back tempLight's world transform, so any parent transform
     * is included.
     */
    private fun getLightDir(rootLightRot: Float3, lightRot: Float3): Float4 {
        val tm = transformManager

        val tempLightRootInstance = tm.getInstance(tempLightRoot)
        val rootLightTransform = lhToRh(rotation(rootLightRot, RotationsOrder.YXZ))
        tm.setTransform(tempLightRootInstance, transpose(rootLightTransform).toFloatArray())

        val tempLightInstance = tm.getInstance(tempLight)
        val lightTransform = lhToRh(rotation(lightRot, RotationsOrder.YXZ))
        tm.setTransform(tempLightInstance, transpose(lightTransform).toFloatArray())

        val worldTransform = FloatArray(16)
        val lightInstance = tm.getInstance(tempLight)
        tm.getWorldTransform(lightInstance, worldTransform)

        // Each consecutive group of four floats becomes one Float4 argument of Mat4.
        var wlt = Mat4(
            Float4(worldTransform[0], worldTransform[1], worldTransform[2], worldTransform[3]),
            Float4(worldTransform[4], worldTransform[5], worldTransform[6], worldTransform[7]),
            Float4(worldTransform[8], worldTransform[9], worldTransform[10], worldTransform[11]),
            Float4(worldTransform[12], worldTransform[13], worldTransform[14], worldTransform[15])
        )

        // result: lightDir.xyz(), lightDir.a
        val v4 = wlt * Float4(0.0f, 0.0f, 1.0f, 0.0f)
        return v4;
    }

    /**
     * Only the first negative component, checked in x, y, z order, gets 360 added, and v is
     * changed in place. For example, (-30, -10, 5) becomes (330, -10, 5).
     */
    private fun periodRotation(v: Float3) : Float3 {
        if (v.x < 0) {
            v.x += 360
        } else if (v.y < 0) {
            v.y += 360
        } else if (v.z < 0) {
            v.z += 360
        }

        return v
    }

    private val frameScheduler = FrameCallback()

    private lateinit var assets: AssetManager
    private lateinit var choreographer: Choreographer

    private fun readCompressedAsset(assetName: String): ByteBuffer {
        val input = assets.open(assetName)
        val bytes = ByteArray(input.available())
        input.read(bytes)
        return ByteBuffer.wrap(bytes)
    }

    /**
     * use closes the stream even though the return leaves the block early.
     */
    private fun readUncompressedAsset(assetName: String): ByteBuffer {
        assets.open(assetName).use { input ->
            val bytes = ByteArray(input.available())
            input.read(bytes)
            return ByteBuffer.wrap(bytes)
        }
    }

    fun visibilityChanged(visible: Boolean) {
        if (visible) {
            choreographer.postFrameCallback(frameScheduler)
        } else {
            choreographer.removeFrameCallback(frameScheduler)
        }
    }

    private fun kill(){
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Raises thread priority and reapplies dark mode before frames restart. pause undoes both of
     * these.
     */
    fun resume() {
        boostThreadPriority()
        darkModeChange()
        choreographer.postFrameCallback(frameScheduler)
    }

    fun pause() {
        resetThreadPriority()
        choreographer.removeFrameCallback(frameScheduler)
    }

    /**
     * Frame callbacks and animators stop first, so no update touches resources while they are
     * destroyed. Components go through the engine before their entity ids are released, and
     * material instances go before materials.
     */
    fun quit() {
        choreographer.removeFrameCallback(frameScheduler)
        animatorLock.cancel()
        animatorAod.cancel()
        animatorHome.cancel()
        animatorProgress.cancel()
        animatorLandAutoRot.cancel()
        animatorEarthAutoRot.cancel()
        animatorZoom.cancel()
        animatorPreLandChange.cancel()
        animatorCurLandChange.cancel()
        uiHelper.detach()

        engine.destroyMesh(earthMesh)
        engine.destroyMesh(atomMesh)
        engine.destroyEntity(light)
        engine.destroyEntity(tempLightRoot)
        engine.destroyEntity(tempLight)
        engine.destroyEntity(root)
        engine.destroyEntity(cameraRoot)
        engine.destroyEntity(earth)
        engine.destroyEntity(skyPlaneRenderable)

        // The bound 7 matches the size of particleNodes.
        for (i in 0 until 7) {
            engine.destroyParticleCpuComponent(particleNodes[i])
            engine.destroyEntity(particleNodes[i])
        }

        materialInstanceToDestroy()
        materialToDestroy()

        engine.destroyRenderer(renderer)
        textureToDestroy()
        engine.destroyIndexBuffer(skyPlaneIndexBuffer)
        engine.destroyVertexBuffer(skyPlaneVertexBuffer)
        engine.destroyView(view)
        engine.destroyScene(scene)
        // The camera component is destroyed before its entity id is released below.
        engine.destroyCameraComponent(camera.entity)

        with(EntityManager.get()) {
            destroy(light)
            destroy(camera.entity)
            destroy(tempLightRoot)
            destroy(tempLight)
            destroy(root)
            destroy(cameraRoot)
            destroy(earth)
            destroy(particleNodes)
        }

        // The engine is destroyed last, and then the process itself is ended.
        engine.destroy()
        kill()
    }
}
