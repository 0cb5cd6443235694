/*
 * Sends a named method call as a form-encoded POST on a background thread and hands the whole
 * reply body, decoded as text, to a WebServiceHandlerListener. request only starts the thread.
 * doPost builds the body with postData, performs the exchange and reports status 200 through
 * onReceived, and any other status or any exception through onError. Unlike WebServiceClient, it
 * builds no SOAP envelope and does not unwrap the reply.
 */
package com.dalnonia.ad.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * <PRE>
 * WebServiceHandler client = new WebServiceHandler(NAMESPACE, SOAP_ACTION, URL, this);
 * client.request(WEB_SERVICE_FUNCTION_NAME, VALUE, param);
 * </PRE>

 *
 */
public class WebServiceHandler
{
	private WebServiceHandlerListener listener = null;
	private String URL = null;
	public WebServiceHandler(String namespace, String soapAction, String url, WebServiceHandlerListener listener)
	{
		this.URL = url;
		this.listener = listener;
	}
	public WebServiceHandler(String namespace, String soapAction, String url)
	{
		this(namespace, soapAction, url, null);
	}
	public void setWebServiceHandlerListener(WebServiceHandlerListener listener)
	{
		this.listener = listener;
	}
	public void request(final String methodName, final String[] refValue, final Vector<String[]> properties)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doPost(methodName, refValue, properties);
			}
		}).start();
	}
	/**
	 * Builds name=value pairs joined by &, starting with call_function. For example, "GetX" with
	 * {"id","7"} gives call_function=GetX&id=7, encoded in the platform default charset.
	 */
	private byte[] postData(String methodName, Vector<String[]> properties)
	{
		String data = "call_function=" + methodName;
		for (int i=0; i<properties.size(); i++)
		{
			String[] prop = properties.elementAt(i);
			data += ("&" + prop[0] + "=" + prop[1]);
		}
		return data.getBytes();
	}
	private void doPost(final String methodName, final String[] refValue, final Vector<String[]> properties)
	{
		String url = URL;
		byte data[] = postData(methodName, properties);
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setRequestMethod("POST");
			// Connect and read each time out after 60 000 ms; a timeout is reported through
			// onError with the exception message.
			conn.setConnectTimeout(60*1000);
			conn.setReadTimeout(60*1000);
			conn.setAllowUserInteraction(false);
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", "" + data.length);
			conn.setRequestProperty("Connection", "close");
			conn.connect();
			
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.flush();
			os.close();
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for ( ; ; )
				{
					int d = is.read();
					if (d == -1) break;
					bos.write(d);
				}
				byte result[] = bos.toByteArray();
				bos.close();
				if (listener != null)
				{
					String xmlstr = null;
					try
					{
						// Falls back to the platform default charset only if UTF-8 decoding
						// throws.
						xmlstr = new String(result, "UTF-8");
					}
					catch (Exception ex)
					{
						xmlstr = new String(result);
					}
					listener.onReceived(methodName, refValue, xmlstr);
				}
			}
			else
			{
				// Statuses other than 200, including other 2xx codes, are reported as errors, with
				// the code and the URL in the description.
				if (listener != null)
					listener.onError(methodName, refValue,
						"HTTP RESPONSE CODE : " + conn.getResponseCode()
						+ "\ndescription : The requested resource (" + url + ") is not available.");
			}
			conn.disconnect();
		}
		catch (Exception ex)
		{
			if (listener != null) listener.onError(methodName, refValue, ex.getMessage());
		}
		finally
		{
			// Releases the connection when an exception skipped the disconnect above; failures
			// here are ignored.
			if (conn != null) try { conn.disconnect(); } catch (Exception ex) {}
		}
	}
}
