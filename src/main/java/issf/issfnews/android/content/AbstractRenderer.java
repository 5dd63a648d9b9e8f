package issf.issfnews.android.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.HorizontalJustification;
import issf.issfnews.android.foliomodel.ScalingBehavior;
import issf.issfnews.android.foliomodel.VerticalJustification;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Renderers do the work of rendering a specific chunk of content.
 */
public abstract class AbstractRenderer
{
    /**
     * Stays null until setLoadPriority is called. renderAsync throws until then.
     */
    private LoadPriority _loadPriority = null;
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

    private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;

    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler)
    {
        _taskScheduler = taskScheduler;
    }

    /**
     * Implements the actual work of rendering the content.
     * @return The rendered content
     * @throws InterruptedException If the thread for this renderer was interrupted while rendering
     * @throws ExecutionException
     * @throws OutOfMemoryError Indicates that insufficient memory was available to render the content
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    /**
     * Places a task on the taskScheduler to do a render of the appropriate content.
     * @return A future to indicate when the render has completed; the callback, if any, is also notified
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback)
    {
        if (_loadPriority == null)
        {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        ListenableFutureTask<RefCountedBitmap> task;

        // While a task is pending or running, every caller shares it, so the content renders once.
        if (_renderTask != null)
        {
            // If there is already a render task going for this renderer, use
            // the same task for all subscribers (this picks up subsequent callers).
            task = _renderTask;
        }
        else
        {
            // If necessary, start work to render this again
            task = ListenableFutureTask.create(new Callable<RefCountedBitmap>()
            {
                @Override
                public RefCountedBitmap call() throws Exception
                {
                    return render();
                }
            });

            // ListenableFutureTask doesn't help you clean-up when it is done with its task;
            // here we'll detect success or failure and ensure that we don't reuse a completed task
            // in the future.
            FutureCallback<RefCountedBitmap> clearTaskCallback = new FutureCallback<RefCountedBitmap>()
            {
                public void onFailure(Throwable thrown) { clearRenderTask(); }
                public void onSuccess(RefCountedBitmap result) { clearRenderTask(); }
            };
            // Completion runs clearRenderTask on the completing thread. Because it is
            // synchronized, it waits until this method has stored the task below, then clears it.
            Futures.addCallback(task, clearTaskCallback, MoreExecutors.directExecutor());

            if (callback != null)
            {
                Futures.addCallback(task, callback, MoreExecutors.directExecutor());
            }

            // Schedule this task at the current load priority
            _taskScheduler.schedule(task, _loadPriority);

            // Stored only after scheduling, still under the lock, so no other caller sees a task
            // that has not been scheduled.
            _renderTask = task;
        }

        return task;
    }

    /**
     * Sets the LoadPriority of this renderer, used when scheduling its rendering task.
     *
     * @param priority The new load priority
     */
    public synchronized void setLoadPriority(LoadPriority priority)
    {
        if (priority != _loadPriority)
        {
            // If there is a task scheduled for rendering, tell the scheduler that its priority has changed.
            if (_renderTask != null)
            {
                // With no pending task, only the field changes. The next renderAsync schedules at
                // the new priority.
                _taskScheduler.schedule(_renderTask, priority);
            }

            _loadPriority = priority;
        }
    }

    /**
     * Attempts to disrupt/interrupt any active rendering task.
     */
    public synchronized void cancel()
    {
        if (_renderTask != null)
        {
            // true interrupts a running render. The cancelled future also fires onFailure, which
            // clears the task again.
            _renderTask.cancel(true);
        }
        _renderTask = null;
    }

    /**
     * Clears the current render task so that future requests to render the same content
     * will request a new task instead of reusing the old one.
     */
    private synchronized void clearRenderTask()
    {
        _renderTask = null;
    }

    /**
     * The methods below are no-op defaults for subclasses to override.
     */
    public boolean isViewportScalable()
    {
        return false;
    }

    public void setViewport(Rect viewport)
    {
    }

    public Rect getViewport()
    {
		return null;
    	
    }

    public void setContentDeclaredSize(Dimension contentDeclaredSize)
    {
    }

    public void setScalingBehavior(ScalingBehavior scalingBehavior)
    {
    }

    public void unload()
    {
    }

    public void setScalingFactor(float anchorScalingFactor, float viewportScalingFactor)
    {
    }

    public void setWindowSize(Dimension windowSize)
    {
  
    }
    
    public void setHorizontalJustification(HorizontalJustification justification)
    {
    }
    
    public void setVerticalJustification(VerticalJustification justification)
    {
    	
    }
}
