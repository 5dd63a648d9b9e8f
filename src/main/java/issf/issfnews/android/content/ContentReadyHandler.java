/*
 * Tracks whether every IContent in a fixed list has reached at least a given ReadyState, and tells
 * a listener when that condition starts or stops holding. Each item is kept in a pending set or a
 * ready set by comparing enum ordinals. The handler registers itself with each item's lifecycle
 * delegate and reclassifies an item whenever that item dispatches. The shown state changes only on
 * transitions, so onShowContent and onHideContent alternate for a key. Dispatches from other
 * threads are moved to the main thread before any set is touched.
 */
package issf.issfnews.android.content;

import issf.issfnews.android.content.delegates.IContentLifecycle.ReadyState;
import issf.issfnews.android.content.overlays.IOverlayView;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A handler for readiness of a list of IContent.
 *
 */
public class ContentReadyHandler implements Signal.Handler<IContent>
{
    /**
     * Receives the key given to the constructor, so one listener can serve several handlers.
     */
    public interface ContentReadyListener
    {
        void onShowContent(Object key);

        void onHideContent(Object key);
    }



    private final Object _key;
    private final ReadyState _readyState;
    private final int _readyStateOrdinal;
    private final List<IContent> _contentList;
    private final ThreadUtils _threadUtils;

    private final ContentReadyListener _listener;
    /**
     * Only the pending set decides the shown state; the ready set feeds the log counts.
     */
    private final Set<IContent> _pendingContent = new HashSet<>();
    private final Set<IContent> _readyContent = new HashSet<>();
    /**
     * While disabled, the handler is unregistered from every item and both sets are empty.
     */
    private boolean _enabled = true;
    private boolean _contentShown = false;



    public ContentReadyHandler(
        Object key,
        List<IContent> contentList,
        ContentReadyListener listener,
        ReadyState readyState,
        ThreadUtils threadUtils)
    {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();

        // Add all ready content into the ready set.
        // Wait for content not yet ready.
        for (IContent content : contentList)
        {
            // Ordinal comparison: with a threshold state of ordinal 2, an item at ordinal 3 counts
            // as ready and one at ordinal 1 as pending.
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal)
            {
                _readyContent.add(content);
            } else
            {
                _pendingContent.add(content);
            }

            // Registered whether the item is ready or not, so an item that later drops below the
            // threshold moves back to pending.
            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }

        // With an empty list, or with all items already ready, onShowContent fires from inside the
        // constructor.
        updateContentShown();
    }

    public void setEnabled(boolean enabled)
    {
        // Setting the current value again does nothing, so this method never registers the handler
        // twice in a row.
        if (_enabled != enabled)
        {
            _enabled = enabled;

            for (IContent content : _contentList)
            {
                if (_enabled)
                {
                    if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal)
                    {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    } else
                    {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }

                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                } else
                {
                    // Disabling does not change _contentShown and sends no onHideContent; on
                    // re-enable, onShowContent fires only if the content was hidden before.
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }

            if (_enabled)
            {
                updateContentShown();
            }
        }
    }

    //--------------------------------------------------------------------------
    // public methods
    //--------------------------------------------------------------------------

    /**
     * Signal handler.
     */
    @Override
    public void onDispatch(final IContent content)
    {
        if (!_threadUtils.isMainThread())
        {
            // Calls from other threads are reposted to the UI thread, which keeps the sets and the
            // listener calls on one thread; the reposted call checks _enabled again when it runs.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onDispatch(content);
                }
            });

        } else if (_enabled)
        {
            ReadyState readyState = content.getLifecycleDelegate().getReadyState();

            // Move the content into either the ready set or the pending set.
            if (readyState.ordinal() >= _readyStateOrdinal)
            {
                _readyContent.add(content);
                _pendingContent.remove(content);
            } else
            {
                _pendingContent.add(content);
                _readyContent.remove(content);
            }

            DpsLog.v(
                DpsLogCategory.FOLIO_VIEW,
                "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                _key,
                readyState,
                _readyState,
                _pendingContent.size(),
                _readyContent.size(),
                content.getClass().getSimpleName(),
                (content instanceof IOverlayView) ? ((IOverlayView)content).getData().id : null);

            updateContentShown();
        }
    }



    //--------------------------------------------------------------------------
    // private methods
    //--------------------------------------------------------------------------

    /**
     * Update the content shown state depending on what content is still
     * pending.
     */
    private void updateContentShown()
    {
        // Example: two items pending; the first becoming ready leaves one pending and nothing
        // fires, the second empties the set and fires onShowContent, and either one regressing
        // later fires onHideContent.
        if (_pendingContent.isEmpty())
        {
            if (!_contentShown)
            {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else
        {
            if (_contentShown)
            {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }
}
