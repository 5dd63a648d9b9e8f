package issf.issfnews.android.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * Simple animation that cross fades between two StateViews. When the animation terminates, this
 * animator adds a visibility blocker to the fadeout view (if one exists). In this way, only one
 * visible StateView will exist at a time.
 */
public class SlideshowAnimator implements Animator.AnimatorListener {

    @Inject
    AnimatorSetFactory _animatorSetFactory;

    private final AnimatorSet _animatorSet;
    private final Object _synchronizer;
    private final StateView _fadeOutView;
    private final StateView _fadeInView;
    /**
     * Fixed per process. The layer type is switched only when the SDK level is exactly 15.
     */
    private final boolean _needsSoftwareRendering;

    /**
     * _isTerminated becomes true on either cancel or natural end; _isCanceled only on cancel.
     */
    private boolean _isCanceled = false;
    private boolean _isTerminated = false;

    private final MultiStateOverlayView _msoView;
    private Signal.Handler<StateView> _handler;


    /**
     * SlideshowAnimator constructor.
     *
     * @param msoView The multi-state overlay view used as the visibility blocker key.
     * @param fadeInView The StateView to fade in, or null if no view is fading in.
     * @param fadeOutView The StateView to fade out, or null if no view is fading out.
     * @param duration The duration of the animation.
     * @param signalFactory Instance of {@link issf.issfnews.android.signal.SignalFactory}
     * @param synchronizer A synchronization object to ensure cancel/start conditions.
     */
    public SlideshowAnimator(
            MultiStateOverlayView msoView,
            StateView fadeInView,
            StateView fadeOutView,
            int duration,
            SignalFactory signalFactory,
            Object synchronizer) {
        // Fields must be injected before the constructor uses them, because _animatorSetFactory is
        // read a few lines below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Halt initialization if no views are provided. At least one view is required.
        if (fadeInView == null && fadeOutView == null) {
            // At least one view is required, because an AnimatorSet with no animators would have
            // nothing to fade and nothing to block.
            throw new InvalidParameterException("Cannot create a crossfade animation without " +
                    "at least one view object.");
        }

        _msoView = msoView;
        _fadeOutView = fadeOutView;
        _fadeInView = fadeInView;
        _synchronizer = synchronizer;

        _animatorSet = _animatorSetFactory.createAnimatorSet();
        Collection<Animator> animatorCollection = new ArrayList<>();

        // Fade in animator.
        if (_fadeInView != null) {
            Animator fadeInAnimator = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0.0f, 1.0f);
            fadeInAnimator.setDuration(duration);
            animatorCollection.add(fadeInAnimator);
        }

        // Fade out animator.
        if (_fadeOutView != null) {
            // This animates alpha from 1 to 0 on the fade-out view; with only one view the set
            // holds a single animator.
            Animator fadeInAnimator = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1.0f, 0.0f);
            fadeInAnimator.setDuration(duration);
            animatorCollection.add(fadeInAnimator);
        }

        // Add ourselves as a listener and play both animators simultaneously.
        _animatorSet.addListener(this);
        // Both fades share the same duration and start together, so the cross fade stays in step.
        _animatorSet.playTogether(animatorCollection);

        // On API level 15, the animated views are rendered in software while the animation runs.
        _needsSoftwareRendering = (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }


    /**
     * Sets a handler for animations complete events.  Only one handler can be set at a time.
     *
     * @param handler The handler to dispatch with the faded in StateView, or null.
     */
    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
        _handler = handler;
    }

    /**
     * Starts the animation.
     */
    public void start() {
        // This uses the same lock as terminate(), so a cancel cannot interleave with the
        // preparation steps below.
        synchronized (_synchronizer) {
            // A cancel() call may come before this call; in that case, abort start().
            if (_isTerminated) {
                return;
            }

            // Prepare the fade in view.
            if (_fadeInView != null) {
                if(_needsSoftwareRendering) {
                    // If software rendering is needed, enable it.
                    _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                }
                // Make sure there is no block on displaying the fade in view.
                _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
            }

            // Prepare the fade out view.
            if (_fadeOutView != null) {
                if (_needsSoftwareRendering) {
                    // If software rendering is needed, enable it.
                    _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                }
            }

            // Fire off the animation.
            _animatorSet.start();
        }
    }


    /**
     * Cancels the animation.
     */
    public void cancel() {
        // Forward the call to our terminate method.
        terminate(false);
    }


    /**
     * Gets a boolean indication if this animation has been canceled prior to completion.
     *
     * @return {@code True} if this animation has been canceled prior to completion, {@code false}
     * otherwise.
     */
    public boolean isCanceled() {
        // This is read without taking _synchronizer.
        return _isCanceled;
    }


    /**
     * Terminates the animation.  The {@code dispatch} parameter is used to signal an ended or
     * canceled state.  If {@code dispatch} is {@code false}, the animation is canceled and ended.
     * If {@code dispatch} is {@code true}, on the other hand, the internal bookkeeping is taken
     * care of and the callback method (if one is defined) is called.
     * <p/>
     * <em>This is an internal method that should not be called externally.</em>
     *
     * @param dispatch Indication as to whether or not to make a callback dispatch.
     */
    private void terminate(boolean dispatch) {
        synchronized (_synchronizer) {
            // Nothing more to do once the animation has been canceled.
            if (_isCanceled) {
                return;
            }

            _isTerminated = true;
            if (!dispatch) {

                // This must be set before end() below; otherwise the nested onAnimationEnd() would
                // dispatch the handler on cancel.
                _isCanceled = true;

                if (_animatorSet.isRunning()) {
                    _animatorSet.end();
                }

                // Disable software rendering if it was previously enabled
                if (_fadeInView != null && _needsSoftwareRendering) {
                    // This switches to a hardware layer rather than restoring whatever layer type
                    // was set before start().
                    _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                }
                if (_fadeOutView != null && _needsSoftwareRendering) {
                    _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                }
            }

            // The blocker is added on both cancel and natural end, so the faded-out view stays
            // hidden either way.
            if (_fadeOutView != null) {
                // Always add a visibility blocker to the fade out view so it is hidden.
                _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
            }

            // The handler receives _fadeInView, which is null when only a fade-out was requested.
            if (dispatch && _handler != null) {
                // Only dispatch if our special dispatch flag is set to TRUE and a completion
                // handler has been defined.
                _handler.onDispatch(_fadeInView);
            }
        }
    }


    /*
     * AnimatorListener implementation.
     */

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A natural end dispatches. _isCanceled stays false, so a later cancel() still runs and
        // adds the fade-out blocker again.
        terminate(true);
    }

    /**
     * Cancellation is handled in terminate(false), not through this callback.
     */
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
