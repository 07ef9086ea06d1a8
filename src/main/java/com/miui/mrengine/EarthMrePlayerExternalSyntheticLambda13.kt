/*
 * Turns a fixed bundle of captured values into a ValueAnimator update listener: on each animation
 * frame it calls EarthMrePlayer.lambda13$lambda1 with every stored field, in constructor order,
 * and then the animator itself. The four FloatRef fields and the ObjectRef are mutable boxes
 * shared by reference. Anything the called method writes into them carries over to the next frame
 * and is seen by any other code holding the same boxes. The Float3, Quaternion and Float fields
 * are val, so every frame receives the same objects and numbers.
 */
package com.miui.mrengine

import android.animation.ValueAnimator
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Quaternion
import kotlin.jvm.internal.Ref

/**
 * Field order is the contract here. onAnimationUpdate forwards the fields by position, so they
 * must line up with the target method's parameters. Swapping two fields of the same type, such as
 * two Float3 or two Float values, still compiles but feeds the wrong data.
 */
class EarthMrePlayerExternalSyntheticLambda13(
    val player: EarthMrePlayer,
    val floatRef1: Ref.FloatRef,
    val floatRef2: Ref.FloatRef,
    val floatRef3: Ref.FloatRef,
    val floatRef4: Ref.FloatRef,
    val objectRef5: Ref.ObjectRef<*>,
    val vec6: Float3,
    val vec7: Float3,
    val vec8: Float3,
    val quat9: Quaternion,
    val quat10: Quaternion,
    val vec11: Float3,
    val vec12: Float3,
    val vec13: Float3,
    val vec14: Float3,
    val vec15: Float3,
    val vec16: Float3,
    val quat17: Quaternion,
    val quat18: Quaternion,
    val quat19: Quaternion,
    val quat20: Quaternion,
    val scalar21: Float,
    val scalar22: Float,
    val vec23: Float3,
    val vec24: Float3,
    val vec25: Float3,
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
    val scalar36: Float,
    val scalar37: Float
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        // Returns nothing and keeps no state of its own, so each frame's effect lies wholly in the
        // called method and in the shared Ref boxes.
        EarthMrePlayer.`lambda13$lambda1`(
                this.player,
                this.floatRef1,
                this.floatRef2,
                this.floatRef3,
                this.floatRef4,
                this.objectRef5,
                this.vec6,
                this.vec7,
                this.vec8,
                this.quat9,
                this.quat10,
                this.vec11,
                this.vec12,
                this.vec13,
                this.vec14,
                this.vec15,
                this.vec16,
                this.quat17,
                this.quat18,
                this.quat19,
                this.quat20,
                this.scalar21,
                this.scalar22,
                this.vec23,
                this.vec24,
                this.vec25,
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
                this.scalar37,
                valueAnimator)
    }
}
