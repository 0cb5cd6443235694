// Stand-in for Google's maps add-on ItemizedOverlay: an overlay of items that draws nothing,
// written for this project; the real Google add-on is not served by any registry.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
	/** Nothing is drawn, so the marker is not kept. */
	public ItemizedOverlay(Drawable defaultMarker)
	{
	}

	/** Sets the bounds so that the drawable's bottom centre sits on the point (0, 0). */
	protected static Drawable boundCenterBottom(Drawable drawable)
	{
		if (drawable == null) return null;
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** No item is ever focused here. */
	protected void setLastFocusedIndex(int lastFocusedIndex)
	{
	}

	/** Asks for every item, as the map does before drawing them. */
	protected final void populate()
	{
		for (int i = 0; i < size(); i++)
		{
			createItem(i);
		}
	}
}
