/*
 * Receives WebServiceHandler and WebServiceHandler_ results, keyed by method name.
 */
package com.dalnonia.ad.io;

public interface WebServiceHandlerListener
{
	void onReceived(String methodName, String[] refValue, String xml);
	void onError(String methodName, String[] refValue, String description);
}
