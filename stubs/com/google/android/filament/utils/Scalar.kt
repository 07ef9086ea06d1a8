// Stand-in for the Filament renderer: the scalar helpers of filament-utils the project uses.
package com.google.android.filament.utils

fun clamp(x: Float, min: Float, max: Float) = if (x < min) min else (if (x > max) max else x)
