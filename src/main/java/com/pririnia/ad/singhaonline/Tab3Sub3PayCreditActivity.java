/*
 * Loads the payment page named by the "url" extra in a JavaScript-enabled WebView and closes with
 * a result code. Each finished page load goes to checkProcess. A success page gives RESULT_OK,
 * while a cancel page or the back button gives RESULT_CANCELED.
 */
package com.pririnia.ad.singhaonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Tab3Sub3PayCreditActivity extends Activity {
	
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab3sub3);
		
		
		WebView wv_credit = (WebView) findViewById(R.id.wv_credit);
		WebSettings webSettings = wv_credit.getSettings();
		webSettings.setJavaScriptEnabled(true);
		wv_credit.loadUrl(getIntent().getStringExtra("url"));
		// Any other finished page leaves the activity open.
		wv_credit.setWebViewClient(new WebViewClient() {
	        public void onPageFinished(WebView view, String url) {
	        	System.out.println("onPageFinished");
	            System.out.println("url: " + url);
	            checkProcess(url);
	        }
	    });
		wv_credit.getSettings().setBuiltInZoomControls(true);
		wv_credit.getSettings().setUseWideViewPort(true);
		wv_credit.getSettings().setLoadWithOverviewMode(true);
		wv_credit.setWebChromeClient(new WebChromeClient());
		wv_credit.setVerticalScrollBarEnabled(false);
		wv_credit.setHorizontalScrollBarEnabled(false);	
		wv_credit.setBackgroundColor(0x00000000);
		
	}
	
	private void checkProcess(String url){
		if(isPage(url, "https://www.shop.example/mobile/android/payment/payment_success.php")){
			setResult(Activity.RESULT_OK);
			finish();
		}else if(isPage(url, "https://www.shop.example/mobile/android/payment/payment_cancel.php")){
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Compares scheme and host ignoring case, then port and path exactly, with query and fragment
	 * ignored. For example, the success page with ?id=5 appended still matches. Uri.getPort gives
	 * -1 when no port is written, so two URLs without ports match.
	 */
	private static boolean isPage(String url, String page){
		Uri u = Uri.parse(url);
		Uri p = Uri.parse(page);
		return p.getScheme().equalsIgnoreCase(u.getScheme())
				&& p.getHost().equalsIgnoreCase(u.getHost())
				&& p.getPort() == u.getPort()
				&& p.getPath().equals(u.getPath());
	}
	
	/**
	 * Leaving with back counts as a cancelled payment.
	 */
	public void onBackPressed(){
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	
}
