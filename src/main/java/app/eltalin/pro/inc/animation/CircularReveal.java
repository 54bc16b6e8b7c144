/*
 * Runs a circular reveal on a root layout when an activity opens, and a reverse one before it
 * closes. The constructor reads the centre from the intent. Only when both extras are present does
 * it hide the root and wait for the first layout pass, because the radius needs the root's
 * measured size; then it reveals. unReveal uses the same centre and radius and finishes the
 * activity when the shrink ends.
 */
package app.eltalin.pro.inc.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * Opens a screen as a circle growing from the point that the intent's EXTRA_CIRCULAR_REVEAL_X and
 * EXTRA_CIRCULAR_REVEAL_Y give, and closes it by shrinking the circle back to that point.
 */
public class CircularReveal {

    /**
     * Milliseconds for both the reveal and the shrink.
     */
    private static final long DURATION = 400;

    private final RelativeLayout root;
    private final Activity activity;
    private final int x;
    private final int y;

    public CircularReveal(RelativeLayout root, Intent intent, Activity activity) {
        this.root = root;
        this.activity = activity;
        // Both coordinates default to 0, so a missing extra puts the centre at the root's top-left
        // corner. unReveal still uses that centre even when no reveal ran.
        this.x = intent.getIntExtra("EXTRA_CIRCULAR_REVEAL_X", 0);
        this.y = intent.getIntExtra("EXTRA_CIRCULAR_REVEAL_Y", 0);
        if (intent.hasExtra("EXTRA_CIRCULAR_REVEAL_X") && intent.hasExtra("EXTRA_CIRCULAR_REVEAL_Y")) {
            // Hidden until the animation starts, so the screen doesn't show fully drawn before the
            // circle grows.
            root.setVisibility(View.INVISIBLE);
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first, so later layout passes don't start the reveal again.
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    reveal();
                }
            });
        }
    }

    private float fullRadius() {
        // The radius reaches the corner farthest from the centre, so the circle covers the whole
        // root. Example: a 1080x1920 root with the centre at (200, 300) gives hypot(880, 1620),
        // about 1843.
        return (float) Math.hypot(Math.max(x, root.getWidth() - x), Math.max(y, root.getHeight() - y));
    }

    private void reveal() {
        Animator animator = ViewAnimationUtils.createCircularReveal(root, x, y, 0, fullRadius());
        animator.setDuration(DURATION);
        // Made visible just before start, while the circle's radius is still 0, so the view
        // appears only as the circle grows.
        root.setVisibility(View.VISIBLE);
        animator.start();
    }

    /** Shrinks the screen back to the reveal point, then finishes the activity. */
    public void unReveal() {
        Animator animator = ViewAnimationUtils.createCircularReveal(root, x, y, fullRadius(), 0);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Kept invisible once the circle reaches zero, so the full view doesn't show again
                // before the activity finishes.
                root.setVisibility(View.INVISIBLE);
                activity.finish();
            }
        });
        animator.start();
    }
}
