package issf.issfnews.android.content.overlays.binding;

import android.view.View;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.BindableOverlay;
import issf.issfnews.android.foliomodel.IOverlayBinding;
import issf.issfnews.android.foliomodel.MatchOverlayBinding;
import issf.issfnews.android.foliomodel.OnEventOverlayBinding;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Connects the overlays of the current folio through their bindings.
 *
 * Overlay views register while they are near the screen, per article and overlay id, so that
 * actions can find their targets (getOverlayById). For a bindable view the service listens to its
 * events and property changes:
 * <ul>
 * <li>an event runs the actions of the view's OnEventOverlayBindings of that event type, as tasks
 * on a scheduler; unregistering the view cancels the tasks it started;</li>
 * <li>a property change is matched against the MatchOverlayBindings of the registered views
 * whose target is the changed overlay (or, without a target, of the changed view itself), and each
 * such view is told the result through handleMatch. The last value of every property is kept, so a
 * view registering later is told at once.</li>
 * </ul>
 * Changing the current folio cancels all tasks and forgets the overlays of other folios.
 */
@Singleton
public class OverlayBindingActionService
{
    /**
     * Action tasks running at the same time. Looping sequences hold their slot until cancelled.
     */
    private static final int MAX_SIMULTANEOUS_TASKS = 8;

    private final OverlayActionTaskScheduler _scheduler;

    /**
     * Registered overlay views by article, then by overlay id.
     */
    private final Map<Article, Map<String, View>> _views = new HashMap<Article, Map<String, View>>();

    /**
     * The last value of each property reported by a bindable overlay: by article, overlay id and
     * property name.
     */
    private final Map<Article, Map<String, Map<String, String>>> _properties = new HashMap<Article, Map<String, Map<String, String>>>();

    private Folio _currentFolio = null;

    private final Signal.Handler<IBindableOverlayView.Event> _eventHandler = new Signal.Handler<IBindableOverlayView.Event>()
    {
        @Override
        public void onDispatch(IBindableOverlayView.Event event)
        {
            handleEvent(event);
        }
    };

