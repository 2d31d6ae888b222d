// Stand-in for the outside fm core library: a callback paired with the state it is called with.
package fm;

public class CallbackState
{
	private SingleAction<Object> _callback;
	private Object _state;

	public CallbackState(SingleAction<Object> callback, Object state)
	{
		_callback = callback;
		_state = state;
	}

	public void execute()
	{
		if (_callback != null)
		{
			_callback.invoke(_state);
		}
	}
}
