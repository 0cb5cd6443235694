// Stand-in for Google's maps add-on MapView: a plain FrameLayout that draws no map but keeps a
// centre, a zoom level and overlays that get touch events,
// written for this project; the real Google add-on is not served by any registry.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout
{
	private final MapController controller = new MapController();
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context)
	{
		super(context);
	}

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** No zoom controls are drawn. */
	public void setBuiltInZoomControls(boolean on)
	{
	}

	public MapController getController()
	{
		return controller;
	}

	public List<Overlay> getOverlays()
	{
		return overlays;
	}

	/**
	 * A flat mapping around the centre: 360 / (256 * 2^zoom) degrees per pixel, x growing east
	 * and y growing south from the middle of the view.
	 */
	public Projection getProjection()
	{
		return new Projection()
		{
			@Override
			public GeoPoint fromPixels(int x, int y)
			{
				double degreesPerPixel = 360.0 / (256 * Math.pow(2, controller.zoom));
				double latitude = controller.center.getLatitudeE6() / 1E6 - (y - getHeight() / 2.0) * degreesPerPixel;
				double longitude = controller.center.getLongitudeE6() / 1E6 + (x - getWidth() / 2.0) * degreesPerPixel;
				return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
			}
		};
	}

	/** Offers the event to the overlays, last added first; true when one of them handled it. */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		for (int i = overlays.size() - 1; i >= 0; i--)
		{
			if (overlays.get(i).onTouchEvent(event, this)) return true;
		}
		return super.onTouchEvent(event);
	}
}
