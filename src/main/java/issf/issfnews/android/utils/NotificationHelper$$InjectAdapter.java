/*
 * Lets Dagger build NotificationHelper. The constructor takes no arguments, so there is nothing to
 * attach, and get simply creates the instance.
 */
package issf.issfnews.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger injector for the {@link NotificationHelper}
 *
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements
		Provider<NotificationHelper> {

	public NotificationHelper$$InjectAdapter() {
		super("issf.issfnews.android.utils.NotificationHelper",
				"members/issf.issfnews.android.utils.NotificationHelper", true,
				NotificationHelper.class);
	}

	@Override
	public NotificationHelper get() {
		return new NotificationHelper();
	}
}
