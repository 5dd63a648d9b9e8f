package issf.issfnews.android.content.overlays;

import android.animation.AnimatorSet;

/**
 * Factory for creating new {@link AnimatorSet}s
 */
public class AnimatorSetFactory {

	/**
	 * Creates a new AnimatorSet
	 */
	public AnimatorSet createAnimatorSet() {
		// Returns a fresh set on every call, so callers never share animator state.
		return new AnimatorSet();
	}
}
