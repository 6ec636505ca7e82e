/*
 * Builds two view animations: a fade-and-zoom entrance, and a counter-clockwise spin lasting one
 * second per turn. Each call returns a new set, and because fillAfter is false the view does not
 * keep the animation's final state.
 */
package com.pelnemex.airmoreplus.ui.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

/**
 * 动画定义
 */
public class AnimationFactory {

    public static AnimationSet createFadeZoomSet() {
        // Passing false lets each child keep its own interpolator instead of sharing the set's.
        AnimationSet set = new AnimationSet(false);

        // Scales from 40% to full size around the view's centre, and the overshoot interpolator
        // briefly goes past 100% before settling.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.4f, 1.0f, 0.4f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setInterpolator(new OvershootInterpolator());

        AlphaAnimation alphaAnimation  = new AlphaAnimation(0.4f, 1.0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(false);
        alphaAnimation.setInterpolator(new LinearInterpolator());

        set.addAnimation(scaleAnimation);
        set.addAnimation(alphaAnimation);

        return set;
    }

    public static AnimationSet createRotateSet(int rotationNumber) {
        AnimationSet set = new AnimationSet(false);

        // Negative degrees turn counter-clockwise. For example, rotationNumber 3 gives 0 to -1080
        // degrees over 3000 ms, and 0 gives no turn with zero duration.
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, rotationNumber * -360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(rotationNumber * 1000);
        rotateAnimation.setFillAfter(false);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        set.addAnimation(rotateAnimation);

        return set;
    }

}
