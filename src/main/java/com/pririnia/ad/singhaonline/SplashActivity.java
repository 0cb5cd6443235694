/*
 * Plays a packaged video when the app starts, then opens TabMenuActivity and finishes itself once
 * playback completes, so Back does not return to the splash.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

public class SplashActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_splash);
		
		// Builds an android.resource URI from the package name and the numeric id of
		// R.drawable.splash so that VideoView can load the packaged file.
		Uri vdouri = Uri.parse("android.resource://"+this.getPackageName()+"/"+R.drawable.splash); 

		VideoView vv_splash = (VideoView)findViewById(R.id.vv_splash);
		vv_splash.setVideoURI(vdouri);
		vv_splash.start();

		vv_splash.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer arg0) {
				
				Intent intent = new Intent(SplashActivity.this,TabMenuActivity.class);
				startActivity(intent);
				// Removes the splash from the back stack after the next activity has been started.
				finish();
				
			}
			
		});
		
	}
	
}
