/*
 * Scans a QR code when the screen opens, reads a product id and attribute id from it, and asks a
 * web service for that product's details. The detail reply fills the title, stock, price,
 * description and image views and seeds `packets` with the product's own pack. When sizes are
 * shown, it also requests the other pack sizes, which are appended to the same list. The size
 * dialog, the quantity field and buttons, and the cart button all read `packets` at index
 * `sizeSel`, so stock and price follow the chosen pack. Network replies come in through listeners,
 * and view work is posted through `handler`.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonia.ad.io.SingleConnection;
import com.dalnonia.ad.io.SingleConnectionListener;
import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab2QRProductDetailActivity extends Activity {

	private Handler handler;
	private LinearLayout layout_pg;
	
	private WebServiceHandler ws;
	/**
	 * Shared by both request kinds: it counts retries after errors and is reset to 0 once a new
	 * `product_detail` request is sent.
	 */
	private int failCount = 0;
	private SingleConnection conn = null;
	
	// product variable
	private Vector<String[]> packets;
	/**
	 * Index into `packets` for the chosen pack. Each `packets` row is `{id_product, price,
	 * id_attribute, size, stock, vat}`, so index 1 is the price, 3 the size label and 4 the stock.
	 */
	private int sizeSel;
	/**
	 * Guards the `packet_size` request so it is sent at most once each time a detail reply is
	 * handled.
	 */
	private boolean sizeGet;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab2);
		
		handler = new Handler();
		layout_pg = (LinearLayout)findViewById(R.id.layout_pg);
		
		final ImageView iv_product = (ImageView)findViewById(R.id.iv_product);
		
		conn = new SingleConnection(new SingleConnectionListener() {
			@Override
			public void onReceive(String url, String[] refValue, byte[] data) {
				// Decodes the downloaded bytes and caches the bitmap under its URL, so a later
				// detail load with the same `url_img` is served from `Agent.imageTable` without
				// fetching again.
				final Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
				Agent.imageTable.put(url, image);
				// Posting to `handler`, which was created on the main thread in `onCreate`, puts
				// the `ImageView` update on that thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						iv_product.setImageBitmap(image);
					}
				});
			}
			@Override
			public void onError(String url, String[] refValue, int errCode, String description) {}
		});
		
		ws = new WebServiceHandler("http://www.store.example/",
				"http://www.store.example/mobile/android/",
				"http://www.store.example/mobile/android/mobile_postservice.php");
		ws.setWebServiceHandlerListener(new WebServiceHandlerListener() {
			@Override
			public void onReceived(String action, String[] refValue, String xmlstr) {
				if(action.equals("packet_size")) {
					try {
						kXMLElement xml = new kXMLElement();
						xml.parseString(xmlstr);
						Vector<kXMLElement> pksizes = xml.getChild("soap:Body").getChildren();
						// Only replies with more than one entry add packs. Entries whose size
						// equals the first pack's size are skipped, so the product's own pack is
						// not listed twice.
						if(pksizes.size() > 1) {
							String firstSize = packets.elementAt(0)[3];
							for(kXMLElement pksize : pksizes) {
								String size = pksize.getChild("size").getContents();
								if(!size.equals(firstSize)) {
									String id_product = pksize.getChild("id_product").getContents();
									String price = pksize.getChild("price").getContents();
									String id_attribute = pksize.getChild("id_attribute").getContents();
									String stock = pksize.getChild("stock").getContents();
									String vat = pksize.getChild("vat").getContents();

									packets.addElement(new String[]{id_product, price, id_attribute, size, stock, vat});
								}
							}
						}
					}catch(Exception ex) {
					}
				}else if(action.equals("product_detail")) {
					try {
						kXMLElement xml = new kXMLElement();
						xml.parseString(xmlstr);
						kXMLElement product_detail = xml.getChild("soap:Body").getChild("product_detail");
						if(product_detail != null) {
							String id_product = product_detail.getChild("id_product").getContents();
							final String name = product_detail.getChild("name").getContents();
							String price = product_detail.getChild("price").getContents();
							String id_attribute = product_detail.getChild("id_attribute").getContents();
							String show_size = product_detail.getChild("show_size").getContents();
							// When `show_size` is not "1", the size label becomes "-" and the size
							// button is later disabled.
							String size = (show_size.equals("1")) ? product_detail.getChild("size").getContents() : "-";
							String stock = product_detail.getChild("stock").getContents();
							String vat = product_detail.getChild("vat").getContents();
							String descStr = "";
							kXMLElement description = product_detail.getChild("description");
							Vector<kXMLElement> descs = description.getChildren();
							for(kXMLElement desc : descs) {
								String d = desc.getContents();
								// Empty description children are skipped. The rest are joined with
								// CRLF, and `<br />` markup is turned into line breaks on the next
								// line.
								if(d != null && !d.equals("")) descStr += desc.getContents() + "\r\n";
							}
							descStr = descStr.replace("<br />", "\r\n");
							String url_img = product_detail.getChild("url_img").getContents();
							
							// The indices in the trailing comments are used below, for example
							// `element[5]` (`show_size`) and `element[9]` (image URL).
							final String[] element = new String[] {
								id_product, // 0
								name, // 1
								price, // 2
								id_attribute, // 3
								size, // 4
								show_size, // 5
								stock, // 6
								vat, // 7
								descStr, // 8
								url_img // 9
							};
							handler.post(new Runnable() {
								@Override
								public void run() {
									setLoading(false);
									
									// Builds the first `packets` row from `element`, in the same
									// column order as the rows added from `packet_size` replies.
									final String[] packet = new String[] {
											element[0], element[2], element[3], element[4], element[6], element[7]
									};
									// A fresh list replaces any earlier one, so each detail reply
									// starts over with a single pack at index 0.
									packets = new Vector<String[]>();
									packets.addElement(packet);
									
									sizeSel = 0;
									sizeGet = false;
									
									final TextView tv_prod_title = (TextView)findViewById(R.id.tv_prod_title);
									tv_prod_title.setText(element[1]);
									
									final TextView tv_prod_stock = (TextView)findViewById(R.id.tv_prod_stock);
									tv_prod_stock.setText("จำนวนสินค้าในสต๊อก "+packet[4]+" รายการ");
									
									TextView tv_prod_desc = (TextView)findViewById(R.id.tv_prod_desc);
									tv_prod_desc.setText(element[8]);
									
									final TextView tv_price = (TextView)findViewById(R.id.tv_price);
									tv_price.setText(packet[1]+" บาท/แพ็ค");
									
									final Button bn_size = (Button)findViewById(R.id.bn_size);
									bn_size.setText(packet[3]);
									if(element[5].equals("1")) {
										bn_size.setEnabled(true);
										if(!sizeGet) {
											sizeGet = true;
											
											Vector<String[]> properties = new Vector<String[]>();
											properties.addElement(new String[]{"keysync", "YOUR_KEYSYNC"});
											properties.addElement(new String[]{"language", Agent.getLanguage()});
											properties.addElement(new String[]{"id_product", element[0]});
											
											// The product id is sent as `refValue` so `onError`
											// can resend this same request.
											ws.request("packet_size", new String[]{ element[0] }, properties);
										}
										
										bn_size.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View arg0) {
												bn_size.requestFocus();
												
												// The dialog lists the size label of every pack in
												// `packets` and preselects `sizeSel`. Picking one
												// updates the stock, price and button text from that
												// row.
												CharSequence[] choice = new String[packets.size()];
												for(int i=0;i<packets.size();i++) choice[i] = packets.elementAt(i)[3];
												AlertDialog.Builder alert = new AlertDialog.Builder(Tab2QRProductDetailActivity.this);
												alert.setTitle("บรรจุ");
												alert.setSingleChoiceItems(choice, sizeSel, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int sel) {
														sizeSel = sel;
														String[] packet = packets.elementAt(sel);
														tv_prod_stock.setText("จำนวนสินค้าในสต๊อก "+packet[4]+" รายการ");
														tv_price.setText(packet[1]+" บาท/แพ็ค");
														
														bn_size.setText(packet[3]);
														
														dialog.dismiss();
													}
												});
												alert.show();
											}
										});
									}else bn_size.setEnabled(false);
									
									// If the image is not cached, it is fetched by `conn`, using
									// its URL as both address and key, and the view is cleared
									// until `onReceive` sets the bitmap.
									Bitmap image = Agent.imageTable.get(element[9]);
									if(image == null) {
										conn.get(element[9], null, element[9]);
										iv_product.setImageBitmap(null);
									}else iv_product.setImageBitmap(image);
									
									final EditText et_num = (EditText)findViewById(R.id.et_num);
									et_num.setOnEditorActionListener(new TextView.OnEditorActionListener() {
										@Override
										public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
											try {
												// Clamping rule: below 1 becomes 1; above 100
												// becomes the smaller of the stock and 100;
												// otherwise anything above the stock becomes the
												// stock. With stock 40, 150 gives 40 and 60 gives
												// 40; with stock 250, 150 gives 100. Text that is
												// not a number resets the field to "1".
												int num = Integer.valueOf(et_num.getText().toString());
												int stock = Integer.valueOf(packets.elementAt(sizeSel)[4]);
												
												if(num < 1) num = 1;
												else if(num > 100) num = (stock < 100) ? stock : 100;
												else if(num > stock) num = stock;
												et_num.setText(""+num);
												
											}catch(Exception ex) {
												et_num.setText("1");
											}
											return false;
										}
									});
									et_num.setOnFocusChangeListener(new View.OnFocusChangeListener() {
										@Override
										public void onFocusChange(View view, boolean focus) {
											// Applies the same clamping as the editor action, but
											// only when the field loses focus.
											if(!focus) {
												try {
													int num = Integer.valueOf(et_num.getText().toString());
													int stock = Integer.valueOf(packets.elementAt(sizeSel)[4]);
													
													if(num < 1) num = 1;
													else if(num > 100) num = (stock < 100) ? stock : 100;
													else if(num > stock) num = stock;
													et_num.setText(""+num);
												}catch(Exception ex) {
													et_num.setText("1");
												}
											}
										}
									});
									
									final Button bn_prev = (Button)findViewById(R.id.bn_prev);
									bn_prev.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											bn_prev.requestFocus();
											try {
												String numstr = et_num.getText().toString();
												// An empty field is read as 1, and the value is only
												// decreased while it is above 1, so the button never
												// goes below 1.
												if(numstr == null || numstr.equals("")) numstr = "1";
												int num = Integer.valueOf(numstr);
												
												if(num > 1) num--;
												et_num.setText(""+num);
											}catch(Exception ex) {}
										}
									});
									
									final Button bn_next = (Button)findViewById(R.id.bn_next);
									bn_next.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											bn_next.requestFocus();
											try {
												String numstr = et_num.getText().toString();
												// An empty field is read as 0, so the first press
												// gives 1 when stock is at least 1. The value rises
												// by one only while it is below both 100 and the
												// stock of the selected pack.
												if(numstr == null || numstr.equals("")) numstr = "0";
												int num = Integer.valueOf(numstr);
												int stock = Integer.valueOf(packets.elementAt(sizeSel)[4]);
												
												num = (num < 100) ? ((num < stock) ? num+1 : num) : num;
												et_num.setText(""+num);
											}catch(Exception ex) {}
										}
									});
									
									final Button bn_cart = (Button)findViewById(R.id.bn_cart);
									bn_cart.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											bn_cart.requestFocus();
											
											String[] packet = packets.elementAt(sizeSel);
											// A pack with zero stock shows the out-of-stock toast
											// and adds nothing to the cart.
											if(Integer.valueOf(packet[4]) > 0) {
												
												String numstr = et_num.getText().toString();
												if(numstr == null || numstr.equals("")) numstr = "0";
												int num = Integer.valueOf(numstr);
												int stock = Integer.valueOf(packet[4]);
												
												// Same clamping as the quantity field. Since stock
												// is positive here, `num` ends at 1 or more.
												if(num < 1) num = 1;
												else if(num > 100) num = (stock < 100) ? stock : 100;
												else if(num > stock) num = stock;
												et_num.setText(""+num);
												
												if(num > 0) {
													// The whole `packets` list and `sizeSel` are stored
													// with the order, along with the name, image URL,
													// quantity and whether sizes are shown.
													OrderData odata = new OrderData(element[1], element[9], packets, num, sizeSel, element[5].equals("1"));
													Agent.addOrder(odata);
													Toast.makeText(Tab2QRProductDetailActivity.this, "เพิ่มสินค้าลงในตระกร้า เรียบร้อยแล้ว", Toast.LENGTH_LONG).show();
												}else{
													Toast.makeText(Tab2QRProductDetailActivity.this, "กรุณาระบุจำนวนของสินค้า ตั้งแต่ 1 ชิ้นขึ้นไป", Toast.LENGTH_LONG).show();
												}
											}else{
												Toast.makeText(Tab2QRProductDetailActivity.this, "สินค้าหมดสต๊อคชั่วคราว", Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							});
						}else{
							// With no `product_detail` element in the reply, a message is shown
							// and the screen closes.
							showMessage("ไม่พบรายละเอียดของสินค้านี้");
							finish();
						}
					}catch(Exception ex) {
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
						finish();
					}
				}
			}
			@Override
			public void onError(String action, String[] refValue, String description) {
				if(action.equals("packet_size")) {
					// The post-increment compares the old count. With `FAIL_COUNT` 3, retries go
					// out at counts 0, 1 and 2, and the fourth error stops. A `packet_size`
					// failure past the limit is silent.
					if(failCount++ < Agent.FAIL_COUNT) {
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[]{"keysync", "YOUR_KEYSYNC"});
						properties.addElement(new String[]{"language", Agent.getLanguage()});
						properties.addElement(new String[]{"id_product", refValue[0]});
						
						ws.request("packet_size", new String[]{ refValue[0] }, properties);
					}
				}else if(action.equals("product_detail")) {
					if(failCount++ < Agent.FAIL_COUNT) {
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[]{"keysync", "YOUR_KEYSYNC"});
						properties.addElement(new String[]{"language", Agent.getLanguage()});
						// `refValue[0]` and `refValue[1]` are the product and attribute ids that
						// were passed with the failed request.
						properties.addElement(new String[]{"id_product", refValue[0]});
						properties.addElement(new String[]{"id_attribute", refValue[1]});
						
						ws.request("product_detail", new String[]{ refValue[0], refValue[1] }, properties);
					}else {
						// Past the retry limit, only a message is shown; the screen stays open
						// with the loading panel hidden.
						showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
					}
				}
			}
		});
		
		// scan QRCode
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		// Request code 0 is matched in `onActivityResult`.
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		startActivityForResult(intent, 0);
	}
	
	/**
	 * `GONE` removes the progress panel from the layout entirely instead of leaving empty space.
	 */
	private void setLoading(boolean isLoad) {
		if(isLoad) {
			layout_pg.setVisibility(LinearLayout.VISIBLE);
		}else{
			layout_pg.setVisibility(LinearLayout.GONE);
		}
	}
	
	/**
	 * Posting to `handler` lets this be called from listener callbacks; it also hides the loading
	 * panel before showing the toast.
	 */
	private void showMessage(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
				Toast.makeText(Tab2QRProductDetailActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Any result other than `RESULT_OK` closes the screen, so cancelling the scan leaves it.
	 */
	public void onActivityResult(int requestCode, final int resultCode, Intent intent) {
		if(requestCode == 0) {
			if(resultCode == RESULT_OK) {
				String code = intent.getStringExtra("SCAN_RESULT");
				System.out.println("QRCode: "+code);
				
				// parse code string
				// format: id_product:id_attribute;...
				int ix;
				// Expected text is `id_product:id_attribute;...`. For example, "12:34;x" gives
				// product 12 and attribute 34. Text without ':', or without ';' after it, is
				// rejected.
				ix = code.indexOf(':');
				if(ix != -1) {
					String id_product = code.substring(0, ix);
					String id_attribute = code.substring(ix+1);
					
					ix = id_attribute.indexOf(';');
					if(ix != -1) {
						id_attribute = id_attribute.substring(0, ix);
						
						// process
						try {
							// Both ids must parse as integers. Otherwise the parse exception leads
							// to the invalid-code message and the screen closes.
							final int pid = Integer.valueOf(id_product);
							final int aid = Integer.valueOf(id_attribute);
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									setLoading(true);
								}
							});
							
							Vector<String[]> properties = new Vector<String[]>();
							properties.addElement(new String[]{"keysync", "YOUR_KEYSYNC"});
							properties.addElement(new String[]{"language", Agent.getLanguage()});
							properties.addElement(new String[]{"id_product", pid+""});
							properties.addElement(new String[]{"id_attribute", aid+""});
							
							// The ids are sent as `refValue` so `onError` can resend this same
							// request.
							ws.request("product_detail", new String[]{ pid+"", aid+"" }, properties);
							failCount = 0;

						}catch(Exception ex) {
							showMessage("รหัสสินค้า ไม่ถูกต้อง"); finish(); return;
						}
					}else{
						showMessage("รหัสสินค้า ไม่ถูกต้อง"); finish(); return;
					}
				}else{
					showMessage("รหัสสินค้า ไม่ถูกต้อง"); finish(); return;
				}
				
				
			}else {
				finish();
			}
		}
	}
}
