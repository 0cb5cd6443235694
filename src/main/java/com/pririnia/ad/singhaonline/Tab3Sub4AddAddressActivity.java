/*
 * Runs a form screen that collects a customer's new delivery address and posts it to a web
 * service. At start it requests the project list and the province list. After that, each spinner
 * choice requests the next dependent list: project leads to properties, province to first-level
 * districts, and those to second-level districts. All requests share one WebServiceHandler and one
 * listener. The listener matches on methodName to parse replies into ID/name vectors and spinner
 * adapters, or to resend failed requests. Saving validates the form, sends every field under the
 * "new_address" method, and finishes with RESULT_OK when the reply's result is "1".
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.net.URLEncoder;
import java.util.Vector;

import nanoxml.kXMLElement;

/**
 * Activity holding the address form; the spinner listeners, retry logic and save handler all live
 * as anonymous classes inside onCreate and share the fields below.
 */
public class Tab3Sub4AddAddressActivity extends Activity {
	
	/**
	 * Progress container shown while a save is in flight; setLoading toggles it.
	 */
	private LinearLayout layout_pg;
	/**
	 * Read-only display of the chosen coordinates; it is only changed from code, never typed into.
	 */
	private EditText et_location;
	/**
	 * Two-element array of latitude then longitude. It starts from Agent.getMyLocation, is
	 * overwritten by the map screen's result, and is sent with each save.
	 */
	private double [] location;
	private Handler handler;
	/**
	 * Each vector holds {id, name} pairs in the same order as its spinner's items, so a spinner
	 * position indexes straight into the matching vector.
	 */
	private Vector<String[]> district1List,district2List,projectList,propertyList,provinceList;
	/**
	 * Request code for the map screen, checked again in onActivityResult.
	 */
	final private int MAP_LOCATION = 101;
	/**
	 * Consecutive-failure counter shared by every request type; it is reset only when a save is
	 * sent.
	 */
	private int failCount = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the form is full of
        // text fields.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.layout_tab3sub4);
        handler=new Handler();
        layout_pg = (LinearLayout) findViewById(R.id.layout_pg);

        // One handler instance serves every request on this screen, so the single listener set
        // further down must tell replies apart by methodName.
        final WebServiceHandler ws = new WebServiceHandler("http://www.shop.example/",
        		"http://www.shop.example/mobile/android/",
        		"https://www.shop.example/mobile/android/mobile_postservice.php");
		// Created empty before any request goes out, so the listeners can index and clear them
		// safely.
		projectList = new Vector<String[]>();
		propertyList = new Vector<String[]>();
		provinceList = new Vector<String[]>();
		district1List = new Vector<String[]>();
		district2List = new Vector<String[]>();
        et_location = (EditText) findViewById(R.id.et_latlong);
    	// The coordinates are shown at once; a zero in either one blocks saving until the user
    	// picks a point on the map.
    	location = Agent.getMyLocation();
    	et_location.setText(location[0]+", "+location[1]);
        
