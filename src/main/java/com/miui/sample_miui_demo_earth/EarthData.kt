/*
 * Serves fixed per-land data keyed by an integer land index from 1 to 5, plus interpolation and
 * matrix helpers used while a land model zooms and fades in. The class holds no state, so results
 * depend only on the arguments. Each position, rotation and scale lookup returns a two-element
 * list read by index. Any index outside 1..5 falls through to an empty list or map, or to a
 * default value for the scalar lookups. updateScale takes its end value from getLandScaleFactor,
 * and both it and getLandMidLayerAlpha measure progress trt against landZoomStart.
 */
package com.miui.sample_miui_demo_earth

import com.google.android.filament.MaterialInstance
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4
import com.google.android.filament.utils.Mat4
import com.google.android.filament.utils.transpose
import com.google.android.material.math.MathUtils
import kotlin.math.max
import kotlin.math.min

class EarthData {
    /**
     * Builds a read-only map from material-name strings of the chosen land's model to the instance
     * to use for each. Only land 5 uses landMaterialInstance2 and landMaterialInstance3, only land
     * 4 uses the flow instance, and the water instance appears for lands 1 and 3.
     */
    fun getCurLandMaterialMap(
        landIdx: Int,
        waterMaterialInstance1: MaterialInstance,
        landMaterialInstance1: MaterialInstance,
        landMaterialInstance2: MaterialInstance,
        landMaterialInstance3: MaterialInstance,
        landMaterialFlowInstance: MaterialInstance
    ): Map<String, MaterialInstance> {
        // Any index other than 1 to 5 returns an empty map rather than throwing.
        return when(landIdx) {
            1 -> mapOf(
                "diqiu_x02:blinn1" to waterMaterialInstance1,
                "lambert2" to landMaterialInstance1
            )

            2 -> mapOf(
                "DefaultMaterial" to landMaterialInstance1
            )

            3 -> mapOf(
                "ice:bingshan_03SG2" to landMaterialInstance1,
                "lambert1" to waterMaterialInstance1
            )

            4 -> mapOf(
                "landscape4_1" to landMaterialFlowInstance,
                "landscape4_2" to landMaterialInstance1
            )

            5 -> mapOf(
                "blinn5" to landMaterialInstance2,
                "blinn3" to landMaterialInstance1,
                "blinn1" to landMaterialInstance3
            )

            else -> mapOf()
        }
    }

    /**
     * Returns [model scale, texture scale] for the land's middle layer, each a per-axis Float3.
     * For example, land 1 gives (59.69, 59.69, 59.69) and (56.0, 56.5, 56.0).
     */
    fun getLandMidScaleFactor(landIdx: Int): ArrayList<Float3> {
        var result: ArrayList<Float3> = arrayListOf()

        val earthModelFactor = Float3(59.69f, 59.69f, 59.69f)
        val earthTextureFactor = Float3(56.0f, 56.5f, 56.0f)

        val sumModelFactor = Float3(40.5f, 39.59f, 39.59f)
        val sumTextureFactor = Float3(39.0f, 39.2f, 38.5f)

        val mintModelFactor = Float3(137.0f, 140.0f, 135.0f)
        val mintTextureFactor = Float3(148.0f, 136.0f, 135.0f)

        val lofoten4ModelFactor = Float3(4.8f, 4.8f, 4.8f)
        val lofoten4TextureFactor = Float3(4.388f, 4.388f, 4.388f)

        val forestModelFactor = Float3(6.658f, 5.702f, 5.702f)
        val forestTextrueFactor = Float3(7.265f, 7.39f, 6.22f)

        // An unmatched index leaves result empty, so reading element 0 or 1 then throws
        // IndexOutOfBoundsException.
        when(landIdx) {
            1 -> result = arrayListOf(
                earthModelFactor,
                earthTextureFactor
            )

            2 -> result = arrayListOf(
                sumModelFactor,
                sumTextureFactor
            )

            3 -> result = arrayListOf(
                mintModelFactor,
                mintTextureFactor
            )

            4 -> result = arrayListOf(
                lofoten4ModelFactor,
                lofoten4TextureFactor
            )

            5 -> result = arrayListOf(
                forestModelFactor,
                forestTextrueFactor
            )
        }
        return result
    }

