/*
 * Ties an image sequence overlay's decoded frames to the overlay lifecycle. The lifecycle delegate
 * built in the constructor calls loadFrames when the overlay comes near or into view, and stop
 * plus unloadFrames when it goes far, outside or exits far. loadFrames decodes on the background
 * executor and hands the array back to the UI thread, where _loadGeneration decides whether the
 * result is still wanted. Playback and swiping both move through frames with showFrame: playback
 * by reposting _nextFrameRunnable on the UI thread, swiping by counting scrolled pixels in the
 * gesture listener.
 */
package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.analytics.overlays.ITrackableOverlay;
import issf.issfnews.android.analytics.overlays.OverlayStartTracker;
import issf.issfnews.android.analytics.overlays.OverlayTracker;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.ImageSequenceOverlay;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.folioview.controller.FolioViewUtils;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.folioview.gesture.HasOnDoubleTapListener;
import issf.issfnews.android.folioview.gesture.HasOnGestureListener;
import issf.issfnews.android.folioview.gesture.OnGestureListener;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.BitmapUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Flip-book of an image sequence overlay (a "360"). The frames are decoded, scaled down to about
 * the overlay's size, while the overlay is near or in view. A horizontal swipe turns through the
 * frames (when swipeEnabled), a tap starts or stops playback (when tapEnabled), and autoStart plays
 * it once in view. Playback shows framesPerSecond frames a second for loopCount passes (0 or less:
 * until stopped), then rests on the last frame if autoPlayStopAtLast is set, else on the first.
 */
