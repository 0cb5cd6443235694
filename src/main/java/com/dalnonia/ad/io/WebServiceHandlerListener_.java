/*
 * Declares the same two callbacks as WebServiceHandlerListener, under another type.
 */
package com.dalnonia.ad.io;

public interface WebServiceHandlerListener_
{
	void onReceived(String methodName, String[] refValue, String xml);
	void onError(String methodName, String[] refValue, String description);
}