    /**
     * Returns [position, rotation] for the land's point; index 0 is always position and index 1 is
     * rotation.
     */
    fun getLandPointPosRot(landIdx: Int): ArrayList<Float3> {
        // pair(Position, Rotation)
        var result: ArrayList<Float3> = arrayListOf()

        val earthPointPos = Float3(0.6957f, 0.7251f, 0.175f)
        val earthPointRot = Float3(45.307f, -104.12f, -39.320f)

        val sumPointPos = Float3(-0.3368f, 0.4394f, 0.8566f)
        val sumPointRot = Float3(25.521f, -201.463f, 9.359f)

        val mintPointPos = Float3(0.225f, 1.067f, -0.363f)
        val mintPointRot = Float3(68.188f, -31.852f, -13.656f)

        val lofoten4PointPos = Float3(0.8297f, 0.7492f, 0.27f)
        val lofoten4PointRot = Float3(40.651f, -108.026f, -37.774f)

        val forestPointPos = Float3(0.758f, 0.79f, 0.0993f)
        val forestPointRot = Float3(45.965f, -97.462f, -37.845f)

        when(landIdx) {
            1 -> {
                result = arrayListOf(earthPointPos, earthPointRot)
            }
            2 -> {
                result = arrayListOf(sumPointPos, sumPointRot)
            }
            3 -> {
                result = arrayListOf(mintPointPos, mintPointRot)
            }
            4 -> {
                result = arrayListOf(lofoten4PointPos, lofoten4PointRot)
            }
            5 -> {
                result = arrayListOf(forestPointPos, forestPointRot)
            }
        }
        return result
    }

    /**
     * Returns [position, rotation] for the land itself. Lands 2, 4 and 5 share rotation (0, 90,
     * -90), land 1 uses 99 on y instead, and land 3 adds -8 on x.
     */
    fun getLandPosRot(landIdx: Int): ArrayList<Float3> {
        // pair(Position, Rotation)
        var result: ArrayList<Float3> = arrayListOf()

        val earthPos = Float3(0.04f, 0.37f, 5.87f)
        val earthRot = Float3(0.0f, 99.0f, -90.0f)

        val sumPos = Float3(0.04f, 0.37f, 4.66f)
        val sumRot = Float3(0.0f, 90.0f, -90.0f)

        val mintPos = Float3(0.0f, 0.37f, 5.88f)
        val mintRot = Float3(-8.0f, 90.0f, -90.0f)

        val lofoten4Pos = Float3(0.0f, 0.0f, 1.5f)
        val lofoten4Rot = Float3(0.0f, 90.0f, -90.0f)

        val forestPos = Float3(0.0f, 0.0f, 1.65f)
        val forestRot = Float3(0.0f, 90.0f, -90.0f)

        when(landIdx) {
            1 -> {
                result = arrayListOf(earthPos, earthRot)
            }
            2 -> {
                result = arrayListOf(sumPos, sumRot)
            }
            3 -> {
                result = arrayListOf(mintPos, mintRot)
            }
            4 -> {
                result = arrayListOf(lofoten4Pos, lofoten4Rot)
            }
            5 -> {
                result = arrayListOf(forestPos, forestRot)
            }
        }

        return result
    }

