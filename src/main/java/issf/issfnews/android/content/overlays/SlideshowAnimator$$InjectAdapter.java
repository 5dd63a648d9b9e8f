package issf.issfnews.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to create and inject dependencies for the
 * {@link SlideshowAnimator}.
 */
public final class SlideshowAnimator$$InjectAdapter
        extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {

    private Binding<AnimatorSetFactory> _animatorSetFactory;

    /**
     * Constructor.
     */
    public SlideshowAnimator$$InjectAdapter() {
        // This is a members-only binding: there is no provide key, because the class is built by
        // its own constructor and only its fields are injected. It is not a singleton.
        super(null, "members/issf.issfnews.android.content.overlays.SlideshowAnimator", false,
                SlideshowAnimator.class);
    }

    /**
     * Links dependencies for the class.
     *
     * @param linker A {@code Linker} object.
     */
    @Override
    public void attach(Linker linker) {
        // The key is the fully qualified name of AnimatorSetFactory and must be updated if that
        // class is renamed or moved.
        _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.
                requestBinding("issf.issfnews.android.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
    }

    /**
     * Gets binding dependencies for this class.
     *
     * @param getBindings A set of bindings.
     * @param injectMembersBindings A set of members bindings.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_animatorSetFactory);
    }

    /**
     * Injects the members for the class.
     *
     * @param object The object receiving the injected members.
     */
    @Override
    public void injectMembers(SlideshowAnimator object) {
        // This requires attach() to have run; it fills the field read in the SlideshowAnimator
        // constructor.
        object._animatorSetFactory = _animatorSetFactory.get();
    }
}
