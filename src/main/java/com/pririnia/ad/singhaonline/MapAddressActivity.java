/*
 * Shows a map centred on the "lat" and "lng" extras of the starting intent (each 0.0 if absent)
 * and places a single marker there. Touching the map moves the marker and updates the shared
 * location array through the inner Markers overlay. The OK button writes that array back into the
 * same intent and returns it with RESULT_OK.
 */
package com.pririnia.ad.singhaonline;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class MapAddressActivity extends MapActivity{

	private MapView mapView;

	/**
	 * Index 0 holds the latitude and index 1 the longitude, in decimal degrees; both the overlay
	 * and the OK button read and write this array.
	 */
	private double[] location;
	
	private Markers markers;

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_map);

		mapView=(MapView)findViewById(R.id.mv_map);
		mapView.setBuiltInZoomControls(true);
	
		location = new double[2];
		
		Intent intent=getIntent();
		location[0] = intent.getDoubleExtra("lat", 0.0);
		location[1] = intent.getDoubleExtra("lng", 0.0);
		
		MapController mc=mapView.getController();
		// GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and truncated, e.g.
		// 13.7563 becomes 13756300.
		GeoPoint p=new GeoPoint((int)(location[0]*1E6),(int)(location[1]*1E6));
		mc.animateTo(p);
		mc.setZoom(16); 

		markers=new Markers(getResources().getDrawable(R.drawable.icon_map));
		List<Overlay> list=mapView.getOverlays();
		list.add(markers);
		
		OverlayItem marker=new OverlayItem(p,"","");
		// Clearing before adding keeps the overlay at exactly one marker, and invalidate() redraws
		// the map with it.
		markers.clear();
		markers.addOverlay(marker);
		mapView.invalidate();
		
		Button bn_ok=(Button)findViewById(R.id.bn_ok);
		bn_ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Reuses the incoming intent as the result, so its extras hold the last touched
				// point, or the starting point if the map was never touched.
				Intent intent=MapAddressActivity.this.getIntent();
				intent.putExtra("lat", location[0]);
				intent.putExtra("lng", location[1]);
				setResult(RESULT_OK,intent);
				finish();
			 
			}
		});
		
	}

	@Override
	protected boolean isRouteDisplayed(){
		return false;
	}
	
	/**
	 * All list changes go through clear() and addOverlay(), which call populate() afterwards so
	 * the base overlay re-reads size() and createItem().
	 */
	public class Markers extends ItemizedOverlay<OverlayItem>{

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public Markers(Drawable defaultMarker){
			// boundCenterBottom anchors the drawable's bottom centre on the point, so the marker's
			// tip sits on the location.
			super(boundCenterBottom(defaultMarker));
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent e,MapView mapView){
			
			// Move the single marker to the touched point and remember its coordinates
			GeoPoint p = mapView.getProjection().fromPixels((int)e.getX(), (int)e.getY());
			
			// Converts microdegrees back to degrees, e.g. 13756300 / 1E6 = 13.7563.
			location[0] = p.getLatitudeE6()/1E6;
			location[1] = p.getLongitudeE6()/1E6;
			
			OverlayItem marker=new OverlayItem(p,"","");
			markers.clear();
			markers.addOverlay(marker);
			mapView.invalidate();
			
			// Returns whatever the base overlay returns, so this method does not itself decide
			// whether the touch is consumed.
			return super.onTouchEvent(e, mapView); 
			
		}
		
		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size(){
			return mOverlays.size();
		}
		
		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// Drops the remembered focus before repopulating, because an old index may no longer
			// match the changed list.
			this.setLastFocusedIndex(-1);
			populate();
		}
		
		public void clear(){
			mOverlays.clear();
			this.setLastFocusedIndex(-1);
			populate();
		}

	}
	
}
