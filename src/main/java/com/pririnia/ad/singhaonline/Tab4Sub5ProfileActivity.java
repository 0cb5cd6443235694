/*
 * Shows a customer profile form prefilled from intent extras and sends edits, or a points lookup,
 * to a web service. The birthday is kept in the birthDate array, which the date picker, the save
 * button and the retry path all read and write. A single WebServiceHandler serves two request
 * names, "check_point" and "profile", and one listener handles both. On error the listener resends
 * the same request until the shared failCount runs out. On reply it parses the XML, and all UI
 * updates go through the handler, with setLoading showing the progress view and locking the form
 * meanwhile.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab4Sub5ProfileActivity extends Activity {

	private EditText et_email;
	/**
	 * Holds year, zero-based month and day, the month order DatePicker and Date use.
	 */
	private int[] birthDate;
	private LinearLayout layout_pg;
	private Handler handler;
	/**
	 * Shared by both request names and reset to zero after each button press, so each press gets
	 * its own retry budget.
	 */
	private int failCount = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab4sub5);

		// Created in onCreate, so posted Runnables run on the thread that built the activity.
		handler = new Handler();
		layout_pg= (LinearLayout)findViewById(R.id.layout_pg);
		
		final WebServiceHandler ws = new WebServiceHandler(
				"http://www.shop.example/",
				"http://www.shop.example/mobile/android/",
				"https://www.shop.example/mobile/android/mobile_postservice.php");

		Intent intent = getIntent(); 
		EditText et_firstname = (EditText) findViewById(R.id.et_firstname);
		et_firstname.setText(intent.getStringExtra("firstname"));
		EditText et_lastname = (EditText) findViewById(R.id.et_lastname);
		et_lastname.setText(intent.getStringExtra("lastname"));
		et_email = (EditText) findViewById(R.id.et_email);
		et_email.setText(intent.getStringExtra("email"));
		// Expects a "birthday" extra of the form year-month-day. For example, "1990-05-23" becomes
		// {1990, 4, 23}, and the button then reads "23 / 5 / 1990".
		String[] births = intent.getStringExtra("birthday").split("-");
		birthDate = new int[3];
		birthDate[0] = Integer.valueOf(births[0]);
		// Month is stored zero-based, so it is shifted down here and shifted back up by one
		// wherever it is shown.
		birthDate[1] = Integer.valueOf(births[1]) - 1;
		birthDate[2] = Integer.valueOf(births[2]);
		final Button bn_birthdate = (Button) findViewById(R.id.bn_birthdate);
		bn_birthdate.setText(birthDate[2] + " / " + (birthDate[1] + 1)
				+ " / " + birthDate[0]);
		bn_birthdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens on the stored date, and its callback overwrites birthDate, so
				// later saves send the picked date.
				new DatePickerDialog(getParent(),
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker datePicker,
									int year, int month, int date) {
								birthDate[0] = year;
								birthDate[1] = month;
								birthDate[2] = date;

								bn_birthdate.setText(birthDate[2] + " / "
										+ (birthDate[1] + 1) + " / "
										+ birthDate[0]);
							}
						}, birthDate[0], birthDate[1], birthDate[2]).show();
			}
		});

		Button bn_point = (Button) findViewById(R.id.bn_point);
		bn_point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Locks the form before sending the request, and the loading state is cleared only
				// by a reply or by showMessage.
				setLoading(true);
				
				String[] user = Agent.getUser(Tab4Sub5ProfileActivity.this);
				Vector<String[]> properties = new Vector<String[]>();
				properties.addElement(new String[] { "keysync",
						"YOUR_KEYSYNC" });
				// user[1] is sent as the secure key and user[0] as the customer id, the same order
				// every request in this class uses.
				properties.addElement(new String[] { "secure_key", user[1] });
				properties.addElement(new String[] { "id_customer", user[0] });

				ws.request("check_point", null, properties);
				failCount=0;
			}
		});

		Button bn_save = (Button) findViewById(R.id.bn_save);
		bn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EditText et_firstname = (EditText) findViewById(R.id.et_firstname);
				EditText et_lastname = (EditText) findViewById(R.id.et_lastname);
				EditText et_curpass = (EditText) findViewById(R.id.et_curpass);
				EditText et_newpass = (EditText) findViewById(R.id.et_newpass);
				EditText et_newrepass = (EditText) findViewById(R.id.et_newrepass);

				Date date = new Date();
				// start from the 1st so setting the month cannot overflow
				date.setDate(1);
				date.setYear(birthDate[0] - 1900);
				date.setMonth(birthDate[1]);
				date.setDate(birthDate[2]);
				SimpleDateFormat sdf = new SimpleDateFormat("-MM-dd");

				// Both names are required. When either is empty, the required-fields message is
				// shown and nothing is sent.
				if (et_firstname.getText().toString().equals("")
						|| et_lastname.getText().toString().equals("")) {
					showMessage("กรุณากรอก ข้อมูลจำเป็นให้ครบถ้วน");
				} else {
					// Passes when both new-password fields are empty, whatever the current
					// password holds, or when they match and a current password is given. For
					// example, new "a", confirm "a" and current "" fails, while all three empty
					// passes and sends empty password fields.
					if ((et_newpass.getText().toString().equals("")
							&& et_newrepass.getText().toString().equals(""))
							|| (et_newpass.getText().toString()
									.equals(et_newrepass.getText().toString()) && !et_curpass
									.getText().toString().equals(""))) {
						String[] user = Agent
								.getUser(Tab4Sub5ProfileActivity.this);
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] { "keysync",
								"YOUR_KEYSYNC" });
						properties.addElement(new String[] { "language",Agent.getLanguage() });
						properties.addElement(new String[] { "secure_key",
								user[1] });
						properties.addElement(new String[] { "id_customer",
								user[0] });
						properties.addElement(new String[] {
								"firstname",
								URLEncoder.encode(et_firstname.getText()
										.toString()) });
						properties.addElement(new String[] {
								"lastname",
								URLEncoder.encode(et_lastname.getText()
										.toString()) });
						// The year is prepended as a plain number and only month and day come from
						// the format. For example, {1990, 4, 3} gives "1990-05-03".
						properties.addElement(new String[] { "birthday",
								birthDate[0] + sdf.format(date) });
						properties.addElement(new String[] { "old_password",
								URLEncoder.encode(et_curpass.getText().toString()) });
						properties.addElement(new String[] { "new_password",
								URLEncoder.encode(et_newpass.getText().toString()) });

						setLoading(true);
						ws.request("profile", null, properties);
						failCount=0;
					} else {
						showMessage("กรุณากรอกรหัสผ่านปัจจุบัน และ/หรือ กรอกรหัสผ่านใหม่ กับการยืนยันรหัสผ่านใหม่ ให้ตรงกัน");
					}
				}
			}
		});

		ws.setWebServiceHandlerListener(new WebServiceHandlerListener() {

			@Override
			public void onError(String methodName, String[] refValue,
					String desc) {
				// retry up to 10 times before reporting a network problem
				if (methodName.equals("check_point")) {
					// Post-increment compares the old value, so with a limit of 3, errors one to
					// three each resend the request and the fourth shows the message. Since no
					// loading reset happens while retrying, the form stays locked.
					if(failCount++<Agent.FAIL_COUNT){
						String[] user = Agent.getUser(Tab4Sub5ProfileActivity.this);
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] { "keysync","YOUR_KEYSYNC" });
						properties.addElement(new String[] { "secure_key", user[1] });
						properties.addElement(new String[] { "id_customer", user[0] });
	
						ws.request("check_point", null, properties);
					}else{
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
					}
				} else if (methodName.equals("profile")) {
					if(failCount++<Agent.FAIL_COUNT){
						// The retry reads the form again rather than reusing the first request's
						// values, and it skips the confirm field because validation already ran on
						// the first send.
						EditText et_firstname = (EditText) findViewById(R.id.et_firstname);
						EditText et_lastname = (EditText) findViewById(R.id.et_lastname);
						EditText et_curpass = (EditText) findViewById(R.id.et_curpass);
						EditText et_newpass = (EditText) findViewById(R.id.et_newpass);
		
						Date date = new Date();
						date.setDate(1);
						date.setYear(birthDate[0] - 1900);
						date.setMonth(birthDate[1]);
						date.setDate(birthDate[2]);
						SimpleDateFormat sdf = new SimpleDateFormat("-MM-dd");
		
						String[] user = Agent.getUser(Tab4Sub5ProfileActivity.this);
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] { "keysync","YOUR_KEYSYNC" });
						properties.addElement(new String[] { "language",Agent.getLanguage() });
						properties.addElement(new String[] { "secure_key",user[1] });
						properties.addElement(new String[] { "id_customer",user[0] });
						properties.addElement(new String[] {"firstname",URLEncoder.encode(et_firstname.getText().toString()) });
						properties.addElement(new String[] {"lastname",URLEncoder.encode(et_lastname.getText().toString()) });
						properties.addElement(new String[] { "birthday",birthDate[0] + sdf.format(date) });
						properties.addElement(new String[] { "old_password",URLEncoder.encode(et_curpass.getText().toString()) });
						properties.addElement(new String[] { "new_password",URLEncoder.encode(et_newpass.getText().toString()) });
		
						ws.request("profile", null, properties);
					}else{
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
					}
				}

			}

			@Override
			public void onReceived(String methodName, String[] refValue,
					String xmlstr) {
				// A parse failure or a missing element in either reply falls into the catch below.
				// That path shows the network message, which also ends the loading state.
				try {
					kXMLElement xml = new kXMLElement();
					xml.parseString(xmlstr);

					if (methodName.equals("check_point")) {
						// The reply is read at soap:Body/point, and its result and fullname go to
						// the points screen as the "point" and "fullname" extras.
						kXMLElement point = xml.getChild(
								"soap:Body").getChild("point");
						final String result = point.getChild("result")
								.getContents();
						final String fullname = point.getChild("fullname")
								.getContents();
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								setLoading(false);
								Intent intent = new Intent(Tab4Sub5ProfileActivity.this,Tab4Sub4PointActivity.class);
								intent.putExtra("point", result);
								intent.putExtra("fullname", fullname);
								startActivity(intent);
							}
						});
					} else if (methodName.equals("profile")) {
						kXMLElement profile = xml.getChild(
								"soap:Body").getChild("profile");
						final String result = profile.getChild("result").getContents();
						String message = profile.getChild("message").getContents();
						
						// The server's message is shown whatever the result, and showMessage's
						// Runnable is posted before the one below, so both run in that order.
						showMessage(message);
						handler.post(new Runnable() {
							@Override
							public void run() {
								setLoading(false);
								
								// Only a result of exactly "1" closes the screen, and any other
								// value leaves the form open for another try.
								if(result.equals("1")){
									finish();
									
								}
							}
						});
					}
				} catch (Exception e) {
					showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
				}
			}
		});
	}

	/**
	 * Walks nested LinearLayouts recursively. Any other container is toggled as a single view
	 * without touching its children, and a null layout is ignored.
	 */
	private void setAllEnabled(boolean enabled,LinearLayout layout) {
		if (layout!=null) {
			for (int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if (child instanceof LinearLayout) {
					setAllEnabled(enabled, (LinearLayout)child);
				} else {
					child.setEnabled(enabled);
				}
			}
		}
	}
	
	private void setLoading(boolean isLoad){
		if(isLoad){
			layout_pg.setVisibility(View.VISIBLE);
		}else{
			layout_pg.setVisibility(View.GONE);
		}
		setAllEnabled(!isLoad,(LinearLayout)findViewById(R.id.layout_profile));
		// Runs after setAllEnabled so the email field ends disabled even when loading ends. Email
		// is shown but never editable here.
		et_email.setEnabled(false);
	}
	
	/**
	 * Posts through the handler so it can be called from listener callbacks. It always clears the
	 * loading state before showing the toast.
	 */
	private void showMessage(final String message){
		handler.post(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
				Toast.makeText(Tab4Sub5ProfileActivity.this, message,	Toast.LENGTH_LONG).show();
			}
		});
	}
}