    /**
     * Returns [position offset, rotation offset] per land. Land 4's position offset is all zeros,
     * and lands 1, 3 and 4 share rotation offset (4, 8, 0).
     */
    fun getLandPosRotOffset(landIdx: Int): ArrayList<Float3> {
        // pair(Position, Rotation)
        var result: ArrayList<Float3> = arrayListOf()

        val earthPos = Float3(-0.08f, 0.0f, 0.0f)
        val earthRot = Float3(4.0f, 8.0f, 0.0f)

        val sumPos = Float3(-0.08f, 0.0f, 0.0f)
        val sumRot = Float3(10.0f, 8.0f, 0.0f)

        val mintPos = Float3(-0.08f, 0.0f, 0.0f)
        val mintRot = Float3(4.0f, 8.0f, 0.0f)

        val lofoten4Pos = Float3(0.0f, 0.0f, 0.0f)
        val lofoten4Rot = Float3(4.0f, 8.0f, 0.0f)

        val forestPos = Float3(-0.05f, 0.0f, 0.0f)
        val forestRot = Float3(1.0f, 1.0f, 0.0f)

        when(landIdx) {
            1 -> {
                result = arrayListOf(earthPos, earthRot)
            }
            2 -> {
                result = arrayListOf(sumPos, sumRot)
            }
            3 -> {
                result = arrayListOf(mintPos, mintRot)
            }
            4 -> {
                result = arrayListOf(lofoten4Pos, lofoten4Rot)
            }
            5 -> {
                result = arrayListOf(forestPos, forestRot)
            }
        }
        return result
    }


    /**
     * Returns [position, rotation] for the middle layer; every land except 4 uses rotation (90, 0,
     * 90), while land 4 uses (104.734, -90, 0).
     */
    fun getLandMidPosRot(landIdx: Int): ArrayList<Float3> {
        // pair(Position, Rotation)
        var result: ArrayList<Float3> = arrayListOf()

        val earthPos = Float3(-0.1f, 0.65f, 0.01f)
        val earthRot = Float3(90.0f, 0.0f, 90.0f)

        val sumPos = Float3(2.745f, 0.93f, 0.0f)
        val sumRot = Float3(90.0f, 0.0f, 90.0f)

        val mintPos = Float3(-0.55f, 6.00f, 0.2f)
        val mintRot = Float3(90.0f, 0.0f, 90.0f)

        val lofoten4Pos = Float3(-0.04f, 1.31f, 0.0f)
        val lofoten4Rot = Float3(104.734f, -90.0f, 0.0f)

        val forestPos = Float3(-0.08f, 1.67f, -0.08f)
        val forestRot = Float3(90.0f, 0.0f, 90.0f)


        when(landIdx) {
            1 -> {
                result = arrayListOf(earthPos, earthRot)
            }
            2 -> {
                result = arrayListOf(sumPos, sumRot)
            }
            3 -> {
                result = arrayListOf(mintPos, mintRot)
            }
            4 -> {
                result = arrayListOf(lofoten4Pos, lofoten4Rot)
            }
            5 -> {
                result = arrayListOf(forestPos, forestRot)
            }
        }

        return result
    }

    /**
     * End scale for the zoom: land 3 gets 0.23, and every other index, including ones outside
     * 1..5, gets 0.4.
     */
    fun getLandScaleFactor(landIdx: Int): Float {
        return when(landIdx) {
            3 -> 0.23f
            else -> 0.4f
        }
    }

    /**
     * Land 1 gets 15; every other index, valid or not, gets 10.
     */
    fun getLandPitch(landIdx: Int): Float {
        return when(landIdx) {
            1 -> 15.0f
            else -> 10.0f
        }
    }

    /**
     * Component-wise blend a*(1-t) + b*t with t unclamped, so t outside 0..1 extrapolates.
     * Example: a=(0,0,0), b=(2,4,6), t=0.25 gives (0.5, 1, 1.5).
     */
    fun lerp3(a: Float3, b: Float3, t: Float): Float3 {
        val ca = Float3(a.x * (1f - t), a.y * (1f - t), a.z * (1f - t))
        val cb = Float3(b.x * t, b.y * t, b.z * t)
        return Float3(ca.x + cb.x, ca.y + cb.y, ca.z + cb.z)
    }

