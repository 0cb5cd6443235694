// Stand-in for Google's maps add-on MapActivity: a plain Activity,
// written for this project; the real Google add-on is not served by any registry.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity
{
	protected abstract boolean isRouteDisplayed();
}
