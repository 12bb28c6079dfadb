/*
 * Applies each frame of a ValueAnimator to a view, with the kind choosing the target. Kind 0
 * drives the view's horizontal scale; other kinds do nothing. The animated value must be a Float
 * or the cast throws.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimatorScaleListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final View view;

    public AnimatorScaleListener(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        float value;
        View v;
        switch (this.kind) {
            case 0:                
                value = ((Float) animator.getAnimatedValue()).floatValue();
                v = this.view;
                v.setScaleX(value);
                return;
        }
    }
}
