// Stand-in for ksoap2's SoapSerializationEnvelope: writes a SoapObject as the Body and reads a
// string answer, written for this project; the real library is not served by any registry.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	private Object bodyOut;
	private Object response;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	public void setOutputSoapObject(Object soapObject)
	{
		bodyOut = soapObject;
	}

	/**
	 * The text of the first child element of the first element in the answer's Body (e.g. the
	 * &lt;return&gt; of a METHODResponse), or null when there is none.
	 */
	public Object getResponse()
	{
		return response;
	}

	@Override
	protected void writeBody(XmlSerializer xw) throws IOException
	{
		if (!(bodyOut instanceof SoapObject)) return;
		SoapObject request = (SoapObject) bodyOut;
		xw.setPrefix("n0", request.namespace);
		xw.startTag(request.namespace, request.name);
		for (int i = 0; i < request.propertyNames.size(); i++)
		{
			Object value = request.propertyValues.get(i);
			xw.startTag("", request.propertyNames.get(i));
			if (value != null) xw.text(value.toString());
			xw.endTag("", request.propertyNames.get(i));
		}
		xw.endTag(request.namespace, request.name);
	}

	@Override
	protected void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException
	{
		response = null;
		if (!nextChild(xp)) return;
		if ("Fault".equals(localName(xp.getName())))
		{
			throw new IOException("SOAP fault: " + faultString(xp));
		}
		if (!nextChild(xp)) return;
		response = readText(xp);
	}

	/** Moves to the next child start tag (true) or to the end tag of the current element (false). */
	private static boolean nextChild(XmlPullParser xp) throws IOException, XmlPullParserException
	{
		while (true)
		{
			int event = xp.next();
			if (event == XmlPullParser.START_TAG) return true;
			if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) return false;
		}
	}

	/** The direct text of the element whose start tag the parser is on; ends on its end tag. */
	private static String readText(XmlPullParser xp) throws IOException, XmlPullParserException
	{
		int depth = xp.getDepth();
		StringBuilder text = new StringBuilder();
		while (true)
		{
			int event = xp.next();
			if (event == XmlPullParser.TEXT && xp.getDepth() == depth) text.append(xp.getText());
			else if (event == XmlPullParser.END_TAG && xp.getDepth() == depth) break;
			else if (event == XmlPullParser.END_DOCUMENT) break;
		}
		return text.toString();
	}

	/** The faultstring of the Fault whose start tag the parser is on. */
	private static String faultString(XmlPullParser xp) throws IOException, XmlPullParserException
	{
		while (nextChild(xp))
		{
			if ("faultstring".equals(localName(xp.getName()))) return readText(xp);
			readText(xp);
		}
		return "(no faultstring)";
	}
}
