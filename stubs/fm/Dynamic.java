// Stand-in for the outside fm core library: a base class holding named values set at run time.
package fm;

import java.util.HashMap;

public class Dynamic
{
	private HashMap<String, Object> _dynamicProperties = new HashMap<String, Object>();

	public HashMap<String, Object> getDynamicProperties()
	{
		synchronized (this)
		{
			return _dynamicProperties;
		}
	}

	public void setDynamicProperties(HashMap<String, Object> value)
	{
		synchronized (this)
		{
			_dynamicProperties = (value == null) ? new HashMap<String, Object>() : value;
		}
	}

	public Object getDynamicValue(String key)
	{
		synchronized (this)
		{
			return _dynamicProperties.get(key);
		}
	}

	public void setDynamicValue(String key, Object value)
	{
		synchronized (this)
		{
			_dynamicProperties.put(key, value);
		}
	}

	public boolean unsetDynamicValue(String key)
	{
		synchronized (this)
		{
			boolean found = _dynamicProperties.containsKey(key);
			_dynamicProperties.remove(key);
			return found;
		}
	}
}
