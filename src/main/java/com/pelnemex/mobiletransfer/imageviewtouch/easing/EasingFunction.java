package com.pelnemex.mobiletransfer.imageviewtouch.easing;

/**
 * An easing curve: the value at time, going from start by the change end over duration.
 */
public interface EasingFunction {

    /**
     * ImageViewTouchBase passes time and duration in milliseconds, and end as the change.
     */
    double easeOut(double time, double start, double end, double duration);

    double easeInOut(double time, double start, double end, double duration);
}
