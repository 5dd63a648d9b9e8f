/*
 * Holds shared viewer state: the current folio and its anchor scale, the current orientation, a
 * cache of overlay view models, and the overlay shown fullscreen. Scalar accessors synchronize on
 * the instance, while the overlay cache is guarded by the map's own monitor, which setCurrentFolio
 * takes while already holding the instance lock. Switching to a different folio clears the cache,
 * detaches scroll listeners from the old folio and its articles, and announces the change on a
 * signal that other components obtain here.
 */
package issf.issfnews.android.folioview.model;

import issf.issfnews.android.content.overlays.binding.OverlayBindingActionService;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.VideoOverlay;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.ChangeSignalMessage;
import issf.issfnews.android.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewModel {

    /**
     * The currently-loaded folio. This can be null before the first Folio has been created.
     */
    private volatile Folio _currentFolio = null;

    /**
     * Reset to 1.0 on every setCurrentFolio call, even when the same folio is set again.
     */
    private volatile float _currentFolioAnchorScale = 1.0f;

    private volatile Orientation _currentOrientation = null;

    private OverlayBindingActionService _bindingService;

    /**
     * Looked up through Overlay's equals and hashCode; filled lazily by getOverlay and emptied
     * when the folio changes.
     */
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();

    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;


    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        _bindingService = bindingService;
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    public synchronized void setCurrentFolio(Folio folio) {
        _bindingService.setCurrentFolio(folio);

        synchronized (_currentOverlays) {
            // Clear out the existing overlays and their listeners if we're moving to a different folio.
            if(_currentFolio != null && _currentFolio != folio){
                _currentFolio.getScrollPositionChangedSignal().removeAll();

                for(Article article : _currentFolio.getArticles()){
                    article.getScrollPositionChangedSignal().removeAll();
                }

                _currentOverlays.clear();
            }
        }

        ChangeSignalMessage<Folio> folioChangeEvent = null;
        // The message is built before _currentFolio is overwritten, so it carries both the old and
        // the new folio; setting the same folio again produces no message, no dispatch and no
        // cache clearing.
        if( _currentFolio != folio){
            folioChangeEvent = new ChangeSignalMessage<Folio>(_currentFolio, folio, this);
        }
        _currentFolio = folio;
        _currentFolioAnchorScale = 1.0f;
        if(folioChangeEvent != null){
            // Dispatch comes after the assignment and while the instance lock is held, so
            // listeners that call getCurrentFolio on this thread see the new folio.
            _currentFolioChangedSignal.dispatch(folioChangeEvent);
        }
    }

    public synchronized Folio getCurrentFolio() {
        return _currentFolio;
    }

    public synchronized void setCurrentFolioAnchorScale(float scale) {
        _currentFolioAnchorScale = scale;
    }

    public synchronized float getCurrentFolioAnchorScale() {
        return _currentFolioAnchorScale;
    }

    public synchronized void setCurrentOrientation(Orientation currentOrientation) {
        _currentOrientation = currentOrientation;
    }

    public synchronized Orientation getCurrentOrientation() {
        return _currentOrientation;
    }

    public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        ContentViewModel<?> viewModel = null;
        synchronized (_currentOverlays) {
            viewModel = _currentOverlays.get(overlay);
            // A view model is created and cached only for a VideoOverlay; for any other overlay
            // type with no cached entry this returns null.
            if(viewModel == null){
                if(overlay instanceof VideoOverlay){
                    viewModel = new VideoOverlayViewModel((VideoOverlay)overlay, article);
                    _currentOverlays.put(overlay, viewModel);
                }
            }
        }
        return viewModel;
    }

    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel fullscreenVideoOverlay) {
        _fullscreenVideoOverlay = fullscreenVideoOverlay;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    public SupportedOrientations getOrientationToRequest() {
        // A folio must have been set first, because _currentFolio is null until then.
        return _currentFolio.getSupportedOrientations();
    }

    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
        return _currentFolioChangedSignal;
    }
}
