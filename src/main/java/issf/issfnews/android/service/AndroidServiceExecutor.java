package issf.issfnews.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Implementation of a background Service Executor.
 */
public final class AndroidServiceExecutor implements Executor
{
	private AndroidService _service;
	private Context _context;
	private BlockingQueue<Runnable> _queue;
	private Set<Runnable> _runningTasks;
	private ServiceConnection _serviceConnection;
	private boolean _connecting;

	@Override
	public synchronized void execute(Runnable task)
	{
		// Once bound, tasks go straight to the service and are tracked as running. Until then they
		// wait in the queue.
		if (_service != null)
		{
			_runningTasks.add(task);
			_service.execute(task);
		}
		else
		{
			_queue.add(task);

			// Stops repeated calls from binding again while a bind is already pending.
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

			// False means no connection will follow, so queued tasks could never start. Failing
			// here makes that visible.
			if (!_context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE))
			{
				throw new IllegalStateException("Unable to bind to background service!");
			}

			_connecting = true;
		}
	}

	public static final class AndroidService extends Service
	{
		private Binder _binder = new Binder();
		private Executor _executor = Executors.newCachedThreadPool();

		public class Binder extends android.os.Binder
		{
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