    /**
     * Produces a tent-shaped alpha over trt: 0 up to landZoomStart, rising to 1 at landFadeStart,
     * then falling to 0 at landFadeEnd. Equal bounds make the float division yield infinity or
     * NaN.
     */
    fun getLandMidLayerAlpha(
        trt: Float,
        landFadeStart: Float,
        landZoomStart: Float,
        landFadeEnd: Float
    ): Float {
        // The rising branch clamps trt - landZoomStart to 0..1 before dividing, while the falling
        // branch clamps after dividing. With landZoomStart 0.2, landFadeStart 0.6 and landFadeEnd
        // 1.0, trt 0.4 gives 0.2/0.4 = 0.5, and trt 0.8 gives fadeinT 0.5.
        val fadeinT = if(trt < landFadeStart) {
            min(max(trt - landZoomStart, 0.0f), 1.0f) / (landFadeStart - landZoomStart)
        } else {
            min(max((trt - landFadeStart) / (landFadeEnd - landFadeStart), 0.0f), 1.0f)
        }

        // Before landFadeStart, fadeinT is the alpha itself; from there on it is inverted, so trt
        // 0.8 above yields 0.5 and trt 1.0 yields 0.
        return if(trt < landFadeStart) {
            fadeinT
        } else {
            1 - fadeinT
        }
    }

    /**
     * Interpolates the land's scale from 0.0001 toward getLandScaleFactor(curHomeLand) as trt
     * moves from landZoomStart to 1.
     */
    fun updateScale(
        trt: Float,
        curHomeLand: Int,
        landZoomStart: Float
    ): Float {
        val landScaleStart = 0.0001f
        val landScaleEnd = getLandScaleFactor(curHomeLand)
        // The clamped offset is divided by the remaining span 1 - landZoomStart, so a
        // landZoomStart of 1 divides by zero. With landZoomStart 0.2 and land 1, trt 0.6 gives
        // 0.4/0.8 = 0.5, and the scale is 0.0001 + 0.5*(0.4 - 0.0001) = 0.20005.
        val landScaleT = min(max(trt - landZoomStart, 0.0f), 1.0f) / (1 - landZoomStart)

        return MathUtils.lerp(landScaleStart, landScaleEnd, landScaleT)
    }

    /**
     * Multiplies two 4x4 matrices given as flat arrays of at least 16 values. The double array is
     * narrowed to float first, elements past index 15 are ignored, and shorter arrays throw
     * ArrayIndexOutOfBoundsException.
     */
    fun mat4xmat4(arr1: FloatArray, arr2: DoubleArray): Mat4 {
        // Filament's Mat4 takes its four Float4 arguments as columns, so each run of four array
        // elements becomes a column here.
        val m1: Mat4 = Mat4(
        Float4(arr1[0], arr1[1], arr1[2], arr1[3]),
        Float4(arr1[4], arr1[5], arr1[6], arr1[7]),
        Float4(arr1[8], arr1[9], arr1[10], arr1[11]),
        Float4(arr1[12], arr1[13], arr1[14], arr1[15])
        )
        val m2: Mat4 = Mat4(
            Float4(arr2[0].toFloat(), arr2[1].toFloat(), arr2[2].toFloat(), arr2[3].toFloat()),
            Float4(arr2[4].toFloat(), arr2[5].toFloat(), arr2[6].toFloat(), arr2[7].toFloat()),
            Float4(arr2[8].toFloat(), arr2[9].toFloat(), arr2[10].toFloat(), arr2[11].toFloat()),
            Float4(arr2[12].toFloat(), arr2[13].toFloat(), arr2[14].toFloat(), arr2[15].toFloat())
        )
        // Transposing turns those columns into rows, so both arrays are treated as row-major, with
        // element [r*4 + c] at row r, column c. The product arr1 times arr2 is returned as a
        // Filament Mat4, whose x is its first column.
        return transpose(m1).times(transpose(m2))
    }
}
