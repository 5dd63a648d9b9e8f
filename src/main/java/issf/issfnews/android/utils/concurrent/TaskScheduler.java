package issf.issfnews.android.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * A class that runs a list of Runnables in the order given by its queue, with
 * at most a fixed number of them running at the same time.
 * 
 */
public class TaskScheduler
{
	private final Executor _executor;
	private final BlockingQueue<Runnable> _queue;
	private final int _maxSimultaneousTasks;
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	private boolean _isPaused = false;
	private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

	TaskScheduler(Executor executor,
		BlockingQueue<Runnable> queue,
		int maxSimultaneousTasks)
	{
		// With zero slots nothing would ever start, and every runnable would sit in the queue.
		if (maxSimultaneousTasks < 1)
		{
			throw new IllegalArgumentException(
				"Must be able to run at least 1 task!");
		}
		_executor = executor;
		_queue = queue;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * Schedules to execute a Runnable. If we have enough resources to run it, it
	 * is executed immediately in the executor that this class was created with.
	 * Otherwise, it is added to the back of the queue (or, possibly, in some
	 * place depending on the strategy that the associated BlockingQueue
	 * implements).
	 */
	public synchronized void schedule(Runnable runnable)
	{
		if (hasCapacityToRun() && !_isPaused)
		{
			// Bookkeeping precedes execute. With a same-thread executor, onTaskComplete runs
			// inside execute and must find these entries to remove them.
			ListenableFutureTask<Void> wrapper = wrap(runnable);
			_taskToWrapper.put(runnable, wrapper);
			_runningTasks.add(runnable);
			_executor.execute(wrapper);
		}
		else
		{
			// Also reached while paused, even with free slots. A bounded queue that is full makes
			// add throw IllegalStateException.
			_queue.add(runnable);
		}
	}

	/**
	 * Resume scheduling tasks if it was paused. Has no effect if it wasn't
	 * paused.
	 */
	public synchronized void resume()
	{
		if (_isPaused)
		{
			_isPaused = false;
			while (!_isPaused && hasCapacityToRun() && !_queue.isEmpty())
			{
				runNextTask();
			}
		}
	}

	/**
	 * Pause scheduling tasks. Has no effect if it was already paused. Warning:
	 * once paused, scheduled tasks will not run until the class is resumed using
	 * resume();
	 */
	public synchronized void pause()
	{
		// Tasks already running keep going; only the starting of new ones stops.
		_isPaused = true;
	}

	/**
	 * Return whether we are paused or not.
	 */
	public synchronized boolean isPaused()
	{
		return _isPaused;
	}

	/**
	 * If the task has been handed to the executor, cancel it.
	 */
	public synchronized void cancel(Runnable runnable)
	{
		ListenableFuture<Void> wrapper = _taskToWrapper.get(runnable);
		if (wrapper != null)
		{
			// The true flag interrupts the worker if the task is running. The completion listener
			// then frees its slot.
			wrapper.cancel(true);
		}
	}

	/**
	 * Reset the scheduler by cancelling all tasks that are either pending or
	 * running.
	 */
	public synchronized void cancelAll()
	{
		// Clear first, so completion listeners fired by the cancels below find nothing to start.
		_queue.clear();

		for (Iterator<Runnable> iterator = _runningTasks.iterator(); iterator.hasNext();)
		{
			Runnable runnable = iterator.next();
			ListenableFuture<Void> wrapper = _taskToWrapper.get(runnable);
			// Remove via the iterator before cancelling. The listener's own remove then finds
			// nothing, so this iteration is not disturbed.
			iterator.remove();
			wrapper.cancel(true);
		}
	}

	/**
	 * A way for a test to verify that a given task is running somewhere inside
	 * the scheduler.
	 */
	synchronized Set<Runnable> getRunningTasks()
	{
		return new LinkedHashSet<Runnable>(_runningTasks);
	}

	/**
	 * Returns whether or not we have enough capacity left to run another task.
	 */
	synchronized boolean hasCapacityToRun()
	{
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	private synchronized void onTaskComplete(Runnable runnable)
	{
		_taskToWrapper.remove(runnable);
		_runningTasks.remove(runnable);

		runNextTask();
	}

	/**
	 * Returns a new task which wraps the given runnable. When this task
	 * finishes, whether normally, with an error or by being cancelled, the next
	 * runnable from the queue is scheduled.
	 */
	private synchronized ListenableFutureTask<Void> wrap(final Runnable runnable)
	{
		ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(runnable,
			null);

		// With directExecutor the listener runs right on the completing or cancelling thread,
		// so the slot is released without another executor.
		wrapper.addListener(new Runnable()
		{
			@Override
			public void run()
			{
				onTaskComplete(runnable);
			}
		}, MoreExecutors.directExecutor());

		return wrapper;
	}

	private synchronized void runNextTask()
	{
		if (!_isPaused)
		{
			Runnable queuedRunnable = _queue.poll();
			if (queuedRunnable != null)
			{
				schedule(queuedRunnable);
			}
		}
	}
}
