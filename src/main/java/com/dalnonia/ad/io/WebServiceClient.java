/*
 * Wraps a named method call with string parameters in a SOAP envelope, posts it as text/xml
 * through a SingleConnection, and passes on the text inside the reply's return element. The client
 * is that connection's listener, so replies arrive through its onReceive and onError, which unwrap
 * the reply or forward the error to the WebServiceClientListener. methodName is also sent as the
 * session id, so it is what the listener gets back.
 */
package com.dalnonia.ad.io;

import java.util.Vector;

/**
 * <PRE>
 * WebServiceClient client = new WebServiceClient(URL, this);
 * client.request(WEB_SERVICE_FUNCTION_NAME, VALUE, param);
 * </PRE>

 *
 */
public class WebServiceClient implements SingleConnectionListener
{
	private WebServiceClientListener listener = null;
	private SingleConnection conn = null;
	private String URL = null;

	public WebServiceClient(String url, WebServiceClientListener listener)
	{
		this.URL = url;
		this.listener = listener;
		this.conn = new SingleConnection(this);
	}
	public WebServiceClient(String url)
	{
		this(url, null);
	}
	public void setWebServiceClientListener(WebServiceClientListener listener)
	{
		this.listener = listener;
	}
	/**
	 * The envelope is built on the caller's thread, so a failure there, such as null properties or
	 * an entry with fewer than two elements, is reported at once with a null refValue. The send
	 * itself runs later on a worker thread.
	 */
	public void request(String methodName, String[] refValue, Vector<String[]> properties)
	{
		try
		{
			conn.post(methodName, refValue, URL, createSoap(methodName, properties).getBytes("UTF-8"), "text/xml");
		}
		catch (Exception ex)
		{
			if (listener != null) listener.onError(methodName, null, ex.toString());
		}
	}
	/**
	 * Only values are escaped; methodName and prop[0] go in raw. For example, "GetX" with
	 * {"id","a&b"} gives <GetX><id>a&amp;b</id></GetX>.
	 */
	private String createSoap(String methodName, Vector<String[]> properties)
	{
		String xmlMethod = "<" + methodName + ">";
		for (String[] prop : properties)
		{
			xmlMethod += ("<" + prop[0] + ">" + escapeXml(prop[1]) + "</" + prop[0] + ">");
		}
		xmlMethod += ("</" + methodName + ">");
		String soap = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\" soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\"><soap:Body xmlns:m=\"http://www.example.org/stock\">" +
				xmlMethod +
				"</soap:Body></soap:Envelope>";
		return soap;
	}
	private static String escapeXml(String value)
	{
		// Returns null for a null value, and string concatenation in createSoap then writes the
		// text "null".
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	private String getSoapXml(String xml)
	{
		// 30 is the length of the opening tag <return xsi:type="xsd:string">, so the two must
		// change together. &lt;, &gt; and &quot; are unescaped, then &amp;.
		String result = xml.substring(xml.indexOf("<return xsi:type=\"xsd:string\">") + 30);
		// Also removes each newline-then-carriage-return pair and every tab. If "</return>" is
		// absent, indexOf gives -1 and substring throws; SingleConnection catches that and reports
		// ERROR_HTTP_CONNECTION_FAIL.
		return result.substring(0, result.indexOf("</return>")).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").replace("\n\r", "").replace("\t", "");
	}
	@Override
	public void onReceive(String sessionId, String[] refValue, byte[] data)
    {
		String xmlstr = null;
		try
		{
			xmlstr = new String(data, "UTF-8");
        }
        catch (Exception ex)
        {
            xmlstr = new String(data);
        }
        xmlstr = getSoapXml(xmlstr);
		if (listener != null) listener.onReceived(sessionId, refValue, xmlstr);
    }
	/**
	 * errCode is dropped; only the description reaches the WebServiceClientListener.
	 */
	@Override
	public void onError(String sessionId, String[] refValue, int errCode, String description)
	{
		if (listener != null) listener.onError(sessionId, refValue, description);
	}
}
