package issf.issfnews.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.signal.SignalFactory;

import java.util.Set;

/**
 * A binding to inject members of {@link CustomVideoControls}.
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
		implements MembersInjector<CustomVideoControls> {
	private Binding<SignalFactory> _signalFactory;

	public CustomVideoControls$$InjectAdapter() {
		// A null provide key makes this a members-only binding, not a singleton.
		super(null, "members/issf.issfnews.android.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		// The key string must match the key SignalFactory is bound under.
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding(
				"issf.issfnews.android.signal.SignalFactory", CustomVideoControls.class);
	}

	/**
	 * Registers this binding's dependencies in {@code injectBindings}.
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectBindings) {
		injectBindings.add(_signalFactory);
	}

	/**
	 * Injects any member fields annotated with dagger Inject annotations.
	 */
	@Override public void injectMembers(CustomVideoControls object) {
		// Runs from inject(this) in the view constructor, before the signals are created.
		object._signalFactory = _signalFactory.get();
	}
}
