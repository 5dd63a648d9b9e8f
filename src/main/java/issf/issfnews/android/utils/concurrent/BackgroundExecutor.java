/*
 * Runs submitted work on a cached thread pool whose threads get names built from the
 * BackgroundExecutor prefix.
 */
package issf.issfnews.android.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor
{

	private Executor _instance;

	@Inject
	public BackgroundExecutor()
	{
		// A cached pool reuses idle threads and starts a new one whenever all are busy.
		_instance = Executors.newCachedThreadPool(
				ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
	}

	@Override
	public void execute(Runnable command)
	{
		_instance.execute(command);
	}

}
