/*
 * Shows the app version, a minimum total formatted to two decimals, and a list of bank accounts
 * fetched from a web service. onCreate fills the static fields first, then sends a "get_bank"
 * request through a WebServiceHandler. Its listener parses the SOAP reply and posts the row
 * building to the Handler, so views are touched only on the thread that ran onCreate. On error the
 * listener sends the same request again while the shared failCount stays below Agent.FAIL_COUNT.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab4Sub0TutorialActivity extends Activity {
	private Handler handler;
	/**
	 * Counts failed requests across every onError call for this activity instance; it is never
	 * reset.
	 */
	private int failCount = 0;
	/**
	 * Logos are matched to banks by their position in the reply, not by name, so only the first
	 * three banks can get an icon.
	 */
	private int[] bankResIds = new int[]{
		R.drawable.a20_icon_bank01_bbk,
		R.drawable.a20_icon_bank02_kbank,
		R.drawable.a20_icon_bank03_scb
	};

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab4sub0);
		
		handler = new Handler();
		
		// Fixed at two decimals, so a minimum total of 1500 shows as 1,500.00 in a locale with
		// comma grouping.
		NumberFormat numberFormat = DecimalFormat.getInstance();
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
		
		try{
			TextView tv_version = (TextView) this.findViewById(R.id.tv_version);
			// Yields text such as V1.2; if the package lookup fails, the text from the layout
			// stays.
			tv_version.setText("V" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		}catch(PackageManager.NameNotFoundException e){/* nothing to do */}
		
		final String minprice = numberFormat.format(Agent.getMinTotal(this));
		TextView tv_minprice = (TextView) this.findViewById(R.id.tv_minprice);
		tv_minprice.setText(minprice);
		
		final WebServiceHandler ws = new WebServiceHandler(
				"http://www.store.example/",
				"http://www.store.example/mobile/android/",
				"https://www.store.example/mobile/android/mobile_postservice.php");
		ws.setWebServiceHandlerListener(new WebServiceHandlerListener(){
			@Override
			public void onReceived(String methodName, String[] refValue, String xmlstr){
				try{
					kXMLElement xml = new kXMLElement();
					xml.parseString(xmlstr);
					// Each direct child of soap:Body is taken as one bank record.
					final Vector<kXMLElement> banks = xml.getChild("soap:Body").getChildren();
					
					// An empty reply adds nothing and leaves the bank layout as the layout file
					// sets it; a parse exception is caught below and starts no retry.
					if(banks.size() > 0) handler.post(new Runnable(){
						public void run(){
							// reveal bank's layout back
							Tab4Sub0TutorialActivity.this.findViewById(R.id.layout_bank).setVisibility(View.VISIBLE);
							LinearLayout layout_tutorial = (LinearLayout) Tab4Sub0TutorialActivity.this.findViewById(R.id.layout_tutorial);
							for(int i = 0; i < banks.size(); i++){
								kXMLElement bank = banks.elementAt(i);
								String name = bank.getChild("bank_name").getContents();
								String branch = bank.getChild("branch_name").getContents();
								String owner = bank.getChild("owner").getContents();
								String account = bank.getChild("acnumber").getContents();
								
								LinearLayout element_bank = (LinearLayout) Tab4Sub0TutorialActivity.this.getLayoutInflater().inflate(R.layout.element_bank, null);
								layout_tutorial.addView(element_bank);
								
								// The children of element_bank are read by index in this order:
								// logo, name, branch, owner, account number.
								ImageView iv_logo = (ImageView) element_bank.getChildAt(0);
								// For a fourth bank (i = 3) the array index throws, and the catch
								// clears the logo instead of ending the loop.
								try{iv_logo.setImageResource(bankResIds[i]);}
								catch(Exception e){iv_logo.setImageBitmap(null);}
								
								TextView tv_name = (TextView) element_bank.getChildAt(1);
								tv_name.setText(name);
								
								TextView tv_branch = (TextView) element_bank.getChildAt(2);
								tv_branch.setText(branch);
								
								TextView tv_owner = (TextView) element_bank.getChildAt(3);
								tv_owner.setText(owner);
								
								TextView tv_account = (TextView) element_bank.getChildAt(4);
								tv_account.setText(account);
							}
						}
					});
				}catch(Exception e){}
			}
			@Override
			public void onError(String methodName, String[] refValue, String desc){
				// retry the request up to 10 times
				if(failCount++ < Agent.FAIL_COUNT){
					Vector<String[]> properties = new Vector<String[]>();
					properties.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
					ws.request("get_bank", null, properties);
				}
			}
		});
		Vector<String[]> properties = new Vector<String[]>();
		properties.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
		ws.request("get_bank", null, properties);
	}
}
