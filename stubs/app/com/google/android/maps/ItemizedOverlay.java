// Stand-in for Google's maps add-on ItemizedOverlay: an overlay holding a list of items,
// written for this project; the real Google add-on is not served by any registry.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker)
	{
		this.defaultMarker = defaultMarker;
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

	protected void setLastFocusedIndex(int lastFocusedIndex)
	{
		this.lastFocusedIndex = lastFocusedIndex;
	}

	/** Rebuilds the item list from size() and createItem(int). */
	protected final void populate()
	{
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++)
		{
			items.add(createItem(i));
		}
	}
}
