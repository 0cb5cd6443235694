package com.dalnonia.ad.loc;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the device's latest position. Every enabled provider is asked for updates every
 * minTime milliseconds; latitude and longitude stay 0 until a position is known.
 */
public class LocationGetter implements LocationListener
{
	private double latitude = 0;
	private double longitude = 0;

	public LocationGetter(Context context, long minTime)
	{
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getProviders(true))
		{
			try
			{
				Location last = manager.getLastKnownLocation(provider);
				if (last != null) onLocationChanged(last);
				manager.requestLocationUpdates(provider, minTime, 0, this);
			}
			catch (SecurityException ex)
			{
				// without the location permission the position stays unknown
			}
		}
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
