// Stand-in for ksoap2's SoapEnvelope: writes and reads a SOAP 1.1 envelope with kxml2,
// written for this project; the real library is not served by any registry.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope
{
	public static final int VER11 = 110;

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Elements written into the SOAP Header; no Header is written when null. */
	public Element[] headerOut;
	/** Written as v:encodingStyle on the Envelope when not null. */
	public String encodingStyle;

	public SoapEnvelope(int version)
	{
		if (version != VER11) throw new IllegalArgumentException("only SOAP 1.1 is supported: " + version);
	}

	/** Writes the whole envelope (not the XML declaration) to the serializer. */
	public void write(XmlSerializer xw) throws IOException
	{
		xw.setPrefix("v", ENV);
		xw.startTag(ENV, "Envelope");
		if (encodingStyle != null) xw.attribute(ENV, "encodingStyle", encodingStyle);
		if (headerOut != null)
		{
			xw.startTag(ENV, "Header");
			for (Element element : headerOut)
			{
				if (element != null) element.write(xw);
			}
			xw.endTag(ENV, "Header");
		}
		xw.startTag(ENV, "Body");
		writeBody(xw);
		xw.endTag(ENV, "Body");
		xw.endTag(ENV, "Envelope");
		xw.flush();
	}

	/**
	 * Reads an answer up to its Body and hands the Body to parseBody. The parser must have
	 * namespace processing off; elements are matched by their local name.
	 */
	public void parse(XmlPullParser xp) throws IOException, XmlPullParserException
	{
		int event;
		while ((event = xp.next()) != XmlPullParser.END_DOCUMENT)
		{
			if (event == XmlPullParser.START_TAG && "Body".equals(localName(xp.getName())))
			{
				parseBody(xp);
				return;
			}
		}
		throw new IOException("no SOAP Body in the answer");
	}

	/** Writes the contents of the Body. */
	protected void writeBody(XmlSerializer xw) throws IOException
	{
	}

	/** Reads the contents of the Body; the parser is on the Body start tag. */
	protected void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException
	{
	}

	/** "SOAP-ENV:Body" gives "Body". */
	protected static String localName(String qualifiedName)
	{
		return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
	}
}
