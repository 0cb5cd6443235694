/*
 * Calls a SOAP 1.1 method through the ksoap2 library on a background thread and reports the result
 * to a WebServiceHandlerListener. Each request builds a SoapObject from the name-value pairs. It
 * wraps that object in an envelope with one header element from buildAuthHeader, then sends it
 * with HttpTransportSE to the stored URL using the stored SOAP action.
 */
package com.dalnonia.ad.io;

import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * <PRE>
 * WebServiceHandler_ client = new WebServiceHandler_(NAMESPACE, SOAP_ACTION, URL, this);
 * client.request(WEB_SERVICE_FUNCTION_NAME, VALUE, param);
 * </PRE>

 *
 */
public class WebServiceHandler_
{
	private WebServiceHandlerListener listener = null;
	private String NAMESPACE = null;
	private String SOAP_ACTION = null;
	private String URL = null;
	public WebServiceHandler_(String namespace, String soapAction, String url, WebServiceHandlerListener listener)
	{
		this.NAMESPACE = namespace;
		this.SOAP_ACTION = soapAction;
		this.URL = url;
		this.listener = listener;
	}
	public WebServiceHandler_(String namespace, String soapAction, String url)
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
				// Each property array needs at least two elements: index 0 is the name and index 1
				// the value.
				SoapObject request = new SoapObject(NAMESPACE, methodName);
				for (String[] prop : properties)
				{
					request.addProperty(prop[0], prop[1]);
				}
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.setOutputSoapObject(request);
				envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
				envelope.headerOut = new Element[1];
				envelope.headerOut[0] = buildAuthHeader();

				HttpTransportSE ht = new HttpTransportSE(URL);
				ht.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				try
				{
					ht.call(SOAP_ACTION, envelope);
					if (listener != null)
					{
						// If the response is not a String, the cast throws, and the catch below
						// reports it through onError.
						listener.onReceived(methodName, refValue, (String) envelope.getResponse());
					}
				}
				catch (Exception ex)
				{
					if (listener != null) listener.onError(methodName, refValue, ex.toString());
				}
			}
		}).start();
	}
	private Element buildAuthHeader()
	{
		String namesc = "http://xml.apache.org/xml-soap";
		// Builds one Headers element holding a single Content-Type child with text, both in the
		// same namespace.
		Element h = new Element().createElement(namesc, "Headers");
		Element username = new Element().createElement(namesc, "Content-Type");
		username.addChild(Node.TEXT, "text/xml;charset=UTF-8");
		h.addChild(Node.ELEMENT, username);
		return h;
	}
}
