/*
 * Drives the tab's menu screen. Two buttons open info screens inside the parent Tab4ActivityGroup;
 * four others, for a user with a customer id, send a web-service call through one
 * WebServiceHandler. Each call shows the progress layout and disables the menu. The listener
 * parses the SOAP reply with kXMLElement, fills intent extras or Agent.elements, and posts the UI
 * work through handler to open the next screen. Failed calls are re-sent with rebuilt parameters
 * until failCount passes Agent.FAIL_COUNT, and the success, empty and give-up paths all clear the
 * loading state.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab4MoreActivity extends Activity
{
	/**
	 * Created in onCreate, so it posts to the UI thread's looper; all view work from the listener
	 * goes through it.
	 */
	private Handler handler;
	private LinearLayout layout_pg;
	
	/**
	 * One failure counter shared by all four calls; each request button resets it, so the retry
	 * budget counts only failures since the last press.
	 */
	private int failCount = 0;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab4);

		handler = new Handler();
		layout_pg = (LinearLayout) findViewById(R.id.layout_pg);
		
		// This single instance serves every request from this screen; the buttons and the onError
		// retries all reuse it.
		final WebServiceHandler ws = new WebServiceHandler("http://www.shop-host.example/",
				"http://www.shop-host.example/mobile/android/",
				"https://www.shop-host.example/mobile/android/mobile_postservice.php");
		ws.setWebServiceHandlerListener(new WebServiceHandlerListener() 
		{	
			@Override
			public void onReceived(String methodName, String[] refValue, String xmlstr) 
			{
				try
				{
					final kXMLElement xml = new kXMLElement();
					xml.parseString(xmlstr);
					
					// Dispatches on the method name the reply belongs to; a name matching no
					// branch is ignored and leaves the loading state on.
					if (methodName.equals("check_point"))
					{
						// The strings are read before posting, so the Runnable needs only them;
						// the point screen opens as a normal activity, outside the group's view
						// stack.
						kXMLElement point = xml.getChild("soap:Body").getChild("point");
						final String result = point.getChild("result").getContents();
						final String fullname = point.getChild("fullname").getContents();
						
						handler.post(new Runnable() { public void run() 
						{
							setLoading(false);
							Intent intent = new Intent(Tab4MoreActivity.this, Tab4Sub4PointActivity.class);
							intent.putExtra("point", result);
							intent.putExtra("fullname", fullname);
							
							startActivity(intent);
						}});
					}
					else if (methodName.equals("get_profile"))
					{
						kXMLElement profile = xml.getChild("soap:Body").getChild("profile");
						String firstname = profile.getChild("firstname").getContents();
						String lastname = profile.getChild("lastname").getContents();
						String email = profile.getChild("email").getContents();
						String birthday = profile.getChild("birthday").getContents();
						
						// Unlike the point screen, the profile screen is started inside the parent
						// group and pushed onto its view stack.
						final Intent intent = new Intent(Tab4MoreActivity.this, Tab4Sub5ProfileActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("firstname", firstname);
						intent.putExtra("lastname", lastname);
						intent.putExtra("email", email);
						intent.putExtra("birthday", birthday);
						
						handler.post(new Runnable() { public void run() 
						{
							setLoading(false);
							
							// The parent must be a Tab4ActivityGroup, or the casts throw; the same
							// holds for every push in this file.
							View cv = ((ActivityGroup)getParent()).getLocalActivityManager()
								.startActivity("Tab4Sub5ProfileActivity", intent)
								.getDecorView();
							
							((Tab4ActivityGroup)getParent()).pushContentView(cv);
						}});
						
					}
					else if (methodName.equals("tracking"))
					{
						// Every direct child of soap:Body is taken as one tracking record.
						Vector<kXMLElement> tracks = xml.getChild("soap:Body").getChildren();
						
						// Cleared first so rows from an earlier reply don't stay mixed in with
						// this one.
						Agent.elements.removeAllElements();
						for (kXMLElement track : tracks)
						{
							String id = track.getChild("id_order").getContents();
							String date = track.getChild("tracking_date").getContents();
							String price = track.getChild("price").getContents();
							String type = track.getChild("payment_type").getContents();
							String order_state = track.getChild("id_order_state").getContents();
							String track_state = track.getChild("tracking_state").getContents();
							// Row order is id_order, tracking_date, price, payment_type,
							// id_order_state, tracking_state; it differs from the purchase rows
							// below.
							String[] elem = { id, date, price, type, order_state, track_state };
							Agent.elements.addElement(elem);
						}
						
						// An empty reply opens nothing; showMessage shows the toast and clears the
						// loading state.
						if (Agent.elements.size() < 1) 
						{
							showMessage("ไม่พบรายการ การจัดส่ง");
							return;
						}
						
						handler.post(new Runnable() { public void run()
						{
							setLoading(false);
							
							Intent intent = new Intent(Tab4MoreActivity.this, Tab4Sub3TrackingActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							View cv = ((ActivityGroup)getParent()).getLocalActivityManager()
								.startActivity("Tab4Sub3TrackingActivity", intent)
								.getDecorView();
							((Tab4ActivityGroup)getParent()).pushContentView(cv);
						}});
					}
					else if (methodName.equals("purchase_history"))
					{
						Vector<kXMLElement> purchases = xml.getChild("soap:Body").getChildren();
						
						Agent.elements.removeAllElements();
						for (kXMLElement purchase : purchases)
						{
							String customer_id = purchase.getChild("id_customer").getContents();
							String payment_type = purchase.getChild("payment_type").getContents();
							String order_id = purchase.getChild("id_order").getContents();
							String price = purchase.getChild("price").getContents();
							String date = purchase.getChild("order_date").getContents();
							String order_state = purchase.getChild("order_state").getContents();
							
							// Row order is id_customer, payment_type, id_order, price, order_date,
							// order_state.
							String[] elem = { customer_id, payment_type, order_id, price, date, order_state };
							Agent.elements.addElement(elem);
						}
						
						if (Agent.elements.size() < 1) 
						{
							showMessage("ไม่พบรายการ ประวัติการสั่งซื้อสินค้า");
							return;
						}
						
						handler.post(new Runnable() { public void run()
						{
							setLoading(false);
							
							Intent intent = new Intent(Tab4MoreActivity.this, Tab4Sub2HistoryActivity.class);
							// refValue comes from bn_more2 as {"0"} and is passed through every
							// retry unchanged, so pay_status is the Integer 0 here.
							intent.putExtra("pay_status", Integer.valueOf(refValue[0]));
							
							startActivity(intent);
						}});
					}
				}
				catch (Exception e)
				{
					// Any exception while parsing or reading fields ends here. It clears loading
					// and shows the toast without a retry, since retries happen only in onError.
					showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
				}
			}

			@Override
			public void onError(String methodName, String[] refValue, String desc) 
			{
				// Retry the failed request up to 10 times
				if (methodName.equals("purchase_history"))
				{
					// Post-increment: with FAIL_COUNT 3, the failures that see failCount 0, 1 and
					// 2 retry, and the fourth sees 3 and shows the message instead.
					if (failCount++ < Agent.FAIL_COUNT)
					{
						String[] user = Agent.getUser(Tab4MoreActivity.this);
						Vector<String[]> properties = new Vector<String[]>();
						// The same properties as bn_more2 builds, so a retry repeats the original
						// request.
						properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
						properties.addElement(new String[] { "secure_key", user[1] });
						properties.addElement(new String[] { "language", Agent.getLanguage() });
						properties.addElement(new String[] { "id_customer", user[0] });
						properties.addElement(new String[] { "payment_status", "0" });
						properties.addElement(new String[] { "search_type", "0" });
						properties.addElement(new String[] { "start_date", "" });
						properties.addElement(new String[] { "end_date", "" });
						
						// refValue is handed on so the pay_status value survives retries; the
						// other three calls pass null.
						ws.request("purchase_history", refValue, properties);
					}
					else showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
				}
				else if (methodName.equals("tracking"))
				{
					// Same budget rule as above, on the counter shared with the other calls.
					if (failCount++ < Agent.FAIL_COUNT)
					{
						String[] user = Agent.getUser(Tab4MoreActivity.this);
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
						properties.addElement(new String[] { "secure_key", user[1] });
						properties.addElement(new String[] { "language", Agent.getLanguage() });
						properties.addElement(new String[] { "id_customer", user[0] });
						
						ws.request("tracking", null, properties);
					}
					else showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
				}
				else if (methodName.equals("check_point"))
				{
					// Same budget rule; check_point sends no language property, matching bn_more4.
					if (failCount++ < Agent.FAIL_COUNT)
					{
						String[] user = Agent.getUser(Tab4MoreActivity.this);
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
						properties.addElement(new String[] { "secure_key", user[1] });
						properties.addElement(new String[] { "id_customer", user[0] });
						
						ws.request("check_point", null, properties);
					}
					else showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
				}
				else if (methodName.equals("get_profile"))
				{
					// Same budget rule; the properties are rebuilt in the same order as bn_more5.
					if (failCount++ < Agent.FAIL_COUNT)
					{
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
						properties.addElement(new String[] { "language", Agent.getLanguage() });
						properties.addElement(new String[] { "secure_key", Agent.getUser(Tab4MoreActivity.this)[1] });
						properties.addElement(new String[] { "id_customer", Agent.getUser(Tab4MoreActivity.this)[0] });
						
						ws.request("get_profile", null, properties);
					}
					else showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
				}
			}
		});
		
		
		// Needs no login and no network: it starts the tutorial child under its own id and pushes
		// its decor view into the group.
		final Button bn_more0 = (Button) findViewById(R.id.bn_more0);
		bn_more0.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) 
		{
			Intent intent = new Intent(Tab4MoreActivity.this, Tab4Sub0TutorialActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			View cv = ((ActivityGroup)getParent()).getLocalActivityManager()
				.startActivity("Tab4Sub0TutorialActivity", intent)
				.getDecorView();

			((Tab4ActivityGroup)getParent()).pushContentView(cv);
			
		}});
		
		// Same pattern as bn_more0, for the advantage screen.
		final Button bn_more1 = (Button) findViewById(R.id.bn_more1);
		bn_more1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) 
		{
			Intent intent = new Intent(Tab4MoreActivity.this, Tab4Sub1AdvantageActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			View cv = ((ActivityGroup)getParent()).getLocalActivityManager()
				.startActivity("Tab4Sub1AdvantageActivity", intent)
				.getDecorView();

			((Tab4ActivityGroup)getParent()).pushContentView(cv);
			
		}});
		
		final Button bn_more2 = (Button) findViewById(R.id.bn_more2);
		bn_more2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) 
		{
			String[] user = Agent.getUser(Tab4MoreActivity.this);
			// user[0] is sent as id_customer and user[1] as secure_key; an empty id sends nothing
			// and shows a toast.
			if (!user[0].equals(""))
			{
				// Set before the request so the menu is disabled while waiting.
				setLoading(true);
				
				Vector<String[]> properties = new Vector<String[]>();
				properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
				properties.addElement(new String[] { "secure_key", user[1] });
				properties.addElement(new String[] { "language", Agent.getLanguage() });
				properties.addElement(new String[] { "id_customer", user[0] });
				properties.addElement(new String[] { "payment_status", "0" });
				properties.addElement(new String[] { "search_type", "0" });
				properties.addElement(new String[] { "start_date", "" });
				properties.addElement(new String[] { "end_date", "" });
				
				String[] refValue = new String[] { "0" };
				ws.request("purchase_history", refValue, properties);
				
				// Reset after the request is issued, so each press starts a fresh retry budget.
				failCount = 0;
			}
			else showMessage("กรุณา Login ก่อนเข้าใช้งาน");
			 
		}});
		
		final Button bn_more3 = (Button) findViewById(R.id.bn_more3);
		bn_more3.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) 
		{
			String[] user = Agent.getUser(Tab4MoreActivity.this);
			if (!user[0].equals(""))
			{
				setLoading(true);
				
				Vector<String[]> properties = new Vector<String[]>();
				properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
				properties.addElement(new String[] { "secure_key", user[1] });
				properties.addElement(new String[] { "language", Agent.getLanguage() });
				properties.addElement(new String[] { "id_customer", user[0] });
				
				// Passes no refValue; the tracking reply handling does not read one.
				ws.request("tracking", null, properties);
				
				failCount = 0;
			}
			else showMessage("กรุณา Login ก่อนเข้าใช้งาน");
			
		}});
		
		final Button bn_more4 = (Button) findViewById(R.id.bn_more4);
		bn_more4.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) 
		{
			String[] user = Agent.getUser(Tab4MoreActivity.this);
			if (!user[0].equals(""))
			{
				setLoading(true);
				
				Vector<String[]> properties = new Vector<String[]>();
				properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
				properties.addElement(new String[] { "secure_key", user[1] });
				properties.addElement(new String[] { "id_customer", user[0] });
				
				ws.request("check_point", null, properties);
				
				// A successful reply starts Tab4Sub4PointActivity with the point result and full
				// name as extras.
				failCount = 0;
			}
			else showMessage("กรุณา Login ก่อนเข้าใช้งาน");
			
		}});
		
		final Button bn_more5 = (Button) findViewById(R.id.bn_more5);
		bn_more5.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) 
		{
			String[] user = Agent.getUser(Tab4MoreActivity.this);
			if (!user[0].equals(""))
			{
				setLoading(true);
				
				Vector<String[]> properties = new Vector<String[]>();
				properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
				properties.addElement(new String[] { "language", Agent.getLanguage() });
				properties.addElement(new String[] { "secure_key", Agent.getUser(Tab4MoreActivity.this)[1] });
				// Reads the user again from Agent.getUser rather than from user, in the same order
				// as the retry in onError.
				properties.addElement(new String[] { "id_customer", Agent.getUser(Tab4MoreActivity.this)[0] });
				
				ws.request("get_profile", null, properties);
				
				failCount = 0;
			}
			else showMessage("กรุณา Login ก่อนเข้าใช้งาน");
			
		}});
		
	}
	
	/**
	 * Recurses only into LinearLayout children; any other view, including other ViewGroup types,
	 * is toggled itself and its own children are left as they are.
	 */
	private void setAllEnabled(boolean isEnabled, LinearLayout layout)
    {
		if (layout != null) 
		{
			for (int i=0; i<layout.getChildCount(); i++)
			{
				View child = layout.getChildAt(i);
				if (child instanceof LinearLayout)
				{
					setAllEnabled(isEnabled, (LinearLayout)child);
				}
				else child.setEnabled(isEnabled);
			}
		}
    }
	
	/**
	 * Touches views, so it runs on the UI thread: directly from clicks, or through handler from
	 * the listener.
	 */
	private void setLoading(boolean isLoad)
	{
		if (isLoad)
		{
			layout_pg.setVisibility(View.VISIBLE);
		}
		else layout_pg.setVisibility(View.GONE);
		
		// The whole menu under layout_more is disabled while loading, which blocks a second
		// request, and is re-enabled when loading ends.
		setAllEnabled(!isLoad, (LinearLayout) findViewById(R.id.layout_more));
	}
	
	private void showMessage(final String message)
	{
		// Posted so the listener can call it; it also clears loading, so every message ends the
		// pending request's UI state.
		handler.post(new Runnable() { public void run() 
		{
			setLoading(false);
			Toast.makeText(Tab4MoreActivity.this, message, Toast.LENGTH_LONG).show();
		}});
	}
}
