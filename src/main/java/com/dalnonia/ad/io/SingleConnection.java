/*
 * Performs one HTTP GET or POST per call on a new background thread and reports the result to the
 * one listener given at construction. get and post only start the thread. doGet and doPost open
 * the connection, treat status 200 alone as success and buffer the whole body before calling
 * onReceive. Other statuses go to onError with ERROR_HTTP_RESPONSE_CODE_NOT_HTTP_OK, and
 * exceptions with ERROR_HTTP_CONNECTION_FAIL. Callbacks run on the worker thread, not on the
 * caller's.
 */
package com.dalnonia.ad.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <b>1회의 접속만 처리</b>
 */
public class SingleConnection
{
	/**
	 * May be null; every callback site checks it, so with a null listener results are simply
	 * discarded.
	 */
	private SingleConnectionListener listener = null;

	public SingleConnection(SingleConnectionListener listener)
	{
		this.listener = listener;
	}
	/**
	 * Returns at once. sessionId and refValue are not read here; they are handed back unchanged to
	 * the listener so the caller can match replies to requests.
	 */
	public void get(final String sessionId, final String[] refValue, final String url)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doGet(sessionId, refValue, url);
			}
		}).start();
	}
	/**
	 * Sends the body as form-encoded; callers sending other formats use the five-argument
	 * overload.
	 */
	public void post(final String sessionId, final String[] refValue, final String url, final byte[] data)
	{
		post(sessionId, refValue, url, data, "application/x-www-form-urlencoded");
	}
	public void post(final String sessionId, final String[] refValue, final String url, final byte[] data, final String contentType)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doPost(sessionId, refValue, url, data, contentType);
			}
		}).start();
	}
	private void doGet(final String sessionId, final String[] refValue, final String url)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setRequestMethod("GET");
			// Connect and read each wait at most 60 000 ms; a timeout throws and is reported as
			// ERROR_HTTP_CONNECTION_FAIL.
			conn.setConnectTimeout(60*1000);
			conn.setReadTimeout(60*1000);
			conn.setAllowUserInteraction(false);
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);
			// Only exactly 200 counts as success, so 201 or 204 are reported as errors.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for ( ; ; )
				{
					int data = is.read();
					if (data == -1) break;
					bos.write(data);
				}
				byte result[] = bos.toByteArray();
				bos.close();
				// An exception thrown by onReceive is caught below, so the listener can then also
				// get onError for the same request.
				if (listener != null) listener.onReceive(sessionId, refValue, result);
			}
			else
			{
				if (listener != null)
					listener.onError(sessionId, refValue,
							ERROR_HTTP_RESPONSE_CODE_NOT_HTTP_OK,
							"HTTP RESPONSE CODE : " + conn.getResponseCode()
									+ "\ndescription : The requested resource (" + url + ") is not available.");
			}
			conn.disconnect();
		}
		catch (Exception ex)
		{
			// ex.getMessage() can be null, so the description passed on may be null.
			if (listener != null) listener.onError(sessionId, refValue, ERROR_HTTP_CONNECTION_FAIL, ex.getMessage());
		}
		finally
		{
			// Runs after the earlier disconnect and also after an exception, so the connection is
			// released on every path; errors raised here are ignored.
			if (conn != null) try { conn.disconnect(); } catch (Exception ex) {}
		}
	}
	private void doPost(final String sessionId, final String[] refValue, final String url, final byte[] data, final String contentType)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(60 * 1000);
			conn.setReadTimeout(60 * 1000);
			conn.setAllowUserInteraction(false);
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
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
				if (listener != null) listener.onReceive(sessionId, refValue, result);
			}
			else
			{
				if (listener != null)
					listener.onError(sessionId, refValue,
							ERROR_HTTP_RESPONSE_CODE_NOT_HTTP_OK,
							"HTTP RESPONSE CODE : " + conn.getResponseCode()
									+ "\ndescription : The requested resource (" + url + ") is not available.");
			}
			conn.disconnect();
		}
		catch (Exception ex)
		{
			if (listener != null) listener.onError(sessionId, refValue, ERROR_HTTP_CONNECTION_FAIL, ex.getMessage());
		}
		finally
		{
			if (conn != null) try { conn.disconnect(); } catch (Exception ex) {}
		}
	}
	/**
	 * Codes this class passes to onError. They are separate from the HTTP status, which appears
	 * only in the description text.
	 */
	public static final int ERROR_HTTP_RESPONSE_CODE_NOT_HTTP_OK = 301;
	public static final int ERROR_HTTP_CONNECTION_FAIL = 302;
}
