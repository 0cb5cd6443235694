package com.dalnonia.ad.cypto;

import java.security.MessageDigest;

/**
 * MD5 digests as the server compares them: 32 lower-case hex digits of the UTF-8 bytes.
 */
public class MD5Factory
{
	public static String generate(String value)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest)
			{
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (Exception ex)
		{
			// MD5 and UTF-8 are always present
			throw new IllegalStateException(ex);
		}
	}
}
