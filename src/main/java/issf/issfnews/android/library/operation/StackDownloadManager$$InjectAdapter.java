/*
 * Lets the Dagger object graph build StackDownloadManager. attach looks up one binding per
 * dependency by its fully qualified class-name key, and getDependencies reports those bindings to
 * the graph. get constructs the manager with the Context and then fills six package-private fields
 * through injectMembers. attach must run before get or injectMembers, since until then every
 * binding field is null. Because the binding is declared non-singleton, each get call builds a new
 * manager.
 */
package issf.issfnews.android.library.operation;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.library.FolioOpenController;
import issf.issfnews.android.library.preview.FolioPreviewProvider;
import issf.issfnews.android.utils.NotificationHelper;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that creates and injects {@link StackDownloadManager} instances.
 * In the <em>attach</em> phase it asks the {@link Linker} for its dependencies;
 * in the <em>get</em> phase it produces an instance.
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager> implements MembersInjector<StackDownloadManager>, Provider<StackDownloadManager>
{
	/**
	 * Binding for the only constructor argument; the other six bindings feed field injection.
	 */
	private Binding<Context> contextBinding;
	private Binding<BackgroundExecutor> executorBinding;
	private Binding<FolioOpenController> folioOpenControllerBinding;
	private Binding<NotificationHelper> notificationHelperBinding;
	private Binding<FolioPreviewProvider> folioPreviewProviderBinding;
	private Binding<BitmapFactory> bitmapFactoryBinding;
    private Binding<SettingsService> settingsServiceBinding;

	/**
	 * Creates the binding for the provider key and the members key of {@link StackDownloadManager}.
	 */
	public StackDownloadManager$$InjectAdapter()
	{
		// The provide key is the class name and the members key adds the "members/" prefix; false
		// marks the binding as not a singleton, and the class is recorded as the one requiring it.
		super("issf.issfnews.android.library.operation.StackDownloadManager", "members/issf.issfnews.android.library.operation.StackDownloadManager", false, StackDownloadManager.class);
	}

	/**
	 * Requests the bindings of the constructor parameter and the injected fields.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Keys are plain type names with no qualifier, so they must match the keys under which the
		// graph provides these types; the manager class is passed as the requester of each.
		contextBinding = (Binding<Context>)linker.requestBinding("android.content.Context", StackDownloadManager.class);
		executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("issf.issfnews.android.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
		folioOpenControllerBinding = (Binding<FolioOpenController>)linker.requestBinding("issf.issfnews.android.library.FolioOpenController", StackDownloadManager.class);
		notificationHelperBinding = (Binding<NotificationHelper>)linker.requestBinding("issf.issfnews.android.utils.NotificationHelper", StackDownloadManager.class);
		folioPreviewProviderBinding = (Binding<FolioPreviewProvider>)linker.requestBinding("issf.issfnews.android.library.preview.FolioPreviewProvider", StackDownloadManager.class);
		bitmapFactoryBinding = (Binding<BitmapFactory>)linker.requestBinding("issf.issfnews.android.image.BitmapFactory", StackDownloadManager.class);
		settingsServiceBinding = (Binding<SettingsService>)linker.requestBinding("issf.issfnews.android.configuration.SettingsService", StackDownloadManager.class);
	}

	/**
	 * Reports the dependencies of this binding.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// The Context goes into the get set because the constructor consumes it; the rest go into
		// the members set because they are assigned to fields.
		getBindings.add(contextBinding);
		injectMembersBindings.add(executorBinding);
		injectMembersBindings.add(folioOpenControllerBinding);
		injectMembersBindings.add(notificationHelperBinding);
		injectMembersBindings.add(folioPreviewProviderBinding);
		injectMembersBindings.add(bitmapFactoryBinding);
        injectMembersBindings.add(settingsServiceBinding);
	}

	/**
	 * Returns a fully injected instance.
	 */
	@Override
	public StackDownloadManager get()
	{
		// Construction comes first, and injectMembers then writes into the object the constructor
		// returned.
		StackDownloadManager result = new StackDownloadManager(contextBinding.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any member dependencies of the given instance.
	 */
	@Override
	public void injectMembers(StackDownloadManager object)
	{
		// These are package-private fields written directly, which only works because the adapter
		// sits in the manager's package; each value comes from its binding's get.
		object._executor = executorBinding.get();
		object._folioOpenController = folioOpenControllerBinding.get();	
		object._notificationHelper = notificationHelperBinding.get();
		object._folioPreviewProvider = folioPreviewProviderBinding.get();
		object._bitmapFactory = bitmapFactoryBinding.get();
        object._settingsService = settingsServiceBinding.get();
	}
}
