/*
 * Animates views entering or leaving a scene by sliding them vertically by the scene root's full
 * height while fading them. Each call builds one AnimatorSet that runs both animations in
 * parallel. A disappearing view moves down from where it is until it is fully transparent. An
 * appearing view rises back to its current offset and opacity.
 */
package net.solbeno.android.qube.activity.edit;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;

public class SlideAndFadeTransition extends Visibility {

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        // Offsets are relative to the view's current translation, so a view that is already
        // shifted keeps that shift as its resting point.
        ObjectAnimator slide = ObjectAnimator.ofFloat(view,
                View.TRANSLATION_Y,
                view.getTranslationY(),
                view.getTranslationY() + sceneRoot.getHeight());

        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        // play().with() starts the slide and the fade at the same moment.
        animatorSet.play(slide).with(fade);

        return animatorSet;
    }

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        ObjectAnimator slide = ObjectAnimator.ofFloat(view,
                View.TRANSLATION_Y,
                view.getTranslationY() + sceneRoot.getHeight(),
                view.getTranslationY());

        // Fades up to the view's current alpha rather than to 1, so a half-transparent view ends
        // half-transparent.
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, view.getAlpha());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(slide).with(fade);

        return animatorSet;
    }
}
