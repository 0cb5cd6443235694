// Stand-in for ksoap2's HttpTransportSE: posts a SOAP 1.1 envelope with HttpURLConnection,
// written for this project; the real library is not served by any registry.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE
{
	private final String url;
	private String xmlVersionTag = "";

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	/** Written as is before the envelope, e.g. &lt;?xml version="1.0" encoding="UTF-8"?&gt;. */
	public void setXmlVersionTag(String tag)
	{
		xmlVersionTag = tag == null ? "" : tag;
	}

	/**
	 * Sends the envelope and reads the answer into it. Blocks until the server answers; an HTTP
	 * status other than 200 throws an IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(xmlVersionTag.getBytes(StandardCharsets.UTF_8));
		KXmlSerializer xw = new KXmlSerializer();
		xw.setOutput(buffer, "UTF-8");
		envelope.write(xw);
		byte[] request = buffer.toByteArray();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP request failed, HTTP status: " + code);

			InputStream in = connection.getInputStream();
			try
			{
				KXmlParser parser = new KXmlParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				envelope.parse(parser);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
