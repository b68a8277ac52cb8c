/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.request.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.request.IRequestResponseFields;

/** Ordered fields; put replaces the value of a key that is already there. */
public class RequestResponseFieldsImpl implements IRequestResponseFields
{
	private final List<String> mKeys = new ArrayList<String>();
	private final List<Object> mValues = new ArrayList<Object>();

	public RequestResponseFieldsImpl()
	{
	}

	public RequestResponseFieldsImpl(IRequestResponseFields aFields)
	{
		for (int i = 0; aFields != null && i < aFields.size(); i++)
		{
			put(aFields.getKey(i), aFields.getValue(i));
		}
	}

	public void put(String aKey, Object aValue)
	{
		int i = mKeys.indexOf(aKey);
		if (i >= 0)
		{
			mValues.set(i, aValue);
		}
		else
		{
			mKeys.add(aKey);
			mValues.add(aValue);
		}
	}

	public int size() { return mKeys.size(); }
	public String getKey(int aIndex) { return mKeys.get(aIndex); }
	public Object getValue(int aIndex) { return mValues.get(aIndex); }

	public Object getValue(String aKey)
	{
		int i = mKeys.indexOf(aKey);
		return i < 0 ? null : mValues.get(i);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size(); i++)
		{
			sb.append(mKeys.get(i)).append('=').append(mValues.get(i)).append('\n');
		}
		return sb.toString();
	}
}
