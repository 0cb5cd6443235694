// Stand-in for Google's maps add-on MapController: holds the map's centre and zoom level,
// written for this project; the real Google add-on is not served by any registry.
package com.google.android.maps;

public class MapController
{
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController()
	{
	}

	/** Sets the centre at once (nothing is animated). */
	public void animateTo(GeoPoint point)
	{
		center = point;
	}

	public void setZoom(int zoomLevel)
	{
		zoom = zoomLevel;
	}
}
