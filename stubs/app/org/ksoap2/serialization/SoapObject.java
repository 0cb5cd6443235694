// Stand-in for ksoap2's SoapObject: the request element and its properties,
// written for this project; the real library is not served by any registry.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject
{
	final String namespace;
	final String name;
	final List<String> propertyNames = new ArrayList<String>();
	final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	/** Adds one child element, written as the value's text (empty when null). */
	public void addProperty(String name, Object value)
	{
		propertyNames.add(name);
		propertyValues.add(value);
	}
}
