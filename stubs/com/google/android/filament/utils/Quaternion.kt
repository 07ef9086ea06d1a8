// Stand-in for the Filament renderer: the quaternion of filament-utils (Hamilton convention,
// components x, y, z, w) with Euler conversions in degrees that match rotation(Float3, RotationsOrder).
package com.google.android.filament.utils

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Quaternion(val x: Float, var y: Float, val z: Float, val w: Float) {
    /** The quaternion (v.x, v.y, v.z, w); with w = 0, the pure quaternion of vector v. */
    constructor(v: Float3, w: Float) : this(v.x, v.y, v.z, w)

    companion object {
        /**
         * The rotation of Euler angles d (degrees about X, Y and Z) in ZYX order: the same
         * rotation as rotation(d, RotationsOrder.ZYX).
         */
        fun fromEuler(d: Float3): Quaternion {
            val order = RotationsOrder.ZYX
            val angles = floatArrayOf(d.x, d.y, d.z)
            return axisQuaternion(order.first, angles[order.first]) *
                axisQuaternion(order.second, angles[order.second]) *
                axisQuaternion(order.third, angles[order.third])
        }

        private fun axisQuaternion(axis: Int, angle: Float): Quaternion {
            val half = Math.toRadians(angle.toDouble()) * 0.5
            val s = sin(half).toFloat()
            return Quaternion(
                if (axis == 0) s else 0.0f,
                if (axis == 1) s else 0.0f,
                if (axis == 2) s else 0.0f,
                cos(half).toFloat()
            )
        }
    }

    operator fun times(q: Quaternion) = Quaternion(
        w * q.x + x * q.w + y * q.z - z * q.y,
        w * q.y - x * q.z + y * q.w + z * q.x,
        w * q.z + x * q.y - y * q.x + z * q.w,
        w * q.w - x * q.x - y * q.y - z * q.z
    )

    /**
     * Euler angles in degrees (about X, Y and Z) that give this rotation in ZYX order: the
     * inverse of fromEuler. The middle angle is in [-90, 90], the others in (-180, 180]; at
     * +-90 for the middle angle the third one is 0.
     */
    fun toEulerAngles(): Float3 {
        val order = RotationsOrder.ZYX
        val m = rotationMatrix()
        val i = order.first
        val j = order.second
        val k = order.third
        // +1 when (i, j, k) is an even permutation of (X, Y, Z).
        val s = if ((j - i + 3) % 3 == 1) 1.0 else -1.0
        val angles = DoubleArray(3)
        angles[j] = asin((s * m[i][k]).coerceIn(-1.0, 1.0))
        if (abs(m[i][k]) < 0.9999999) {
            angles[i] = atan2(-s * m[j][k], m[k][k])
            angles[k] = atan2(-s * m[i][j], m[i][i])
        } else {
            angles[i] = atan2(s * m[k][j], m[j][j])
            angles[k] = 0.0
        }
        return Float3(
            Math.toDegrees(angles[0]).toFloat(),
            Math.toDegrees(angles[1]).toFloat(),
            Math.toDegrees(angles[2]).toFloat()
        )
    }

    /** The 3x3 rotation matrix of this quaternion (normalized first), as m[row][column]. */
    private fun rotationMatrix(): Array<DoubleArray> {
        val n = sqrt(x.toDouble() * x + y.toDouble() * y + z.toDouble() * z + w.toDouble() * w)
        val qx = x / n
        val qy = y / n
        val qz = z / n
        val qw = w / n
        return arrayOf(
            doubleArrayOf(1 - 2 * (qy * qy + qz * qz), 2 * (qx * qy - qz * qw), 2 * (qx * qz + qy * qw)),
            doubleArrayOf(2 * (qx * qy + qz * qw), 1 - 2 * (qx * qx + qz * qz), 2 * (qy * qz - qx * qw)),
            doubleArrayOf(2 * (qx * qz - qy * qw), 2 * (qy * qz + qx * qw), 1 - 2 * (qx * qx + qy * qy))
        )
    }
}

/** The inverse rotation: the conjugate divided by the squared norm. */
fun inverse(q: Quaternion): Quaternion {
    val n2 = q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w
    return Quaternion(-q.x / n2, -q.y / n2, -q.z / n2, q.w / n2)
}

/**
 * Spherical interpolation from a (t = 0) to b (t = 1) along the shorter arc; when a and b are
 * closer than a dot product of 0.9995, a normalized linear interpolation.
 */
fun slerp(a: Quaternion, b: Quaternion, t: Float): Quaternion {
    var dot = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w
    var sign = 1.0f
    if (dot < 0.0f) {
        sign = -1.0f
        dot = -dot
    }
    val wa: Float
    val wb: Float
    if (dot < 0.9995f) {
        val angle = acos(dot)
        val s = sin(angle)
        wa = sin((1.0f - t) * angle) / s
        wb = sign * sin(t * angle) / s
    } else {
        wa = 1.0f - t
        wb = sign * t
    }
    val q = Quaternion(
        a.x * wa + b.x * wb,
        a.y * wa + b.y * wb,
        a.z * wa + b.z * wb,
        a.w * wa + b.w * wb
    )
    val n = sqrt(q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w)
    return Quaternion(q.x / n, q.y / n, q.z / n, q.w / n)
}
