/*
 * Runs tasks on a thread pool inside a bound Android service. Until the service is bound, execute
 * queues each task and starts a single bind. The connection callback then stores the service and
 * replays the queue through execute, which now hands each task straight to the pool. Every state
 * change happens under this executor's lock.
 */
package issf.issfnews.android.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implementation of a background Service Executor.
 */
public final class AndroidServiceExecutor implements Executor
{
	private AndroidService _service;
	private Context _context;
	private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
	// Weak, so a task is dropped from the set once it has run and nothing else holds it.
	private Set<Runnable> _runningTasks = Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>());
	private ServiceConnection _serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			synchronized (AndroidServiceExecutor.this)
			{
				_service = ((AndroidService.Binder) binder).getService();
				_connecting = false;

				// The tasks that came while binding go to the service now, in the order they came.
				for (Runnable task = _queue.poll(); task != null; task = _queue.poll())
				{
					// Reentrant on this lock; with _service now set, each task goes straight to
					// the service instead of back onto the queue.
					execute(task);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			synchronized (AndroidServiceExecutor.this)
			{
				// Leaves _connecting false, so the next execute call queues its task and binds
				// again.
				_service = null;
			}
		}
	};
	private boolean _connecting;

	public AndroidServiceExecutor(Context context)
	{
		_context = context;
	}

	@Override
	public synchronized void execute(Runnable task)
	{
		if (_service != null)
		{
			_runningTasks.add(task);
			_service.execute(task);
		}
		else
		{
			_queue.add(task);

			// Prevents a second bind while one is pending; tasks arriving in the meantime just
			// wait on the queue.
			if (!_connecting)
			{
				connectToAndroidService();
			}
		}
	}

	private synchronized void connectToAndroidService()
	{
		if (_service == null)
		{
			Intent intent = new Intent(_context, AndroidService.class);

			if (!_context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE))
			{
				// The task just queued stays in the queue and runs only if a later bind succeeds.
				throw new IllegalStateException("Unable to bind to background service!");
			}

			_connecting = true;
		}
	}

	public static final class AndroidService extends Service
	{
		private Binder _binder = new Binder();
		/**
		 * A cached pool starts a new thread whenever none is idle, so tasks run concurrently and
		 * in no fixed order.
		 */
		private Executor _executor = Executors.newCachedThreadPool();

		public class Binder extends android.os.Binder
		{
			public AndroidService getService()
			{
				return AndroidService.this;
			}
		}

		@Override
		public IBinder onBind(Intent intent)
		{
			return _binder;
		}

		public void execute(Runnable task)
		{
			_executor.execute(task);
		}
	}
}
