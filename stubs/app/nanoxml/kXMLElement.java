// Stand-in for NanoXML's kXMLElement: a small element tree built on kxml2's pull parser,
// written for this project; the real library is not served by any registry.
package nanoxml;

import java.io.StringReader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class kXMLElement
{
	private String name;
	private String contents = "";
	private final Vector<kXMLElement> children = new Vector<kXMLElement>();

	public kXMLElement()
	{
	}

	/**
	 * Parses a whole document and fills this element with its root element. Names are kept as
	 * written (namespace processing is off). Malformed XML throws an IllegalArgumentException.
	 */
	public void parseString(String xml)
	{
		name = null;
		contents = "";
		children.clear();
		try
		{
			KXmlParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xml));
			int event;
			while ((event = parser.next()) != XmlPullParser.START_TAG)
			{
				if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("no root element");
			}
			read(parser);
			while (parser.next() != XmlPullParser.END_DOCUMENT)
			{
				// reading on to the end lets the parser reject trailing garbage
			}
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("malformed XML: " + ex.getMessage(), ex);
		}
	}

	/** Reads the element whose start tag the parser is on, up to and including its end tag. */
	private void read(XmlPullParser parser) throws Exception
	{
		name = parser.getName();
		StringBuilder text = new StringBuilder();
		while (true)
		{
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
			{
				kXMLElement child = new kXMLElement();
				child.read(parser);
				children.add(child);
			}
			else if (event == XmlPullParser.TEXT)
			{
				text.append(parser.getText());
			}
			else if (event == XmlPullParser.END_TAG)
			{
				break;
			}
		}
		contents = text.toString();
	}

	/** The first direct child element with this (qualified) name, or null. */
	public kXMLElement getChild(String name)
	{
		for (kXMLElement child : children)
		{
			if (child.name.equals(name)) return child;
		}
		return null;
	}

	/** The direct child elements in document order; empty when there are none. */
	public Vector<kXMLElement> getChildren()
	{
		return children;
	}

	/** The element's own text, untrimmed; "" when it has none. */
	public String getContents()
	{
		return contents;
	}
}
