/*
 * Immutable vertex holding a 3D position and a texture coordinate; toString labels it Vertex.
 */
package com.miui.mrengine

data class EarthMrePlayerCreateSkyPlanesVertex(
        val x: Float,
        val y: Float,
        val z: Float,
        val texU: Float,
        val texV: Float
) {
    override fun toString(): String {
        return "Vertex(x=$x, y=$y, z=$z, texU=$texU, texV=$texV)"
    }
}
