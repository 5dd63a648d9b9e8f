/*
 * Turns overlay action model objects into Runnables that a scheduler can run and cancel. Group
 * actions become parallel or sequence tasks whose constructors recursively build one child task
 * per child action. Sleep actions become timed waits, link actions route a URI on the UI thread,
 * and other overlay actions find a target view and call its executeAction. Cancellation travels
 * upward as a CancellationException thrown from interrupted waits or cancel callbacks, and group
 * tasks catch it to stop their loops. Children of a group wait for the target to call done or
 * cancel; top-level simple actions do not wait.
 */
package issf.issfnews.android.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.analytics.UrlDestination;
import issf.issfnews.android.content.overlays.IOverlayView;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.BaseOverlayAction;
import issf.issfnews.android.foliomodel.OnEventOverlayBinding;
import issf.issfnews.android.foliomodel.OpenLinkAction;
import issf.issfnews.android.foliomodel.OverlayAction;
import issf.issfnews.android.foliomodel.OverlayActionGroup;
import issf.issfnews.android.foliomodel.SleepOverlayAction;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.folioview.model.FolioViewModel;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.UriUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Creates Runnables to perform an action on an overlay
 */
public class OverlayActionTasks
{
    /**
     * The instanceof checks run in order, so a type matched by an earlier branch never reaches
     * SimpleActionTask. forGroup is true only for children built by a group constructor and
     * chooses a blocking delegate. The result is null for an unsupported type, a null action, or a
     * group whose type is neither PARALLEL nor SEQUENCE.
     */
    private static Runnable internalCreateTaskForAction(final BaseOverlayAction action,
            final IOverlayView sender,
            final String overlayId,
            final OnEventOverlayBinding.Type eventType,
            final OverlayBindingActionService bindingService,
            boolean forGroup)
    {
        Runnable task = null;
        if (action instanceof OverlayActionGroup)
        {
            final OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL)
            {
                // With exactly one child the group adds nothing, so that child is built directly
                // and keeps the caller's forGroup flag; a parallel group of three children becomes
                // one ParallelActionTask with three child tasks.
                if (group.actions == null || group.actions.size() != 1)
                {
                    task = new ParallelActionTask(group, sender, overlayId, eventType, bindingService);
                }
                else
                {
                    // If there's only one action, then we'll just skip the looping
                    // and go with the single action
                    return internalCreateTaskForAction(group.actions.get(0), sender, overlayId, eventType, bindingService, forGroup);
                }
            }
            else if (group.type == OverlayActionGroup.Type.SEQUENCE)
            {
                task = new SequenceActionTask(group, sender, overlayId, eventType, bindingService);
            }
        }
        else if (action instanceof SleepOverlayAction)
        {
            final SleepOverlayAction sleepAction = (SleepOverlayAction) action;
            // A loop count of zero or below counts as one pass; for example, 500 ms with loopCount
            // 3 sleeps 1500 ms, while 500 ms with loopCount 0 sleeps 500 ms.
            int nLoops = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
            task = new SleepActionTask(sleepAction.timeInMs * nLoops);
        }
        else if (action instanceof OpenLinkAction)
        {
            task = new OpenLinkActionTask((OpenLinkAction) action, overlayId);
        }
        else if (action instanceof OverlayAction)
        {
            task = new SimpleActionTask((OverlayAction) action, sender, eventType, bindingService, forGroup);
        }
        else
        {
            task = null;
        }

        // Group constructors skip a null child, so an unsupported action inside a group is logged
        // here and then dropped.
        if (task == null)
        {
            DpsLog.d(DpsLogCategory.OVERLAYS,
                    "Asked to create unsupported action %s",
                    action != null ? action.getClass().getName() : "null");
        }

