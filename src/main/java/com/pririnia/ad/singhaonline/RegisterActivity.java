/*
 * Drives a customer sign-up form. On creation it fills a location field and a birth-date button,
 * then asks a web service for projects, provinces and "how did you know" choices, and each reply
 * fills a spinner. Picking a project loads its properties, picking a province loads first-level
 * districts, and picking one of those loads second-level districts. The spinners therefore form a
 * chain whose id lists stay index-aligned with the spinner entries. The register button checks the
 * required fields, the password match and a non-zero location, then sends every field in one
 * register_customer request while the form is locked. A single listener handles all replies and
 * failures, retrying failed requests against one shared failCount and posting UI changes through
 * the handler.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import nanoxml.kXMLElement;

/**
 * Holds the form state; each Vector field holds {id, name} pairs whose order matches the adapter
 * of its spinner, so spinner position n reads element n.
 */
public class RegisterActivity extends Activity {
	
	/**
	 * Progress panel that setLoading(true) shows while a registration request is in flight.
	 */
	private LinearLayout layout_pg;
	/**
	 * Created on the main thread in onCreate; service callbacks post through it, so adapters,
	 * enabled states and toasts change on that thread whichever thread delivers the reply.
	 */
	private Handler handler;
	/**
	 * {ProjectID, ProjectName} pairs from get_project, appended in reply order; sp_project
	 * position n reads element n.
	 */
	private Vector<String[]> projectList;
	/**
	 * {PropertyID, PropertyName} pairs for the selected project, refilled on each get_property
	 * reply; its last entry is the one that enables the free-text property field.
	 */
	private Vector<String[]> propertyList;
	/**
	 * {province_id, name} pairs from the province reply, indexed like sp_province.
	 */
	private Vector<String[]> provinceList;
	/**
	 * {district1_id, name} pairs for the selected province, refilled on each district1 reply.
	 */
	private Vector<String[]> district1List;
	/**
	 * {district2_id, name} pairs for the selected first-level district, refilled on each district2
	 * reply.
	 */
	private Vector<String[]> district2List;
	
	/**
	 * {CustKnownID, CustKnownName} pairs from get_custknown, indexed like sp_know.
	 */
	private Vector<String[]> custknownList;
	
	/**
	 * Birth date as {year, month, day}, with the month zero-based as Calendar and DatePicker use
	 * it; it starts at today's date.
	 */
	private int[] birthDate;
	
