// Stand-in for Google's maps add-on OverlayItem: one marked point with a title and snippet,
// written for this project; the real Google add-on is not served by any registry.
package com.google.android.maps;

public class OverlayItem
{
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet)
	{
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint()
	{
		return point;
	}
}
