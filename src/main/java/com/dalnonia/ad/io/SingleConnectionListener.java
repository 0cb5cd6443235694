/*
 * Callbacks for SingleConnection results, invoked on its worker thread.
 */
package com.dalnonia.ad.io;

public interface SingleConnectionListener
{
	void onReceive(String sessionId, String[] refValue, byte[] data);
	void onError(String sessionId, String[] refValue, int errCode, String description);
}
