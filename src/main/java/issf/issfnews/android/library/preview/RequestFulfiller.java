/*
 * Fulfils one preview descriptor for any number of request futures, by trying the memory cache
 * synchronously, then a disk-cache task, then a remote-provider task, each stage on its own
 * prioritized scheduler. The first future added starts the work. A more urgent newcomer, or
 * removal of the most urgent future, replaces the running task with one scheduled at the new
 * highest priority. Each task's completion listener either moves from disk to remote when disk
 * yields nothing, or hands the bitmap to every future and dispatches the done signal. The state,
 * futures and current task are all guarded by the instance monitor, and once DONE no further
 * futures are accepted.
 */
package issf.issfnews.android.library.preview;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.concurrent.PrioritizedTaskScheduler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class RequestFulfiller {

    /**
     * Payload of the done signal; previewBitmap is null when loading produced nothing or every
     * request was withdrawn.
     */
    public static class Result {
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result(final RequestFulfiller fulfiller, final RefCountedBitmap previewBitmap) {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    /**
     * Only moves forward: INITIALIZED to LOADING_FROM_DISK, or straight to DONE on a memory-cache
     * hit, then to LOADING_REMOTE_RESOURCE when disk returns null, then DONE.
     */
    private enum State {
        INITIALIZED,
        LOADING_FROM_DISK,
        LOADING_REMOTE_RESOURCE,
        DONE
    }

    private final PreviewDescriptor _descriptor;

    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;

    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;

    private State _state = State.INITIALIZED;
    /**
     * Insertion order fixes the order in which futures receive the result, and adding the same
     * future twice is rejected.
     */
    private final Set<FolioPreviewProvider.RequestFuture> _requestFutures = new LinkedHashSet<>();

    /**
     * Superseded tasks are cancelled, but their listeners still run and compare themselves against
     * this field to learn whether they are still current.
     */
    private FutureTask<RefCountedBitmap> _currentTask = null;
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    public RequestFulfiller(final PreviewDescriptor descriptor,
                            final PreviewCache memoryCache,
                            final PreviewCache diskCache,
                            final PreviewProvider remoteProvider,
                            final PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
                            final PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
                            final SignalFactory signalFactory) {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    public synchronized boolean addRequestFuture(final FolioPreviewProvider.RequestFuture future) {

        // Read before the add, so it reflects only the earlier futures; it is null when there are
        // none.
        final PreviewLoadPriority prevPriority = getHighestRequestPriority();

        if (_state == State.DONE) {
            return false;
        }

        // Returns false for a future that is already registered, so it cannot be counted twice.
        if (!_requestFutures.add(future)) {
            return false;
        }

        // The first future starts loading; later ones either join the running task or reprioritize
        // it.
        if (_requestFutures.size() == 1) {
            beginWork();
        }

        else if (prevPriority != null && future.getPriority().compareTo(prevPriority) < 0) {
            // Only a strictly more urgent newcomer reschedules the current stage at its priority;
            // a tie or a less urgent one just waits on the running task.
            updateCurrentLoadTask();
        }

        return true;
    }

    /**
     * Takes the monitor for its whole body, so it is guarded the same way as the synchronized
     * methods. Removing the last future finishes with a null result, and cleanUp then cancels the
     * running task.
     */
    public void removeRequestFuture(FolioPreviewProvider.RequestFuture future) {

        synchronized (RequestFulfiller.this) {
            if (_state == State.DONE) {
                return;
            }

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Request Context] [%s] Removing future.", _descriptor, future.getPriority().toString());

            if (!_requestFutures.remove(future)) {
                return;
            }

            // Null here means the set is now empty, since any remaining future contributes a
            // priority.
            final PreviewLoadPriority nextPriority = getHighestRequestPriority();
            if (nextPriority == null) {
                if (_requestFutures.size() != 0) {
                    throw new IllegalStateException("Couldn't find next priority, yet there are outstanding requests!");
                }

                // With no requester left, completing with null sets DONE and cancels the running
                // task.
                handleCompletion(null);
            }

            else if (future.getPriority().compareTo(nextPriority) < 0) {
                // The scheduled priority drops only when the removed future was more urgent than
                // every remaining one.
                updateCurrentLoadTask();
            }
        }
    }

    public PreviewDescriptor getDescriptor() {
        return _descriptor;
    }

    public Signal<Result> getDoneSignal() {
        return _doneSignal;
    }

    // The priority that compares lowest is treated as the highest one.
    private synchronized PreviewLoadPriority getHighestRequestPriority() {
        PreviewLoadPriority highest = null;
        for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
            PreviewLoadPriority current = future.getPriority();
            // Keeps the minimum under compareTo; for priorities A, B, A where B compares lowest,
            // the result is B.
            highest = highest == null ? current : (current.compareTo(highest) < 0 ? current : highest);
        }

        return highest;
    }

    /**
     * Does nothing when a task already exists. A memory-cache hit completes synchronously inside
     * the caller's lock, before addRequestFuture returns.
     */
    private synchronized void beginWork() {
        if (_currentTask == null) {

            RefCountedBitmap cached = null;
            try {
                cached = _memoryCache.getPreview(_descriptor);
            } catch (InterruptedException ex) {
                // The interruption is logged as unexpected and treated as a cache miss, since
                // cached stays null and the disk stage starts.
                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, ex, "Retrieval from the memory cache isn't expected to be interruptable!");
            }

            if (cached != null) {
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Loaded from memory cache.", android.os.Process.myTid(), _descriptor);

                // This extra reference balances the release in handleCompletion, which drops one
                // reference after the futures and the signal have been handed the bitmap.
                cached.retain();
                handleCompletion(cached);
            }

            else {
                _state = State.LOADING_FROM_DISK;
                updateCurrentLoadTask();
            }
        }
    }

    /**
     * Builds a task for the current stage, schedules it at the present highest priority, makes it
     * current and then cancels the previous task. It throws if called in INITIALIZED or DONE.
     */
    private synchronized void updateCurrentLoadTask() {
        PrioritizedTaskScheduler<PreviewLoadPriority> taskScheduler;
        PreviewProvider loadProvider;

        if (_state == State.LOADING_FROM_DISK) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to load from disk.", android.os.Process.myTid(), _descriptor);

            taskScheduler = _diskLoadScheduler;
            loadProvider = _diskCache;
        }

        else if (_state == State.LOADING_REMOTE_RESOURCE) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to remote load.", android.os.Process.myTid(), _descriptor);

            taskScheduler = _remoteLoadScheduler;
            loadProvider = _remoteProvider;
        }

        else {
            throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
        }

        // Shared by the callable and the listener, so that a bitmap from a cancelled task is
        // released by only one side: whichever clears the reference through compareAndSet or
        // getAndSet does the release.
        final AtomicReference<RefCountedBitmap> bitmap = new AtomicReference<>(null);
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final PreviewProvider provider = loadProvider;

        final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
            public RefCountedBitmap call() throws Exception {

                final RefCountedBitmap result = provider.getPreview(_descriptor);
                bitmap.set(result);
                // The listener has already seen the cancellation and will not return this result,
                // so the callable releases it. compareAndSet stops both sides from releasing it.
                if (cancelled.get() && result != null && bitmap.compareAndSet(result, null)) {
                    result.release();
                }
                return result;
            }
        });

        // directExecutor runs the listener on the thread that completes or cancels the task. A
        // cancel issued from updateCurrentLoadTask or cleanUp already holds this monitor, so the
        // synchronized block re-enters it.
        task.addListener(new Runnable() {
            public void run() {
                synchronized (RequestFulfiller.this) {

                    if (task.isCancelled()) {
                        cancelled.set(true);
                        // Takes a bitmap that the callable may already have stored before the
                        // cancel, so the result of a cancelled task is not kept.
                        final RefCountedBitmap orphan = bitmap.getAndSet(null);
                        if (orphan != null) {
                            orphan.release();
                        }
                    }

                    RefCountedBitmap bitmap = null;
                    if (task.isCancelled()) {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task [%s] about to be cancelled.", android.os.Process.myTid(), _descriptor, System.identityHashCode(this));

                        // Only the current task reacts to cancellation. A task that was superseded
                        // by updateCurrentLoadTask returns here once its bitmap is released.
                        if (_currentTask == task) {
                            if (_requestFutures.size() > 0) {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted but futures still exist.", android.os.Process.myTid(), _descriptor);

                                updateCurrentLoadTask();
                            }

                            else {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted and no more futures.", android.os.Process.myTid(), _descriptor);

                                handleCompletion(null);
                            }
                        }

                        return;
                    } else {
                        try {
                            // If get throws, bitmap stays null: a disk failure then falls through
                            // to the remote stage, and a remote failure finishes with null.
                            bitmap = task.get();
                        } catch (Exception ex) {
                            Throwable cause = ex.getCause();
                            // An interruption during the remote load, with the task not cancelled
                            // and futures still waiting, starts a fresh remote task instead of
                            // failing the request.
                            if (cause instanceof InterruptedException && !task.isCancelled() && _state == State.LOADING_REMOTE_RESOURCE && _requestFutures.size() > 0) {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.", android.os.Process.myTid(), _descriptor);
                                updateCurrentLoadTask();
                                return;
                            }
                        }
                    }

                    // A disk miss or disk error moves to the remote stage. Every other outcome
                    // finishes, including a null from the remote stage.
                    if (bitmap == null && _state == State.LOADING_FROM_DISK) {
                        _state = State.LOADING_REMOTE_RESOURCE;
                        updateCurrentLoadTask();
                    } else {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]", android.os.Process.myTid(), _descriptor, System.identityHashCode(bitmap), _state);
                        handleCompletion(bitmap);
                    }
                }
            }
        }, MoreExecutors.directExecutor());

        PreviewLoadPriority priority = getHighestRequestPriority();

        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Starting task [%s]", android.os.Process.myTid(), _descriptor, System.identityHashCode(task));

        // The task is scheduled before it becomes current, which lets its listener recognise
        // itself through the _currentTask check.
        taskScheduler.schedule(task, priority);

        // The new task becomes current before the old one is cancelled. The old task's listener
        // therefore sees itself superseded and only releases its bitmap.
        FutureTask<RefCountedBitmap> toCancel = _currentTask;
        _currentTask = task;

        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Current task now [%s]", android.os.Process.myTid(), _descriptor, System.identityHashCode(task));

        if (toCancel != null) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cancelling task [%s]", android.os.Process.myTid(), _descriptor, System.identityHashCode(toCancel));

            toCancel.cancel(true);
        }
    }

    private synchronized void handleCompletion(RefCountedBitmap bitmap) {

        // DONE is set first, so re-entrant calls from future callbacks, signal handlers or the
        // cancel in cleanUp find the fulfiller finished: addRequestFuture returns false and
        // removeRequestFuture returns early.
        _state = State.DONE;
        for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].", android.os.Process.myTid(), _descriptor, System.identityHashCode(bitmap), System.identityHashCode(future));
            future.setFinalResult(bitmap);
        }
        _doneSignal.dispatch(new Result(this, bitmap));
        // Drops this object's own reference, taken from the cache retain or from the task's
        // result, once every consumer has been given the bitmap.
        if (bitmap != null) {
            bitmap.release();
        }

        cleanUp();
    }

    private synchronized void cleanUp() {
        // Clearing the futures and nulling _currentTask before the cancel means the cancelled
        // task's listener takes the superseded branch and only releases an orphaned bitmap.
        _requestFutures.clear();
        if (_currentTask != null) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cleaning up current task [%s]", android.os.Process.myTid(), _descriptor, System.identityHashCode(_currentTask));

            final FutureTask<RefCountedBitmap> toCancel = _currentTask;
            _currentTask = null;
            toCancel.cancel(true);
        }
    }
}
