/*
 * Dagger binding that builds PreviewCachingStrategyFactory and injects its FolioPreviewProvider
 * field. attach asks the linker for the provider's binding, and getDependencies lists it as a
 * members dependency. get constructs the factory with its no-argument constructor before calling
 * injectMembers, so a factory handed out by the graph already has its provider set.
 */
package issf.issfnews.android.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.library.preview.FolioPreviewProvider;

import java.util.Set;

import javax.inject.Provider;

public final class PreviewCachingStrategyFactory$$InjectAdapter
        extends
        Binding<PreviewCachingStrategyFactory> implements MembersInjector<PreviewCachingStrategyFactory>, Provider<PreviewCachingStrategyFactory> {
    private Binding<FolioPreviewProvider> _folioPreviewProvider;

    public PreviewCachingStrategyFactory$$InjectAdapter() {
        // The true flag makes this a singleton binding, so every injection point receives the same
        // factory and therefore the same provider reference.
        super("issf.issfnews.android.library.PreviewCachingStrategyFactory",
                "members/issf.issfnews.android.library.PreviewCachingStrategyFactory",
                true, PreviewCachingStrategyFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker
                .requestBinding(
                        "issf.issfnews.android.library.preview.FolioPreviewProvider",
                        PreviewCachingStrategyFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioPreviewProvider);
    }

    @Override
    public PreviewCachingStrategyFactory get() {
        PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreviewCachingStrategyFactory object) {
        object._folioPreviewProvider = _folioPreviewProvider.get();
    }

}
