// Stand-in for Google's maps add-on Projection: turns view pixels into map points,
// written for this project; the real Google add-on is not served by any registry.
package com.google.android.maps;

public interface Projection
{
	GeoPoint fromPixels(int x, int y);
}
