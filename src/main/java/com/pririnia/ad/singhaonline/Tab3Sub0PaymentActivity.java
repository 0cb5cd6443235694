/*
 * Runs the checkout payment screen: each payment button or result sends a new_cart or edit_cart
 * request through one WebServiceHandler, whose listener parses the SOAP reply and decides the next
 * step. Each request carries a two-element ref_value, the payment type code and a boolean string,
 * which the listener reads back to choose between opening Tab3Sub3PayCreditActivity, fetching the
 * customer's addresses, or finishing. A successful address fetch fills Agent.elements and moves on
 * to Tab3Sub2ConfirmAddressActivity. The isEdit flag, read once from the launching intent,
 * switches between creating an order and editing the one held in Agent.curCartId and
 * Agent.curOrderId. The screen also shares Agent.orderTable, Agent.orderIndex and Agent.slip with
 * the other screens.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab3Sub0PaymentActivity extends Activity {
	/**
	 * The single service client: the listener attached in onCreate handles every reply, including
	 * retries issued from onError.
	 */
	private WebServiceHandler ws;
	/**
	 * Progress panel that setLoading shows while a request is in flight.
	 */
	private LinearLayout layout_pg;
	/**
	 * Created in onCreate, so Runnables posted to it run on the UI thread; listener code uses it
	 * for all view work.
	 */
	private Handler handler;
	/**
	 * Request code for the camera intent; its result feeds the slip preview.
	 */
	private final int CAPTURE_PHOTO = 101;
	private final int SELECT_PHOTO = 102;
	/**
	 * Request code for Tab3Sub1SlipActivity; RESULT_OK there triggers the TR/true cart request.
	 */
	private final int SEND_SLIP = 103;
	private final int PAY_CREDIT = 104;
	/**
	 * Counts automatic retries after onError. Every user-started request resets it to 0, so each
	 * action gets a fresh retry budget.
	 */
	private int failCount = 0;
	/**
	 * When true, cart requests go to edit_cart with the stored cart and order ids and no IMEI, and
	 * the pay-later choices are not offered.
	 */
	private boolean isEdit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_tab3sub0);

		// get edit flag
		Intent intent = getIntent();
		// Defaults to false, so a plain launch creates a new order.
		isEdit = intent.getBooleanExtra("edit", false);

		handler = new Handler();
		layout_pg = (LinearLayout) findViewById(R.id.layout_pg);

		ws = new WebServiceHandler("http://www.retailer.example/",
				"http://www.retailer.example/mobile/android/",
				"https://www.retailer.example/mobile/android/mobile_postservice.php");
		ws.setWebServiceHandlerListener(new WebServiceHandlerListener() {
			public void onReceived(String method_name, String[] ref_value,
					final String str) {
				// Any exception in parsing or lookup is caught below, so a malformed reply shows a
				// message instead of crashing.
				try {
					kXMLElement xml = new kXMLElement();
					xml.parseString(str);

					if (method_name.equals("new_cart")
							|| method_name.equals("edit_cart")) {
						// The body child is picked by isEdit rather than method_name. This still
						// matches because every cart request derives its method name from the same
						// flag, and pay-later requests, which always send new_cart, exist only
						// when isEdit is false.
						kXMLElement node = xml
								.getChild("soap:Body")
								.getChild(isEdit ? "edit_cart" : "new_cart");
						String result = node.getChild("result").getContents();
						String message = node.getChild("message").getContents();

						// The server's message is shown whatever the result. showMessage also
						// calls setLoading(false), so the buttons come back if the result is not
						// "1".
						showMessage(message);

						if (result.equals("1")) {
							if (!isEdit) {
								// Only a new order returns ids. They are stored globally so later
								// edit requests and the credit payment URL can use them.
								Agent.curCartId = node.getChild("id_cart")
										.getContents();
								Agent.curOrderId = node.getChild("id_order")
										.getContents();
							}

							// A CR request opens the payment page for the current total and order.
							// Its result comes back under PAY_CREDIT.
							if (ref_value[0].equals("CR")) {
								Intent intent = new Intent(
										Tab3Sub0PaymentActivity.this,
										Tab3Sub3PayCreditActivity.class);
								intent.putExtra(
										"url",
										"https://www.retailer.example/mobile/android/payment/payment.php?amount="
												+ Agent.curTotal
												+ "&id_order="
												+ Agent.curOrderId);
								Tab3Sub0PaymentActivity.this.startActivityForResult(
										intent, PAY_CREDIT);
							} else {
								// Boolean.valueOf is true only for "true" in any letter case.
								// CA/true and TR/true go on to the address fetch, while TR/false
								// from pay-later clears the order and closes the screen.
								if (Boolean.valueOf(ref_value[1])) {
									String[] usr = Agent
											.getUser(Tab3Sub0PaymentActivity.this);

									Vector<String[]> params = new Vector<String[]>();

									params.addElement(new String[] { "keysync",
											"YOUR_SYNC_KEY" });
									params.addElement(new String[] {
											"language",
											Agent.getLanguage() });
									params.addElement(new String[] {
											"id_customer", usr[0] });
									params.addElement(new String[] {
											"id_address", "" });

									// The get_address request passes null ref_value, which is safe
									// because the get_address branches never read it. The local
									// order is cleared right after the request is sent, not when
									// the reply arrives.
									ws.request("get_address", null, params);
									failCount = 0;

									Agent.orderTable
											.removeAllElements();
									Agent.orderIndex.clear();
								} else {
									Agent.orderTable
											.removeAllElements();
									Agent.orderIndex.clear();

									Tab3Sub0PaymentActivity.this.finish();
								}
							}
						}
					} else if (method_name.equals("get_address")) {
						// Each child of the SOAP body is one address record.
						Vector<kXMLElement> node_arr = xml.getChild(
								"soap:Body").getChildren();

						// Cleared first so the list holds only this reply's addresses.
						Agent.elements.removeAllElements();
						for (kXMLElement node : node_arr) {
							// Consumers of Agent.elements read these 28 fields by position, so
							// their order must stay as listed. If any lookup throws, the catch
							// below shows a message and finishes the screen.
							String[] detail = new String[] {
									node.getChild("id_address").getContents(),
									node.getChild("id_customer").getContents(),
									node.getChild("firstname").getContents(),
									node.getChild("lastname").getContents(),
									node.getChild("company").getContents(),
									node.getChild("address1").getContents(),
									node.getChild("district2_name")
											.getContents(),
									node.getChild("district1_name")
											.getContents(),
									node.getChild("postcode").getContents(),
									node.getChild("phone").getContents(),
									node.getChild("phone_mobile").getContents(),
									node.getChild("country_name").getContents(),
									node.getChild("id_country").getContents(),
									node.getChild("province_id")
											.getContents(),
									node.getChild("alias").getContents(),
									node.getChild("other").getContents(),
									node.getChild("province_name")
											.getContents(),
									node.getChild("latitude").getContents(),
									node.getChild("longitude").getContents(),
									node.getChild("district1_id").getContents(),
									node.getChild("room").getContents(),
									node.getChild("floors").getContents(),
									node.getChild("moo").getContents(),
									node.getChild("road").getContents(),
									node.getChild("project_no").getContents(),
									node.getChild("property_no").getContents(),
									node.getChild("village_no").getContents(),
									node.getChild("alley").getContents() };

							Agent.elements.addElement(detail);
						}

						// Starting activities and changing views are done on the UI thread through
						// handler.
						handler.post(new Runnable() {
							public void run() {
								setLoading(false);

								Intent intent = new Intent(
										Tab3Sub0PaymentActivity.this,
										Tab3Sub2ConfirmAddressActivity.class);
								// Both branches open the address confirmation and close this
								// screen. In edit mode RESULT_OK is also set, telling the caller
								// the edit went through.
								if (!isEdit) {
									Tab3Sub0PaymentActivity.this
											.startActivity(intent);
									Tab3Sub0PaymentActivity.this.finish();
								} else {
									Tab3Sub0PaymentActivity.this
											.startActivity(intent);

									setResult(RESULT_OK);
									Tab3Sub0PaymentActivity.this.finish();
								}
							}
						});
					}
				} catch (Exception e) {
					showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");

					// A failed address parse finishes the screen. A failed cart parse leaves it
					// open so the user can try again.
					if (method_name.equals("get_address")) {
						Tab3Sub0PaymentActivity.this.finish();
					}
				}
			}

			public void onError(String method_name, String[] ref_value,
					String str) {
				// Retries never rebuild the order from new input. They resend from the current
				// Agent state with the same parameters the original request used.
				if (method_name.equals("get_address")) {
					// Post-increment: if Agent.FAIL_COUNT were 3, retries would run while
					// failCount is 0, 1 and 2, and the fourth error would give up.
					if (failCount++ < Agent.FAIL_COUNT) {
						String[] usr = Agent
								.getUser(Tab3Sub0PaymentActivity.this);

						Vector<String[]> params = new Vector<String[]>();

						params.addElement(new String[] { "keysync",
								"YOUR_SYNC_KEY" });
						params.addElement(new String[] { "language",
								Agent.getLanguage() });
						params.addElement(new String[] { "id_customer",
								usr[0] });
						params.addElement(new String[] { "id_address", "" });

						ws.request("get_address", null, params);
					} else {
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
						// Out of retries on the address fetch, the screen closes. The order was
						// already cleared when the fetch was first sent.
						Tab3Sub0PaymentActivity.this.finish();
					}
				} else if (method_name.equals("new_cart")
						|| method_name.equals("edit_cart")) {
					// failCount is shared with the get_address branch, so one count covers the
					// whole chain started by a user action.
					if (failCount++ < Agent.FAIL_COUNT) {
						String[] usr = Agent
								.getUser(Tab3Sub0PaymentActivity.this);

						Vector<String[]> params = new Vector<String[]>();

						params.addElement(new String[] { "keysync",
								"YOUR_SYNC_KEY" });
						params.addElement(new String[] { "language",
								Agent.getLanguage() });
						if (!isEdit) {
							params.addElement(new String[] {
									"IMEI",
									Agent.getIMEI(Tab3Sub0PaymentActivity.this) });
						}
						params.addElement(new String[] { "secure_key", usr[1] });
						params.addElement(new String[] { "id_customer", usr[0] });
						if (isEdit) {
							params.addElement(new String[] { "id_cart",
									Agent.curCartId });
						}
						if (isEdit) {
							params.addElement(new String[] { "id_order",
									Agent.curOrderId });
						}
						params.addElement(new String[] { "list_product",
								Agent.getOrderString() });
						// resend with the payment type of the failed request
						params.addElement(new String[] { "payment_type",
								ref_value[0] });
						// Rebuilds payment_status from ref_value. It is "0" only for TR with
						// false, the pay-later case; for example, CR/false gives "1" and TR/true
						// gives "1", matching the original requests.
						params.addElement(new String[] {
								"payment_status",
								"TR".equals(ref_value[0])
										&& !Boolean.valueOf(ref_value[1]) ? "0"
										: "1" });

						// ref_value is passed through unchanged, so a successful retry takes the
						// same path in onReceived as the first attempt would have.
						ws.request(!isEdit ? "new_cart" : "edit_cart", ref_value,
								params);
					} else {
						// Giving up on a cart request keeps the screen open. showMessage
						// re-enables the buttons so the user can choose again.
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
					}
				}
			}
		});

		Button bn_pay0 = (Button) findViewById(R.id.bn_pay0);
		bn_pay0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// request webservice
				setLoading(true);

				String[] usr = Agent.getUser(Tab3Sub0PaymentActivity.this);

				Vector<String[]> params = new Vector<String[]>();

				params.addElement(new String[] { "keysync",
						"YOUR_SYNC_KEY" });

				params.addElement(new String[] { "language",
						Agent.getLanguage() });

				// IMEI is sent only for new orders, and the stored cart and order ids only for
				// edits.
				if (!isEdit) {
					params.addElement(new String[] { "IMEI",
							Agent.getIMEI(Tab3Sub0PaymentActivity.this) });
				}

				params.addElement(new String[] { "secure_key", usr[1] });

				params.addElement(new String[] { "id_customer", usr[0] });

				if (isEdit) {
					params.addElement(new String[] { "id_cart",
							Agent.curCartId });
				}

				if (isEdit) {
					params.addElement(new String[] { "id_order",
							Agent.curOrderId });
				}

				params.addElement(new String[] { "list_product",
						Agent.getOrderString() });

				params.addElement(new String[] { "payment_type", "CR" });

				params.addElement(new String[] { "payment_status", "1" });

				// CR with "false": a successful reply opens the payment page instead of fetching
				// addresses.
				ws.request(!isEdit ? "new_cart" : "edit_cart", new String[] {
						"CR", "false" }, params);
				failCount = 0;
			}
		});

		Button bn_pay1 = (Button) findViewById(R.id.bn_pay1);
		bn_pay1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// alert slip alternative
				final CharSequence[] items;
				// The third choice, saving and paying later, creates a new order, so it is left
				// out in edit mode.
				if (!isEdit) {
					items = new CharSequence[] { "ถ่ายสลิป",
							"เลือกภาพสลิปจากโฟลเดอร์", "บันทึกและชำระเงินภายหลัง" };
				} else {
					items = new CharSequence[] { "ถ่ายสลิป",
							"เลือกภาพสลิปจากโฟลเดอร์" };
				}

				AlertDialog.Builder alert = new AlertDialog.Builder(
						Tab3Sub0PaymentActivity.this);
				alert.setTitle("เลือกยืนยันข้อมูลสั่งซื้อ");
				alert.setNegativeButton("ยกเลิก",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int sel) {
								dialog.dismiss();
							}
						});
				alert.setSingleChoiceItems(items, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int sel) {
								// Cases 0 and 1 get a slip image: the camera returns under
								// CAPTURE_PHOTO and the picker under SELECT_PHOTO. Case 2 asks for
								// confirmation before sending the pay-later order.
								switch (sel) {
								case 0:
									Agent.getOrderString();
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(intent,
											CAPTURE_PHOTO);
									break;
								case 1:
									Agent.getOrderString();
									Intent photoPickerIntent = new Intent(
											Intent.ACTION_PICK);
									photoPickerIntent.setType("image/*");
									startActivityForResult(photoPickerIntent,
											SELECT_PHOTO);
									break;
								case 2:
									AlertDialog.Builder alert = new AlertDialog.Builder(
											Tab3Sub0PaymentActivity.this);
									alert.setMessage("ท่านสามารถดำเนินการชำระภายหลังได้"
											+ "\r\n"
											+ "ผ่านเมนูประวัติการสั่งซื้อสินค้า->รอการชำระ");
									alert.setPositiveButton("ตกลง",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int arg1) {
													dialog.dismiss();

													// request webservice
													setLoading(true);

													String[] usr = Agent
															.getUser(Tab3Sub0PaymentActivity.this);

													Vector<String[]> params = new Vector<String[]>();

													params.addElement(new String[] {
															"keysync",
															"YOUR_SYNC_KEY" });

													params.addElement(new String[] {
															"language",
															Agent.getLanguage() });

													// Pay-later is reachable only when isEdit is false,
													// so it always sends new_cart with IMEI and never
													// the stored ids.
													params.addElement(new String[] {
															"IMEI",
															Agent.getIMEI(Tab3Sub0PaymentActivity.this) });

													params.addElement(new String[] {
															"secure_key",
															usr[1] });

													params.addElement(new String[] {
															"id_customer",
															usr[0] });

													params.addElement(new String[] {
															"list_product",
															Agent.getOrderString() });

													params.addElement(new String[] {
															"payment_type",
															"TR" });

													// Status "0" together with ref_value TR/"false"
													// makes a successful reply clear the order and
													// finish without an address fetch.
													params.addElement(new String[] {
															"payment_status",
															"0" });

													ws.request(
															"new_cart",
															new String[] {
																	"TR",
																	"false" },
															params);
													failCount = 0;
												}
											});
									alert.show();
									break;
								}
								// Closes the choice list after any pick. Case 2 has already shown
								// its own confirmation dialog.
								dialog.dismiss();
							}
						});
				alert.show();
			}
		});

		Button bn_pay2 = (Button) findViewById(R.id.bn_pay2);
		bn_pay2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// request webservice
				setLoading(true);

				String[] usr = Agent.getUser(Tab3Sub0PaymentActivity.this);

				Vector<String[]> params = new Vector<String[]>();

				params.addElement(new String[] { "keysync",
						"YOUR_SYNC_KEY" });

				params.addElement(new String[] { "language",
						Agent.getLanguage() });

				if (!isEdit) {
					params.addElement(new String[] { "IMEI",
							Agent.getIMEI(Tab3Sub0PaymentActivity.this) });
				}

				params.addElement(new String[] { "secure_key", usr[1] });

				params.addElement(new String[] { "id_customer", usr[0] });

				if (isEdit) {
					params.addElement(new String[] { "id_cart",
							Agent.curCartId });
				}

				if (isEdit) {
					params.addElement(new String[] { "id_order",
							Agent.curOrderId });
				}

				params.addElement(new String[] { "list_product",
						Agent.getOrderString() });

				// CA with "true": a successful reply goes straight to the address fetch.
				params.addElement(new String[] { "payment_type", "CA" });

				params.addElement(new String[] { "payment_status", "1" });

				ws.request(!isEdit ? "new_cart" : "edit_cart", new String[] {
						"CA", "true" }, params);
				failCount = 0;
			}
		});
	}

	/**
	 * Recurses into nested LinearLayouts and enables or disables every other child directly, so
	 * the containers themselves are left untouched. A null layout is ignored.
	 */
	private void setAllEnabled(boolean enabled, LinearLayout layout_pay) {
		if (layout_pay == null) {
			return;
		}

		for (int i = 0; i < layout_pay.getChildCount(); i++) {
			View v = layout_pay.getChildAt(i);
			if (v instanceof LinearLayout) {
				setAllEnabled(enabled, (LinearLayout) v);
			} else {
				v.setEnabled(enabled);
			}
		}
	}

	/**
	 * One switch for the busy state: showing the progress panel always disables the payment
	 * controls, and hiding it always enables them.
	 */
	private void setLoading(boolean val) {
		if (val) {
			layout_pg.setVisibility(View.VISIBLE);
		} else {
			layout_pg.setVisibility(View.GONE);
		}

		setAllEnabled(!val, (LinearLayout) findViewById(R.id.layout_pay));
	}

	/**
	 * Posting to handler lets listener callbacks call this from any thread. Every message also
	 * ends the busy state.
	 */
	private void showMessage(final String message) {
		handler.post(new Runnable() {
			public void run() {
				setLoading(false);

				Toast.makeText(Tab3Sub0PaymentActivity.this, message,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CAPTURE_PHOTO:
			if (resultCode == RESULT_OK) {
				// Uses the small bitmap in the "data" extra, since the capture intent is sent
				// without an output location.
				Bitmap originalBitmapImage = (Bitmap) data.getExtras().get(
						"data");
				// Larger images are scaled to Agent.CAPTURE_SIZE wide, keeping the aspect ratio
				// with integer division. For example, if CAPTURE_SIZE were 640, a 1280x960 image
				// would become 640x480. Narrower images are kept as they are.
				if (originalBitmapImage.getWidth() > Agent.CAPTURE_SIZE) {
					Agent.slip = Bitmap.createScaledBitmap(originalBitmapImage,
							Agent.CAPTURE_SIZE, (Agent.CAPTURE_SIZE * originalBitmapImage.getHeight())
									/ originalBitmapImage.getWidth(), false);
				} else {
					Agent.slip = originalBitmapImage;
				}

				Intent intent = new Intent(Tab3Sub0PaymentActivity.this,
						Tab3Sub1SlipActivity.class);
				// Tab3Sub1SlipActivity works on the bitmap left in Agent.slip. A RESULT_OK from it
				// comes back under SEND_SLIP.
				Tab3Sub0PaymentActivity.this.startActivityForResult(intent,
						SEND_SLIP);
			}
			break;
		case SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				InputStream imageStream;
				try {
					imageStream = getContentResolver().openInputStream(
							selectedImage);
					Bitmap originalBitmapImage = BitmapFactory
							.decodeStream(imageStream);
					// The stream is closed before the bitmap is used. Errors on close are ignored
					// because the image is already decoded.
					try { imageStream.close(); } catch (Exception e) {}
					// Same width cap and aspect-ratio scaling as the camera case.
					if (originalBitmapImage.getWidth() > Agent.CAPTURE_SIZE) {
						Agent.slip = Bitmap.createScaledBitmap(
								originalBitmapImage, Agent.CAPTURE_SIZE,
								(Agent.CAPTURE_SIZE * originalBitmapImage.getHeight())
										/ originalBitmapImage.getWidth(), false);
					} else {
						Agent.slip = originalBitmapImage;
					}

					Intent intent = new Intent(Tab3Sub0PaymentActivity.this,
							Tab3Sub1SlipActivity.class);
					Tab3Sub0PaymentActivity.this.startActivityForResult(intent,
							SEND_SLIP);
				} catch (FileNotFoundException e) {
					showMessage("ไม่พบรูปภาพ กรุณาลองใหม่อีกครั้ง");
				}
			}
			break;
		case SEND_SLIP:
			// An accepted slip sends a TR order with status "1". Its "true" flag makes a
			// successful reply go on to the address fetch.
			if (resultCode == RESULT_OK) {
				setLoading(true);

				String[] usr = Agent.getUser(Tab3Sub0PaymentActivity.this);

				Vector<String[]> params = new Vector<String[]>();

				params.addElement(new String[] { "keysync",
						"YOUR_SYNC_KEY" });

				params.addElement(new String[] { "language",
						Agent.getLanguage() });

				if (!isEdit) {
					params.addElement(new String[] { "IMEI",
							Agent.getIMEI(Tab3Sub0PaymentActivity.this) });
				}

				params.addElement(new String[] { "secure_key", usr[1] });

				params.addElement(new String[] { "id_customer", usr[0] });

				if (isEdit) {
					params.addElement(new String[] { "id_cart",
							Agent.curCartId });
				}

				if (isEdit) {
					params.addElement(new String[] { "id_order",
							Agent.curOrderId });
				}

				params.addElement(new String[] { "list_product",
						Agent.getOrderString() });

				params.addElement(new String[] { "payment_type", "TR" });

				params.addElement(new String[] { "payment_status", "1" });

				ws.request(!isEdit ? "new_cart" : "edit_cart", new String[] {
						"TR", "true" }, params);
				failCount = 0;
			} else {
				// If the slip is declined on a new order, pay-later is offered, using the same
				// request as the third dialog choice. In edit mode the screen closes with
				// RESULT_OK instead.
				if (!isEdit) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setMessage("ท่านสามารถดำเนินการชำระภายหลังได้" + "\r\n"
							+ "ผ่านเมนูประวัติการสั่งซื้อสินค้า->รอการชำระ");
					alert.setPositiveButton("ตกลง",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int arg1) {
									dialog.dismiss();

									// request webservice
									setLoading(true);

									String[] usr = Agent
											.getUser(Tab3Sub0PaymentActivity.this);

									Vector<String[]> params = new Vector<String[]>();

									params.addElement(new String[] { "keysync",
											"YOUR_SYNC_KEY" });

									params.addElement(new String[] {
											"language",
											Agent.getLanguage() });

									params.addElement(new String[] {
											"IMEI",
											Agent.getIMEI(Tab3Sub0PaymentActivity.this) });

									params.addElement(new String[] {
											"secure_key",
											usr[1] });

									params.addElement(new String[] {
											"id_customer",
											usr[0] });

									params.addElement(new String[] {
											"list_product",
											Agent.getOrderString() });

									params.addElement(new String[] {
											"payment_type",
											"TR" });

									params.addElement(new String[] {
											"payment_status",
											"0" });

									ws.request(
											"new_cart",
											new String[] {
													"TR",
													"false" },
											params);
									failCount = 0;
								}
							});
					alert.show();
				} else {
					setResult(RESULT_OK);
					Tab3Sub0PaymentActivity.this.finish();
				}
			}
			break;
		case PAY_CREDIT:
			// Payment page succeeded: fetch addresses for confirmation and clear the local order,
			// as the CA and TR success paths do in onReceived.
			if (resultCode == RESULT_OK) {
				setLoading(true);
				String[] usr = Agent.getUser(Tab3Sub0PaymentActivity.this);

				Vector<String[]> params = new Vector<String[]>();

				params.addElement(new String[] { "keysync",
						"YOUR_SYNC_KEY" });
				params.addElement(new String[] { "language",
						Agent.getLanguage() });
				params.addElement(new String[] { "id_customer", usr[0] });
				params.addElement(new String[] { "id_address", "" });

				ws.request("get_address", null, params);
				failCount = 0;

				Agent.orderTable.removeAllElements();
				Agent.orderIndex.clear();
			} else {
				// Payment page did not return RESULT_OK. A new order is cleared after the
				// pay-later notice; an edit closes without clearing, leaving the order for the
				// caller.
				if (!isEdit) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setMessage("ท่านสามารถดำเนินการชำระภายหลังได้" + "\r\n"
							+ "ผ่านเมนูประวัติการสั่งซื้อสินค้า->รอการชำระ");
					alert.setPositiveButton("ตกลง",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int arg1) {
									dialog.dismiss();

									// clear current order
									Agent.orderTable.removeAllElements();
									Agent.orderIndex.clear();

									setResult(RESULT_OK);
									Tab3Sub0PaymentActivity.this.finish();
								}
							});
					alert.show();
				} else {
					setResult(RESULT_OK);
					Tab3Sub0PaymentActivity.this.finish();
				}
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving an edit discards the loaded order so it does not stay in Agent's shared tables.
		// A new order's items are kept.
		if (isEdit) {
			// clear current order
			Agent.orderTable.removeAllElements();
			Agent.orderIndex.clear();
		}

		super.onBackPressed();
	}
}