	/**
	 * Shows the coordinates as text; setLoading keeps it disabled, so it changes only through the
	 * map screen.
	 */
	private EditText et_location;
	/**
	 * Coordinates as {latitude, longitude}; registration will not send while either one is 0, and
	 * the map screen result overwrites both.
	 */
	private double[] location;
	/**
	 * Request code for the map screen, matched again in onActivityResult.
	 */
	private final int MAP_LOCATION=101;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the form first opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.layout_register);
		handler=new Handler();
		layout_pg=(LinearLayout)findViewById(R.id.layout_pg);
		// One service object serves every request of this screen, so all replies reach the single
		// listener set below and are told apart by method name.
		final WebServiceHandler ws=new WebServiceHandler("http://www.shop.example/","http://www.shop.example/mobile/android/","https://www.shop.example/mobile/android/mobile_postservice.php");
		projectList=new Vector<String[]>();
		propertyList=new Vector<String[]>();
		provinceList=new Vector<String[]>();
		district1List=new Vector<String[]>();
		district2List=new Vector<String[]>();
		custknownList=new Vector<String[]>();
		
		et_location=(EditText)findViewById(R.id.et_latlong);
		// Prefills the coordinates from Agent.getMyLocation; they are written as "lat, lng".
		location=Agent.getMyLocation();
		et_location.setText(""+location[0]+", "+location[1]);
		
		// set birthdate
		birthDate=new int[3];
		// Calendar.getInstance starts at the current date, so the birth date defaults to today.
		Calendar cal=Calendar.getInstance();
		birthDate[0]=cal.get(Calendar.YEAR);
		birthDate[1]=cal.get(Calendar.MONTH);
		birthDate[2]=cal.get(Calendar.DAY_OF_MONTH);
		final Button bn_birthdate=(Button)findViewById(R.id.bn_birthdate);
		// The month is shown one-based: {1990, 3, 5} displays "5 / 4 / 1990".
		bn_birthdate.setText(birthDate[2]+" / "+(birthDate[1]+1)+" / "+birthDate[0]);
		bn_birthdate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog opens at the stored date; onDateSet gets a zero-based month, which is
				// stored unchanged and shown plus one.
				new DatePickerDialog(RegisterActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
			        public void onDateSet(DatePicker date, int y, int m, int d) {
						System.out.println("date: "+y+"-"+m+"-"+d);
			            birthDate[0]=y;
			            birthDate[1]=m;
			            birthDate[2]=d;
			            bn_birthdate.setText(birthDate[2]+" / "+(birthDate[1]+1)+" / "+birthDate[0]);
			        }
			    }, birthDate[0], birthDate[1], birthDate[2]).show();
			}
		});
		
		final EditText et_etcproperty=(EditText)findViewById(R.id.et_etcproperty);
		final Spinner sp_property=(Spinner)findViewById(R.id.sp_property);
		sp_property.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {
				// The last property entry acts as a free-text choice, and only selecting it
				// enables et_etcproperty. With 4 properties, index 3 enables the field and indices
				// 0 to 2 disable it.
				if(index==propertyList.size()-1){
					et_etcproperty.setEnabled(true);
				}else{
					et_etcproperty.setEnabled(false);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
		
		final Spinner sp_project=(Spinner)findViewById(R.id.sp_addrtype);
		sp_project.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {
				// Both property controls stay disabled until the get_property reply refills and
				// re-enables sp_property. The project id also goes in refValue so onError can
				// rebuild the request.
				sp_property.setEnabled(false);
				et_etcproperty.setEnabled(false);
				Vector<String[]> properties=new Vector<String[]>();
				properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
				properties.addElement(new String[]{"ProjectID",projectList.elementAt(index)[0]});
				ws.request("get_property", new String[]{projectList.elementAt(index)[0]}, properties);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
		
		final Spinner sp_province=(Spinner)findViewById(R.id.sp_province);
		final Spinner sp_district2=(Spinner)findViewById(R.id.sp_district2);

		final Spinner sp_district1=(Spinner)findViewById(R.id.sp_district1);
		sp_district1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {
				// The second district level stays disabled until its reply arrives; the province
				// id comes from the current province selection and the district1 id from the
				// picked index.
				sp_district2.setEnabled(false);
				Vector<String[]> properties=new Vector<String[]>();
				properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
				properties.addElement(new String[]{"language",Agent.getLanguage()});
				properties.addElement(new String[]{"province_id",provinceList.elementAt(sp_province.getSelectedItemPosition())[0]});
				properties.addElement(new String[]{"district1_id",district1List.elementAt(index)[0]});
				ws.request("district2", new String[]{district1List.elementAt(index)[0]}, properties);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
		
		sp_province.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {
				// Changing province disables both district levels. The district1 reply re-enables
				// the first level, and its selection then loads and re-enables the second.
				sp_district1.setEnabled(false);
				sp_district2.setEnabled(false);
				Vector<String[]> properties=new Vector<String[]>();
				properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
				properties.addElement(new String[]{"language",Agent.getLanguage()});
				properties.addElement(new String[]{"province_id",provinceList.elementAt(index)[0]});
				ws.request("district1", new String[]{provinceList.elementAt(index)[0]}, properties);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
		
		final Spinner sp_know=(Spinner)findViewById(R.id.sp_know);
		
		final Button bn_map=(Button)findViewById(R.id.bn_map);
		bn_map.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegisterActivity.this,MapAddressActivity.class);
				intent.putExtra("lat", location[0]);
				intent.putExtra("lng", location[1]);
				startActivityForResult(intent, MAP_LOCATION);
			}
		});
		
		// Receives every reply and failure of ws. register_customer is parsed on its own path; the
		// lookups share one parse step and differ only in tag names and target spinner.
		ws.setWebServiceHandlerListener(new WebServiceHandlerListener() {
			@Override
			public void onReceived(String methodName, String[] refValue, String data) {
				if(methodName.equals("register_customer")){
					try{
			    		kXMLElement newElement=new kXMLElement();
			    		newElement.parseString(data);
			    		// Expects soap:Body/register_customer with id_customer and message
			    		// children; a missing element throws and ends in the catch below.
			    		kXMLElement userElement=newElement.getChild("soap:Body").getChild("register_customer");
			    		final String id_customer=userElement.getChild("id_customer").getContents();
			    		showMessage(userElement.getChild("message").getContents());
			    		// A non-empty id_customer means the account was created, so the screen
			    		// closes. An empty one leaves the form open with the server's message, and
			    		// showMessage unlocks it.
			    		if(id_customer!=null && !id_customer.equals("")){

			    			finish();
			    		}
					}catch(Exception ex){
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
					}
				}else{
					try {
			    		kXMLElement newElement=new kXMLElement();
			    		newElement.parseString(data);
			    		if(methodName.equals("get_project")){
			    			// Each child of soap:Body is one row. Its name becomes spinner label i
			    			// and its {id, name} pair is appended at the same index, which keeps
			    			// spinner positions and list indices aligned.
			    			Vector<kXMLElement> children=newElement.getChild("soap:Body").getChildren();
			    			final String[] ad_project=new String[children.size()];
			    			for(int i=0; i<children.size(); i++){
			    				kXMLElement project=children.elementAt(i);
			    				String id=project.getChild("ProjectID").getContents();
			    				String name=project.getChild("ProjectName").getContents();
			    				ad_project[i]=name;
			    				projectList.addElement(new String[]{id,name});
			    			}
			    			// The adapter is set on the main thread through the handler. Setting
			    			// it typically fires onItemSelected for position 0, which starts
			    			// get_property for the first project.
			    			handler.post(new Runnable() {
			    				public void run() {
			    					ArrayAdapter<String> adapter=new ArrayAdapter<String>(RegisterActivity.this,android.R.layout.simple_spinner_item, ad_project);
			        				sp_project.setAdapter(adapter);
								}
							});
			    		}else if(methodName.equals("get_property")){
			    			Vector<kXMLElement> children=newElement.getChild("soap:Body").getChildren();
			    			final String[] ad_property=new String[children.size()];
			    			// Cleared before refilling, so a newly picked project's properties
			    			// replace the previous ones instead of extending them.
			    			propertyList.removeAllElements();
			    			for(int i=0; i<children.size(); i++){
			    				kXMLElement property=children.elementAt(i);
			    				String id=property.getChild("PropertyID").getContents();
			    				String name=property.getChild("PropertyName").getContents();
			    				ad_property[i]=name;
			    				propertyList.addElement(new String[]{id,name});
			    			}
			    			handler.post(new Runnable() {
			    				public void run() {
			    					ArrayAdapter<String> adapter=new ArrayAdapter<String>(RegisterActivity.this,android.R.layout.simple_spinner_item, ad_property);
			        				sp_property.setAdapter(adapter);
			        				// Re-enabled only here, once propertyList and the adapter hold
			        				// the fresh rows.
			        				sp_property.setEnabled(true);
								}
							});
			    		}else if(methodName.equals("province")){
			    			Vector<kXMLElement> children=newElement.getChild("soap:Body").getChildren();
			    			final String[] ad_province=new String[children.size()];
			    			provinceList.removeAllElements();
			    			for(int i=0; i<children.size(); i++){
			    				kXMLElement province=children.elementAt(i);
			    				String id=province.getChild("province_id").getContents();
			    				String name=province.getChild("name").getContents();
			    				ad_province[i]=name;
			    				provinceList.addElement(new String[]{id,name});
			    			}
			    			handler.post(new Runnable() {
			    				public void run() {
			    					ArrayAdapter<String> adapter=new ArrayAdapter<String>(RegisterActivity.this,android.R.layout.simple_spinner_item, ad_province);
			        				sp_province.setAdapter(adapter);
								}
							});
						}else if(methodName.equals("district1")){
							Vector<kXMLElement> children=newElement.getChild("soap:Body").getChildren();
							final String[] ad_district1=new String[children.size()];
							// Emptied before refilling so indices start again at 0 for the new
							// province.
							district1List.removeAllElements();
							for(int i=0; i<children.size(); i++){
								kXMLElement district=children.elementAt(i);
								String id=district.getChild("district1_id").getContents();
								String name=district.getChild("name").getContents();
								ad_district1[i]=name;
								district1List.addElement(new String[]{id,name});
							}
							handler.post(new Runnable() {
								public void run() {
									ArrayAdapter<String> adapter=new ArrayAdapter<String>(RegisterActivity.this,android.R.layout.simple_spinner_item, ad_district1);
									sp_district1.setAdapter(adapter);
									// The first district level comes back only after its list is
									// rebuilt; its own selection then triggers the district2
									// request.
									sp_district1.setEnabled(true);
								}
							});
						}else if(methodName.equals("district2")){
							Vector<kXMLElement> children=newElement.getChild("soap:Body").getChildren();
							final String[] ad_district2=new String[children.size()];
							district2List.removeAllElements();
							for(int i=0; i<children.size(); i++){
								kXMLElement district=children.elementAt(i);
								String id=district.getChild("district2_id").getContents();
								String name=district.getChild("name").getContents();
								ad_district2[i]=name;
								district2List.addElement(new String[]{id,name});
							}
							handler.post(new Runnable() {
								public void run() {
									ArrayAdapter<String> adapter=new ArrayAdapter<String>(RegisterActivity.this,android.R.layout.simple_spinner_item, ad_district2);
									sp_district2.setAdapter(adapter);
									sp_district2.setEnabled(true);
								}
							});
						}else if(methodName.equals("get_custknown")){
			    			Vector<kXMLElement> children=newElement.getChild("soap:Body").getChildren();
			    			final String[] ad_know=new String[children.size()];
			    			custknownList.removeAllElements();
			    			for(int i=0; i<children.size(); i++){
			    				kXMLElement custknown=children.elementAt(i);
			    				String id=custknown.getChild("CustKnownID").getContents();
			    				String name=custknown.getChild("CustKnownName").getContents();
			    				ad_know[i]=name;
			    				custknownList.addElement(new String[]{id,name});
			    			}
			    			handler.post(new Runnable() {
			    				public void run() {
			    					ArrayAdapter<String> adapter=new ArrayAdapter<String>(RegisterActivity.this,android.R.layout.simple_spinner_item, ad_know);
			        				sp_know.setAdapter(adapter);
								}
							});
						}
			    	} catch (Exception e) {
			    		// A missing tag or parse error in any lookup reply lands here; showMessage
			    		// also calls setLoading(false).
			    		showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
			    	}
				}
			}
			@Override
			public void onError(String methodName, String[] refValue, String reason) {
				// A failed registration resends the whole form, rebuilt from the views at retry
				// time, so edits made in the meantime go out with the retry.
				if(methodName.equals("register_customer")){
					// retry with the current form values, up to 10 times
					if(failCount++<Agent.FAIL_COUNT){
						EditText et_firstname=(EditText)findViewById(R.id.et_firstname);
						EditText et_lastname=(EditText)findViewById(R.id.et_lastname);
						EditText et_email=(EditText)findViewById(R.id.et_email);
						EditText et_pass=(EditText)findViewById(R.id.et_pass);
						Date date=new Date();
						// The day is set to 1 before the year and month so the old day cannot roll
						// the month over. For example, with today on the 31st and a birth month of
						// April, setting the month would give May 1; the real day is set
						// afterwards.
						date.setDate(1);
						date.setYear(birthDate[0]-1900);
						date.setMonth(birthDate[1]);
						date.setDate(birthDate[2]);
						// The pattern covers only month and day, and the year is prefixed from
						// birthDate[0], so {1990, 3, 5} sends "1990-04-05".
						SimpleDateFormat sdf=new SimpleDateFormat("-MM-dd");
						EditText et_company=(EditText)findViewById(R.id.et_company);
						EditText et_address=(EditText)findViewById(R.id.et_address);
						EditText et_zipcode=(EditText)findViewById(R.id.et_zipcode);
						EditText et_other=(EditText)findViewById(R.id.et_moreaddr);
						EditText et_phone=(EditText)findViewById(R.id.et_phone);
						EditText et_ext=(EditText)findViewById(R.id.et_phoneext);
						EditText et_mobile=(EditText)findViewById(R.id.et_mobile);
						EditText et_alias=(EditText)findViewById(R.id.et_addrfuture);
						EditText et_room=(EditText)findViewById(R.id.et_room);
						EditText et_floor=(EditText)findViewById(R.id.et_floor);
						EditText et_moo=(EditText)findViewById(R.id.et_moo);
						EditText et_road=(EditText)findViewById(R.id.et_road);
						EditText et_etcproperty=(EditText)findViewById(R.id.et_etcproperty);
						Spinner sp_custtype=(Spinner)findViewById(R.id.sp_memtype);
						EditText et_soi=(EditText)findViewById(R.id.et_soi);
						Vector<String[]> properties=new Vector<String[]>();
						properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
						properties.addElement(new String[]{"language",Agent.getLanguage()});
						properties.addElement(new String[]{"firstname",URLEncoder.encode(et_firstname.getText().toString())});
						properties.addElement(new String[]{"lastname",URLEncoder.encode(et_lastname.getText().toString())});
						properties.addElement(new String[]{"email",URLEncoder.encode(et_email.getText().toString())});
						properties.addElement(new String[]{"passwod_prm",URLEncoder.encode(et_pass.getText().toString())});
						properties.addElement(new String[]{"birthday",birthDate[0]+sdf.format(date)});
						properties.addElement(new String[]{"company",URLEncoder.encode(et_company.getText().toString())});
						properties.addElement(new String[]{"address1",URLEncoder.encode(et_address.getText().toString())});
						// A district level may be empty or unselected (position -1), so a failed
						// lookup sends an empty value instead of aborting the retry.
						try {
							properties.addElement(new String[]{"district2_id",URLEncoder.encode(district2List.elementAt(sp_district2.getSelectedItemPosition())[1])});
						} catch (Exception ex) {
							properties.addElement(new String[]{"district2_id",""});
						}
						try {
							properties.addElement(new String[]{"district1_id",district1List.elementAt(sp_district1.getSelectedItemPosition())[0]});
						} catch (Exception ex) {
							properties.addElement(new String[]{"district1_id",""});
						}
						// province_id has no guard; the register button only sends the first
						// request after checking that the province position is not -1.
						properties.addElement(new String[]{"province_id",provinceList.elementAt(sp_province.getSelectedItemPosition())[0]});
						properties.addElement(new String[]{"postcode",et_zipcode.getText().toString()});
						properties.addElement(new String[]{"other",URLEncoder.encode(et_other.getText().toString())});
						// The extension is appended after a hyphen only when filled, then the
						// whole value is URL-encoded: "021234567" and "12" give "021234567-12",
						// and an empty extension gives the number alone.
						properties.addElement(new String[]{"phone",URLEncoder.encode(et_phone.getText().toString()+(et_ext.getText().toString().equals("")?"":"-"+et_ext.getText().toString()))});
						properties.addElement(new String[]{"phone_mobile",URLEncoder.encode(et_mobile.getText().toString())});
						properties.addElement(new String[]{"alias",URLEncoder.encode(et_alias.getText().toString())});
						properties.addElement(new String[]{"latitude",location[0]+""});
						properties.addElement(new String[]{"longitude",location[1]+""});
						properties.addElement(new String[]{"house_no",""});
						properties.addElement(new String[]{"room",URLEncoder.encode(et_room.getText().toString())});
						properties.addElement(new String[]{"floors",URLEncoder.encode(et_floor.getText().toString())});
						properties.addElement(new String[]{"moo",URLEncoder.encode(et_moo.getText().toString())});
						properties.addElement(new String[]{"road",URLEncoder.encode(et_road.getText().toString())});
						properties.addElement(new String[]{"project_no",projectList.elementAt(sp_project.getSelectedItemPosition())[0]});
						try {
							properties.addElement(new String[]{"property_no",propertyList.elementAt(sp_property.getSelectedItemPosition())[0]});
						} catch (Exception ex) {
							properties.addElement(new String[]{"property_no",""});
						}
						// village_no carries the free-text property only when the last property
						// entry is selected; otherwise it is empty.
						properties.addElement(new String[]{"village_no",URLEncoder.encode((sp_property.getSelectedItemPosition()==propertyList.size()-1)?et_etcproperty.getText().toString():"")});
						// Customer-type entries come from the layout, not the service, and are
						// sent as position plus one: position 0 sends "1".
						properties.addElement(new String[]{"custtype_id",(sp_custtype.getSelectedItemPosition()+1)+""});
						try {
							properties.addElement(new String[]{"custknowid",custknownList.elementAt(sp_know.getSelectedItemPosition())[0]});
						} catch (Exception ex) {
							properties.addElement(new String[]{"custknowid",""});
						}
						properties.addElement(new String[]{"soi",URLEncoder.encode(et_soi.getText().toString())});
						ws.request("register_customer", null, properties);
					}else
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");					
				}
				// the lookups are retried up to 10 times as well
				else if(failCount++>=Agent.FAIL_COUNT)
					showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
				else if(methodName.equals("get_property")){
					Vector<String[]> properties=new Vector<String[]>();
					properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
					properties.addElement(new String[]{"ProjectID",refValue[0]});
					ws.request("get_property", refValue, properties);
				}else if(methodName.equals("district1")){
					Vector<String[]> properties=new Vector<String[]>();
					properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
					properties.addElement(new String[]{"language",Agent.getLanguage()});
					properties.addElement(new String[]{"province_id",refValue[0]});
					ws.request("district1", refValue, properties);
				}else if(methodName.equals("district2")){
					Vector<String[]> properties=new Vector<String[]>();
					properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
					properties.addElement(new String[]{"language",Agent.getLanguage()});
					// The province id is read from the current province selection, while the
					// district1 id comes from the failed request's refValue.
					properties.addElement(new String[]{"province_id",provinceList.elementAt(sp_province.getSelectedItemPosition())[0]});
					properties.addElement(new String[]{"district1_id",refValue[0]});
					ws.request("district2", refValue, properties);
				}else if(methodName.equals("get_project")){
					// get_project, province and get_custknown carry no refValue and are resent
					// with the same fixed parameters as the first call.
					Vector<String[]> properties=new Vector<String[]>();
					properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
					ws.request("get_project", null, properties);
				}else if(methodName.equals("province")){
					Vector<String[]> properties=new Vector<String[]>();
					properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
					properties.addElement(new String[]{"language",Agent.getLanguage()});
					properties.addElement(new String[]{"province_id",""});
					ws.request("province", null, properties);
				}else if(methodName.equals("get_custknown")){
					Vector<String[]> properties=new Vector<String[]>();
					properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
					ws.request("get_custknown", null, properties);
				}
			}
		});
		
		// The three initial lookups are sent only after the listener is attached, so their replies
		// fill sp_project, sp_province and sp_know.
		Vector<String[]> properties=new Vector<String[]>();
		properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
		ws.request("get_project", null, properties);

		properties=new Vector<String[]>();
		properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
		properties.addElement(new String[]{"language",Agent.getLanguage()});
		properties.addElement(new String[]{"province_id",""});
		ws.request("province", null, properties);
		
		properties=new Vector<String[]>();
		properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
		ws.request("get_custknown", null, properties);
		
		Button bn_register=(Button)findViewById(R.id.bn_register);
		bn_register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Views are looked up on each click, so the values read are the ones on screen
				// when the button is pressed.
				EditText et_firstname=(EditText)findViewById(R.id.et_firstname);				
				EditText et_lastname=(EditText)findViewById(R.id.et_lastname);
				EditText et_email=(EditText)findViewById(R.id.et_email);
				EditText et_pass=(EditText)findViewById(R.id.et_pass);
				EditText et_repass=(EditText)findViewById(R.id.et_repass);
				Date date=new Date();
				date.setDate(1);
				date.setYear(birthDate[0]-1900);
				date.setMonth(birthDate[1]);
				date.setDate(birthDate[2]);
				SimpleDateFormat sdf=new SimpleDateFormat("-MM-dd");
				EditText et_company=(EditText)findViewById(R.id.et_company);
				EditText et_address=(EditText)findViewById(R.id.et_address);
				EditText et_zipcode=(EditText)findViewById(R.id.et_zipcode);
				EditText et_other=(EditText)findViewById(R.id.et_moreaddr);
				EditText et_phone=(EditText)findViewById(R.id.et_phone);
				EditText et_ext=(EditText)findViewById(R.id.et_phoneext);
				EditText et_mobile=(EditText)findViewById(R.id.et_mobile);
				EditText et_alias=(EditText)findViewById(R.id.et_addrfuture);
				EditText et_room=(EditText)findViewById(R.id.et_room);
				EditText et_floor=(EditText)findViewById(R.id.et_floor);
				EditText et_moo=(EditText)findViewById(R.id.et_moo);
				EditText et_road=(EditText)findViewById(R.id.et_road);
				EditText et_etcproperty=(EditText)findViewById(R.id.et_etcproperty);
				Spinner sp_custtype=(Spinner)findViewById(R.id.sp_memtype);
				EditText et_soi=(EditText)findViewById(R.id.et_soi);
				
				// A spinner position of -1 means no selection, for example when its list never
				// arrived. Names, email, both passwords, address, phone, mobile, alias, customer
				// type, project and province are required; district, property, company and the
				// remaining fields may be empty.
				if(!(et_firstname.getText().toString().equals("") || et_lastname.getText().toString().equals("") || 
						et_email.getText().toString().equals("") || et_pass.getText().toString().equals("") ||
						et_repass.getText().toString().equals("") || et_address.getText().toString().equals("") ||
						sp_custtype.getSelectedItemPosition()==-1 || sp_project.getSelectedItemPosition()==-1 || sp_province.getSelectedItemPosition()==-1 ||
						et_phone.getText().toString().equals("") || et_mobile.getText().toString().equals("") ||
						et_alias.getText().toString().equals(""))){
					
					// check pass
					if(et_pass.getText().toString().equals(et_repass.getText().toString())){
						// A 0 in either coordinate counts as no location; the user must pick a
						// point on the map screen, whose result fills location.
						if(location[0]!=0 && location[1]!=0){
							Vector<String[]> properties=new Vector<String[]>();
							properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
							properties.addElement(new String[]{"language",Agent.getLanguage()});
							properties.addElement(new String[]{"firstname",URLEncoder.encode(et_firstname.getText().toString())});
							properties.addElement(new String[]{"lastname",URLEncoder.encode(et_lastname.getText().toString())});
							properties.addElement(new String[]{"email",URLEncoder.encode(et_email.getText().toString())});
							properties.addElement(new String[]{"passwod_prm",URLEncoder.encode(et_pass.getText().toString())});
							properties.addElement(new String[]{"birthday",birthDate[0]+sdf.format(date)});
							properties.addElement(new String[]{"company",URLEncoder.encode(et_company.getText().toString())});
							properties.addElement(new String[]{"address1",URLEncoder.encode(et_address.getText().toString())});
							try {
								properties.addElement(new String[]{"district2_id",URLEncoder.encode(district2List.elementAt(sp_district2.getSelectedItemPosition())[1])});
							} catch (Exception ex) {
								properties.addElement(new String[]{"district2_id",""});
							}
							try {
								properties.addElement(new String[]{"district1_id",district1List.elementAt(sp_district1.getSelectedItemPosition())[0]});
							} catch (Exception ex) {
								properties.addElement(new String[]{"district1_id",""});
							}
							
							properties.addElement(new String[]{"province_id",provinceList.elementAt(sp_province.getSelectedItemPosition())[0]});
							properties.addElement(new String[]{"postcode",et_zipcode.getText().toString()});
							properties.addElement(new String[]{"other",URLEncoder.encode(et_other.getText().toString())});
							properties.addElement(new String[]{"phone",URLEncoder.encode(et_phone.getText().toString()+(et_ext.getText().toString().equals("")?"":"-"+et_ext.getText().toString()))});
							properties.addElement(new String[]{"phone_mobile",URLEncoder.encode(et_mobile.getText().toString())});
							properties.addElement(new String[]{"alias",URLEncoder.encode(et_alias.getText().toString())});
							properties.addElement(new String[]{"latitude",location[0]+""});
							properties.addElement(new String[]{"longitude",location[1]+""});
							properties.addElement(new String[]{"house_no",""});
							properties.addElement(new String[]{"room",URLEncoder.encode(et_room.getText().toString())});
							properties.addElement(new String[]{"floors",URLEncoder.encode(et_floor.getText().toString())});
							properties.addElement(new String[]{"moo",URLEncoder.encode(et_moo.getText().toString())});
							properties.addElement(new String[]{"road",URLEncoder.encode(et_road.getText().toString())});
							properties.addElement(new String[]{"project_no",projectList.elementAt(sp_project.getSelectedItemPosition())[0]});
							try {
								properties.addElement(new String[]{"property_no",propertyList.elementAt(sp_property.getSelectedItemPosition())[0]});
							} catch (Exception ex) {
								properties.addElement(new String[]{"property_no",""});
							}
							
							properties.addElement(new String[]{"village_no",URLEncoder.encode((sp_property.getSelectedItemPosition()==propertyList.size()-1)?et_etcproperty.getText().toString():"")});
							properties.addElement(new String[]{"custtype_id",(sp_custtype.getSelectedItemPosition()+1)+""});
							
							try {
								properties.addElement(new String[]{"custknowid",custknownList.elementAt(sp_know.getSelectedItemPosition())[0]});
							} catch (Exception ex) {
								properties.addElement(new String[]{"custknowid",""});
							}
							
							properties.addElement(new String[]{"soi",URLEncoder.encode(et_soi.getText().toString())});
							
							// Shows progress and disables every form control before sending.
							// showMessage reverses this through setLoading(false) when the reply
							// or an error message arrives.
							setLoading(true);
							ws.request("register_customer", null, properties);
							// Resets the shared failure counter so registration gets the full
							// retry budget, no matter how many earlier lookup failures used it up.
							failCount=0;
						}else{
							showMessage("กรุณาระบุพิกัดของท่าน โดยกดที่ปุ่ม แผนที่");
						}						
					}else{
						showMessage("รหัสผ่าน และการยืนยันรหัสผ่าน ไม่ตรงกัน");
					}					
				}else{
					showMessage("กรุณากรอก ข้อมูลจำเป็นให้ครบถ้วน");
				}
				
			}
		});
	}
	
	/**
	 * Recurses only into LinearLayout children; any other view, including other container types,
	 * is enabled or disabled on its own, without touching its children.
	 */
	private void setAllEnabled(boolean flag,LinearLayout layout){
		if(layout!=null){
			for(int i=0; i<layout.getChildCount(); i++){
				View component=layout.getChildAt(i);
				if(component instanceof LinearLayout){
					setAllEnabled(flag,(LinearLayout)component);
				}else{
					component.setEnabled(flag);
				}
			}
		}
	}
	
	/**
	 * Shows the progress panel and disables the form when flag is true, and does the opposite when
	 * it is false.
	 */
	private void setLoading(boolean flag){
		if(flag){
			layout_pg.setVisibility(View.VISIBLE);
		}else{
			layout_pg.setVisibility(View.GONE);
		}
		setAllEnabled(!flag,(LinearLayout)findViewById(R.id.layout_register));
		
		// After the form is re-enabled, the coordinates field is disabled again so the map screen
		// stays the only way to change it.
		et_location.setEnabled(false);
		
	}
	
	/**
	 * Can be called from service callbacks. The toast and setLoading(false) run on the main thread
	 * through the handler, so each message also hides progress and unlocks the form.
	 */
	private void showMessage(final String message){
		handler.post(new Runnable() {
			public void run() {
				setLoading(false);
				Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for the map request updates the location; a cancelled map screen
		// leaves the previous coordinates in place.
		if(requestCode==MAP_LOCATION && resultCode==Activity.RESULT_OK){
			// Missing extras default to 0, which the register check treats as no location.
			location[0]=data.getDoubleExtra("lat", 0);
			location[1]=data.getDoubleExtra("lng", 0);
			et_location.setText(""+location[0]+", "+location[1]);
		}
	}
	
	/**
	 * Failure budget shared by all requests. onError increments it on each failure of any method,
	 * and the register button resets it to 0 after sending.
	 */
	private int failCount=0;
}
