/*
 * Wraps captured values as a ValueAnimator update listener that, on each frame, hands all of them
 * plus the animator to EarthMrePlayer.lambda14$lambda3. It has the same shape as the listener
 * built for lambda13$lambda1, but with one FloatRef fewer. Here the player reference sits fifth,
 * after three FloatRefs and an ObjectRef, rather than first. The Ref fields are mutable boxes, so
 * values the target writes into them persist across frames and are shared with their other
 * holders. The remaining fields are val and stay the same objects for the listener's lifetime.
 */
package com.miui.mrengine

import android.animation.ValueAnimator
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion
import kotlin.jvm.internal.Ref

/**
 * Constructor order must match the target's parameter list exactly, because the fields are passed
 * through purely by position. A misplaced Float3, Quaternion or Float compiles silently, and code
 * adapted from the lambda13 listener must move the player argument to fifth place.
 */
class EarthMrePlayerExternalSyntheticLambda14(
    val floatRef0: Ref.FloatRef,
    val floatRef1: Ref.FloatRef,
    val floatRef2: Ref.FloatRef,
    val objectRef3: Ref.ObjectRef<*>,
    val player: EarthMrePlayer,
    val vec5: Float3,
    val vec6: Float3,
    val vec7: Float3,
    val quat8: Quaternion,
    val quat9: Quaternion,
    val vec10: Float3,
    val vec11: Float3,
    val vec12: Float3,
    val vec13: Float3,
    val vec14: Float3,
    val vec15: Float3,
    val quat16: Quaternion,
    val quat17: Quaternion,
    val quat18: Quaternion,
    val quat19: Quaternion,
    val scalar20: Float,
    val scalar21: Float,
    val vec22: Float3,
    val vec23: Float3,
    val vec24: Float3,
    val scalar25: Float,
    val scalar26: Float,
    val scalar27: Float,
    val scalar28: Float,
    val scalar29: Float,
    val scalar30: Float,
    val scalar31: Float,
    val scalar32: Float,
    val scalar33: Float,
    val scalar34: Float,
    val scalar35: Float,
    val scalar36: Float
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        // Forwards every field and then the animator; nothing is computed or cached here.
        EarthMrePlayer.`lambda14$lambda3`(
                this.floatRef0,
                this.floatRef1,
                this.floatRef2,
                this.objectRef3,
                this.player,
                this.vec5,
                this.vec6,
                this.vec7,
                this.quat8,
                this.quat9,
                this.vec10,
                this.vec11,
                this.vec12,
                this.vec13,
                this.vec14,
                this.vec15,
                this.quat16,
                this.quat17,
                this.quat18,
                this.quat19,
                this.scalar20,
                this.scalar21,
                this.vec22,
                this.vec23,
                this.vec24,
                this.scalar25,
                this.scalar26,
                this.scalar27,
                this.scalar28,
                this.scalar29,
                this.scalar30,
                this.scalar31,
                this.scalar32,
                this.scalar33,
                this.scalar34,
                this.scalar35,
                this.scalar36,
                valueAnimator)
    }
}
