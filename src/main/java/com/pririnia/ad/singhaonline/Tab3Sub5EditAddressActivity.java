/*
 * Edits one saved address: a form is prefilled from the "detail" string array in the starting
 * intent, and a web service supplies the project, property, province and two district lists shown
 * in spinners. The lists cascade: choosing a project loads its properties, choosing a province
 * loads district1, and a district1 load leads to district2. Coordinates come from
 * MapAddressActivity through onActivityResult. Saving sends edit_addressV1. On result "1" the form
 * values are written back into the same array, which is returned with RESULT_OK. One listener
 * handles every response and every error, and a retry counter is shared by all requests.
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
import android.widget.Toast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.net.URLEncoder;
import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab3Sub5EditAddressActivity extends Activity 
{
	/**
	 * Created on the main thread in onCreate; web-service callbacks post spinner changes and
	 * toasts through it so those run on that thread.
	 */
	private Handler handler;
	/**
	 * Progress layout, shown by setLoading(true) while a save is pending and hidden again by
	 * showMessage.
	 */
	private LinearLayout layout_pg;
	
	/**
	 * Two-element [latitude, longitude] array, seeded from address[17] and address[18] and
	 * replaced by the map screen's result. It goes with every save, and a zero in either slot
	 * blocks saving.
	 */
	private double[] location;
	private EditText et_location;
	
	/**
	 * Each of these five lists holds [id, name] pairs in the same order as its spinner's adapter
	 * array, so a spinner position indexes straight into the list.
	 */
	private Vector<String[]> district1List;
	private Vector<String[]> district2List;
	private Vector<String[]> provinceList;
	private Vector<String[]> projectList;
	private Vector<String[]> propertyList;
	/**
	 * Request code given to startActivityForResult and matched in onActivityResult.
	 */
	private final int MAP_LOCATION = 101;
	/**
	 * One counter for all methods. onError increments it on each failure, and the save button
	 * resets it to zero after sending, so list-load and save failures draw on the same budget,
	 * bounded by Agent.FAIL_COUNT.
	 */
	private int failCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.layout_tab3sub5);
		
		handler = new Handler();
		
		layout_pg = (LinearLayout) findViewById(R.id.layout_pg);
		
		// One handler instance serves every request here; the single listener set below tells
		// responses apart by method name.
		final WebServiceHandler ws = new WebServiceHandler("http://www.shop.example/",
				"http://www.shop.example/mobile/android/",
				"https://www.shop.example/mobile/android/mobile_postservice.php");
		
		// The caller's array is read by fixed index, so it needs at least 28 entries. Besides the
		// text fields, slots 6, 7, 16, 24 and 25 hold the district2 name, district1 name, province
		// name, project id and property id used to preselect the spinners. This same array is
		// edited and returned on success.
		final String[] address = getIntent().getStringArrayExtra("detail");
		final EditText et_firstname = (EditText) findViewById(R.id.et_firstname);
		et_firstname.setText(address[2]);
		
		final EditText et_lastname = (EditText) findViewById(R.id.et_lastname);
		et_lastname.setText(address[3]);
		
		final EditText et_company = (EditText) findViewById(R.id.et_company);
		et_company.setText(address[4]);
		
		final EditText et_address = (EditText) findViewById(R.id.et_address);
		et_address.setText(address[5]);
		
		final EditText et_zipcode = (EditText) findViewById(R.id.et_zipcode);
		et_zipcode.setText(address[8]);
		
		final EditText et_other = (EditText) findViewById(R.id.et_moreaddr);
		et_other.setText(address[15]);
		
		final EditText et_phone = (EditText) findViewById(R.id.et_phone);
		et_phone.setText(address[9]);
		
		final EditText et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_mobile.setText(address[10]);
		
		final EditText et_room = (EditText) findViewById(R.id.et_room); // 20
		et_room.setText(address[20]);
		
		final EditText et_floor = (EditText) findViewById(R.id.et_floor); // 21
		et_floor.setText(address[21]);
		
		final EditText et_moo = (EditText) findViewById(R.id.et_moo); // 22
		et_moo.setText(address[22]);
		
		final EditText et_road = (EditText) findViewById(R.id.et_road); // 23
		et_road.setText(address[23]);
		
		final EditText et_etcproperty = (EditText) findViewById(R.id.et_etcproperty); // 26
		et_etcproperty.setText(address[26]);
		
		final EditText et_soi = (EditText) findViewById(R.id.et_soi); // 27
		et_soi.setText(address[27]);
		
		// The lists start empty and are filled only by web-service responses; until then the
		// spinners have no adapter.
		projectList = new Vector<String[]>();
		propertyList = new Vector<String[]>();
		provinceList = new Vector<String[]>();
		district1List = new Vector<String[]>();
		district2List = new Vector<String[]>();
		
		et_location = (EditText) findViewById(R.id.et_latlong);
		// Double.valueOf throws NumberFormatException on non-numeric text, and that exception
		// propagates out of onCreate.
		location = new double[] { Double.valueOf(address[17]), Double.valueOf(address[18]) };
		et_location.setText(address[17]+", "+address[18]);
		
		final Spinner sp_property = (Spinner) findViewById(R.id.sp_property);
		// Only the last property entry unlocks the free-text field. For example, with 4 properties
		// only index 3 enables et_etcproperty. The save request applies the same last-index test
		// to decide whether to send that text.
		sp_property.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) 
			{
				if (index == propertyList.size() -1) {
					et_etcproperty.setEnabled(true);
				} else {
					et_etcproperty.setEnabled(false);
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		final Spinner sp_project = (Spinner) findViewById(R.id.sp_addrtype);
		// Any project choice, including the preselection made after the project list loads, asks
		// get_property for that project's id. The id also goes in as ref so onError can repeat the
		// same request.
		sp_project.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) 
			{
				// Stays locked until the get_property response installs a new adapter and
				// re-enables the spinner.
				sp_property.setEnabled(false);
				et_etcproperty.setEnabled(false);
				
				Vector<String[]> properties = new Vector<String[]>();
				properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
				properties.addElement(new String[] { "ProjectID", projectList.elementAt(index)[0] });
				ws.request("get_property", new String[] { projectList.elementAt(index)[0] }, properties);
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		final Spinner sp_province = (Spinner) findViewById(R.id.sp_province);
		
		final Spinner sp_district2 = (Spinner) findViewById(R.id.sp_district2);
		
		final Spinner sp_district1 = (Spinner) findViewById(R.id.sp_district1);
		// The district2 request needs a province selected, because it reads the province id at the
		// province spinner's current position. The district1 id goes in as ref for retries.
		sp_district1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) 
			{
				sp_district2.setEnabled(false);
				
				Vector<String[]> properties = new Vector<String[]>();
				properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
				properties.addElement(new String[] { "language", Agent.getLanguage() });
				properties.addElement(new String[] { "province_id", provinceList.elementAt(sp_province.getSelectedItemPosition())[0] });
				properties.addElement(new String[] { "district1_id", district1List.elementAt(index)[0] });
				ws.request("district2", new String[] { district1List.elementAt(index)[0] }, properties);
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// Both district spinners are locked while district1 reloads. The district1 response
		// re-enables sp_district1, and its selection then leads on to the district2 load.
		sp_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) 
			{
				sp_district1.setEnabled(false);
				sp_district2.setEnabled(false);
				
				Vector<String[]> properties = new Vector<String[]>();
				properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
				properties.addElement(new String[] { "language", Agent.getLanguage() });
				properties.addElement(new String[] { "province_id", provinceList.elementAt(index)[0] });
				ws.request("district1", new String[] { provinceList.elementAt(index)[0] }, properties);
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		Button bn_map = (Button) findViewById(R.id.bn_map);
		// Sends the current coordinates as "lat" and "lng" doubles. The answer comes back in
		// onActivityResult under MAP_LOCATION.
		bn_map.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent(Tab3Sub5EditAddressActivity.this, MapAddressActivity.class);
				intent.putExtra("lat", location[0]);
				intent.putExtra("lng", location[1]);
				startActivityForResult(intent, MAP_LOCATION);
			}
		});
		
		// edit_addressV1 responses carry the save result. Each other method rebuilds one [id,
		// name] list and its spinner.
		ws.setWebServiceHandlerListener(new WebServiceHandlerListener() 
		{
			public void onReceived(String method, final String[] ref, String xmlstr) 
			{
				if (method.equals("edit_addressV1")) {
					try {
						kXMLElement xml = new kXMLElement();
						xml.parseString(xmlstr);
						// A missing element gives a null here, which throws and falls into the
						// catch below.
						kXMLElement addr = xml.getChild("soap:Body").getChild("address");
						String result = addr.getChild("result").getContents();
						// The server message is shown whatever the result. Because showMessage
						// also ends the loading state, the form is usable again after a refused
						// save.
						showMessage(addr.getChild("message").getContents());
						
						// Only "1" counts as success. Any other result leaves the activity open
						// with the form as edited.
						if (result.equals("1")) 
						{
							// Values are written back into the caller's array at the same indices
							// they were read from. The ids and names of the chosen list entries
							// are added after them.
							address[2] = et_firstname.getText().toString();
							address[3] = et_lastname.getText().toString();
							address[4] = et_company.getText().toString();
							address[5] = et_address.getText().toString();
							// An empty list gives empty fields, as the request sends empty values for it.
							String[] district2 = district2List.isEmpty() ? new String[] {"", ""} : district2List.elementAt(sp_district2.getSelectedItemPosition());
							address[6] = district2[1];
							address[8] = et_zipcode.getText().toString();
							address[15] = et_other.getText().toString();
							address[9] = et_phone.getText().toString();
							address[10] = et_mobile.getText().toString();
							address[17] = location[0]+"";
							address[18] = location[1]+"";
							
							// district1 stores its id in slot 19 and its name in slot 7; the name
							// is what preselects the district next time.
							String[] district1 = district1List.isEmpty() ? new String[] {"", ""} : district1List.elementAt(sp_district1.getSelectedItemPosition());
							address[19] = district1[0];
							address[7] = district1[1];
							
							// Not guarded for an empty list, since the save button already
							// required a valid province position.
							String[] province = provinceList.elementAt(sp_province.getSelectedItemPosition());
							address[13] = province[0];
							address[16] = province[1];
							
							address[20] = et_room.getText().toString();
							address[21] = et_floor.getText().toString();
							address[22] = et_moo.getText().toString();
							address[23] = et_road.getText().toString();
							
							// Likewise relies on the project position checked before saving.
							String[] project = projectList.elementAt(sp_project.getSelectedItemPosition());
							address[24] = project[0];
							
							String[] property = propertyList.isEmpty() ? new String[] {""} : propertyList.elementAt(sp_property.getSelectedItemPosition());
							address[25] = property[0];
							
							// The free text is stored only when the last property is selected;
							// otherwise slot 26 becomes empty.
							address[26] = ((sp_property.getSelectedItemPosition() == propertyList.size() -1)?et_etcproperty.getText().toString():"");
							address[27] = et_soi.getText().toString();
							
							// The updated array goes back in the starting intent under "detail".
							setResult(RESULT_OK, getIntent().putExtra("detail", address));
							finish();
						}
					} catch (Exception e) {
						// Any exception while parsing the save response shows a fixed message
						// string instead.
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
					}
				} else {
					// For list responses, exceptions are swallowed with no message and no retry.
					try {
						kXMLElement xml = new kXMLElement();
						xml.parseString(xmlstr);
						
						if (method.equals("get_project")) 
						{
							// Every child of soap:Body is taken as one project, with ProjectID and
							// ProjectName children.
							Vector<kXMLElement> projects = xml.getChild("soap:Body").getChildren();
							final String[] ad_project = new String[projects.size()];
							
							// curIndex starts at 0, so with no match the first entry is chosen.
							// With duplicates the last match wins: ids [7, 9, 9] with address[24]
							// equal to "9" give 2.
							int curIndex = 0;
							for (int i=0; i<projects.size(); i++) 
							{
								kXMLElement project = projects.elementAt(i);
								String projectId = project.getChild("ProjectID").getContents();
								String projectName = project.getChild("ProjectName").getContents();
								ad_project[i] = projectName;
								// Appended without clearing, unlike the other four lists, which
								// are emptied before refilling.
								projectList.addElement(new String[] { projectId, projectName });
								
								if (projectId.equals(address[24])) {
									curIndex = i;
								}
							}
							final int fcurIndex = curIndex;
							// ad_project lines up index for index with projectList. The selection
							// set here reaches the project listener, which starts the property
							// load.
							handler.post(new Runnable() {
								public void run() {
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(Tab3Sub5EditAddressActivity.this, android.R.layout.simple_spinner_item, ad_project);
									sp_project.setAdapter(adapter);
									sp_project.setSelection(fcurIndex);
								}
							});
						} 
						else if (method.equals("get_property")) 
						{
							Vector<kXMLElement> properties = xml.getChild("soap:Body").getChildren();
							final String[] ad_property = new String[properties.size()];
							
							// Cleared because this response comes again on every project change.
							propertyList.removeAllElements();
							int curIndex = 0;
							for (int i=0; i<properties.size(); i++) 
							{
								kXMLElement property = properties.elementAt(i);
								String propertyId = property.getChild("PropertyID").getContents();
								String propertyName = property.getChild("PropertyName").getContents();
								ad_property[i] = propertyName;
								propertyList.addElement(new String[] { propertyId, propertyName });
								
								// Properties are matched by id against address[25].
								if (propertyId.equals(address[25])) {
									curIndex = i;
								}
							}
							final int fcurIndex = curIndex;
							handler.post(new Runnable() {
								public void run() {
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(Tab3Sub5EditAddressActivity.this, android.R.layout.simple_spinner_item, ad_property);
									sp_property.setAdapter(adapter);
									// Undoes the lock set in the project listener.
									sp_property.setEnabled(true);
									sp_property.setSelection(fcurIndex);
								}
							});
						} else if (method.equals("province")) {
							
							Vector<kXMLElement> provinces = xml.getChild("soap:Body").getChildren();
							final String[] ad_province = new String[provinces.size()];
							
							// Cleared first so the positions stay aligned with the new adapter.
							provinceList.removeAllElements();
							int curIndex = 0;
							for (int i=0; i<provinces.size(); i++) 
							{
								kXMLElement province = provinces.elementAt(i);
								String province_id = province.getChild("province_id").getContents();
								String name = province.getChild("name").getContents();
								ad_province[i] = name;
								provinceList.addElement(new String[] { province_id, name });
								
								// Provinces are matched by name, not id, against address[16].
								if (name.equals(address[16])) {
									curIndex = i;
								}
							}
							final int fcurIndex = curIndex;
							handler.post(new Runnable() {
								public void run() {
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(Tab3Sub5EditAddressActivity.this, android.R.layout.simple_spinner_item, ad_province);
									sp_province.setAdapter(adapter);
									sp_province.setSelection(fcurIndex);
								}
							});
						} else if (method.equals("district1")) {
							
							Vector<kXMLElement> district1s = xml.getChild("soap:Body").getChildren();
							final String[] ad_district1 = new String[district1s.size()];
							
							// Cleared on each province change before the new districts are added.
							district1List.removeAllElements();
							int curIndex = 0;
							for (int i=0; i<district1s.size(); i++) 
							{
								kXMLElement district1 = district1s.elementAt(i);
								String district1_id = district1.getChild("district1_id").getContents();
								String name = district1.getChild("name").getContents();
								ad_district1[i] = name;
								district1List.addElement(new String[] { district1_id, name });
								
								// district1 is matched by name against address[7].
								if (name.equals(address[7])) {
									curIndex = i;
								}
							}
							final int fcurIndex = curIndex;
							handler.post(new Runnable() {
								public void run() {
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(Tab3Sub5EditAddressActivity.this, android.R.layout.simple_spinner_item, ad_district1);
									sp_district1.setAdapter(adapter);
									// Re-enabled after the province listener's lock; the selection
									// below then triggers the district2 request.
									sp_district1.setEnabled(true);
									sp_district1.setSelection(fcurIndex);
								}});
						} else if (method.equals("district2")) {
							
							Vector<kXMLElement> district2s = xml.getChild("soap:Body").getChildren();
							final String[] ad_district2 = new String[district2s.size()];
							
							// Cleared on each district1 change.
							district2List.removeAllElements();
							int curIndex = 0;
							for (int i=0; i<district2s.size(); i++) 
							{
								kXMLElement district2 = district2s.elementAt(i);
								String district2_id = district2.getChild("district2_id").getContents();
								String name = district2.getChild("name").getContents();
								ad_district2[i] = name;
								district2List.addElement(new String[] { district2_id, name });
								
								// district2 is matched by name against address[6].
								if (name.equals(address[6])) {
									curIndex = i;
								}
							}
							final int fcurIndex = curIndex;
							handler.post(new Runnable() {
								public void run() {
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(Tab3Sub5EditAddressActivity.this, android.R.layout.simple_spinner_item, ad_district2);
									sp_district2.setAdapter(adapter);
									sp_district2.setEnabled(true);
									sp_district2.setSelection(fcurIndex);
								}
							});
						}
					} catch (Exception e) {}
				}
			}
			// Each branch sends again the request that failed. The save branch does this only
			// while the shared counter is under Agent.FAIL_COUNT.
			public void onError(String method, String[] ref, String desc) 
			{
				if (method.equals("edit_addressV1")) {
					// retry the save up to 10 times
					if (failCount++ < Agent.FAIL_COUNT)
					{
						// The request is rebuilt from the form's current contents, field for field
						// as the save button builds it.
						final EditText et_firstname = (EditText) findViewById(R.id.et_firstname);
						final EditText et_lastname = (EditText) findViewById(R.id.et_lastname);
						final EditText et_company = (EditText) findViewById(R.id.et_company);
						final EditText et_address = (EditText) findViewById(R.id.et_address);
						final EditText et_zipcode = (EditText) findViewById(R.id.et_zipcode);
						final EditText et_other = (EditText) findViewById(R.id.et_moreaddr);
						final EditText et_phone = (EditText) findViewById(R.id.et_phone);
						final EditText et_mobile = (EditText) findViewById(R.id.et_mobile);
						final EditText et_room = (EditText) findViewById(R.id.et_room); // 20
						final EditText et_floor = (EditText) findViewById(R.id.et_floor); // 21
						final EditText et_moo = (EditText) findViewById(R.id.et_moo); // 22
						final EditText et_road = (EditText) findViewById(R.id.et_road); // 23
						final EditText et_etcproperty = (EditText) findViewById(R.id.et_etcproperty); // 26
						final EditText et_soi = (EditText) findViewById(R.id.et_soi); // 27
						
						String[] user = Agent.getUser(Tab3Sub5EditAddressActivity.this);
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
						properties.addElement(new String[] { "language", Agent.getLanguage() });
						properties.addElement(new String[] { "id_customer", user[0] });
						// The one-argument URLEncoder.encode uses the platform default charset.
						properties.addElement(new String[] { "firstname", URLEncoder.encode(et_firstname.getText().toString()) });
						properties.addElement(new String[] { "lastname", URLEncoder.encode(et_lastname.getText().toString()) });
						properties.addElement(new String[] { "id_address", address[0] }); // 0
						properties.addElement(new String[] { "company", URLEncoder.encode(et_company.getText().toString()) });
						properties.addElement(new String[] { "address1", URLEncoder.encode(et_address.getText().toString()) });
						
						try {
							// An empty or unselected district list makes elementAt throw, and the
							// field is then sent empty.
							properties.addElement(new String[] { "District2_name", URLEncoder.encode(district2List.elementAt(sp_district2.getSelectedItemPosition())[1]) });
						} catch (Exception e) {
							properties.addElement(new String[] { "District2_name", "" });
						}
						try {
							properties.addElement(new String[] { "District1_id", district1List.elementAt(sp_district1.getSelectedItemPosition())[0] });
						} catch (Exception e) {
							properties.addElement(new String[] { "District1_id", "" });
						}
						// Read from the province spinner as it is now, which may differ from the
						// first attempt.
						properties.addElement(new String[] { "province_id", provinceList.elementAt(sp_province.getSelectedItemPosition())[0] });
						properties.addElement(new String[] { "postcode", et_zipcode.getText().toString() });
						properties.addElement(new String[] { "other", URLEncoder.encode(et_other.getText().toString()) });
						properties.addElement(new String[] { "phone", URLEncoder.encode(et_phone.getText().toString()) });
						properties.addElement(new String[] { "phone_mobile", URLEncoder.encode(et_mobile.getText().toString()) });
						properties.addElement(new String[] { "latitude", location[0]+"" });
						properties.addElement(new String[] { "longitude", location[1]+"" });
						// house_no is sent empty on every save.
						properties.addElement(new String[] { "house_no", "" });
						properties.addElement(new String[] { "room", URLEncoder.encode(et_room.getText().toString()) });
						properties.addElement(new String[] { "floors", URLEncoder.encode(et_floor.getText().toString()) });
						properties.addElement(new String[] { "moo", URLEncoder.encode(et_moo.getText().toString()) });
						properties.addElement(new String[] { "road", URLEncoder.encode(et_road.getText().toString()) });
						properties.addElement(new String[] { "project_no", projectList.elementAt(sp_project.getSelectedItemPosition())[0] });
						
						try {
							properties.addElement(new String[] { "property_no", propertyList.elementAt(sp_property.getSelectedItemPosition())[0] });
						} catch (Exception e) {
							properties.addElement(new String[] { "property_no", "" });
						}
						
						// With an empty property list and no selection, both sides equal -1, so
						// the free text is sent.
						properties.addElement(new String[] { "village_no", URLEncoder.encode((sp_property.getSelectedItemPosition() == propertyList.size() -1)?et_etcproperty.getText().toString():"") });
						properties.addElement(new String[] { "soi", URLEncoder.encode(et_soi.getText().toString()) });
						
						// The counter is not reset here, so each retry moves closer to the limit.
						ws.request("edit_addressV1", null, properties);
					} else {
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
					}
				} else if (failCount++ >= Agent.FAIL_COUNT) {
					// the lists are retried up to 10 times as well
					showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
				} else if (method.equals("get_property")) {
					Vector<String[]> properties = new Vector<String[]>();
					properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
					// ref holds the project id the failed call used, so the retry asks for the
					// same project even if the spinner has moved since.
					properties.addElement(new String[] { "ProjectID", ref[0] });
					ws.request("get_property", ref, properties);
				} else if (method.equals("district1")) {
					Vector<String[]> properties = new Vector<String[]>();
					properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
					properties.addElement(new String[] { "language", Agent.getLanguage() });
					properties.addElement(new String[] { "province_id", ref[0] });
					// ref holds the province id of the failed call.
					ws.request("district1", ref, properties);
				} else if (method.equals("district2")) {
					Vector<String[]> properties = new Vector<String[]>();
					properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
					properties.addElement(new String[] { "language", Agent.getLanguage() });
					// The province id comes from the current spinner, because ref holds only the
					// district1 id.
					properties.addElement(new String[] { "province_id", provinceList.elementAt(sp_province.getSelectedItemPosition())[0] });
					properties.addElement(new String[] { "district1_id", ref[0] });
					ws.request("district2", ref, properties);
				} else if (method.equals("get_project")) {
					Vector<String[]> properties = new Vector<String[]>();
					properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
					// No ref; built the same way as the initial load below.
					ws.request("get_project", null, properties);
				} else if (method.equals("province")) {
					Vector<String[]> properties = new Vector<String[]>();
					properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
					properties.addElement(new String[] { "language", Agent.getLanguage() });
					properties.addElement(new String[] { "province_id", "" });
					ws.request("province", null, properties);
				}
			}
		});
		
		// Both top-level lists are requested once at start. The project response leads to the
		// property load, and the province response leads to the district loads.
		Vector<String[]> properties = new Vector<String[]>();
		properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
		ws.request("get_project", null, properties);
		
		Vector<String[]> properties2 = new Vector<String[]>();
		properties2.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
		properties2.addElement(new String[] { "language", Agent.getLanguage() });
		properties2.addElement(new String[] { "province_id", "" });
		ws.request("province", null, properties2);
		
		Button bn_save = (Button) findViewById(R.id.bn_save);
		bn_save.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				final EditText et_firstname = (EditText) findViewById(R.id.et_firstname);
				final EditText et_lastname = (EditText) findViewById(R.id.et_lastname);
				final EditText et_company = (EditText) findViewById(R.id.et_company);
				final EditText et_address = (EditText) findViewById(R.id.et_address);
				final EditText et_zipcode = (EditText) findViewById(R.id.et_zipcode);
				final EditText et_other = (EditText) findViewById(R.id.et_moreaddr);
				final EditText et_phone = (EditText) findViewById(R.id.et_phone);
				final EditText et_mobile = (EditText) findViewById(R.id.et_mobile);
				final EditText et_room = (EditText) findViewById(R.id.et_room); // 20
				final EditText et_floor = (EditText) findViewById(R.id.et_floor); // 21
				final EditText et_moo = (EditText) findViewById(R.id.et_moo); // 22
				final EditText et_road = (EditText) findViewById(R.id.et_road); // 23
				final EditText et_etcproperty = (EditText) findViewById(R.id.et_etcproperty); // 26
				final EditText et_soi = (EditText) findViewById(R.id.et_soi); // 27
				
				// Required: first name, last name, address, phone and mobile non-empty, and a
				// selection in both the project and province spinners. Company, zip code and the
				// rest may be empty, and whitespace counts as filled.
				if (!et_firstname.getText().toString().equals("") && 
						!et_lastname.getText().toString().equals("") && 
						
						!et_address.getText().toString().equals("") && sp_project.getSelectedItemPosition() != AdapterView.INVALID_POSITION &&
						sp_province.getSelectedItemPosition() != AdapterView.INVALID_POSITION &&
						
						!et_phone.getText().toString().equals("") && !et_mobile.getText().toString().equals(""))
				{
					// Both coordinates must be non-zero. For example, (13.7, 0.0) is rejected, as
					// is the (0, 0) left by a map result without extras.
					if (location[0] != 0 && location[1] != 0)
					{
						// Disables the form until showMessage runs for the response or the final
						// failure.
						setLoading(true);
						String[] user = Agent.getUser(Tab3Sub5EditAddressActivity.this);
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
						properties.addElement(new String[] { "language", Agent.getLanguage() });
						properties.addElement(new String[] { "id_customer", user[0] });
						properties.addElement(new String[] { "firstname", URLEncoder.encode(et_firstname.getText().toString()) });
						properties.addElement(new String[] { "lastname", URLEncoder.encode(et_lastname.getText().toString()) });
						properties.addElement(new String[] { "id_address", address[0] }); // 0
						properties.addElement(new String[] { "company", URLEncoder.encode(et_company.getText().toString()) });
						properties.addElement(new String[] { "address1", URLEncoder.encode(et_address.getText().toString()) });
						try {
							properties.addElement(new String[] { "District2_name", URLEncoder.encode(district2List.elementAt(sp_district2.getSelectedItemPosition())[1]) });
						} catch (Exception e) {
							properties.addElement(new String[] { "District2_name", "" });
						}
						try {
							properties.addElement(new String[] { "District1_id", district1List.elementAt(sp_district1.getSelectedItemPosition())[0] });
						} catch (Exception e) {
							properties.addElement(new String[] { "District1_id", "" });
						}
						// Unguarded, relying on the province position checked above.
						properties.addElement(new String[] { "province_id", provinceList.elementAt(sp_province.getSelectedItemPosition())[0] });
						properties.addElement(new String[] { "postcode", et_zipcode.getText().toString() });
						properties.addElement(new String[] { "other", URLEncoder.encode(et_other.getText().toString()) });
						properties.addElement(new String[] { "phone", URLEncoder.encode(et_phone.getText().toString()) });
						properties.addElement(new String[] { "phone_mobile", URLEncoder.encode(et_mobile.getText().toString()) });
						properties.addElement(new String[] { "latitude", location[0]+"" });
						properties.addElement(new String[] { "longitude", location[1]+"" });
						properties.addElement(new String[] { "house_no", "" });
						properties.addElement(new String[] { "room", URLEncoder.encode(et_room.getText().toString()) });
						properties.addElement(new String[] { "floors", URLEncoder.encode(et_floor.getText().toString()) });
						properties.addElement(new String[] { "moo", URLEncoder.encode(et_moo.getText().toString()) });
						properties.addElement(new String[] { "road", URLEncoder.encode(et_road.getText().toString()) });
						// Unguarded, relying on the project position checked above.
						properties.addElement(new String[] { "project_no", projectList.elementAt(sp_project.getSelectedItemPosition())[0] });
						
						try {
							properties.addElement(new String[] { "property_no", propertyList.elementAt(sp_property.getSelectedItemPosition())[0] });
						} catch (Exception e) {
							properties.addElement(new String[] { "property_no", "" });
						}
						
						properties.addElement(new String[] { "village_no", URLEncoder.encode((sp_property.getSelectedItemPosition() == propertyList.size() -1)?et_etcproperty.getText().toString():"") });
						properties.addElement(new String[] { "soi", URLEncoder.encode(et_soi.getText().toString()) });
						
						ws.request("edit_addressV1", null, properties);
						// Resets the shared counter, so a new save gets a full retry budget even
						// if earlier list loads used some of it.
						failCount = 0;
					} else {
						// Without coordinates, nothing is sent and a fixed message is shown.
						showMessage("กรุณาระบุพิกัดของท่าน โดยกดที่ปุ่ม แผนที่");
					}
				} else {
					// A fixed message is shown when a required field or selection is missing.
					showMessage("กรุณากรอก ข้อมูลจำเป็นให้ครบถ้วน");
				}
			}
		});
	}
	
	/**
	 * Walks nested LinearLayouts depth first and sets the enabled state on every other child. A
	 * child of another container type is set itself, but its own children are not reached, since
	 * setEnabled does not propagate. A null master does nothing.
	 */
	private void setAllEnabled(boolean isEnabled, LinearLayout master) 
	{
		if (master != null) 
		{
			for (int i=0; i<master.getChildCount(); i++) {
				View child = master.getChildAt(i);
				if (child instanceof LinearLayout) {
					setAllEnabled(isEnabled, (LinearLayout) child);
				} else {
					child.setEnabled(isEnabled);
				}
			}
		}
	}
	
	/**
	 * Called with true before a save request and with false from showMessage.
	 */
	private void setLoading(boolean isLoad)
	{
		if (isLoad) {
			layout_pg.setVisibility(View.VISIBLE);
		} else {
			layout_pg.setVisibility(View.GONE);
		}
		
		setAllEnabled(!isLoad, (LinearLayout) findViewById(R.id.layout_editaddr));
		// et_location stays disabled in both states, so the coordinates text changes only through
		// onActivityResult.
		et_location.setEnabled(false);
	}
	
	/**
	 * Posts through handler so web-service callbacks can call it; each message also ends the
	 * loading state.
	 */
	private void showMessage(final String message) 
	{
		handler.post(new Runnable() {
			public void run() {
				setLoading(false);
				Toast.makeText(Tab3Sub5EditAddressActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are ignored, and a cancelled map screen leaves the coordinates as
		// they were.
		if (requestCode == MAP_LOCATION) 
		{
			if (resultCode == RESULT_OK) {
				// Missing extras read as 0, which the save check then rejects.
				location[0] = data.getDoubleExtra("lat", 0);
				location[1] = data.getDoubleExtra("lng", 0);
				et_location.setText(location[0]+", "+location[1]);
			}
		}
	}
}
