// Stand-in for Google's maps add-on Overlay: something laid over a MapView that may take touches,
// written for this project; the real Google add-on is not served by any registry.
package com.google.android.maps;

import android.view.MotionEvent;

public abstract class Overlay
{
	/** Returns true when this overlay handled the event; this one handles nothing. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView)
	{
		return false;
	}
}
