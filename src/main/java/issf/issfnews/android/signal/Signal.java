/*
 * Registration side of a signal; handlers subscribe permanently or for a single dispatch.
 */
package issf.issfnews.android.signal;

public interface Signal<T>
{
	public void add(Handler<T> handler);
	public void addOnce(Handler<T> handler);
	public void remove(Handler<T> handler);
	public void removeAll();

	public interface Handler<T>
	{
		public void onDispatch(T data);
	}
}