    private final Signal.Handler<IBindableOverlayView.PropertyChange> _propertyChangeHandler = new Signal.Handler<IBindableOverlayView.PropertyChange>()
    {
        @Override
        public void onDispatch(IBindableOverlayView.PropertyChange change)
        {
            handlePropertyChange(change);
        }
    };

    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor)
    {
        _scheduler = new OverlayActionTaskScheduler(executor, MAX_SIMULTANEOUS_TASKS);
    }

    /**
     * Registers the view of an overlay. Registering the same view again does nothing; another
     * view for the same overlay replaces the first.
     */
    public void registerOverlay(Article article, Overlay overlay, View view)
    {
        final View replaced;
        synchronized (this)
        {
            Map<String, View> views = _views.get(article);
            if (views == null)
            {
                views = new HashMap<String, View>();
                _views.put(article, views);
            }
            replaced = views.put(overlay.id, view);
        }
        if (replaced == view)
        {
            return;
        }
        if (replaced instanceof IBindableOverlayView)
        {
            detach((IBindableOverlayView) replaced);
        }
        if (view instanceof IBindableOverlayView)
        {
            final IBindableOverlayView bindable = (IBindableOverlayView) view;
            bindable.getEventSignal().add(_eventHandler);
            bindable.getPropertyChangeSignal().add(_propertyChangeHandler);
            bindable.registerChildrenForBinding(this);
            applyKnownProperties(article, bindable);
        }
    }

    /**
     * Forgets the overlay's view and cancels the action tasks its events started.
     */
    public void unregisterOverlay(Article article, Overlay overlay)
    {
        View view = null;
        synchronized (this)
        {
            final Map<String, View> views = _views.get(article);
            if (views != null)
            {
                view = views.remove(overlay.id);
                if (views.isEmpty())
                {
                    _views.remove(article);
                }
            }
        }
        _scheduler.cancelTasksById(getTaskId(article, overlay.id));
        if (view instanceof IBindableOverlayView)
        {
            detach((IBindableOverlayView) view);
        }
    }

    /**
     * @return the registered view of the article's overlay with that id, or null
     */
    public synchronized View getOverlayById(Article article, String overlayId)
    {
        final Map<String, View> views = _views.get(article);
        return views == null ? null : views.get(overlayId);
    }

    /**
     * On a change of folio, cancels every action task and forgets the overlays and property
     * values of articles outside the new folio.
     */
    public void setCurrentFolio(Folio folio)
    {
        final List<IBindableOverlayView> dropped = new ArrayList<IBindableOverlayView>();
        synchronized (this)
        {
            if (folio == _currentFolio)
            {
                return;
            }
            _currentFolio = folio;

            final Iterator<Map.Entry<Article, Map<String, View>>> it = _views.entrySet().iterator();
            while (it.hasNext())
            {
                final Map.Entry<Article, Map<String, View>> entry = it.next();
                if (folio == null || entry.getKey().getFolio() != folio)
                {
                    for (View view : entry.getValue().values())
                    {
                        if (view instanceof IBindableOverlayView)
                        {
                            dropped.add((IBindableOverlayView) view);
                        }
                    }
                    it.remove();
                }
            }
            final Iterator<Article> articles = _properties.keySet().iterator();
            while (articles.hasNext())
            {
                final Article article = articles.next();
                if (folio == null || article.getFolio() != folio)
                {
                    articles.remove();
                }
            }
        }
        _scheduler.cancelAll();
        for (IBindableOverlayView view : dropped)
        {
            view.getEventSignal().remove(_eventHandler);
            view.getPropertyChangeSignal().remove(_propertyChangeHandler);
        }
    }

    private void detach(IBindableOverlayView view)
    {
        view.getEventSignal().remove(_eventHandler);
        view.getPropertyChangeSignal().remove(_propertyChangeHandler);
        view.unregisterChildrenForBinding(this);
    }

    /**
     * Schedules the actions of the sender's bindings for this event type.
     */
    private void handleEvent(IBindableOverlayView.Event event)
    {
        final IBindableOverlayView sender = event.view;
        final Overlay overlay = sender.getData();
        if (!(overlay instanceof BindableOverlay))
        {
            return;
        }
        for (IOverlayBinding binding : ((BindableOverlay) overlay).bindings)
        {
            if (binding instanceof OnEventOverlayBinding)
            {
                final OnEventOverlayBinding onEvent = (OnEventOverlayBinding) binding;
                if (onEvent.type == event.type && onEvent.action != null)
                {
                    final Runnable task = OverlayActionTasks.createTaskForAction(onEvent.action, sender, overlay.id, event.type, this);
                    if (task != null)
                    {
                        DpsLog.d(DpsLogCategory.OVERLAYS, "Bindings - %s on '%s' runs %s", event.type, overlay.id, onEvent.action);
                        _scheduler.schedule(task, getTaskId(sender.getArticle(), overlay.id), event.type);
                    }
                }
            }
        }
    }

    /**
     * Keeps the new value and tells every view bound to it whether it matches.
     */
    private void handlePropertyChange(IBindableOverlayView.PropertyChange change)
    {
        final IBindableOverlayView source = change.view;
        final Article article = source.getArticle();
        final String sourceId = source.getData().id;

        final List<IBindableOverlayView> views = new ArrayList<IBindableOverlayView>();
        synchronized (this)
        {
            Map<String, Map<String, String>> overlays = _properties.get(article);
            if (overlays == null)
            {
                overlays = new HashMap<String, Map<String, String>>();
                _properties.put(article, overlays);
            }
            Map<String, String> values = overlays.get(sourceId);
            if (values == null)
            {
                values = new HashMap<String, String>();
                overlays.put(sourceId, values);
            }
            values.put(change.name, change.value);

            final Map<String, View> registered = _views.get(article);
            if (registered != null)
            {
                for (View view : registered.values())
                {
                    if (view instanceof IBindableOverlayView)
                    {
                        views.add((IBindableOverlayView) view);
                    }
                }
            }
        }

        for (IBindableOverlayView view : views)
        {
            for (MatchOverlayBinding match : getMatchBindings(view))
            {
                final boolean observesSource = match.target == null ? view == source : match.target.equals(sourceId);
                if (observesSource && change.name.equals(match.attributeToMatch))
                {
                    view.handleMatch(match, isMatch(match, change.value));
                }
            }
        }
    }

    /**
     * Tells a newly registered view about the values it is bound to that are already known.
     */
    private void applyKnownProperties(Article article, IBindableOverlayView view)
    {
        final String ownId = view.getData().id;
        for (MatchOverlayBinding match : getMatchBindings(view))
        {
            final String value;
            synchronized (this)
            {
                final Map<String, Map<String, String>> overlays = _properties.get(article);
                final Map<String, String> values = overlays == null ? null : overlays.get(match.target == null ? ownId : match.target);
                if (values == null || !values.containsKey(match.attributeToMatch))
                {
                    continue;
                }
                value = values.get(match.attributeToMatch);
            }
            view.handleMatch(match, isMatch(match, value));
        }
    }

    private static List<MatchOverlayBinding> getMatchBindings(IBindableOverlayView view)
    {
        final List<MatchOverlayBinding> matches = new ArrayList<MatchOverlayBinding>();
        final Overlay overlay = view.getData();
        if (overlay instanceof BindableOverlay)
        {
            for (IOverlayBinding binding : ((BindableOverlay) overlay).bindings)
            {
                if (binding instanceof MatchOverlayBinding && ((MatchOverlayBinding) binding).attributeToMatch != null)
                {
                    matches.add((MatchOverlayBinding) binding);
                }
            }
        }
        return matches;
    }

    private static boolean isMatch(MatchOverlayBinding match, String value)
    {
        return match.valueToMatch == null ? value == null : match.valueToMatch.equals(value);
    }

    /**
     * Scheduler id of the tasks started by an overlay; overlay ids are unique only per article.
     */
    private static String getTaskId(Article article, String overlayId)
    {
        return (article == null ? "" : article.getId()) + "/" + overlayId;
    }
}
