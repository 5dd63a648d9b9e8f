package issf.issfnews.android.content;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.content.delegates.IContentLifecycle.LifecycleState;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.DeviceUtils;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * During a pass, it sums memory estimates for content and checks them against 40% of the device
 * maximum. It also shrinks the load windows after an out of memory error.
 */
@Singleton
public class MemoryManager
{
    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;

    private boolean _memoryUpdateActive = false;
    private boolean _loadWindowsDecreased = false;
    private int _reservedMemory = 0;
    private boolean _inViewContentCanFit = true; // Whether the IN_VIEW content fit in the reserved memory during this pass.

    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;

    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Posted with postOnUiThread, so listeners get this signal on the UI thread.
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _invalidateReservedMemorySignal = signalFactory.createSignal();
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024; // convert MB to b

        // Reserve 40% of the memory for the reservation system.  Increasing this value will result in more content being loaded.
        _maxReservedMemory = (int)(_maxDeviceMemory * 0.4f);
    }

    /**
     * @return the signal that is dispatched when the reserved memory is invalidated
     */
    public Signal<Void> getInvalidateReservedMemorySignal()
    {
        return _invalidateReservedMemorySignal;
    }

    /**
     * Marks the beginning of the memory allocation pass
     */
    public synchronized void startMemoryPass()
    {
        // Passes cannot overlap. Each start resets the running total and the IN_VIEW flag.
        if (_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    /**
     * Add content to memory for the given lifecycle
     * @param content the content to add
     * @param location the location within the folio that the content belongs
     * @param lifecycleState the lifecycle state within the given window that the content belongs.
     * @return true if the content fits in memory, false otherwise
     */
    public boolean addContent(IContent content, WindowLocation location, LifecycleState lifecycleState)
    {
        // Once IN_VIEW content has failed to fit, only more IN_VIEW content may be added in the
        // same pass.
        if (!_inViewContentCanFit && lifecycleState != LifecycleState.IN_VIEW)
        {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        boolean result = false;
        final int requiredMemory = content.getMemoryEstimate(lifecycleState);
        // Memory is counted even when the content does not fit, so removeContent with the same
        // estimate brings the total back exactly.
        _reservedMemory += requiredMemory;

        // Check against max reserved memory
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, location, lifecycleState, content.getClass().getSimpleName(), requiredMemory);
        // A total exactly equal to the cap still fits.
        if (_reservedMemory > _maxReservedMemory)
        {
            // Non-IN_VIEW content over the cap only returns false and does not block later
            // additions.
            if (lifecycleState == LifecycleState.IN_VIEW)
            {
                // The IN_VIEW content could not fit.  It stays counted in the reserved memory so that it can be exactly removed later.
                _inViewContentCanFit = false;
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Remove content from memory for the given lifecycle
     * @param content the content to remove
     * @param location the location within the folio that the content belongs
     * @param lifecycleState the lifecycle state within the given window that the content belongs.
     */
    public void removeContent(IContent content, WindowLocation location, LifecycleState lifecycleState)
    {
        // Pass the same lifecycle state used when adding, because the estimate is recomputed from
        // it.
        final int requiredMemory = content.getMemoryEstimate(lifecycleState);
        _reservedMemory -= requiredMemory;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location, lifecycleState, content.getClass().getSimpleName(), requiredMemory);
    }

    /**
     * Marks the end of the memory allocation pass
     */
    public synchronized void endMemoryPass()
    {
        if (!_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
        _memoryUpdateActive = false;
    }


    public synchronized boolean isMemoryPassActive()
    {
        return _memoryUpdateActive;
    }

    /**
     * The first time an out of memory error is encountered the loading windows will be decreased and a memory update will be triggered.
     * Any subsequent out of memory signals while already in the low memory state will result in a reload of the in view content if applicable.
     * @param content the content resulting in the out of memory error
     * @param lifecycleState the state of the content when it was loaded.
     */
    public synchronized void onOutOfMemory(Object content, LifecycleState lifecycleState)
    {
        // Each content object is handled once, matched by equals, until
        // onLifecycleWindowsInvalidated clears the set.
        if (_outOfMemoryContent.contains(content))
        {
            // No need to signal out of memory more than once for the same content
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleState, content);
        }
        else
        {
            _outOfMemoryContent.add(content);

            // The first error moves every window except IN_VIEW to OUTSIDE and invalidates at
            // once. Later errors only retry IN_VIEW content, after 3000 ms.
            if (!_loadWindowsDecreased)
            {
                // Decrease the loading windows after an out of memory error
                _loadWindowsDecreased = true;
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, content);

                // Set all windows outside IN_VIEW to OUTSIDE to clear the content
                for (WindowLocation loc : WindowLocation.values())
                {
                    if (loc != WindowLocation.IN_VIEW)
                    {
                        loc.setLifecycleState(LifecycleState.OUTSIDE);
                    }
                }

                // Trigger an invalidation of the memory lifecycle
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0L, true);
            }
            else if (lifecycleState == LifecycleState.IN_VIEW)
            {
                // Trigger a reload after a brief delay as we are in low memory state
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, content.getClass().getSimpleName(), 3000);
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000L, true); // Give other things a chance to catch up before retrying.
            }
            else
            {
                // Ignore as it is not important enough
                DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, content);
            }
        }
    }

    /**
     * Restores all windows and clears the low memory state, so the next out of memory error
     * shrinks the windows again.
     */
    public synchronized void onLifecycleWindowsInvalidated()
    {
        // Reset all lifecycle windows and post an invalidation of the reserved memory.
        for (WindowLocation loc : WindowLocation.values())
        {
            loc.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0L, true);
    }
}
