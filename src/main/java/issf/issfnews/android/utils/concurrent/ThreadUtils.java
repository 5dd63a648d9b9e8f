package issf.issfnews.android.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Contains useful utility functions that relate to threading and the UI thread.
 * 
 */
@Singleton
public class ThreadUtils
{
	// Our UI thread handler
	private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Creates a named thread factory for the purposes of creating executors.
	 */
	public static ThreadFactory getNamedThreadFactory(final String name)
	{
		// Each factory numbers its own threads, giving Name-Thread-0, Name-Thread-1 and so on.
		// Other settings come from the default factory.
		return new ThreadFactory()
		{
			private int count = 0;

			@Override
			public synchronized Thread newThread(Runnable r)
			{
				Thread thread = Executors.defaultThreadFactory().newThread(r);
				thread.setName(name + "-Thread-" + count++);
				return thread;
			}
		};
	}

	@Inject
	public ThreadUtils()
	{

	}

	/**
	 * Returns true if this code is being run on the UI thread. Returns false if
	 * not.
	 */
	public boolean isMainThread()
	{
		return (Looper.myLooper() == Looper.getMainLooper());
	}

	/**
	 * Runs the passed runnable on the UI thread. If this method is already
	 * running on the UI thread, the passed runnable will execute immediately
	 * rather than get posted onto the message queue. Otherwise, the runnable is
	 * posted on the message queue and will be executed in the future.
	 */
	public void runOnUiThread(Runnable runnable)
	{
		if (Looper.getMainLooper() == Looper.myLooper())
		{
			// This runs synchronously, so it can run ahead of runnables already posted to the main
			// queue.
			runnable.run();
		}
		else
		{
			_uiHandler.post(runnable);
		}
	}

	/**
	 * Posts a runnable onto the message queue of the UI thread. This will cause
	 * it to run in the future in the UI thread. A delay, in milliseconds, can be
	 * specified, and pending posts of the same runnable can be removed first.
	 */
	public void postOnUiThread(Runnable runnable,
		long delayInMs,
		boolean removePendingRunnable)
	{
		if (removePendingRunnable)
		{
			// Drops every pending post of this same instance made through this class's handler,
			// but not ones made with View.post.
			_uiHandler.removeCallbacks(runnable);
		}
		// A zero or negative delay posts without delay.
		if (delayInMs > 0)
		{
			_uiHandler.postDelayed(runnable, delayInMs);
		}
		else
		{
			_uiHandler.post(runnable);
		}
	}

	/**
	 * Posts a runnable onto the message queue of the UI thread by passing it
	 * through to View.post.
	 */
	public void post(View view, Runnable runnable)
	{
		// If the view is not yet attached, the runnable waits until it is.
		view.post(runnable);
	}

	/**
	 * Removes a given runnable from the UI thread's message queue. More
	 * specifically, any time that this runnable may have been queued on the UI
	 * thread handler, it is dequeued.
	 */
	public void removeUiThreadRunnable(Runnable runnable)
	{
		_uiHandler.removeCallbacks(runnable);
	}
}