public class ImageSequenceOverlayView extends ImageView
        implements IOverlayView, ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener {

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FolioViewUtils _folioViewUtils;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final BitmapUtils _bitmapUtils;
    private final List<Asset> _frameAssets;
    /**
     * Power of two handed to the decoder, fixed at construction from the first frame's size and
     * the overlay bounds; 1 decodes at full size.
     */
    private final int _inSampleSize;
    /**
     * Bytes for all frames at the reduced size; getMemoryEstimate reports it only for the states
     * in which frames are loaded.
     */
    private final int _memoryEstimate;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    // The fields below are used on the UI thread only.

    /**
     * The decoded frames, null while not loaded.
     */
    private Bitmap[] _frames = null;
    /**
     * Bumped on each unload, so a load that finishes after it is thrown away.
     */
    private int _loadGeneration = 0;
    private boolean _loading = false;
    /**
     * Index into _frameAssets. It is kept while frames are unloaded, so a reload shows the same
     * frame again.
     */
    private int _frameIndex = 0;
    private boolean _playing = false;
    /**
     * Wraps from the last frame to the first during one playback; play resets it and the runnable
     * compares it with loopCount.
     */
    private int _passes = 0;
    private boolean _swiping = false;
    /**
     * Scrolled pixels not yet turned into a frame step; its sign gives the direction.
     */
    private int _swipeDistance = 0;

    private final Runnable _nextFrameRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag check ends the repost chain once stop has cleared it.
            if (!_playing) {
                return;
            }
            int next = _frameIndex + 1;
            // Reaching the end counts a pass. With loopCount 3, the third wrap rests on a final
            // frame and stops instead of going back to frame 0.
            if (next >= _frameAssets.size()) {
                _passes++;
                if (_overlay.loopCount > 0 && _passes >= _overlay.loopCount) {
                    showFrame(_overlay.autoPlayStopAtLast ? _frameAssets.size() - 1 : 0);
                    stop();
                    return;
                }
                next = 0;
            }
            showFrame(next);
            scheduleNextFrame();
        }
    };

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent event) {
            // Each new touch starts a fresh swipe, so the first doScroll of the gesture stops
            // playback and tracks a start again.
            _swiping = false;
            _swipeDistance = 0;
            return false;
        }

        /**
         * Takes horizontal swipes while there is a frame to turn to that way.
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D direction) {
            // Vertical, diagonal or zero movement, a disabled swipe, or no neighbour frame that
            // way returns null, so this view does not take the scroll.
            if (!_overlay.swipeEnabled || direction.y != 0 || direction.x == 0
                    || neighbourFrame(direction.x) < 0) {
                return null;
            }
            return new ScrollDescriptor();
        }

        /**
         * A swipe across the whole view turns through all frames; a finger moving left shows the
         * next ones.
         */
        @Override
        public Vector2D doScroll(Vector2D direction, Vector2D delta, ScrollDescriptor descriptor) {
            if (!_swiping) {
                _swiping = true;
                stop();
                _tracker.trackStart(false);
            }
            // A swipe across the full width covers every frame. For example, width 600 with 36
            // frames gives 16 pixels per frame, and a 40 pixel delta makes two steps with 8 pixels
            // left over. The max calls keep the divisor and the step at least 1 when there are no
            // frames or the view is narrower than the frame count.
            int pixelsPerFrame = Math.max(1, getWidth() / Math.max(1, _frameAssets.size()));
            _swipeDistance += delta.x;
            while (Math.abs(_swipeDistance) >= pixelsPerFrame) {
                int step = Integer.signum(_swipeDistance);
                _swipeDistance -= step * pixelsPerFrame;
                int next = neighbourFrame(step);
                // At an end without circularViewEnabled the pixels are used up but the frame
                // stays.
                if (next >= 0) {
                    showFrame(next);
                }
            }
            return new Vector2D(delta);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (!_overlay.tapEnabled) {
                return false;
            }
            // A tap toggles playback; only starting it counts as a tracked start.
            if (_playing) {
                stop();
            } else {
                _tracker.trackStart(false);
                play();
            }
            return true;
        }
    };

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context,
                                    Orientation orientation, BitmapUtils bitmapUtils,
                                    ActivityLifecycleService activityLifecycleService) {
        super(context);
        // The lifecycle delegate below needs the injected executor and signal factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _bitmapUtils = bitmapUtils;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        // Only the orientation given at construction is used. A null list gives an empty sequence,
        // which play and neighbourFrame treat as nothing to move through.
        List<Asset> assets = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
        _frameAssets = assets == null ? new ArrayList<Asset>() : new ArrayList<Asset>(assets);
        // Reversal comes before the sizing below, so the sample size is taken from the frame that
        // is first after reversing.
        if (overlay.reverseImageOrder) {
            Collections.reverse(_frameAssets);
        }

        // Frames are decoded at the largest power-of-two reduction that still covers the bounds;
        // all frames are taken to be the size of the first.
        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
        Dimension frameSize = _frameAssets.isEmpty() ? null : _frameAssets.get(0).size;
        int inSampleSize = 1;
        if (frameSize != null && bounds != null) {
            // Halves while both halved sides still cover the bounds. A 2048x1536 frame in 500x400
            // bounds passes once (1024x768 covers it) and stops at 2, since 384 is below 400;
            // frames decode at 1024x768.
            while (frameSize.width / (inSampleSize * 2) >= bounds.width()
                    && frameSize.height / (inSampleSize * 2) >= bounds.height()) {
                inSampleSize *= 2;
            }
        }
        _inSampleSize = inSampleSize;
        // Frame count times the estimated size of one reduced frame; 0 when there are no frames.
        _memoryEstimate = frameSize == null ? 0 : _frameAssets.size()
                * bitmapUtils.getEstimatedBitmapSizeInBytes(frameSize.width / inSampleSize, frameSize.height / inSampleSize);

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
        // FIT_XY stretches each decoded frame to the view's bounds without keeping its aspect
        // ratio.
        setScaleType(ScaleType.FIT_XY);

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, overlay.autoStart, overlay.autoStartDelay,
                _executor, activityLifecycleService, _signalFactory) {

            @Override
            public void onNear(int subpriority, WindowLocation location) {
                super.onNear(subpriority, location);
                // loadFrames ignores repeat calls while frames are loaded or loading, so both near
                // and in view can call it.
                loadFrames();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadFrames();
                _tracker.trackView();
            }

            @Override
            public void onFar(int subpriority, WindowLocation location) {
                // Stopping first removes the pending frame runnable. Unloading then bumps the
                // generation, so a load still in flight is thrown away when it returns.
                stop();
                unloadFrames();
                super.onFar(subpriority, location);
            }

            @Override
            public void onOutside() {
                stop();
                unloadFrames();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                stop();
                unloadFrames();
                super.onExitFar();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stop();
            }

            /**
             * Called on the executor.
             */
            @Override
            public void onAutoStart() {
                // play and the tracker touch UI-thread state, so the work is moved off the
                // executor.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _tracker.trackStart(true);
                        play();
                    }
                });
            }
        };
    }

    // <editor-fold desc="---> FRAMES <---">

    private void loadFrames() {
        // Prevents a second decode of the same frames while one is loaded or running.
        if (_frames != null || _loading) {
            return;
        }
        _loading = true;
        // Captured now and compared on the UI thread after decoding; any unload in between makes
        // them differ.
        final int generation = _loadGeneration;
        final List<Asset> assets = _frameAssets;
        final int inSampleSize = _inSampleSize;

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap[] frames = new Bitmap[assets.size()];
                for (int i = 0; i < frames.length; ++i) {
                    String path = assets.get(i).uri.getPath();
                    // A frame that fails to decode stays null in the array; recycle skips null
                    // entries.
                    frames[i] = android.graphics.BitmapFactory.decodeFile(path,
                            _bitmapUtils.createOptionsToRecycle(null, inSampleSize));
                    if (frames[i] == null) {
                        DpsLog.w(DpsLogCategory.OVERLAYS, "ImageSequenceOverlayView %s: cannot decode %s", _overlay.id, path);
                    }
                }

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale result is recycled at once rather than shown, and _loading is
                        // left as unloadFrames set it.
                        if (generation != _loadGeneration) {
                            recycle(frames);
                            return;
                        }
                        _loading = false;
                        _frames = frames;
                        // Shows the frame kept from before, or one set by a swipe or playback
                        // while loading.
                        showFrame(_frameIndex);
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }
                });
            }
        });
    }

    private void unloadFrames() {
        _loadGeneration++;
        _loading = false;
        if (_frames != null) {
            // The drawable is cleared before recycling so the view is not left holding a recycled
            // bitmap.
            setImageDrawable(null);
            recycle(_frames);
            _frames = null;
            // Ready state goes back to NONE only when frames were actually loaded.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        }
    }

    private static void recycle(Bitmap[] frames) {
        for (Bitmap frame : frames) {
            if (frame != null) {
                frame.recycle();
            }
        }
    }

    private void showFrame(int index) {
        _frameIndex = index;
        // While frames are unloaded the index is still recorded, so the next load shows it.
        if (_frames != null && index < _frames.length) {
            setImageBitmap(_frames[index]);
        }
    }

    /**
     * @return the frame one step (+1 or -1) from the current one, wrapping round when
     *         circularViewEnabled is set; -1 if there is none
     */
    private int neighbourFrame(int step) {
        int count = _frameAssets.size();
        int next = _frameIndex + step;
        if (next < 0 || next >= count) {
            if (!_overlay.circularViewEnabled || count == 0) {
                return -1;
            }
            // Wraps into range; with 36 frames, stepping back from 0 gives -1, then (-1 + 36) % 36
            // = 35.
            next = (next + count) % count;
        }
        return next;
    }

    // </editor-fold>

    // <editor-fold desc="---> PLAYBACK <---">

    private void play() {
        // Fewer than two frames gives nothing to animate, and a running playback is not restarted.
        if (_playing || _frameAssets.size() < 2) {
            return;
        }
        _playing = true;
        _passes = 0;
        // Playback resting on the last frame starts again from the first.
        if (_frameIndex == _frameAssets.size() - 1) {
            showFrame(0);
        }
        scheduleNextFrame();
    }

    private void stop() {
        _playing = false;
        _threadUtils.removeUiThreadRunnable(_nextFrameRunnable);
    }

    private void scheduleNextFrame() {
        // At 24 frames a second, 1000/24 rounds to 42 ms; a rate of 0 or less posts with no delay.
        long delayMs = _overlay.framesPerSecond > 0 ? Math.round(1000f / _overlay.framesPerSecond) : 0;
        _threadUtils.postOnUiThread(_nextFrameRunnable, delayMs, true);
    }

    // </editor-fold>

    // <editor-fold desc="---> OVERLAY <---">

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Returns false without applying any layer type.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Memory counts only near and in view, the states in which the lifecycle callbacks keep
        // frames loaded.
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public ImageSequenceOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // The same listener object serves both gesture roles, so its tap handling is the one used
        // here.
        return _gestureListener;
    }

    // </editor-fold>
}
