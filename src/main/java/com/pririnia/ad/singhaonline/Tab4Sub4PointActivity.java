/*
 * Shows the full name and point values passed as the "fullname" and "point" string extras of the
 * Intent that started this activity.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class Tab4Sub4PointActivity extends Activity {
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab4sub4);
		Intent intent = this.getIntent();
		TextView tv_fullname = (TextView) this.findViewById(R.id.tv_fullname);
		// An absent extra gives null here.
		tv_fullname.setText(intent.getStringExtra("fullname"));
		TextView tv_point = (TextView) this.findViewById(R.id.tv_point);
		tv_point.setText(intent.getStringExtra("point"));
	}
}
