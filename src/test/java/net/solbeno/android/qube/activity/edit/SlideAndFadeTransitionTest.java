/*
 * Checks SlideAndFadeTransition's animators on a view inside a 300 by 800 frame. Disappearing
 * moves the view down by the root's height from where it stands and fades it to zero. Appearing
 * starts it 800 below and transparent, then ends at zero offset with its earlier alpha.
 */
package net.solbeno.android.qube.activity.edit;

import static org.junit.Assert.assertEquals;

import android.animation.Animator;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideAndFadeTransitionTest {

    private final FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
    private final View view = new View(RuntimeEnvironment.getApplication());

    public SlideAndFadeTransitionTest() {
        root.addView(view);
        // Laying out the root gives it the 800-pixel height that the expected offsets are based
        // on.
        root.layout(0, 0, 300, 800);
    }

    @Test
    public void disappearingSlidesDownByTheRootHeightAndFadesOut() {
        view.setTranslationY(10);
        Animator animator = new SlideAndFadeTransition().onDisappear(root, view, null, null);

        animator.start();
        animator.end();

        // The end value is the starting 10 plus the root height of 800.
        assertEquals(810, view.getTranslationY(), 0.01);
        assertEquals(0, view.getAlpha(), 0.01);
    }

    @Test
    public void appearingSlidesUpIntoPlaceAndFadesInToItsAlpha() {
        view.setAlpha(0.5f);
        Animator animator = new SlideAndFadeTransition().onAppear(root, view, null, null);

        animator.start();
        // Right after start, the view sits one root height down and is transparent.
        assertEquals(800, view.getTranslationY(), 0.01);
        assertEquals(0, view.getAlpha(), 0.01);
        animator.end();

        assertEquals(0, view.getTranslationY(), 0.01);
        assertEquals(0.5, view.getAlpha(), 0.01);
    }
}
