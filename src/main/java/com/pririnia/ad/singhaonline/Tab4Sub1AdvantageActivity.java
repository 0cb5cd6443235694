/*
 * Shows the page at Agent.PRIVILEGE_URL in a WebView with JavaScript on, and keeps every followed
 * link inside that same view.
 */
package com.pririnia.ad.singhaonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Tab4Sub1AdvantageActivity extends Activity {
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab4sub1);

		final WebView wv_priv = (WebView) this.findViewById(R.id.wv_priv);
		WebSettings webSettings = wv_priv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		wv_priv.loadUrl(Agent.PRIVILEGE_URL);
		wv_priv.setWebViewClient(new WebViewClient(){
			// Loading the link here and returning true keeps navigation in this WebView instead of
			// handing the URL to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				wv_priv.loadUrl(url);
				return true;
			}
			// Left empty, so load failures show nothing extra.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			}
		});
		wv_priv.getSettings().setBuiltInZoomControls(true);
		wv_priv.getSettings().setUseWideViewPort(true);
		// Together with the wide viewport, this zooms out so the page width fits the screen.
		wv_priv.getSettings().setLoadWithOverviewMode(true);
		wv_priv.setWebChromeClient(new WebChromeClient());
		wv_priv.setVerticalScrollBarEnabled(false);
		wv_priv.setHorizontalScrollBarEnabled(false);
		// Fully transparent, so the layout's background shows behind the page.
		wv_priv.setBackgroundColor(0x00000000);
	}
}
