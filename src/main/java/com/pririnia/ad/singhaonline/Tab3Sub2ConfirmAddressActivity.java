/*
 * Shows the current order's totals and lets the customer choose a delivery address, then sends
 * that choice and a comment to the web service as update_delivery. The address records are a
 * cloned copy of Agent.elements kept in addresses. setAddress1 shows the record picked in the
 * spinner, while setAddress2 shows entry 0. The listener changes views only through handler.post,
 * either directly or via showMessage, so those updates run on the thread that created the Handler
 * in onCreate. Adding an address refetches the whole list with get_address, while an edit replaces
 * the edited record in place from onActivityResult.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.net.URLEncoder;
import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab3Sub2ConfirmAddressActivity extends Activity {
	/**
	 * Request codes for startActivityForResult. onActivityResult uses them to tell a new address
	 * from an edit of the selected record (first panel) or of entry 0 (second panel).
	 */
	private final int ADD_ADDRESS = 101; 
	private final int EDIT_ADDRESS1 = 102;
	private final int EDIT_ADDRESS2 = 103;
	private LinearLayout layout_pg;
	private Handler handler;
	private WebServiceHandler ws;
	/**
	 * Each record uses the field order built in the get_address parser: 0 id_address, 2 and 3
	 * first and last name, 11 country, 14 alias, 15 other, 16 province name, and so on.
	 */
	private Vector<String[]> addresses;
	private Spinner sp_addrsel;
	private TextView tv_addr_name1,tv_addr_company1,tv_addr_address1,tv_addr_district21,tv_addr_district11,tv_addr_province1,tv_addr_country1,tv_addr_other1, tv_addr_zipcode1,tv_addr_phone1,tv_addr_mobile1;  
	private TextView tv_addr_name2,tv_addr_company2,tv_addr_address2,tv_addr_district22,tv_addr_district12,tv_addr_province2,tv_addr_country2,tv_addr_other2, tv_addr_zipcode2,tv_addr_phone2,tv_addr_mobile2;
	/**
	 * Retry counter shared by both web methods. onError resends while the value before increment
	 * is below Agent.FAIL_COUNT, and each user-started request sets it back to 0.
	 */
	private int failCount = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, even though et_comment is
		// editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.layout_tab3sub2);
		
		// Vector.clone gives this screen its own list, so removeAllElements and setElementAt below
		// leave Agent.elements as it was, though the String arrays themselves are shared.
		addresses = (Vector<String[]>) Agent.elements.clone();
		handler = new Handler();
		layout_pg = (LinearLayout) findViewById(R.id.layout_pg);
		
		TextView tv_total = (TextView) findViewById(R.id.tv_total);
		tv_total.setText(Agent.curTotal);
		TextView tv_tax = (TextView) findViewById(R.id.tv_tax);
		tv_tax.setText(Agent.curTotalTax);
		TextView tv_totalnotax = (TextView) findViewById(R.id.tv_totalnotax);
		// The empty-string concatenation forces a String, so the CharSequence overload of setText
		// is used whatever type the field has.
		tv_totalnotax.setText(""+Agent.curSumNoTax);
		TextView tv_totaltax = (TextView) findViewById(R.id.tv_totaltax);
		tv_totaltax.setText(""+Agent.curTotal);
		
		// Spinner labels are each record's alias (index 14), in list order, so a spinner position
		// is also an index into addresses.
		String[] ad_address = new String[addresses.size()];
		for(int i =0;i<addresses.size();i++){
			ad_address[i] = addresses.elementAt(i)[14];
		}
		
		sp_addrsel = (Spinner) findViewById(R.id.sp_addrsel);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, ad_address);
		sp_addrsel.setAdapter(adapter);
		// Choosing an entry refreshes only the first panel; the second panel is not tied to the
		// spinner.
		sp_addrsel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int index, long arg3) {
				setAddress1(addresses.elementAt(index));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
		
		
		tv_addr_name1 = (TextView) findViewById(R.id.tv_addr_name1);
		tv_addr_company1 = (TextView) findViewById(R.id.tv_addr_company1);
		tv_addr_address1 = (TextView) findViewById(R.id.tv_addr_address1);
		tv_addr_district21 = (TextView) findViewById(R.id.tv_addr_district21);
		tv_addr_district11 = (TextView) findViewById(R.id.tv_addr_district11);
		tv_addr_province1 = (TextView) findViewById(R.id.tv_addr_province1);
		tv_addr_country1 = (TextView) findViewById(R.id.tv_addr_country1);
		tv_addr_zipcode1 = (TextView) findViewById(R.id.tv_addr_zipcode1);
		tv_addr_phone1 = (TextView) findViewById(R.id.tv_addr_phone1);
		tv_addr_mobile1 = (TextView) findViewById(R.id.tv_addr_mobile1);
		tv_addr_other1 = (TextView) findViewById(R.id.tv_addr_other1);
		// The first panel starts on entry 0, matching the spinner's default position, so addresses
		// must hold at least one record here.
		setAddress1(addresses.elementAt(0));
		
		
		tv_addr_name2 = (TextView) findViewById(R.id.tv_addr_name2);
		tv_addr_company2 = (TextView) findViewById(R.id.tv_addr_company2);
		tv_addr_address2 = (TextView) findViewById(R.id.tv_addr_address2);
		tv_addr_district22 = (TextView) findViewById(R.id.tv_addr_district22);
		tv_addr_district12 = (TextView) findViewById(R.id.tv_addr_district12);
		tv_addr_province2 = (TextView) findViewById(R.id.tv_addr_province2);
		tv_addr_country2 = (TextView) findViewById(R.id.tv_addr_country2);
		tv_addr_zipcode2 = (TextView) findViewById(R.id.tv_addr_zipcode2);
		tv_addr_phone2 = (TextView) findViewById(R.id.tv_addr_phone2);
		tv_addr_mobile2 = (TextView) findViewById(R.id.tv_addr_mobile2);
		tv_addr_other2 = (TextView) findViewById(R.id.tv_addr_other2);
		// The second panel is fixed to entry 0 and changes only through EDIT_ADDRESS2, or through
		// an EDIT_ADDRESS1 edit made while the spinner is on 0.
		setAddress2(addresses.elementAt(0));
		
		
		final EditText et_comment = (EditText) findViewById(R.id.et_comment);
		
		// The listener dispatches on methodName. Any exception while parsing a reply ends in the
		// catch, which shows the network-error toast and clears the loading state.
		ws = new WebServiceHandler("http://www.shop.example/",
				"http://www.shop.example/mobile/android/",
				"https://www.shop.example/mobile/android/mobile_postservice.php", 
				new WebServiceHandlerListener() {
					@Override
					public void onReceived(String methodName, String[] refValue,String xmlstr) {
						try{
							kXMLElement xml = new kXMLElement();
							xml.parseString(xmlstr);
							// The message is shown whatever the result. Only a result of "1"
							// closes the screen; otherwise showMessage re-enables the form so the
							// user can try again.
							if(methodName.equals("update_delivery")){
								//ParseUpdateAddress
								kXMLElement delivery = xml.getChild("soap:Body").getChild("delivery");
								String result = delivery.getChild("result").getContents();
								String message = delivery.getChild("message").getContents();		
								showMessage(message);
								if(result.equals("1")){
									finish();
								}
							}else if(methodName.equals("get_address")){
								// Every child of soap:Body is read as one address. The array order
								// built here is the layout that setAddress1, setAddress2 and the
								// spinner labels index into.
								Vector<kXMLElement> addrs = xml.getChild("soap:Body").getChildren();
								final Vector<String[]> found = new Vector<String[]>();
								for(kXMLElement address:addrs){
									String[] detail = {address.getChild("id_address").getContents(),
											address.getChild("id_customer").getContents(),
											address.getChild("firstname").getContents(),
											address.getChild("lastname").getContents(),
											address.getChild("company").getContents(),
											address.getChild("address1").getContents(),
											address.getChild("district2_name").getContents(),
											address.getChild("district1_name").getContents(),
											address.getChild("postcode").getContents(),
											address.getChild("phone").getContents(),
											address.getChild("phone_mobile").getContents(),
											address.getChild("country_name").getContents(),
											address.getChild("id_country").getContents(),
											address.getChild("province_id").getContents(),
											address.getChild("alias").getContents(),
											address.getChild("other").getContents(),
											address.getChild("province_name").getContents(),
											address.getChild("latitude").getContents(),
											address.getChild("longitude").getContents(),
											address.getChild("district1_id").getContents(),
											address.getChild("room").getContents(),
											address.getChild("floors").getContents(),
											address.getChild("moo").getContents(),
											address.getChild("road").getContents(),
											address.getChild("project_no").getContents(),
											address.getChild("property_no").getContents(),
											address.getChild("village_no").getContents(),
											address.getChild("alley").getContents(),
									};
									found.addElement(detail);
								}
								// Records are first gathered into found, so the shared list is
								// cleared and refilled only in this posted block, together with
								// the adapter rebuild.
								handler.post(new Runnable(){
									@Override
									public void run() {
										addresses.removeAllElements();
										addresses.addAll(found);
										String[] ad_address = new String[addresses.size()];
										for(int i =0;i<addresses.size();i++){
											ad_address[i] = addresses.elementAt(i)[14];
										}
										// The old position is re-applied by index after the
										// adapter swap. For example, position 2 selects whatever
										// record is third in the new list.
										int addrsel = sp_addrsel.getSelectedItemPosition();
										ArrayAdapter<String> adapter = new ArrayAdapter<String>(Tab3Sub2ConfirmAddressActivity.this,
								                android.R.layout.simple_spinner_item, ad_address);
										sp_addrsel.setAdapter(adapter);
										sp_addrsel.setSelection(addrsel);
									}
								});
							}
						}catch(Exception e){
							showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
						}
					}
					@Override
					public void onError(String methodName, String[] refValue,String desc) {
						if(methodName.equals("update_delivery")){
							// Post-increment compares the old value. With FAIL_COUNT 2, errors
							// seen at failCount 0 and 1 resend, and the third error shows the
							// toast. Each resend rebuilds the properties from the current spinner
							// choice and comment.
							if(failCount++<Agent.FAIL_COUNT){
								String[] user = Agent.getUser(Tab3Sub2ConfirmAddressActivity.this);
				        		Vector<String[]> properties = new Vector<String[]>();
								properties.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
								properties.addElement(new String[]{"secure_key",user[1]});
								properties.addElement(new String[]{"id_customer",user[0]});
								properties.addElement(new String[]{"id_order",Agent.curOrderId});
								properties.addElement(new String[]{"id_address_delivery",addresses.elementAt(sp_addrsel.getSelectedItemPosition())[0]});
								// The one-argument URLEncoder.encode uses the platform default
								// charset.
								properties.addElement(new String[]{"message_key",URLEncoder.encode(et_comment.getText().toString())});
					    		ws.request("update_delivery", null, properties);
							}else{
								showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
							}
			    		}else if(methodName.equals("get_address")){
			    			// Same retry rule and shared counter as update_delivery. The request
			    			// matches the one sent after ADD_ADDRESS, with an empty id_address.
			    			if(failCount++<Agent.FAIL_COUNT){
								String[] user = Agent.getUser(Tab3Sub2ConfirmAddressActivity.this);
				        		Vector<String[]> properties = new Vector<String[]>();
								properties.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
								properties.addElement(new String[]{"language",Agent.getLanguage()});
								properties.addElement(new String[]{"id_customer",user[0]});
								properties.addElement(new String[]{"id_address",""});
					    		ws.request("get_address", null, properties);
			    			}else{
			    				showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
			    			}

			    		}						
					}
		});
		
		Button bn_cancel = (Button) findViewById(R.id.bn_cancel);
		bn_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		Button bn_addradd = (Button) findViewById(R.id.bn_addradd);
		bn_addradd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Tab3Sub2ConfirmAddressActivity.this,Tab3Sub4AddAddressActivity.class);
				startActivityForResult(intent, ADD_ADDRESS);
			}
		});
		
		
		TextView tv_updateaddr1 = (TextView) findViewById(R.id.tv_addr_edit1);
		tv_updateaddr1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Tab3Sub2ConfirmAddressActivity.this,Tab3Sub5EditAddressActivity.class);
				// Edits the record selected in the spinner. The edited record comes back in the
				// result Intent as the "detail" string array.
				intent.putExtra("detail",addresses.elementAt(sp_addrsel.getSelectedItemPosition()));
				startActivityForResult(intent, EDIT_ADDRESS1);
			}
		});
		TextView tv_updateaddr2 = (TextView) findViewById(R.id.tv_addr_edit2);
		tv_updateaddr2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Tab3Sub2ConfirmAddressActivity.this,Tab3Sub5EditAddressActivity.class);
				// Always edits entry 0, the record shown in the second panel.
				intent.putExtra("detail",addresses.elementAt(0));
				startActivityForResult(intent, EDIT_ADDRESS2);
			}
		});
		
		Button bn_save = (Button) findViewById(R.id.bn_save);
		bn_save.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Shows progress and disables the form before sending. showMessage is the only
				// caller of setLoading(false), so the form stays disabled until a reply or the
				// final failure arrives.
				setLoading(true);
				String[] user = Agent.getUser(Tab3Sub2ConfirmAddressActivity.this);
        		Vector<String[]> properties = new Vector<String[]>();
				properties.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
				properties.addElement(new String[]{"secure_key",user[1]});
				properties.addElement(new String[]{"id_customer",user[0]});
				properties.addElement(new String[]{"id_order",Agent.curOrderId});
				properties.addElement(new String[]{"id_address_delivery",addresses.elementAt(sp_addrsel.getSelectedItemPosition())[0]});
				properties.addElement(new String[]{"message_key",URLEncoder.encode(et_comment.getText().toString())});
	    		ws.request("update_delivery", null, properties);
	    		// Reset after the request is issued, giving onError a fresh set of retries for
	    		// this attempt.
	    		failCount = 0;
			}
		});
		
	}
	
	/**
	 * Name joins fields 2 and 3 with a space. Province comes from 16, country from 11, zip code
	 * from 8, and other from 15.
	 */
	private void setAddress1(String[] address){
		tv_addr_name1.setText(address[2]+" "+address[3]);
		tv_addr_company1.setText(address[4]);
		tv_addr_address1.setText(address[5]);
		tv_addr_district21.setText(address[6]);
		tv_addr_district11.setText(address[7]);
		tv_addr_province1.setText(address[16]);
		tv_addr_country1.setText(address[11]);
		tv_addr_zipcode1.setText(address[8]);
		tv_addr_phone1.setText(address[9]);
		tv_addr_mobile1.setText(address[10]);
		tv_addr_other1.setText(address[15]);
	}
	
	/**
	 * Uses the same field mapping as setAddress1, applied to the second panel's views.
	 */
	private void setAddress2(String[] address){
		tv_addr_name2.setText(address[2]+" "+address[3]);
		tv_addr_company2.setText(address[4]);
		tv_addr_address2.setText(address[5]);
		tv_addr_district22.setText(address[6]);
		tv_addr_district12.setText(address[7]);
		tv_addr_province2.setText(address[16]);
		tv_addr_country2.setText(address[11]);
		tv_addr_zipcode2.setText(address[8]);
		tv_addr_phone2.setText(address[9]);
		tv_addr_mobile2.setText(address[10]);
		tv_addr_other2.setText(address[15]);
	}
	
	/**
	 * Recurses into nested LinearLayouts without toggling them, and sets every other child's
	 * enabled state directly. A null layout does nothing.
	 */
	private void setAllEnabled(boolean enabled,LinearLayout layout){
		if(layout!=null){
			for(int i=0;i<layout.getChildCount();i++){
				View child = layout.getChildAt(i);
				if(child instanceof LinearLayout){
					setAllEnabled(enabled,(LinearLayout) child);
				}else{
					child.setEnabled(enabled);
				}
			}
		}
	}
	
	/**
	 * While loading, the progress layout is visible and everything under layout_confirmaddr is
	 * disabled; both are reversed otherwise.
	 */
	private void setLoading(boolean isLoad){
		if(isLoad){
			layout_pg.setVisibility(View.VISIBLE);
		}else{
			layout_pg.setVisibility(View.GONE);
		}
		setAllEnabled(!isLoad,(LinearLayout) findViewById(R.id.layout_confirmaddr));
	}
	
	/**
	 * Posting makes this callable from the web-service listener. It always ends the loading state
	 * before the toast appears.
	 */
	private void showMessage(final String message){
		handler.post(new Runnable(){
			@Override
			public void run() {
				setLoading(false);
				Toast.makeText(Tab3Sub2ConfirmAddressActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A new address is not passed back here. Instead the whole list is refetched, and
		// onReceived rebuilds the spinner.
		switch(requestCode){
			case ADD_ADDRESS:{
				if(resultCode == Activity.RESULT_OK){
					String[] user = Agent.getUser(Tab3Sub2ConfirmAddressActivity.this);
	        		Vector<String[]> properties = new Vector<String[]>();
					properties.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
					properties.addElement(new String[]{"language",Agent.getLanguage()});
					properties.addElement(new String[]{"id_customer",user[0]});
					properties.addElement(new String[]{"id_address",""});
		    		ws.request("get_address", null, properties);
		    		failCount = 0;
				}
				break;
			}
			case EDIT_ADDRESS1:{
				if(resultCode == Activity.RESULT_OK){
					handler.post(new Runnable(){
						@Override
						public void run() {
							int curIndex = sp_addrsel.getSelectedItemPosition();
							String[] addr = intent.getStringArrayExtra("detail");
							// Replaces the record at the selected position. When that position is
							// 0, the second panel shows the same record, so it is refreshed as
							// well.
							addresses.setElementAt(addr, curIndex);
							setAddress1(addr);
							if(curIndex==0){
								setAddress2(addr);
							}
						}
					});
				}
				break;
			}
			case EDIT_ADDRESS2:{
				if(resultCode == Activity.RESULT_OK){
					handler.post(new Runnable(){
						@Override
						public void run() {
							int curIndex = sp_addrsel.getSelectedItemPosition();
							String[] addr = intent.getStringArrayExtra("detail");
							// Entry 0 is replaced. The first panel is refreshed only when the
							// spinner is also on position 0.
							addresses.setElementAt(addr, 0);
							setAddress2(addr);
							if(curIndex==0){
								setAddress1(addr);
							}
						}
					});
				}
				break;
			}
		}
	}
	
}
