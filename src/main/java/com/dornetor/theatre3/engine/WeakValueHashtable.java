/*
 * A Hashtable whose put wraps each value in a WeakReference and whose get unwraps it. A lookup can
 * therefore return null once the value has been garbage collected, and put returns the unwrapped
 * previous value.
 */
package com.dornetor.theatre3.engine;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class WeakValueHashtable extends Hashtable
{
	@Override
	public Object put(Object key, Object value) 
	{
		Object ret = super.put(key, new WeakReference(value));
		if(ret != null)
		{
			return ((WeakReference)ret).get();
		}
		else
			return null;
	}

	@Override
	public Object get(Object key) 
	{
		Object o = super.get(key);
		if(o != null)
			return ((WeakReference)o).get();
		else
			return null;
	}
}
