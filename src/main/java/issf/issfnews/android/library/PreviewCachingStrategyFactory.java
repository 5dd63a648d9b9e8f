package issf.issfnews.android.library;

import issf.issfnews.android.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for preview caching strategies.
 */
@Singleton
public class PreviewCachingStrategyFactory {

    /**
     * Every strategy from this singleton factory shares this one provider.
     */
    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    /**
     * Creates a caching strategy for the given grid view.
     * @return PreviewCachingStrategy using the injected FolioPreviewProvider
     */
    public PreviewCachingStrategy create(CoverGridView view) {
        // Each call returns a new strategy that registers itself as a layout listener on the view.
        return new PreviewCachingStrategy(view, _folioPreviewProvider);
    }

    /**
     * Constructs PreviewCachingStrategyFactory.
     */
    @Inject
    public PreviewCachingStrategyFactory() {
        // Do nothing by default
    }
}
