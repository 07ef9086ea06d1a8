// Stand-in for the Filament renderer: the 4x4 matrix of filament-utils and the transforms built
// from it. Conventions are filament-utils': Mat4 holds four columns x, y, z, w and multiplies column
// vectors; toFloatArray() lists the matrix row by row (callers pass transpose(m).toFloatArray() to
// the renderer, which reads column-major arrays); angles are in degrees; rotations are
// right-handed (counter-clockwise looking down the axis).
package com.google.android.filament.utils

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The order of Euler rotations: rotation(d, YXZ) = Ry(d.y) * Rx(d.x) * Rz(d.z), i.e. the object
 * turns about its Y axis first, then its (new) X axis, then its (new) Z axis.
 */
enum class RotationsOrder(internal val first: Int, internal val second: Int, internal val third: Int) {
    YXZ(1, 0, 2),
    ZYX(2, 1, 0)
}

class Mat4(val x: Float4, val y: Float4, val z: Float4, val w: Float4) {
    operator fun times(v: Float4) = Float4(
        x.x * v.x + y.x * v.y + z.x * v.z + w.x * v.w,
        x.y * v.x + y.y * v.y + z.y * v.z + w.y * v.w,
        x.z * v.x + y.z * v.y + z.z * v.z + w.z * v.w,
        x.w * v.x + y.w * v.y + z.w * v.z + w.w * v.w
    )

    operator fun times(m: Mat4) = Mat4(this * m.x, this * m.y, this * m.z, this * m.w)

    /** The 16 elements row by row. */
    fun toFloatArray() = floatArrayOf(
        x.x, y.x, z.x, w.x,
        x.y, y.y, z.y, w.y,
        x.z, y.z, z.z, w.z,
        x.w, y.w, z.w, w.w
    )
}

fun transpose(m: Mat4) = Mat4(
    Float4(m.x.x, m.y.x, m.z.x, m.w.x),
    Float4(m.x.y, m.y.y, m.z.y, m.w.y),
    Float4(m.x.z, m.y.z, m.z.z, m.w.z),
    Float4(m.x.w, m.y.w, m.z.w, m.w.w)
)

fun translation(t: Float3) = Mat4(
    Float4(1.0f, 0.0f, 0.0f, 0.0f),
    Float4(0.0f, 1.0f, 0.0f, 0.0f),
    Float4(0.0f, 0.0f, 1.0f, 0.0f),
    Float4(t.x, t.y, t.z, 1.0f)
)

fun scale(s: Float3) = Mat4(
    Float4(s.x, 0.0f, 0.0f, 0.0f),
    Float4(0.0f, s.y, 0.0f, 0.0f),
    Float4(0.0f, 0.0f, s.z, 0.0f),
    Float4(0.0f, 0.0f, 0.0f, 1.0f)
)

/** Rotation by Euler angles d (degrees about X, Y and Z), composed in the given order. */
fun rotation(d: Float3, order: RotationsOrder): Mat4 {
    val angles = floatArrayOf(d.x, d.y, d.z)
    return axisRotation(order.first, angles[order.first]) *
        axisRotation(order.second, angles[order.second]) *
        axisRotation(order.third, angles[order.third])
}

/** Rotation by angle degrees about axis (normalized here). */
fun rotation(axis: Float3, angle: Float): Mat4 {
    val length = sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z)
    val x = axis.x / length
    val y = axis.y / length
    val z = axis.z / length
    val r = Math.toRadians(angle.toDouble())
    val c = cos(r).toFloat()
    val s = sin(r).toFloat()
    val d = 1.0f - c
    return Mat4(
        Float4(x * x * d + c, y * x * d + z * s, z * x * d - y * s, 0.0f),
        Float4(x * y * d - z * s, y * y * d + c, z * y * d + x * s, 0.0f),
        Float4(x * z * d + y * s, y * z * d - x * s, z * z * d + c, 0.0f),
        Float4(0.0f, 0.0f, 0.0f, 1.0f)
    )
}

/** Rotation by angle degrees about the X (0), Y (1) or Z (2) axis. */
private fun axisRotation(axis: Int, angle: Float) = rotation(
    Float3(if (axis == 0) 1.0f else 0.0f, if (axis == 1) 1.0f else 0.0f, if (axis == 2) 1.0f else 0.0f),
    angle
)
