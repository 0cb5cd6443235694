// Stand-in for Google's maps add-on OverlayItem: one marked point (title and snippet are not shown),
// written for this project; the real Google add-on is not served by any registry.
package com.google.android.maps;

public class OverlayItem
{
	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet)
	{
		this.point = point;
	}

	public GeoPoint getPoint()
	{
		return point;
	}
}
