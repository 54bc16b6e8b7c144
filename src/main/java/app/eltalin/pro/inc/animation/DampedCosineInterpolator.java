package app.eltalin.pro.inc.animation;

import android.view.animation.Interpolator;

/**
 * A bounce: the value overshoots 1 and settles on it as a cosine whose swing dies away.
 */
public class DampedCosineInterpolator implements Interpolator {

    private final double amplitude;
    private final double frequency;

    public DampedCosineInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // At time 0 this returns 0. A larger amplitude makes the swing die away more slowly, and
        // frequency sets how fast it swings.
        return (float) (1 - Math.exp(-time / amplitude) * Math.cos(frequency * time));
    }
}
