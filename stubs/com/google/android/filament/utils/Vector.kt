// Stand-in for the Filament renderer: the vector types of filament-utils (Float3, Float4) with the
// operators the project uses.
package com.google.android.filament.utils

import kotlin.math.sqrt

data class Float3(var x: Float, var y: Float, var z: Float) {
    constructor() : this(0.0f, 0.0f, 0.0f)
    constructor(v: Float) : this(v, v, v)
    constructor(v: Float3) : this(v.x, v.y, v.z)

    operator fun unaryMinus() = Float3(-x, -y, -z)
    operator fun plus(v: Float3) = Float3(x + v.x, y + v.y, z + v.z)
    operator fun minus(v: Float3) = Float3(x - v.x, y - v.y, z - v.z)
    operator fun times(v: Float) = Float3(x * v, y * v, z * v)
}

class Float4(val x: Float, val y: Float, val z: Float, val w: Float) {
    operator fun get(index: Int) = when (index) {
        0 -> x
        1 -> y
        2 -> z
        3 -> w
        else -> throw IllegalArgumentException("index must be in 0..3")
    }
}

/** v scaled to length 1 (NaN components for a zero vector, as in filament-utils). */
fun normalize(v: Float3): Float3 {
    val length = sqrt(v.x * v.x + v.y * v.y + v.z * v.z)
    return Float3(v.x / length, v.y / length, v.z / length)
}
