/*
 * Builds a slide show from the web service: a "slide_show" request returns XML, and each slide's
 * image URL is downloaded through one SingleConnection. Each decoded image is appended to images
 * and gets a page indicator. The first image replaces the progress bar, and the second shows the
 * next button and starts a thread that advances the slide every 5 seconds. Listener callbacks
 * change views only through handler.post, so handler is created before the first request. The prev
 * and next buttons and the timer all move imgIndex and then call setSlide.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnonia.ad.io.SingleConnection;
import com.dalnonia.ad.io.SingleConnectionListener;
import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab0SlideActivity extends Activity{
	
	private SingleConnection conn;
	
	private LinearLayout layout_page,layout_pg;
	private ImageView iv_slide;
	private Button bn_prev,bn_next;
	
	private Vector<Bitmap> images;
	/**
	 * Counts failed web service calls; the request is repeated until this exceeds
	 * Agent.FAIL_COUNT.
	 */
	private int failCount = 0;
	
	private Handler handler;
	private Thread slideThread = null;
	/**
	 * imgCount mirrors images.size(), and imgIndex is the 0-based slide on screen.
	 */
	private int imgCount = 0,imgIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab0);
		
		layout_page = (LinearLayout)findViewById(R.id.layout_page);
		
		iv_slide = (ImageView)findViewById(R.id.iv_slide);
		
		bn_prev = (Button)findViewById(R.id.bn_prev);
		bn_prev.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Wraps backwards: with 3 images, index 0 becomes 2.
				imgIndex--;
				if(imgIndex<0){
					imgIndex = imgCount-1;
				}
				setSlide();
				
			}
			
			
		});
		
		bn_next = (Button)findViewById(R.id.bn_next);
		bn_next.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Wraps forwards with a modulo: with 3 images, index 2 becomes 0.
				imgIndex = (imgIndex+1)%imgCount;
				setSlide();
				
			}
			
		});

		images = new Vector<Bitmap>();
		
		handler = new Handler();
		
		layout_pg = (LinearLayout)findViewById(R.id.layout_pg);
		
		conn = new SingleConnection(new SingleConnectionListener(){

			@Override
			public void onReceive(String sessionId,String[] refValue,byte[] data) {
				
				// Images are appended in the order onReceive is called, and that order sets the
				// slide order.
				final Bitmap bm = BitmapFactory.decodeByteArray(data,0,data.length);
				images.addElement(bm);
				
				imgCount = images.size();
				// The branch depends on how many images have arrived: 1 shows the picture, 2
				// enables browsing and the timer, and more only add an indicator.
				if(imgCount==1){
					handler.post(new Runnable(){
						
						@Override
						public void run() {
							setLoading(false);
							iv_slide.setVisibility(View.VISIBLE);
							iv_slide.setImageBitmap(bm);
							getLayoutInflater().inflate(R.layout.iv_page, layout_page);
							// Selects the first indicator to match the image just shown.
							layout_page.getChildAt(0).setSelected(true);
						}
						
					});
					
				}else if(imgCount==2){
					handler.post(new Runnable(){
						
						@Override
						public void run() {
							getLayoutInflater().inflate(R.layout.iv_page, layout_page);
							bn_next.setVisibility(View.VISIBLE);
						}
						
					});
					// Keeps a second timer thread from being started.
					if(slideThread==null){
						
						// Advance the slide show every 5 seconds
						slideThread = new Thread(new Runnable(){

							@Override
							public void run() {

								while(true){
									
									try{
										// onDestroy interrupts the sleep, which ends the loop.
										Thread.sleep(5000);
									}catch(InterruptedException e){
										return;
									}
									
									handler.post(new Runnable(){
										
										@Override
										public void run() {
											// imgCount is read on each tick, so images that arrive
											// later join the rotation, e.g. with 5 images index 4
											// wraps to 0.
											imgIndex = (imgIndex+1)%imgCount;
											setSlide();
										}
										
									});
									
								}

							}
							
						});
						slideThread.start();
					}

				}else if(imgCount>2){
					handler.post(new Runnable(){
						
						@Override
						public void run() {
							getLayoutInflater().inflate(R.layout.iv_page, layout_page);
						}
						
					});
				}
				
			}

			@Override
			public void onError(String sessionId,String[] refValue,int errCode,String description) {
				
			}}
			
		);
		
		// The progress bar stays visible until the first image arrives or the loading is given up.
		setLoading(true);
		
		final WebServiceHandler ws = new WebServiceHandler("http://shop.example/",
    			"http://shop.example/mobile/android/","http://shop.example/mobile/android/mobile_postservice.php");
		ws.setWebServiceHandlerListener(new WebServiceHandlerListener(){

			@Override
			public void onReceived(String methodName,String[] refValue,String xmlstr){
				
				// Any exception while reading the reply, such as a missing element, ends in the
				// catch below, which only hides the progress bar.
				try{
					
					kXMLElement xml = new kXMLElement();
					xml.parseString(xmlstr);

					// Each child of soap:Body is read as one slide that carries a url_img element.
					Vector<kXMLElement> slides = xml.getChild("soap:Body").getChildren();

					String urlStr;
					boolean requested = false;
					for(kXMLElement element:slides){
						
						urlStr = element.getChild("url_img").getContents().trim();
						if(urlStr!=null && !urlStr.equals("")){
							conn.get(urlStr,null,urlStr);
							requested = true;
						}
						
					}
					// No slide to download: hidden as a malformed reply is, below.
					if(!requested) throw new Exception("no slides");
					
				}catch(Exception e){
					
					handler.post(new Runnable(){

						@Override
						public void run() {
							setLoading(false);	
						}
						
					});
					
				}
				
			}

			@Override
			public void onError(String methodName,String[] refValue,String desc) {
				
				// With a FAIL_COUNT of 3, for example, the first call plus 3 retries are made, and
				// the fourth failure hides the progress bar.
				failCount++;
				
				if(failCount <=Agent.FAIL_COUNT){
					
					Vector<String[]> properties = new Vector<String[]>();
					properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
					properties.addElement(new String[]{"language",Agent.getLanguage()});
					// Rebuilds the same properties as the first request, since those were local to
					// onCreate.
					ws.request("slide_show",null,properties);
					
				}else{
					
					handler.post(new Runnable(){

						@Override
						public void run() {
							setLoading(false);	
						}
						
					});
					
				}
				
			}
			
		});
		
		Vector<String[]> properties = new Vector<String[]>();
		properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
		properties.addElement(new String[]{"language",Agent.getLanguage()});
		ws.request("slide_show",null,properties);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The thread exists only after two images have arrived; interrupting it ends its sleep and
		// therefore its loop.
		if(slideThread!=null){
			slideThread.interrupt();
		}
	}
	
	/**
	 * Hides prev on the first slide and next on the last, e.g. with 3 slides index 2 hides next;
	 * the timer still wraps around regardless.
	 */
	private void setSlide(){
		
		if(imgIndex == 0){
			bn_prev.setVisibility(View.INVISIBLE);
		}else{
			bn_prev.setVisibility(View.VISIBLE);
		}
		
		if(imgIndex == imgCount - 1){
			bn_next.setVisibility(View.INVISIBLE);
		}else{
			bn_next.setVisibility(View.VISIBLE);
		}
		
		iv_slide.setImageBitmap(images.elementAt(imgIndex));
		
		// Selects only the indicator at imgIndex; the indicators are inflated through posted
		// runnables, so their count can briefly lag behind images.
		for(int i=0;i<layout_page.getChildCount();i++){
			layout_page.getChildAt(i).setSelected(i == imgIndex);
		}
		
	}
	
	private void setLoading(boolean isLoad){
		
		if(isLoad){
			layout_pg.setVisibility(View.VISIBLE);
		}else{
			layout_pg.setVisibility(View.GONE);
		}
		
	}
	
}