        return task;
    }

    /**
     * Creates a Runnable to perform the given action.
     */
    public static Runnable createTaskForAction(final BaseOverlayAction action,
            final IOverlayView sender,
            final String overlayId,
            final OnEventOverlayBinding.Type eventType,
            final OverlayBindingActionService service)
    {
        // Always passes forGroup false, so a top-level simple action returns as soon as the
        // target's executeAction returns instead of waiting for done or cancel.
        return internalCreateTaskForAction(action, sender, overlayId, eventType, service, false);
    }

    /**
     * Runs every child concurrently on the background executor and waits for all of them before
     * starting the next loop pass.
     */
    public static class ParallelActionTask implements Runnable
    {

        @Inject
        BackgroundExecutor _backgroundExecutor;

        /**
         * Built once in the constructor and reused on every loop pass, so each pass runs the same
         * Runnable objects again.
         */
        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        private final OverlayActionGroup _group;

        ParallelActionTask(final OverlayActionGroup group, final IOverlayView sender, final String overlayId,
                final OnEventOverlayBinding.Type eventType,
                final OverlayBindingActionService bindingService)
        {
            // Injection runs first so _backgroundExecutor is set before run can use it.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;

            for (final BaseOverlayAction action : _group.actions)
            {
                final Runnable task = internalCreateTaskForAction(action, sender, overlayId, eventType, bindingService, true);
                if (task != null)
                {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run()
        {
            if (!_tasks.isEmpty())
            {
                try
                {
                    // Unlike a sleep, a loop count of 0 runs no pass at all; loopCount 2 runs two
                    // full passes, each joined before the next.
                    if (_group.loopCount >= 0)
                    {
                        for (int i = _group.loopCount; i > 0; --i)
                        {
                            runActions();
                        }
                    }
                    else
                    {
                        // When loop count is negative, repeat forever.
                        while (true)
                        {
                            runActions();
                        }
                    }
                }
                catch (CancellationException e)
                {
                }
            }
            // Logged on normal completion and after a caught cancellation alike, since the
            // CancellationException is swallowed above.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        private void runActions() throws CancellationException
        {
            // One latch count per child; each wrapper counts down in finally, so the latch still
            // reaches zero when a child throws any exception.
            final CountDownLatch finished = new CountDownLatch(_tasks.size());
            final AtomicBoolean canceled = new AtomicBoolean(false);
            for (final Runnable runnable : _tasks)
            {
                _backgroundExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            runnable.run();
                        }
                        catch (CancellationException e)
                        {
                            // A child's cancellation is only recorded here and does not stop its
                            // siblings; the pass reports it after all of them finish.
                            canceled.set(true);
                        }
                        finally
                        {
                            finished.countDown();
                        }
                    }
                });
            }
            try
            {
                // If the thread running this task is interrupted, for example by the scheduler
                // cancelling its future, the wait ends and becomes a CancellationException;
                // children already handed to the executor keep running.
                finished.await();
            }
            catch (InterruptedException e)
            {
                throw new CancellationException();
            }
            // Any cancelled child makes the whole pass throw, which ends run's loop, including the
            // endless loop for a negative count.
            if (canceled.get())
            {
                throw new CancellationException();
            }
        }
    }

    /**
     * Runs the children one after another on the calling thread. A CancellationException from any
     * child skips the remaining children and all later passes.
     */
    private static class SequenceActionTask implements Runnable
    {
        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        private final OverlayActionGroup _group;

        SequenceActionTask(final OverlayActionGroup group, final IOverlayView sender, final String overlayId,
                final OnEventOverlayBinding.Type eventType,
                final OverlayBindingActionService bindingService)
        {
            _group = group;

            for (final BaseOverlayAction action : _group.actions)
            {
                final Runnable task = internalCreateTaskForAction(action, sender, overlayId, eventType, bindingService, true);
                if (task != null)
                {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run()
        {
            if (!_tasks.isEmpty())
            {
                try
                {
                    // Same loop rule as the parallel task: 0 passes for loopCount 0, endless for a
                    // negative count until a child throws CancellationException.
                    if (_group.loopCount >= 0)
                    {
                        for (int i = _group.loopCount; i > 0; --i)
                        {
                            runActions();
                        }
                    }
                    else
                    {
                        // When loop count is negative, repeat forever.
                        // runActions will throw when this thread is canceled.
                        while (true)
                        {
                            runActions();
                        }
                    }
                }
                catch (CancellationException e)
                {
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException
        {
            for (final Runnable runnable : _tasks)
            {
                // Each child blocks until it finishes; a simple action child waits here for its
                // target to call done or cancel, because group children get a blocking delegate.
                runnable.run();
            }
        }
    }

    /**
     * Opens a link action's URI, either navigating inside the folio or handing it to the
     * navigation controller, with optional user confirmation for external links.
     */
    public static class OpenLinkActionTask implements Runnable
    {

        @Inject
        ThreadUtils _threadUtils;

        @Inject
        FileUtils _fileUtils;

        @Inject
        FolioViewModel _folioViewModel;

        @Inject
        ExternalIntentHandler _externalIntentHandler;

        @Inject
        NavigationController _navigationController;

        @Inject
        TrackerService _trackerService;


        OpenLinkActionTask(OpenLinkAction action, String overlayId)
        {
            // Injection must happen first because the scheme-less branch below reads
            // _folioViewModel and _fileUtils.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            // create the link category url correctly based on the roots sdcard path
            if (action.uri != null && action.uri.getScheme() == null)
            {
                final File root = _folioViewModel.getCurrentFolio().getRoot();
                final File htmlRoot = _fileUtils.appendPathToFile(root, "HTMLResources");

                _uri = Uri.parse(action.uri.getPath().replaceFirst("HTMLResources", "file://" + htmlRoot.getAbsolutePath()));
            }
            else
            {
                _uri = action.uri;
            }

            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;


            _overlayId = overlayId;
        }


        private final Uri _uri;

        private final String _overlayId;

        private final boolean _openInApp;

        private final boolean _requestConfirmation;



        @Override
        public void run()
        {
            // The work is posted to the UI thread because dialogs and navigation run there; run
            // returns right away, so a sequence moves to its next action without waiting for the
            // navigation or the dialog.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final String scheme = _uri.getScheme();
                    if (scheme == null)
                    {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                        return;
                    }

                    // handle navto scheme here
                    if (scheme.equalsIgnoreCase("navto"))
                    {
                        //TRACKING
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

                        // navto and goto URIs are handled by the navigation controller, and none
                        // of the HTTP tracking or confirmation below applies to them; the scheme
                        // is compared without regard to case.
                        _navigationController.handleNavToUri(_uri);
                        return;
                    }
                    else if (scheme.equalsIgnoreCase("goto"))
                    {
                        //TRACKING
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

                        _navigationController.handleGoToUri(_uri);
                        return;
                    }
                    else
                    {
                        //TRACKING
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        // HTTP links are also recorded as URL clicks, always with the
                        // in-device-browser destination, even when _openInApp is true.
                        if (UriUtils.isHttpUri(_uri))
                        {
                            _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
                        }

                        // Confirmation is asked only for links opened outside the app when the
                        // action requests it; Yes opens the URI, and No has a null listener, so it
                        // only closes the dialog. If there is no current activity, the link is not
                        // opened at all.
                        if (!_openInApp && _requestConfirmation)
                        {
                            final Activity activity = MainApplication.getCurrentActivity();
                            if (activity != null)
                            {
                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                alertDialogBuilder.setTitle(R.string.external_link_alert_title);
                                alertDialogBuilder.setMessage(R.string.external_link_alert_message);
                                alertDialogBuilder.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which)
                                    {
                                        openUri();
                                    }
                                });
                                alertDialogBuilder.setNegativeButton(R.string.alert_button_no, null);

                                final AlertDialog alert = alertDialogBuilder.create();
                                alert.show();
                            }
                            else
                            {
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        }
                        else
                        {
                            openUri();
                        }
                    }

                }
            });
        }

        private void openUri()
        {
            // The in-app flag is passed through so the navigation controller decides where the URI
            // opens.
            _navigationController.handleUri(_uri, _openInApp);
        }
	}

	/**
	 * Blocks the running thread for the total computed at creation; an interrupt becomes a
	 * CancellationException so the enclosing group or scheduler stops.
	 */
	private static class SleepActionTask implements Runnable
	{
		private int _timeInMs;

		SleepActionTask(int timeInMs)
		{
			_timeInMs = timeInMs;
		}

		@Override
		public void run()
		{
			try
			{
				Thread.sleep(_timeInMs);
			}
			catch (InterruptedException e)
			{
				throw new CancellationException();
			}
		}
	}

    /**
     * Adds await and isCanceled so SimpleActionTask can wait for the target's callback and then
     * learn how it ended.
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate
    {
        void await();

        boolean isCanceled();
    }

    /**
     * Runs one overlay action on a resolved target view, blocking until the target reports done or
     * cancel when it belongs to a group.
     */
    private static class SimpleActionTask implements Runnable
    {
        private final OverlayBindingActionService _bindingService;

        private final OverlayAction _action;

        private final IOverlayView _sender;

        private final boolean _forGroup;

        private final OnEventOverlayBinding.Type _event;

        SimpleActionTask(
                final OverlayAction action,
                final IOverlayView sender,
                final OnEventOverlayBinding.Type eventType,
                final OverlayBindingActionService bindingService,
                final boolean forGroup)
        {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = eventType;
        }

        @Override
        public void run()
        {
            final IOverlayActionTarget target = resolveTarget();

            if (target == null)
            {
                // With no target the action is skipped and counts as completed, so the enclosing
                // group continues.
                return;
            }

            invokeActionOnTarget(target);
        }

        private void invokeActionOnTarget(final IOverlayActionTarget target)
        {
            final ActionTaskDelegate executionDelegate;
            // Group children need the blocking delegate so that a sequence really waits for each
            // target; top-level actions use the non-blocking one and return at once.
            if (_forGroup)
            {
                executionDelegate = new BlockingDelegate();
            }
            else
            {
                executionDelegate = new NonBlockingDelegate();
            }
            target.executeAction(_action, executionDelegate, _event);

            // With the blocking delegate this waits until the target calls done or cancel; if the
            // target calls neither, the thread stays blocked until it is interrupted.
            executionDelegate.await();
            if (executionDelegate.isCanceled())
            {
                // A cancel from the target travels up as an exception, ending the enclosing
                // sequence or marking the parallel pass as cancelled.
                throw new CancellationException();
            }
        }

        /**
         * If the sender has an article and the action names a target, the target is looked up by
         * id, and a view that does not implement IOverlayActionTarget gives null without falling
         * back to the sender. When either of those is null, the sender itself is the target only
         * if it implements the interface.
         */
        private IOverlayActionTarget resolveTarget()
        {
            if (_sender.getArticle() != null && _action.target != null)
            {
                final View targetView = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (targetView instanceof IOverlayActionTarget)
                {
                    return (IOverlayActionTarget) targetView;
                }
            }
            else if (_sender instanceof IOverlayActionTarget)
            {
                return (IOverlayActionTarget) _sender;
            }
            return null;
        }
    }

    /**
     * Every callback is ignored and isCanceled always gives false, so a top-level action never
     * raises cancellation.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate
    {
        @Override
        public void done()
        {
        }

        @Override
        public void await()
        {
        }

        @Override
        public void cancel()
        {
        }

        @Override
        public boolean isCanceled()
        {
            return false;
        }
    }

    /**
     * A one-shot latch: the first done or cancel releases await, and later calls leave the latch
     * at zero.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate
    {
        private volatile boolean _canceled = false;

        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override
        public void done()
        {
            _flag.countDown();
        }

        @Override
        public void await()
        {
            try
            {
                _flag.await();
            }
            catch (InterruptedException e)
            {
                // An interrupt while waiting, such as a cancelled future, is reported as a
                // cancellation to the caller.
                throw new CancellationException();
            }
        }

        @Override
        public void cancel()
        {
            // The flag is set before the latch is released, so a waiter woken by cancel reads
            // isCanceled as true.
            synchronized (this)
            {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled()
        {
            return _canceled;
        }
    }
}
