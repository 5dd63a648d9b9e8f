/*
 * Creates signals whose handlers are held weakly and flagged as permanent or once. dispatch
 * snapshots the handlers under the lock and drops the once-handlers, then calls each snapshot
 * entry outside the lock.
 */
package issf.issfnews.android.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory
{
	@Inject public SignalFactory()
	{
	}

	public <T> SignalImpl<T> createSignal()
	{
		return new SignalImpl<T>();
	}

	public static class SignalImpl<T> implements Signal<T>
	{
		/**
		 * Weak keys mean a handler referenced only here can be collected and silently stop
		 * receiving. The value is true for once-handlers, and registering a handler again
		 * overwrites its flag.
		 */
		private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();

		private SignalImpl()
		{
		}

		@Override
		public void add(Handler<T> handler)
		{
			synchronized (this)
			{
				_listeners.put(handler, false);
			}
		}

		@Override
		public void addOnce(Handler<T> handler)
		{
			synchronized (this)
			{
				_listeners.put(handler, true);
			}
		}

		@Override
		public void remove(Handler<T> handler)
		{
			synchronized (this)
			{
				_listeners.remove(handler);
			}
		}

		@Override
		public void removeAll()
		{
			synchronized (this)
			{
				_listeners.clear();
			}
		}

		public void dispatch(T data)
		{
			List<Handler<T>> listeners = new ArrayList<Handler<T>>();

			synchronized (this)
			{
				// Clone the list of listeners and remove 'once' listeners.

				for (Iterator<Map.Entry<Handler<T>, Boolean>> i = _listeners.entrySet().iterator(); i.hasNext(); )
				{
					Map.Entry<Handler<T>, Boolean> item = i.next();

					listeners.add(item.getKey());

					if (item.getValue())
					{
						// Removed before any handler runs, so a once-handler that re-adds itself
						// during onDispatch stays registered.
						i.remove();
					}
				}
			}

			// Call the listener handler methods outside of the synchronized block.

			for (Handler<T> listener : listeners)
			{
				listener.onDispatch(data);
			}
		}
	}
}
