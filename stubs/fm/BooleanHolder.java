// Stand-in for the outside fm core library: a box for a boolean out or ref parameter.
package fm;

public class BooleanHolder
{
	private boolean _value;

	public BooleanHolder(boolean value)
	{
		_value = value;
	}

	public boolean getValue()
	{
		return _value;
	}

	public void setValue(boolean value)
	{
		_value = value;
	}
}
