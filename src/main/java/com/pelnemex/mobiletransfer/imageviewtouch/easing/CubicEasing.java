/*
 * Cubic easing curves where end is the total change rather than the final value: each method
 * returns start at time 0 and start+end at time equal to duration.
 */
package com.pelnemex.mobiletransfer.imageviewtouch.easing;

/**
 *  三次方缓动插值器 easer
 */
public class CubicEasing implements EasingFunction {

    public CubicEasing() {
    }

    @Override
    public double easeOut(double time, double start, double end, double duration) {
        // Normalises to t = time/duration - 1, so t runs from -1 to 0 and t³+1 runs from 0 to 1;
        // halfway, t = -0.5 gives 0.875 of the change.
        return end * ((time = time / duration - 1) * time * time + 1) + start;
    }

    @Override
    public double easeInOut(double time, double start, double end, double duration) {
        // t = time/(duration/2) runs from 0 to 2; the first half accelerates as t³/2, so t = 1
        // gives half the change.
        if ((time = time / (duration / 2)) < 1) {
            return end / 2 * time * time * time + start;
        }
        // The second half shifts t by 2 to run from -1 to 0, and (t³+2)/2 decelerates from 0.5 to
        // 1 of the change.
        return end / 2 * ((time -= 2) * time * time + 2) + start;
    }
}
