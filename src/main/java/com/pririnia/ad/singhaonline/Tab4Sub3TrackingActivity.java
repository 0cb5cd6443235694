/*
 * Lists the order records in Agent.elements as rows in alternating colours, one row per String[]
 * entry. A Vector cloned in onCreate backs the adapter, so entries added to or removed from
 * Agent.elements afterwards do not change this list.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

public class Tab4Sub3TrackingActivity extends Activity {
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab4sub3);
		
		// Vector.clone copies the list of references, not the String arrays inside it.
		final Vector<String[]> tracks = (Vector<String[]>) Agent.elements.clone();
		ListView lv_track = (ListView) this.findViewById(R.id.lv_track);
		lv_track.setAdapter(new BaseAdapter(){
			@Override
			public View getView(int index, View convertView, ViewGroup parent){
				LinearLayout element_paid;
				// A recycled row already has the element_paid structure, so only its contents are
				// reset below.
				if(convertView == null){
					element_paid = (LinearLayout) Tab4Sub3TrackingActivity.this.getLayoutInflater().inflate(R.layout.element_paid, null);
				}else{
					element_paid = (LinearLayout) convertView;
				}
				// Indexes used: 0 order id, 1 date, 2 price, 3 payment type code, 5 status flag.
				String[] element = tracks.elementAt(index);
				
				TextView tv_row = (TextView) element_paid.getChildAt(0);
				tv_row.setText("" + (index + 1));
				// Even indices get the darker shade, so displayed row 1 (index 0) is 0xfffdf4a1
				// and row 2 is 0xfffffad1; the other cells repeat the same test.
				tv_row.setBackgroundColor((index % 2 == 0)?0xfffdf4a1:0xfffffad1);
				
				LinearLayout layout_order = (LinearLayout) element_paid.getChildAt(1);
				layout_order.setBackgroundColor((index % 2 == 0)?0xfffdf4a1:0xfffffad1);
				ImageView iv_paytype = (ImageView) layout_order.getChildAt(0);
				// "CR" and "TR" have their own icons; any other code falls back to the CA icon.
				iv_paytype.setImageResource(
					element[3].equals("CR")?R.drawable.a23_icon_cr:
					(element[3].equals("TR")?R.drawable.a23_icon_tr:R.drawable.a23_icon_ca)
				);
				TextView tv_orderid = (TextView) layout_order.getChildAt(1);
				tv_orderid.setText(element[0]);
				
				TextView tv_date = (TextView) element_paid.getChildAt(2);
				tv_date.setText(element[1]);
				tv_date.setBackgroundColor((index % 2 == 0)?0xfffdf4a1:0xfffffad1);
				
				LinearLayout layout_price = (LinearLayout) element_paid.getChildAt(3);
				layout_price.setBackgroundColor((index % 2 == 0)?0xfffdf4a1:0xfffffad1);
				TextView tv_price = (TextView) layout_price.getChildAt(0);
				tv_price.setText(element[2]);
				ImageView iv_trackstatus = (ImageView) layout_price.getChildAt(1);
				// Boolean.valueOf is true only for "true" in any letter case, so any other value
				// shows the cancel icon.
				iv_trackstatus.setImageResource((Boolean.valueOf(element[5]))?R.drawable.a23_icon_sent:R.drawable.a23_icon_cancel);
				
				return element_paid;
			}
			@Override
			public long getItemId(int position){
				return position;
			}
			@Override
			public Object getItem(int index){
				Object o = null;
				try{
					// An out-of-range index is caught and returns null instead of throwing.
					o = tracks.elementAt(index);
				}catch(Exception e){/*nothing to do*/}
				return o;
			}
			@Override
			public int getCount(){
				return tracks.size();
			}
		});
	}
}
