/*
 * Dagger binding that supplies ContentLifecycleDelegateFactory, building it through its
 * no-argument constructor when get is called.
 */
package issf.issfnews.android.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * The Dagger injector generated adaptor class
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {
	public ContentLifecycleDelegateFactory$$InjectAdapter() {
		// Passes the provider key, the members key, true to mark the binding as singleton
		// (matching the factory's @Singleton), and the class.
		super("issf.issfnews.android.content.delegates.ContentLifecycleDelegateFactory", "members/issf.issfnews.android.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
	}

	@Override
	public ContentLifecycleDelegateFactory get() {
		return new ContentLifecycleDelegateFactory();
	}
}
