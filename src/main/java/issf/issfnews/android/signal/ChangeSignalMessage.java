/*
 * Signal payload carrying the previous value, with the new value kept as the base message's data.
 */
package issf.issfnews.android.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T>
{
	private T _oldValue;

	public ChangeSignalMessage(T oldValue, T newValue, Object sender)
	{
		super(newValue, sender);
		_oldValue = oldValue;
	}

	public T getNewValue()
	{
		return this.getData();
	}

	public T getOldValue()
	{
		return _oldValue;
	}
}
