/*
 * Shows a video overlay inside an article page, either playing the video inline in a
 * CustomVideoView or, when the model is not set to play in context, opening
 * FullscreenVideoActivity instead. Page lifecycle events arrive through an
 * OverlayLifecycleDelegate subclass, which subscribes to or unloads the video as the overlay
 * nears, enters or leaves view. Play, pause, release and reset requests go through a
 * ContentPlayDelegate subclass that re-posts each accepted request to the UI thread and the
 * private methods of the same name. A shared VideoOverlayViewModel carries the seek time and
 * playing flag, so other views of the same video stay in step through its signals. Overlay
 * actions, taps and video view callbacks all feed into the same play delegate.
 */
package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.analytics.overlays.ITrackableOverlay;
import issf.issfnews.android.analytics.overlays.OverlayTracker;
import issf.issfnews.android.analytics.overlays.VideoOverlayTracker;
import issf.issfnews.android.content.IPlayableContent;
import issf.issfnews.android.content.MediaPlaybackManager;
import issf.issfnews.android.content.delegates.ContentPlayDelegate;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.content.delegates.IPlayable;
import issf.issfnews.android.content.overlays.binding.IOverlayActionTarget;
import issf.issfnews.android.content.overlays.binding.OverlayBindingActionService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.OnEventOverlayBinding;
import issf.issfnews.android.foliomodel.OverlayAction;
import issf.issfnews.android.foliomodel.PauseOverlayAction;
import issf.issfnews.android.foliomodel.StartOverlayAction;
import issf.issfnews.android.foliomodel.StopOverlayAction;
import issf.issfnews.android.foliomodel.VideoOverlay;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.folioview.gesture.FolioViewGestureDetector;
import issf.issfnews.android.folioview.gesture.HasOnDoubleTapListener;
import issf.issfnews.android.folioview.gesture.HasOnGestureListener;
import issf.issfnews.android.folioview.gesture.OnGestureListener;
import issf.issfnews.android.folioview.model.ContentViewModel;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.folioview.model.VideoOverlayViewModel;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements ITrackableOverlay, IPlayableContent, CustomVideoView.OnErrorListener,
                                                             CustomVideoView.OnFinishedListener,
                                                             CustomVideoView.OnPlayStateChangeListener,
                                                             CustomVideoView.OnReadyListener,
                                                             IOverlayView, IOverlayActionTarget,
                                                             HasOnDoubleTapListener, HasOnGestureListener
{

    /**
     * Filled in by the application graph inside the constructor; the lifecycle delegate built
     * there already needs _executor.
     */
    @Inject BackgroundExecutor _executor;
    @Inject FolioViewModel _folioViewModel;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject ThreadUtils _threadUtils;
    /**
     * Set only when the model plays in context, so every use of _videoView is guarded by a
     * playInContext check or happens on an inline-only path.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private View _videoContainer = null;
    private final VideoOverlayViewModel _videoViewModel;

    /**
     * Guards prepare() against adding the two view-model handlers twice; unload() clears it after
     * removing them.
     */
    private boolean _listeningToViewModel = false;

    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    /**
     * Delegate of the pending overlay action. It is completed in onFinishedPlaying() and cancelled
     * by reset(), onError(), a newer Start action or a non-Start play.
     */
    private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
    /**
     * Set alongside _currentExecutionDelegate by a Start action so that the play() that action
     * triggers does not cancel its own delegate; play() clears it afterwards.
     */
    private IOverlayActionTarget.ExecutionDelegate _startingExecutionDelegate = null;
    /**
     * Decides what a single tap does: before the first play it starts playback, after it the tap
     * toggles the controls or play state. reset() clears it.
     */
    private boolean _hasPlayedSinceLastReset = false;
    /**
     * True only while launchFullScreenActivity() runs, so a release() during that window skips its
     * stop tracking.
     */
    private boolean _launchingFullScreen = false;
    private final Orientation _orientation;
    private final VideoOverlayTracker _tracker;
    private final Article _article;

    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState playState) {
            if (playState == IPlayable.PlayState.PLAYING) {
                // When the last run ended exactly at the recorded finish position, rewind to 0 so
                // the play button restarts the video instead of staying at the end.
                if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime())
                {
                    _videoView.seekTo(0, true);
                }
                _playDelegate.play();
            } else if (playState == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            } else {
                // The controls dispatch only PLAYING or PAUSED; any other value is treated as a
                // programming error.
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
    };

    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            launchFullScreenActivity();
        }
    };

    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView value) {
            // Claims media focus for this overlay whenever its video view is about to create a
            // MediaPlayer.
            _mediaManager.setFocusContent(VideoOverlayView.this);
        }
    };

    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView value) {
            // Skips dispatches whose value is this overlay's own video view, so a seek made here
            // is not applied a second time.
            if (value == _videoView) { return; }
            
            // Another view left the video at its finish position; with hideWhenFinishedPlaying
            // this overlay resets and hides, matching what onFinishedPlaying() does locally.
            if ((_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) &&
                 _videoViewModel.model.hideWhenFinishedPlaying)
            {
                // if the other video set the seek time to be the end, and we're set to be
                // "hidden" when the video is finished.
                _playDelegate.reset();                
            } else {
                // otherwise, set the seek time to what it was set to by someone else
                int seekTime = _videoViewModel.getSeekTime();
                // Moves both the player and the seek bar, so they show the same position.
                _videoView.seekTo(seekTime, true);
                _videoControls.setSeekBarProgress(seekTime);
            }
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object value) {
            // Same self-filter as the seek handler: ignore changes that this overlay's video view
            // caused.
            if (value == _videoView) { return; }
            
            // Follows the shared playing flag only for inline videos; otherwise, or when the flag
            // is off, it pauses.
            if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext)
            {
                _playDelegate.play();
            } else {
                _playDelegate.pause();
            }
        }
    };

    /**
     * Exposed through both getOnGestureListener() and getOnDoubleTapListener(), so one object
     * handles every gesture routed to this overlay.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent event) {
            // Holding a finger on visible controls stops their auto-hide timer; onUp() restarts
            // it, and both handlers act only while the controls are visible.
            if (_videoControls.getVisibility() == VISIBLE) {
                _videoControls.setHideTimerEnabled(false);
            }
            return true;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            if (_videoControls.getVisibility() == VISIBLE) {
                _videoControls.setHideTimerEnabled(true);
            }
            return false;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Without allowPause, taps are ignored only for inline autostart videos; any other
            // combination logs a warning and falls through to normal tap handling.
            if (!_videoViewModel.model.allowPause) {
                if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                    return false;
                }
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }

            // First tap after a reset (or any tap on a video that does not play in context) starts
            // playback; later taps either toggle the controls or toggle play and pause.
            if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {
                if (!_videoViewModel.model.allowPause) {
                    if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                        return false;
                    }
                    DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                }
                // With showControlsByDefault, a tap flips the controls between VISIBLE and
                // INVISIBLE and records a manual start, re-arming the hide timer when the controls
                // become visible.
                if (_videoViewModel.model.showControlsByDefault) {
                    _tracker.trackStart(false);
                    int vis = _videoControls.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE;
                    _videoControls.setVisibility(vis);
                    if (_videoControls.getVisibility() == VISIBLE) {
                        _videoControls.setHideTimerEnabled(true);
                    }
                } else {
                    // Decides from the video view's own state rather than the delegate's, so a
                    // pause from any source is seen here.
                    if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                        _playDelegate.pause();
                    } else {
                        _playDelegate.play();
                    }
                }
                
            } else {
                _playDelegate.play();
            }
            
            return true;
        }

    };

    /**
     * The injection call must come before _tracker is read and the delegates are built, since both
     * delegates use injected fields.
     */
    public VideoOverlayView(Context context, Article article, VideoOverlayViewModel videoViewModel, Orientation orientation, OverlayBindingActionService bindingService, ActivityLifecycleService lifecycleService,
                            SignalFactory signalFactory)
    {
        super(context);
        _article = article;
        _videoViewModel = videoViewModel;
        _orientation = orientation;
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _tracker = _videoViewModel.getTracker();

        // Runs before the delegates exist; the signal handlers it registers reach _playDelegate
        // only when later dispatched, by which time the constructor has assigned it.
        initView();
        if (_videoViewModel.model.contentDescriptionForAutomation != null) {
            this.setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }

        // Each override asks the base delegate first and, when it accepts, runs the matching
        // private method of this view on the UI thread.
        _playDelegate = new ContentPlayDelegate(this) {

            @Override
            public boolean play() {
                // Videos that do not play in context run play() even when the base delegate
                // declines, so a tap can still open the full-screen player.
                if (super.play() || !_videoViewModel.model.playInContext) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.play();
                        }
                    });
                    return true;
                } else {
                    return false;
                }
            }
            
            @Override
            public boolean pause() {
                if (super.pause()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    });
                    return true;
                } else {
                    return false;
                }
            }
            
            @Override
            public void release() {
                super.release();
                // Unlike the other overrides, release is forwarded unconditionally, since the base
                // method returns nothing.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
            }
            
            @Override
            public boolean reset() {
                if (super.reset()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    });
                    return true;
                } else {
                    return false;
                }
            }
            
            @Override
            public boolean changeVolume(float vol) {
                return super.changeVolume(vol);
            }
        };
        
        // Passes the model's autoStart flag and delay through, so the base delegate decides when
        // onAutoStart() fires, using the injected executor.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, videoViewModel.model.autoStart, videoViewModel.model.autoStartDelay, _executor, lifecycleService, signalFactory) {
            @Override
            public void onNear(int subpriority, WindowLocation windowLocation) {
                super.onNear(subpriority, windowLocation);
                // Both onNear() and onInView() call prepare(), which is idempotent, so whichever
                // comes first subscribes to the view-model signals.
                prepare();
            }
            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                prepare();
            }
            @Override
            public void onAutoStart() {
                _tracker.trackStart(true);
                // Goes through getPlayDelegate() so the auto start follows the same
                // accept-then-post path as a manual play.
                getPlayDelegate().play();
            }
            @Override
            public void onExitFar() {
                super.onExitFar();
                // Leaving the far range only unloads; onUnfocus() also resets, which rewinds,
                // hides and clears the view model.
                unload();
            }
            @Override
            public void onUnfocus() {
                super.onUnfocus();
                _playDelegate.reset();
                unload();
            }
            
            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Always reports full readiness, regardless of whether the video is prepared.
                return IContentLifecycle.ReadyState.FULL;
            }
            
            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                // Refuses visibility blockers while playing, so playing video cannot be hidden
                // this way; otherwise the base delegate decides.
                if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                    return false;
                } else {
                    return super.addVisibilityBlocker(blocker);
                }
            }
        };
        

        // When the shared model already marks the video as playing, the new view starts playback
        // too; play() still acts only once the overlay is in view.
        if (videoViewModel.isPlaying())
        {
            _playDelegate.play();
        }
    }

    /**
     * Sizes the overlay from the bounds for the current orientation, inflates the layout into this
     * view and wires the inline player and controls.
     */
    private void initView() {
        Rect bounds;
        if (_orientation == Orientation.PORTRAIT) {
            bounds = _videoViewModel.model.portraitBounds;
        } else {
            bounds = _videoViewModel.model.landscapeBounds;
        }

        // With no bounds nothing is inflated, so _videoControls and _videoContainer stay null.
        if (bounds == null) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
        } else {
            LayoutParams lp = new LayoutParams(bounds.width(), bounds.height());
            this.setLayoutParams(lp);

            this.inflate(getContext(), R.layout.video_overlay, this);
            _videoControls = (CustomVideoControls) this.findViewById(R.id.video_controls);

            // Only inline videos get a data URI, listeners and the control signals; otherwise the
            // inflated video view is left unused and _videoView stays null.
            if (_videoViewModel.model.playInContext) {
                _videoView = (CustomVideoView) findViewById(R.id.video_videoview);
                _videoView.setDataUri(_videoViewModel.model.uri);
                _videoView.addOnFinishedListener(this);
                _videoView.addOnReadyListener(this);
                _videoView.addOnErrorListener(this);
                _videoView.addOnPlayStateChangeListener(this);
                _videoView.setSize(new Dimension(bounds.width(), bounds.height()));

                _videoControls.setCustomVideoView(_videoView);
                _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
                _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
                
                _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
            }

            _videoContainer = findViewById(R.id.video_container);
            
            // Container and controls start hidden; playVideo() shows the container and reset()
            // hides both again.
            _videoContainer.setVisibility(INVISIBLE);
            _videoControls.setVisibility(INVISIBLE);
            
        }
    }
    
    /**
     * Subscribes to the shared seek and playing signals once per load; it does nothing for videos
     * that do not play in context.
     */
    private void prepare() {
        if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
            _listeningToViewModel = true;
        }
    }
    
    /**
     * Closes the player and drops the view-model subscriptions, so a later prepare() subscribes
     * afresh.
     */
    public void unload() {
        if (_videoViewModel.model.playInContext) {
            _videoView.close();
            if (_listeningToViewModel) {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _listeningToViewModel = false;
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return 0;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    private void play() {
        // Play acts only while the overlay is in view; in any other state the call does nothing.
        // Any pending action delegate, other than one just set by a Start action, is cancelled here.
        if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
            _tracker.trackStart(false);
            if (_currentExecutionDelegate!= null && _currentExecutionDelegate != _startingExecutionDelegate) {
                _currentExecutionDelegate.cancel();
                _currentExecutionDelegate = null;
            }
            // Once the Start action's play has gone through, its delegate is no longer shielded,
            // so a later play() cancels it.
            _startingExecutionDelegate = null;
            _hasPlayedSinceLastReset = true;

            // Tells the lifecycle delegate the overlay was started by hand before playback begins.
            _lifecycleDelegate.manuallyStart();

            if (_videoViewModel.model.playInContext) {
                playVideo();
            } else {
                launchFullScreenActivity();
            }
        }
    }

    /**
     * Hands playback over to FullscreenVideoActivity through the folio view model: it records the
     * current playing state and seek position without notifying other views, then starts the
     * activity.
     */
    private void launchFullScreenActivity() {
        // Starts from the model's flag; an inline, prepared player overrides it with its real
        // state, and a video that does not play in context always opens as playing.
        boolean isPlaying = _videoViewModel.isPlaying();
        if (_videoViewModel.model.playInContext) {
            if (_videoView.isPrepared())
            {
                isPlaying = (_videoView.getState() == CustomVideoView.State.PLAYING);
            }
            _videoView.pause();
        } else {
            isPlaying = true;
        }
        _launchingFullScreen = true;

        // Releases media focus so the full-screen player can take it.
        _mediaManager.setFocusContent(null);
        
        // update the video view model's state 
        _videoViewModel.setPlaying(isPlaying, _videoView, ContentViewModel.DispatchChange.NO);
        // DispatchChange.NO keeps other views of this video from reacting while the state is only
        // being handed to the full-screen activity.
        _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);
        
        // put the model in a place where the full screen activity can access it
        _folioViewModel.setFullscreenVideoOverlay(_videoViewModel);
        
        // launch the full screen activity
        Intent launchIntent = new Intent(getContext(), FullscreenVideoActivity.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running FullscreenVideoActivity to the
        // front instead of stacking a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(launchIntent);
        // The flag is cleared as soon as startActivity returns, so it only covers release() calls
        // made during that call.
        _launchingFullScreen = false;
    }

    /**
     * Shows the container and starts the player.
     */
    private void playVideo() {
        _videoContainer.setVisibility(VISIBLE);

        // A prepared player is tracked as a start here; an unprepared one is tracked in onReady()
        // once it is ready and playing.
        if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }

        _videoView.play();
    }

    private void pause() {
        if (_videoViewModel.model.playInContext) {
            _videoView.pause();
        }
        // DispatchChange.YES tells other views of this video that it stopped; their playing
        // handler then pauses them too.
        _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
    }
    
    private void release() {
        if (_videoViewModel.model.playInContext) {
            // Stop is tracked only for a prepared player that is not being handed to the
            // full-screen activity.
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
                _tracker.trackVideoStop( _videoView.getProgress());
            }
            _videoView.unprepare();
        }
    }
    /**
     * Returns the overlay to its initial state: pending action cancelled, position 0, controls and
     * container hidden, view model reset.
     */
    private void reset() {
        if (_currentExecutionDelegate!= null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        
        // Clearing this makes the next single tap start playback rather than toggle it.
        _hasPlayedSinceLastReset = false;

        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress() );
            _videoView.pause();
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(INVISIBLE);
            _videoContainer.setVisibility(INVISIBLE);
        }

        _videoViewModel.reset();
    }

    /**
     * Records where playback ended, completes any pending Start action, then resets or pauses
     * depending on hideWhenFinishedPlaying.
     */
    @Override
    public void onFinishedPlaying() {
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
        
        // This finish position is what the toggle handler compares against to rewind to 0, and
        // what the seek handler treats as the end.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        
        // A pending Start action completes only when playback finishes, and before the reset
        // below, which would cancel it.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
        
        if (_videoViewModel.model.hideWhenFinishedPlaying) {
            _playDelegate.reset();
        } else {
            _playDelegate.pause();
        }
    }

    @Override
    public VideoOverlay getData() {
        return _videoViewModel.model;
    }
    @Override
    public Article getArticle() {
        return _article;
    }

    /**
     * Called when the player becomes ready; pairs with playVideo(), which tracks starts only for
     * players that were already prepared.
     */
    @Override
    public void onReady() {
        if (_videoViewModel.model.playInContext
                && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying())
        {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }

        // Before the first play after a reset, moves a fresh player to the seek time held in the
        // shared model, such as a position set in another view.
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress())
        {
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }

    /**
     * Start actions keep their delegate pending until playback finishes or is cancelled; Pause and
     * Stop complete their delegate right away. Other action types are ignored.
     */
    @Override
    public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate, OnEventOverlayBinding.Type type) {
        if (action instanceof StartOverlayAction) {
            // An inline video that is already playing ignores the Start action, leaving its
            // delegate untouched.
            if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
                if (_currentExecutionDelegate != null) {
                    _currentExecutionDelegate.cancel();
                }
                // The previous pending delegate was cancelled above, so only one Start action is
                // pending at a time.
                _currentExecutionDelegate = delegate;
                _startingExecutionDelegate = delegate;
                post(new Runnable() {
                    @Override
                    public void run() {
                        _playDelegate.play();
                    }
                });
            }
        } else if (action instanceof PauseOverlayAction) {

            // Posted to this view's queue, so the pause runs after executeAction returns, while
            // delegate.done() is called immediately.
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.pause();
                }
            });

            delegate.done();
        } else if (action instanceof StopOverlayAction) {

            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.reset();
                }
            });

            delegate.done();
        }
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }
    
    @Override
    public void onError(MediaPlayer player, int what, int extra){
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)",
                 what, extra, _videoViewModel.model.id);
        
        if (_currentExecutionDelegate != null) {
            // we have an execution delegate set up, so cancel it
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        
        // Only when the delegate accepts the pause is the player unloaded and rewound to 0.
        if (_playDelegate.pause()) {
            // the pause went through, so also make sure the video is unloaded
            unload();
            
            // we need to seek back to the beginning in case the user decides to interact
            // with the video, it'll start from the beginning
            _videoView.seekTo(0, false);
        }
    }
    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    /**
     * Mirrors play and pause changes from the video view into the play delegate and tracker; it
     * does nothing for videos that do not play in context.
     */
    @Override
    public void onPlayStateChange(Playing playing) {
        if (_videoViewModel.model.playInContext) {
            if (playing == Playing.NO) {
                _playDelegate.pause();
                _tracker.trackVideoPause(_videoView.getProgress());
            } else {
                _playDelegate.play();
                _tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }
    @Override
    public void onWindowSystemUiVisibilityChanged(int visible) {
        // Acts only on API level 16 (JELLY_BEAN), and only while the inline player is playing and
        // the window has entered full-screen system UI mode.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && _videoView != null && _videoView.isPlaying()) {
            if ((visible & SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                // Invalidates the video view 400 ms after the change, as the log message states,
                // to keep the video from freezing.
                this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
                        _videoView.invalidate();
                    }
                }, 400);
            }
        }
    }

}
