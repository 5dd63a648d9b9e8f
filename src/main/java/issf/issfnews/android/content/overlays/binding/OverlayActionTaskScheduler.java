package issf.issfnews.android.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.OnEventOverlayBinding;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A simple scheduler that queues up tasks and runs N of them concurrently. This
 * also schedules actions by an ID tag associated with the task. This can be
 * used to cancel scheduled tasks.
 * 
 */
class OverlayActionTaskScheduler
{
	/**
	 * A task waiting for a free slot. It keeps the id and event type so it can be cancelled before
	 * it starts.
	 */
	private static final class QueuedRunnable
	{
		final Runnable runnable;

		final String id;

		final OnEventOverlayBinding.Type event;

		QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event)
		{
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	}

	/**
	 * A started task: the future that runs on the executor, plus the id and event type used to
	 * match cancellations.
	 */
	private static final class Wrapper
	{
		final ListenableFutureTask<Void> task;

		final String id;

		final OnEventOverlayBinding.Type event;

		Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event)
		{
			this.task = task;
			this.id = id;
			this.event = event;
		}

		void cancel()
		{
			// Passing true interrupts the running thread; sleeps and blocking waits in the tasks
			// turn that into a CancellationException.
			task.cancel(true);
		}
	}

	/**
	 * Unbounded (capacity Integer.MAX_VALUE), so offer() in schedule fails only at that size.
	 */
	private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<OverlayActionTaskScheduler.QueuedRunnable>();

	/**
	 * Tasks counted against the limit, keyed by the caller's Runnable instance; _runnableToWrapper
	 * holds the same keys.
	 */
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();

	private final int _maxSimultaneousTasks;

	private final Executor _executor;

	private boolean _isPaused = false;

	private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

	public OverlayActionTaskScheduler(final Executor executor, int maxSimultaneousTasks)
	{
		// A limit below one could never start anything, so every task would sit in the queue
		// forever.
		if (maxSimultaneousTasks < 1)
		{
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * Schedules a task to be executed. This will be executed immediately if
	 * there is capacity to execute it. If not, it will be queued up.
	 * 
	 * @param runnable
	 *            the task to execute.
     *
	 * @param id
	 *            the ID of the task. This is used to cancel execution of queued
	 *            or running tasks.
     *
     * @param  eventType
     *            the Event Type of the task. This is used to cancel execution of queued
     *            or running tasks.
	 */
	public synchronized void schedule(final Runnable runnable, final String id, final OnEventOverlayBinding.Type eventType)
	{
		// Starts at once only while under the limit; otherwise the task waits in FIFO order. E.g.
		// with a limit of 2 and two tasks running, a third call is queued until one finishes.
		if (hasCapacityToRun() && !_isPaused)
		{
			final Wrapper wrapper = wrap(runnable, id, eventType);
			// Both collections are filled before execute(), so that a task completing on this same
			// thread finds its entries for onTaskComplete to remove.
			_runnableToWrapper.put(runnable, wrapper);
			_runningTasks.add(runnable);
			_executor.execute(wrapper.task);
		}
		else
		{
			if (!_queue.offer(new QueuedRunnable(runnable, id, eventType)))
			{
				// The task is dropped here and never run.
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
			}
		}
	}

	/**
	 * Cancels any running or scheduled tasks by the given ID. This will
	 * interrupt any running tasks.
     *
	 * @param id
	 *            the ID of the task, previously specified in schedule()
	 */
	public synchronized void cancelTasksById(String id)
	{
		// Queued matches go first, because cancelling a running task frees a slot and would
		// otherwise start a queued task with the same id.
		Iterator<QueuedRunnable> it = _queue.iterator();
		while (it.hasNext())
		{
			if (it.next().id.equals(id))
			{
				it.remove();
			}
		}

		Iterator<Runnable> runningIt = new LinkedHashSet<Runnable>(_runningTasks).iterator();
		while (runningIt.hasNext())
		{
			final Runnable runningRunnable = runningIt.next();
			final Wrapper wrapper = _runnableToWrapper.get(runningRunnable);
			if (wrapper != null && wrapper.id.equals(id))
			{
				// Entries are removed before cancel(), since cancelling fires the completion
				// listener on this thread and it touches the same collections.
				_runnableToWrapper.remove(runningRunnable);
				_runningTasks.remove(runningRunnable);
				wrapper.cancel();
			}
		}
	}


    /**
     * Cancels any running or scheduled tasks by the given overlay ID AND Event Type. This will
     * interrupt any running tasks.
     *
     * @param id
     *            the ID of the task, previously specified in schedule()
     */
    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type eventType)
    {
        Iterator<QueuedRunnable> it = _queue.iterator();
        while (it.hasNext())
        {
            QueuedRunnable queuedRunnable = it.next();
            if (queuedRunnable.id.equals(id) && queuedRunnable.event == eventType)
            {
                it.remove();
            }
        }

        Iterator<Runnable> runningIt = new LinkedHashSet<Runnable>(_runningTasks).iterator();
        while (runningIt.hasNext())
        {
            final Runnable runningRunnable = runningIt.next();
            final Wrapper wrapper = _runnableToWrapper.get(runningRunnable);
            if (wrapper != null && wrapper.id.equals(id) && wrapper.event == eventType)
            {
                _runnableToWrapper.remove(runningRunnable);
                _runningTasks.remove(runningRunnable);
                wrapper.cancel();
            }
        }
    }

	/**
	 * The queue is cleared before cancelling, so the completion listeners fired by the cancels
	 * find nothing to promote.
	 */
	public synchronized void cancelAll()
	{
		// Clear all the scheduled tasks.
		_queue.clear();

		// Cancel all the running tasks.
		Iterator<Runnable> runningIt = _runningTasks.iterator();
		while (runningIt.hasNext())
		{
			final Runnable runningRunnable = runningIt.next();
			final Wrapper wrapper = _runnableToWrapper.get(runningRunnable);
			runningIt.remove();
			if (wrapper != null)
			{
				wrapper.cancel();
			}
		}
		_runnableToWrapper.clear();
	}

	private synchronized boolean hasCapacityToRun()
	{
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * Runs from the future's listener on the thread that finished or cancelled the task. It frees
	 * the slot and promotes the oldest queued task.
	 */
	private synchronized void onTaskComplete(Runnable runnable, String id)
	{
		_runnableToWrapper.remove(runnable);
		_runningTasks.remove(runnable);
		runNextTask();
	}

	private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type type)
	{
		// The null result value is never read; the future is used only to signal completion and to
		// cancel.
		final ListenableFutureTask<Void> futureTask = ListenableFutureTask.<Void> create(task, null);
		// Guava fires this on normal completion, exception and cancellation alike, so a slot is
		// always released.
		futureTask.addListener(new Runnable()
		{
			@Override
			public void run()
			{
				onTaskComplete(task, id);
			}
		}, MoreExecutors.directExecutor());
		return new Wrapper(futureTask, id, type);
	}

	private synchronized void runNextTask()
	{
		if (!_isPaused)
		{
			QueuedRunnable next = _queue.poll();
			if (next != null)
			{
				// Goes back through schedule() so that the capacity check applies again.
				schedule(next.runnable, next.id, next.event);
			}
		}
	}
}
