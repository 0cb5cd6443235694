/*
 * Receives WebServiceClient results, keyed by the requested method name.
 */
package com.dalnonia.ad.io;

public interface WebServiceClientListener
{
	void onReceived(String methodName, String[] refValue, String xml);
	void onError(String methodName, String[] refValue, String description);
}
