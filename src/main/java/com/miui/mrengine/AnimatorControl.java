/*
 * Holds animation time state and easing helpers. getTimeScale returns 0.5 when forceDay is set,
 * otherwise the elapsed fraction of the local day when autoTime is set, and otherwise the value
 * stored by setTimeScale. The other methods keep no state: they wrap rotations into the 0..360 and
 * -180..180 ranges, build sine and power easing curves on getEaseRatio, and supply a spring
 * interpolator for Android animators.
 */
package com.miui.mrengine;

import android.animation.TimeInterpolator;

import com.google.android.filament.utils.Float3;

import java.util.Date;

public class AnimatorControl {
    private boolean forceDay = false;
    private boolean autoTime = false;
    private float timeScale =0;

    public boolean isForceDay() {
        return forceDay;
    }

    public void setForceDay(boolean forceDay) {
        this.forceDay = forceDay;
    }

    public boolean isAutoTime() {
        return autoTime;
    }

    public void setAutoTime(boolean autoTime) {
        this.autoTime = autoTime;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    /**
     * Reading this value has side effects. forceDay clears autoTime and overwrites timeScale, so
     * autoTime stays off after forceDay is turned off until it is set again, and an autoTime
     * reading replaces any stored scale.
     */
    public float getTimeScale() {
        if (forceDay){
            autoTime = false;
            timeScale = 0.5f;
        }
        if (autoTime) {
            Date date = new Date();
            Integer hour = Integer.parseInt(String.format("%tH", date));
            Integer Mins = Integer.parseInt(String.format("%tM", date));
            Integer Sec = Integer.parseInt(String.format("%tS", date));
            // Example: 18:30:00 gives 30*60 + 18*3600 = 66600 seconds, and 66600/86400 is about
            // 0.771. The modulo never changes a valid time, since the largest is 86399.
            Integer TimeSec = (Sec + Mins * 60 + hour * 60 * 60) % 86400;
            timeScale = (float) TimeSec / 86400f;
        }
        return timeScale;
    }


    /**
     * Adds 360 once per axis, so -90 becomes 270, but anything below -360 stays negative.
     */
    public Float3 periodRotation(Float3 rotation) {
        if (rotation.getX() < 0) {
            rotation.setX(rotation.getX() + 360);
        }
        if (rotation.getY() < 0) {
            rotation.setY(rotation.getY() + 360);
        }
        if (rotation.getZ() < 0) {
            rotation.setZ(rotation.getZ() + 360);
        }
        return rotation;
    }

    /**
     * This is the inverse mapping: 270 becomes -90, and values up to 180 are left alone.
     */
    public Float3 periodRotationInv(Float3 rotation) {
        if (rotation.getX() > 180) {
            rotation.setX(rotation.getX() - 360);
        }
        if (rotation.getY() > 180) {
            rotation.setY(rotation.getY() - 360);
        }
        if (rotation.getZ() > 180) {
            rotation.setZ(rotation.getZ() - 360);
        }
        return rotation;
    }


    public float sinOut(float Progress) {
        return (float) Math.sin(Math.PI / 2 * Progress);
    }

    public float sinIn(float Progress) {
        return (float) (-Math.cos(Math.PI / 2 * Progress) + 1.0D);
    }

    public float sinInOut(float Progress) {
        return (float) (-0.5D * (Math.cos(Math.PI * Progress) - 1.0D));
    }

    public float cubicOut(float Progress) {
        return getEaseRatio(Progress, 1F, 2F);
    }

    public float cubicIn(float Progress) {
        return getEaseRatio(Progress, 2F, 2F);
    }

    public float cubicInOut(float Progress) {
        return getEaseRatio(Progress, 3F, 2F);
    }

    public float quartOut(float Progress) {
        return getEaseRatio(Progress, 1F, 3F);
    }

    public float quartIn(float Progress) {
        return getEaseRatio(Progress, 2F, 3F);
    }

    public float quartInOut(float Progress) {
        return getEaseRatio(Progress, 3F, 3F);
    }

    public float quintOut(float Progress) {
        return getEaseRatio(Progress, 1F, 4F);
    }

    public float quintIn(float Progress) {
        return getEaseRatio(Progress, 2F, 4F);
    }

    public float quintInOut(float Progress) {
        return getEaseRatio(Progress, 3F, 4F);
    }

    public float quadOut(float Progress) {
        return getEaseRatio(Progress, 1F, 1F);
    }

    public float quadIn(float Progress) {
        return getEaseRatio(Progress, 2F, 1F);
    }

    public float quadInOut(float Progress) {
        return getEaseRatio(Progress, 3F, 1F);
    }

    /**
     * get power animation value with defined Progress and ease, power
     *  as ease change:
     *   Out : 1 . value is 1 - (1 - Progress)^n .
     *   In : 2 . value is Progress^n .
     *   InOut: 3. In over the first half, Out over the second half.
     *
     *  as power change: n = power + 1 (power 1..4), otherwise n = 1.
     *
     * @param Progress animation Progress.
     * @param ease ease form: 1.Out 2.In 3.InOut
     * @param power animation power .
     * @return ease animation value.
     */
    public float getEaseRatio(float Progress, float ease, float power) {
        float p1 = 0;
        if (ease == 1) {  //Out
            p1 = 1 - Progress;
        } else if (ease == 2) { //In
            p1 = Progress;
        } else { //InOut
            if (Progress < 0.5f) {
                p1 = Progress * 2;
            } else {
                p1 = (1 - Progress) * 2;
            }
        }
        // Any power outside 1..4 leaves p1 linear, so the curve has exponent 1.
        if (power == 1) {
            p1 = p1 * p1;
        } else if (power == 2) {
            p1 = p1 * p1 * p1;
        } else if (power == 3) {
            p1 = p1 * p1 * p1 * p1;
        } else if (power == 4) {
            p1 = p1 * p1 * p1 * p1 * p1;
        }
        if (ease == 1) {
            return 1 - p1;
        }
        if (ease == 2) {
            return p1;
        }
        // InOut example: Progress 0.75 with power 2 gives p1 = 0.5, which is cubed to 0.125 and
        // halved to 0.0625, so the method returns 0.9375.
        p1 = p1 / 2;
        if (Progress < 0.5f) {
            return p1;
        }
        return 1 - p1;
    }

    public float peroid(float Degrees){
        // The int cast truncates toward zero: -450 gives -450 + 360 = -90 and then +360 = 270,
        // while 725 gives 5.
        float out= Degrees-(int)(Degrees/360)*360;
        if (out < 0) out+=360;
        return out;
    }
    /**
     * Interpolator for an underdamped spring that starts at 0 and settles toward 1; the
     * no-argument constructor keeps the field defaults 0.9 and 0.85.
     */
    static class Spring implements TimeInterpolator {
        private float damping = 0.9f;
        private float response = 0.85f;
        public Spring(){
            new Spring(damping,response);
        }
        public Spring(float damping, float response) {
            this.damping = damping;
            this.response = response;
        }

        @Override
        public float getInterpolation(float input) {
            // Stiffness is (2π/response)², the damping coefficient is 4π·damping/response, A is
            // the damped frequency and B the negative decay rate, giving 1 + e^(B·t)(B/A·sin(At) −
            // cos(At)). A is real only when damping is below 1; at 1 it is zero, and above 1 it is
            // NaN.
            double dsc = Math.pow(2*Math.PI/response,2);
            float ksc = (float) (4*Math.PI*damping*1/response);
            float  A = (float) (Math.sqrt(4*(float) dsc*1-ksc*ksc)/2);
            float  B = (-(ksc/2)*1);
            return (float) (1+(-1*Math.cos(A*input)+(0-B*-1)/A*Math.sin(A*input))*Math.pow(Math.E,B*input));
        }
    }

}
