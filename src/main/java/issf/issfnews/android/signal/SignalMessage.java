/*
 * Immutable pair of a signal's payload and the object that sent it.
 */
package issf.issfnews.android.signal;

public class SignalMessage<T>
{
	private T _data;
	private Object _sender;

	public SignalMessage(T data, Object sender)
	{
		_data = data;
		_sender = sender;
	}

	public T getData()
	{
		return _data;
	}

	public Object getSender()
	{
		return _sender;
	}
}