    	final EditText et_etcproperty = (EditText) findViewById(R.id.et_etcproperty);
    	final Spinner sp_property = (Spinner) findViewById(R.id.sp_property);
		sp_property.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// Only the last property entry enables the free-text field. village_no is sent
				// only while that entry is chosen, so any other choice sends an empty value.
				if (index==propertyList.size()-1) et_etcproperty.setEnabled(true);
				else et_etcproperty.setEnabled(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
		
		// Project choice starts the property lookup. The property spinner and free-text field stay
		// disabled until the reply fills the spinner again.
		final Spinner sp_project = (Spinner) findViewById(R.id.sp_addrtype);
		sp_project.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				sp_property.setEnabled(false);
				et_etcproperty.setEnabled(false);
				Vector<String[]> props = new Vector<String[]>();
				props.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
				// The project ID is also passed as refValue so that onError can resend the same
				// lookup without reading the spinner again.
				props.addElement(new String[]{"ProjectID",projectList.elementAt(index)[0]});
				ws.request("get_property", new String[]{projectList.elementAt(index)[0]},props);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
			
        	
        });

        final Spinner sp_province = (Spinner) findViewById(R.id.sp_province);
        final Spinner sp_district2 = (Spinner) findViewById(R.id.sp_district2);
        final Spinner sp_district1 = (Spinner) findViewById(R.id.sp_district1);
        // Choosing a first-level district requests second-level districts for that district under
        // the currently selected province.
        sp_district1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				sp_district2.setEnabled(false);
				Vector<String[]> props = new Vector<String[]>();
				props.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
				props.addElement(new String[]{"language",Agent.getLanguage()});
				// The province comes from the spinner's current position, not from the index
				// passed in, because this listener only knows its own spinner's index.
				props.addElement(new String[]{"province_id",provinceList.elementAt(sp_province.getSelectedItemPosition())[0]});
				props.addElement(new String[]{"district1_id",district1List.elementAt(index)[0]});
				ws.request("district2", new String[]{district1List.elementAt(index)[0]},props);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
        // Choosing a province disables both district spinners before requesting first-level
        // districts. Stale district choices cannot be used while the new list loads.
        sp_province.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				sp_district1.setEnabled(false);
				sp_district2.setEnabled(false);
				Vector<String[]> props = new Vector<String[]>();
				props.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
				props.addElement(new String[]{"language",Agent.getLanguage()});
				props.addElement(new String[]{"province_id",provinceList.elementAt(index)[0]});
				ws.request("district1", new String[]{provinceList.elementAt(index)[0]},props);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
        
        // Opens the map screen centred on the current coordinates; the picked point comes back
        // through onActivityResult.
        Button bn_map = (Button) findViewById(R.id.bn_map);
        bn_map.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Tab3Sub4AddAddressActivity.this,MapAddressActivity.class);
				i.putExtra("lat",location[0]);
				i.putExtra("lng",location[1]);
				startActivityForResult(i,MAP_LOCATION);
				
			}
        	
        });
        
        // Registered before the initial requests at the end of onCreate, so no reply can arrive
        // without a listener.
        ws.setWebServiceHandlerListener(new WebServiceHandlerListener() {

			@Override
			public void onError(String methodName, String[] refValue,String desc) {
				// failed requests are sent again; saving gives up after 10 retries
				if (methodName.equals("new_address")) {
					// Post-increment compares the old count. If FAIL_COUNT were 3, failures one to
					// three each resend, and the fourth shows the network message and clears the
					// loading state.
					if (failCount++<Agent.FAIL_COUNT) {
						EditText et_firstname = (EditText) findViewById(R.id.et_firstname);
						EditText et_lastname = (EditText) findViewById(R.id.et_lastname);
						EditText et_company = (EditText) findViewById(R.id.et_company);
						EditText et_address = (EditText) findViewById(R.id.et_address);
						EditText et_zipcode = (EditText) findViewById(R.id.et_zipcode);
						EditText et_other = (EditText) findViewById(R.id.et_moreaddr);
						EditText et_phone = (EditText) findViewById(R.id.et_phone);
						EditText et_ext = (EditText) findViewById(R.id.et_phoneext);
						EditText et_mobile = (EditText) findViewById(R.id.et_mobile);
						EditText et_alias = (EditText) findViewById(R.id.et_addrfuture);
						EditText et_room = (EditText) findViewById(R.id.et_room);
						EditText et_floor = (EditText) findViewById(R.id.et_floor);
						EditText et_moo = (EditText) findViewById(R.id.et_moo);
						EditText et_road = (EditText) findViewById(R.id.et_road);
						EditText et_etcproperty = (EditText) findViewById(R.id.et_etcproperty);
						EditText et_soi = (EditText) findViewById(R.id.et_soi);

						// Builds the same property list as the save button. The form is disabled
						// by setLoading(true) while saving, so the values read here match the
						// first attempt.
						String[] user = Agent.getUser(Tab3Sub4AddAddressActivity.this);
						Vector<String[]> props = new Vector<String[]>();
						props.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
						props.addElement(new String[]{"language",Agent.getLanguage()});
						props.addElement(new String[]{"id_customer",user[0]});
						props.addElement(new String[]{"firstname",URLEncoder.encode(et_firstname.getText().toString())});
						props.addElement(new String[]{"lastname",URLEncoder.encode(et_lastname.getText().toString())});
						props.addElement(new String[]{"company",URLEncoder.encode(et_company.getText().toString())});
						props.addElement(new String[]{"address1",URLEncoder.encode(et_address.getText().toString())});
						
						// No district2 choice gives position -1, so elementAt throws and an empty
						// name is sent instead.
						try {
							props.addElement(new String[]{"District2_name",URLEncoder.encode(district2List.elementAt(sp_district2.getSelectedItemPosition())[1])});
						} catch (Exception e) {
							props.addElement(new String[]{"District2_name",""});
						}
						try {
							props.addElement(new String[]{"District1_id",district1List.elementAt(sp_district1.getSelectedItemPosition())[0]});
						} catch (Exception e) {
							props.addElement(new String[]{"District1_id",""});
						}
						props.addElement(new String[]{"province_id",provinceList.elementAt(sp_province.getSelectedItemPosition())[0]});
						props.addElement(new String[]{"postcode",et_zipcode.getText().toString()});
						props.addElement(new String[]{"other",URLEncoder.encode(et_other.getText().toString())});
						props.addElement(new String[]{"phone",URLEncoder.encode(et_phone.getText().toString()+(et_ext.getText().toString().equals("")?"":("-"+et_ext.getText().toString())))});
						props.addElement(new String[]{"phone_mobile",URLEncoder.encode(et_mobile.getText().toString())});
						props.addElement(new String[]{"alias",URLEncoder.encode(et_alias.getText().toString())});
						props.addElement(new String[]{"latitude",location[0]+""});
						props.addElement(new String[]{"longitude",location[1]+""});
						props.addElement(new String[]{"house_no",""});
						props.addElement(new String[]{"room",URLEncoder.encode(et_room.getText().toString())});
						props.addElement(new String[]{"floors",URLEncoder.encode(et_floor.getText().toString())});
						props.addElement(new String[]{"moo",URLEncoder.encode(et_moo.getText().toString())});
						props.addElement(new String[]{"road",URLEncoder.encode(et_road.getText().toString())});
						props.addElement(new String[]{"project_no",projectList.elementAt(sp_project.getSelectedItemPosition())[0]});
						try {
							props.addElement(new String[]{"property_no",propertyList.elementAt(sp_property.getSelectedItemPosition())[0]});
						} catch (Exception e) {
							props.addElement(new String[]{"property_no",""});
						}
						// Same free-text rule as the save button: the text goes out only when the
						// selected property position equals the last index of propertyList.
						props.addElement(new String[]{"village_no",URLEncoder.encode((sp_property.getSelectedItemPosition()==propertyList.size()-1)?et_etcproperty.getText()
								.toString():"")});
						props.addElement(new String[]{"soi",URLEncoder.encode(et_soi.getText().toString())});
						
						
						// Resent with a null refValue because a save needs no lookup key.
						ws.request("new_address", null, props);
					} else {
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");	
					}
				} else if (failCount++>=Agent.FAIL_COUNT) {
					// Lookup requests are retried up to 10 times as well; each failure resends
					// the same refValue at once.
					showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
				} else if (methodName.equals("get_property")) {
					// failCount has already been incremented by the check above, so every lookup
					// failure counts toward the same limit as saves.
					Vector<String[]> props = new Vector<String[]>();
					props.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
					props.addElement(new String[]{"ProjectID",refValue[0]});
					ws.request("get_property", refValue,props);
				} else if (methodName.equals("district1")) {
					Vector<String[]> props = new Vector<String[]>();
					props.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
					props.addElement(new String[]{"language",Agent.getLanguage()});
					props.addElement(new String[]{"province_id",refValue[0]});
					ws.request("district1",refValue, props);
				} else if (methodName.equals("district2")) {
					Vector<String[]> props = new Vector<String[]>();
					props.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
					props.addElement(new String[]{"language",Agent.getLanguage()});
					// Province is read again from the spinner at retry time; only the district1 ID
					// is carried in refValue.
					props.addElement(new String[]{"province_id",provinceList.elementAt(sp_province.getSelectedItemPosition())[0]});
					props.addElement(new String[]{"district1_id",refValue[0]});
					ws.request("district2",refValue, props);
				}  else if (methodName.equals("get_project")) {
					// The project and province lists have no key, so their retries resend the same
					// fixed request as the startup calls.
					Vector<String[]> props = new Vector<String[]>();
					props.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
					ws.request("get_project",null, props);
				} else if (methodName.equals("province")) {
					Vector<String[]> props = new Vector<String[]>();
					props.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
					props.addElement(new String[]{"language",Agent.getLanguage()});
					props.addElement(new String[]{"province_id",""});
					ws.request("province",null, props);
				}
				
			}

			@Override
			public void onReceived(String methodName, String[] refValue,String xml) {
				// The save reply is expected as soap:Body/address with result and message
				// children. The server's message is shown whether the save succeeded or not.
				if (methodName.equals("new_address")) {
					try {
						kXMLElement root = new kXMLElement();
						root.parseString(xml);
						kXMLElement address = root.getChild("soap:Body").getChild("address");
						String result = address.getChild("result").getContents();
						showMessage(address.getChild("message").getContents());
						// Only the string "1" counts as success. Setting RESULT_OK before finish
						// lets the calling activity see that an address was added.
						if (result.equals("1")) {
							Tab3Sub4AddAddressActivity.this.setResult(RESULT_OK);
							finish();
							
						}
					} catch (Exception e) {
						// A reply that cannot be parsed, or lacks an expected child, is reported
						// as a network problem. showMessage also ends the loading state.
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");					
					}
					
				} else {
					// Lookup replies share one try block. Any parse error is swallowed, which
					// leaves the spinner with its old items, and a disabled spinner stays
					// disabled.
					try {
						kXMLElement root = new kXMLElement();
						root.parseString(xml);
						if (methodName.equals("get_project")) {
							// Each child of soap:Body is one project record. The array collects
							// display names while projectList collects the {ID, name} pairs at the
							// same index.
							Vector<kXMLElement> projectElements = root.getChild("soap:Body").getChildren();
							final String [] ad_project = new String[projectElements.size()];
							for (int i=0;i<projectElements.size();i++) {
								kXMLElement projectElement = projectElements.elementAt(i);
								String projectID = projectElement.getChild("ProjectID").getContents();
								String projectName = projectElement.getChild("ProjectName").getContents();
								ad_project[i] = projectName;
								// Unlike the other lists, projectList is not cleared first,
								// because this reply is only expected once from the startup
								// request.
								projectList.addElement(new String[]{projectID,projectName});
							}

							// Adapter changes are posted to the Handler made in onCreate, which
							// runs them on the UI thread. Setting a non-empty adapter selects the
							// first item, and that fires the project listener and its property
							// lookup.
							handler.post(new Runnable() {

								@Override
								public void run() {
									
				        			ArrayAdapter<String> adapter = new ArrayAdapter<String>(Tab3Sub4AddAddressActivity.this, 
				        				    android.R.layout.simple_spinner_item, ad_project);
				        			sp_project.setAdapter(adapter);
									
								}
								
							});
						} else if (methodName.equals("get_property")) {
							Vector<kXMLElement> propertyElements = root.getChild("soap:Body").getChildren();
							final String [] ad_property = new String[propertyElements.size()];
							// Cleared before refilling so positions stay aligned with the new
							// adapter; the property listener's last-index check relies on this
							// size.
							propertyList.removeAllElements();
							for (int i=0;i<propertyElements.size();i++) {
								kXMLElement propertyElement = propertyElements.elementAt(i);
								String propertyID = propertyElement.getChild("PropertyID").getContents();
								String propertyName = propertyElement.getChild("PropertyName").getContents();
								ad_property[i] = propertyName;
								propertyList.addElement(new String[]{propertyID,propertyName});
							}

							handler.post(new Runnable() {

								@Override
								public void run() {
									
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(Tab3Sub4AddAddressActivity.this, 
				        				    android.R.layout.simple_spinner_item, ad_property);
				        			sp_property.setAdapter(adapter);
				        			// Re-enabled only after the new items are in place, which
				        			// closes the window opened by the project listener.
				        			sp_property.setEnabled(true);
								}
								
							});
						} else if (methodName.equals("province")) {
							Vector<kXMLElement> provinceElements = root.getChild("soap:Body").getChildren();
							final String [] ad_province = new String[provinceElements.size()];
							// Filling the province spinner selects its first entry, which starts
							// the first-level district chain.
							provinceList.removeAllElements();
							for (int i=0;i<provinceElements.size();i++) {
								kXMLElement provinceElement = provinceElements.elementAt(i);
								String ID = provinceElement.getChild("province_id").getContents();
								String Name= provinceElement.getChild("name").getContents();
								ad_province[i] = Name;
								provinceList.addElement(new String[]{ID,Name});
							}

							handler.post(new Runnable() {

								@Override
								public void run() {
									
				        			ArrayAdapter<String> adapter = new ArrayAdapter<String>(Tab3Sub4AddAddressActivity.this, 
				        				    android.R.layout.simple_spinner_item, ad_province);
				        			sp_province.setAdapter(adapter);
								}
								
							});
						} else if (methodName.equals("district1")) {
							Vector<kXMLElement> districtElements = root.getChild("soap:Body").getChildren();
							final String [] ad_district1 = new String[districtElements.size()];
							// Replacing the list, and then the adapter, selects the first
							// district1 entry and so requests its district2 list.
							district1List.removeAllElements();
							for (int i=0;i<districtElements.size();i++) {
								kXMLElement districtElement = districtElements.elementAt(i);
								String ID = districtElement.getChild("district1_id").getContents();
								String Name = districtElement.getChild("name").getContents();
								ad_district1[i] = Name;
								district1List.addElement(new String[]{ID,Name});
								
							}
							// Only this runnable re-enables the district1 spinner after a province
							// change disabled it.
							handler.post(new Runnable() {

								@Override
								public void run() {
									
				        			ArrayAdapter<String> adapter = new ArrayAdapter<String>(Tab3Sub4AddAddressActivity.this, 
				        				    android.R.layout.simple_spinner_item, ad_district1);
				        			sp_district1.setAdapter(adapter);
				        			sp_district1.setEnabled(true);
								}
								
							});
						} else if (methodName.equals("district2")) {
							Vector<kXMLElement> districtElements = root.getChild("soap:Body").getChildren();
							final String [] ad_district2 = new String[districtElements.size()];
							// Second-level districts end the chain; their selection has no
							// listener and is only read at save time, by name rather than ID.
							district2List.removeAllElements();
							for (int i=0;i<districtElements.size();i++) {
								kXMLElement districtElement = districtElements.elementAt(i);
								String ID = districtElement.getChild("district2_id").getContents();
								String Name = districtElement.getChild("name").getContents();
								ad_district2[i] = Name;
								district2List.addElement(new String[]{ID,Name});
								
							}
							handler.post(new Runnable() {

								@Override
								public void run() {
									
				        			ArrayAdapter<String> adapter = new ArrayAdapter<String>(Tab3Sub4AddAddressActivity.this, 
				        				    android.R.layout.simple_spinner_item, ad_district2);
				        			sp_district2.setAdapter(adapter);
				        			sp_district2.setEnabled(true);
								}
								
							});
						} 
						
					} catch (Exception e) {
						
					}
					
				}
				
			}
        	
        });
        
		// Startup requests for the two root lists; every dependent list follows from their replies
		// through the spinner listeners.
		Vector<String[]> props = new Vector<String[]>();
		props.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
		ws.request("get_project",null, props);
		
		Vector<String[]> props2 = new Vector<String[]>();
		props2.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
		props2.addElement(new String[]{"language",Agent.getLanguage()});
		props2.addElement(new String[]{"province_id",""});
		ws.request("province",null, props2);
		
		// Validates required input, then builds and sends the save request with the form locked.
		Button bn_save = (Button) findViewById(R.id.bn_save);
		bn_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText et_firstname = (EditText) findViewById(R.id.et_firstname);
				EditText et_lastname = (EditText) findViewById(R.id.et_lastname);
				EditText et_company = (EditText) findViewById(R.id.et_company);
				EditText et_address = (EditText) findViewById(R.id.et_address);
				EditText et_zipcode = (EditText) findViewById(R.id.et_zipcode);
				EditText et_other = (EditText) findViewById(R.id.et_moreaddr);
				EditText et_phone = (EditText) findViewById(R.id.et_phone);
				EditText et_ext = (EditText) findViewById(R.id.et_phoneext);
				EditText et_mobile = (EditText) findViewById(R.id.et_mobile);
				EditText et_alias = (EditText) findViewById(R.id.et_addrfuture);
				EditText et_room = (EditText) findViewById(R.id.et_room);
				EditText et_floor = (EditText) findViewById(R.id.et_floor);
				EditText et_moo = (EditText) findViewById(R.id.et_moo);
				EditText et_road = (EditText) findViewById(R.id.et_road);
				EditText et_etcproperty = (EditText) findViewById(R.id.et_etcproperty);
				EditText et_soi = (EditText) findViewById(R.id.et_soi);

				// A spinner with no items reports position -1, so an unloaded project or province
				// list fails validation here. The district and property spinners are not checked.
				if (et_firstname.getText().toString().equals("")
						|| et_lastname.getText().toString().equals("")
						|| et_address.getText().toString().equals("")
						|| sp_project.getSelectedItemPosition()==-1
						|| sp_province.getSelectedItemPosition()==-1
						|| et_phone.getText().toString().equals("")
						|| et_mobile.getText().toString().equals("")
						|| et_alias.getText().toString().equals("")
						) {
					showMessage("กรุณากรอก ข้อมูลจำเป็นให้ครบถ้วน");
				} 
				else if (location[0]==0 || location[1]==0){
					showMessage("กรุณาระบุพิกัดของท่าน โดยกดที่ปุ่ม แผนที่");
				} else {
					// user[0] is sent as the customer ID; the rest of the user array is not used
					// here.
					String[] user = Agent.getUser(Tab3Sub4AddAddressActivity.this);
					Vector<String[]> props = new Vector<String[]>();
					props.addElement(new String[]{"keysync","KEYSYNC_PLACEHOLDER"});
					props.addElement(new String[]{"language",Agent.getLanguage()});
					props.addElement(new String[]{"id_customer",user[0]});
					// URLEncoder.encode without a charset uses the platform default. Postcode and
					// IDs are sent without encoding.
					props.addElement(new String[]{"firstname",URLEncoder.encode(et_firstname.getText().toString())});
					props.addElement(new String[]{"lastname",URLEncoder.encode(et_lastname.getText().toString())});
					props.addElement(new String[]{"company",URLEncoder.encode(et_company.getText().toString())});
					props.addElement(new String[]{"address1",URLEncoder.encode(et_address.getText().toString())});
					
					try {
						props.addElement(new String[]{"District2_name",URLEncoder.encode(district2List.elementAt(sp_district2.getSelectedItemPosition())[1])});
					} catch (Exception e) {
						props.addElement(new String[]{"District2_name",""});
					}
					try {
						props.addElement(new String[]{"District1_id",district1List.elementAt(sp_district1.getSelectedItemPosition())[0]});
					} catch (Exception e) {
						props.addElement(new String[]{"District1_id",""});
					}
					// Unlike the district fields, a province is one of the required fields above.
					props.addElement(new String[]{"province_id",provinceList.elementAt(sp_province.getSelectedItemPosition())[0]});
					props.addElement(new String[]{"postcode",et_zipcode.getText().toString()});
					props.addElement(new String[]{"other",URLEncoder.encode(et_other.getText().toString())});
					// The extension is appended with a hyphen only when present: phone 021234567
					// with extension 12 gives "021234567-12" before encoding, and an empty
					// extension gives just the number.
					props.addElement(new String[]{"phone",URLEncoder.encode(et_phone.getText().toString()+(et_ext.getText().toString().equals("")?"":("-"+et_ext.getText().toString())))});
					props.addElement(new String[]{"phone_mobile",URLEncoder.encode(et_mobile.getText().toString())});
					props.addElement(new String[]{"alias",URLEncoder.encode(et_alias.getText().toString())});
					props.addElement(new String[]{"latitude",location[0]+""});
					props.addElement(new String[]{"longitude",location[1]+""});
					props.addElement(new String[]{"house_no",""});
					props.addElement(new String[]{"room",URLEncoder.encode(et_room.getText().toString())});
					props.addElement(new String[]{"floors",URLEncoder.encode(et_floor.getText().toString())});
					props.addElement(new String[]{"moo",URLEncoder.encode(et_moo.getText().toString())});
					props.addElement(new String[]{"road",URLEncoder.encode(et_road.getText().toString())});
					// Safe to index without a try here, because validation above rejected position
					// -1 for the project spinner.
					props.addElement(new String[]{"project_no",projectList.elementAt(sp_project.getSelectedItemPosition())[0]});
					try {
						props.addElement(new String[]{"property_no",propertyList.elementAt(sp_property.getSelectedItemPosition())[0]});
					} catch (Exception e) {
						props.addElement(new String[]{"property_no",""});
					}
					// When propertyList is empty, its size minus one and an unselected spinner are
					// both -1, so the free-text value is sent in that case too.
					props.addElement(new String[]{"village_no",URLEncoder.encode((sp_property.getSelectedItemPosition()==propertyList.size()-1)?et_etcproperty.getText()
							.toString():"")});
					props.addElement(new String[]{"soi",URLEncoder.encode(et_soi.getText().toString())});
					// The form is locked before the request goes out, so the onError retry
					// rebuilds identical values from the disabled views.
					setLoading(true);
					ws.request("new_address",null, props);
					// Gives this save attempt a fresh failure budget, discarding failures counted
					// by earlier lookups.
					failCount=0;
				}
				
				
			}
			
		});
    
    }
	
	/**
	 * Recurses only into LinearLayout children; any other ViewGroup is toggled as a single view,
	 * and its own children keep their state.
	 */
	private void setAllEnabled(boolean b,LinearLayout layout) {
		if (layout!=null) {
			for (int i=0;i<layout.getChildCount();i++) {
				View child = layout.getChildAt(i);
				if (child instanceof LinearLayout) setAllEnabled(b,(LinearLayout) child); else child.setEnabled(b);
			}
		}	
	}
	
	/**
	 * Progress visibility and form enablement always move together. Passing false re-enables every
	 * form view, including spinners that a pending lookup had disabled.
	 */
	private void setLoading(boolean b) {
		if (b) layout_pg.setVisibility(View.VISIBLE); else layout_pg.setVisibility(View.GONE);
		setAllEnabled(!b,(LinearLayout) findViewById(R.id.layout_addaddr));
		// Runs after the bulk toggle so the coordinate field stays read-only in both states.
		et_location.setEnabled(false);
		
	}
	
	/**
	 * Can be called from the web-service callbacks, so the toast and unlock are posted to the
	 * UI-thread Handler rather than run in place.
	 */
	private void showMessage(final String str) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Each message ends the loading state, whether the save succeeded, failed or was
				// rejected by validation.
				setLoading(false);
				Toast.makeText(Tab3Sub4AddAddressActivity.this, str, Toast.LENGTH_LONG).show();
			}
		});
	
	}
    /**
     * Applies the point chosen on the map screen; a cancelled or different request leaves the
     * coordinates unchanged.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==MAP_LOCATION) {
			if (resultCode==RESULT_OK) {
				// A missing extra gives 0, which the save check then treats as an unset
				// coordinate.
				location[0]=data.getDoubleExtra("lat", 0);
				location[1]=data.getDoubleExtra("lng", 0);
				et_location.setText(location[0]+", "+location[1]);
			}
		}
	}
    
}
