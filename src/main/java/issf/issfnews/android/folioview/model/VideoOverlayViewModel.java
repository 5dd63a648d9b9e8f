/*
 * Keeps one video overlay's playback state, its seek position and playing flag, behind the
 * inherited read-write lock, and announces changes on two signals when the caller passes
 * DispatchChange.YES. The signals carry the view or emitter object, not the new value, so
 * listeners read the state back through the getters. It also stores a finished-playing position
 * and a tracker created for the overlay and its article.
 */
package issf.issfnews.android.folioview.model;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.analytics.overlays.VideoOverlayTracker;
import issf.issfnews.android.content.overlays.CustomVideoView;
import issf.issfnews.android.foliomodel.VideoOverlay;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {

    private int _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * These initializers run after the superclass constructor has injected _signalFactory, which
     * is why they can already call it here.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
    /**
     * Stays -1 until setFinishedSeekTime is called; reset leaves it unchanged, and it is read and
     * written without the lock.
     */
    private int _finishedPlayingSeekTime = -1;
    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay value, Article article){
        super(value, article);

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = new VideoOverlayTracker(value, article);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    public void setSeekTime(int progress, CustomVideoView view, DispatchChange dispatchChange) {
        _writeLock.lock();
        try {
            _seekTime = progress;
        } finally {
            _writeLock.unlock();
        }
        // The dispatch runs after the write lock is released, so other threads are not blocked
        // while listeners execute.
        if(dispatchChange == DispatchChange.YES){
            _seekTimeChangedSignal.dispatch(view);
        }
    }

    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    public void setPlaying(boolean playing, Object emitter, DispatchChange dispatchChange) {
        _writeLock.lock();
        try {
            _isPlaying = playing;
        } finally {
            _writeLock.unlock();
        }
        if(dispatchChange == DispatchChange.YES){
            _isPlayingChangedSignal.dispatch(emitter);
        }
    }

    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    public void setFinishedSeekTime(int milliseconds){
        _finishedPlayingSeekTime = milliseconds;
    }

    public int getFinishedSeekTime(){
        return _finishedPlayingSeekTime;
    }

    public void reset(){
        _writeLock.lock();
        try {
            // Both values are cleared under one write lock, so a reader never sees one reset
            // without the other; no signal is dispatched.
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    public VideoOverlayTracker getTracker() {
        return _tracker;
    }
}
