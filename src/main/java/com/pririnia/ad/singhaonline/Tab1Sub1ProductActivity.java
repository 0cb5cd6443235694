/*
 * Shows a scrolling list of products copied from Agent.elements, where each row can pick a pack
 * size, set a quantity, add to the cart or open a detail screen. Rows are bound lazily: the first
 * bind of a row seeds its pack list from the product itself, then may ask the web service for the
 * real pack sizes, which replace that list on the UI thread. Images are fetched through one
 * SingleConnection and cached in Agent.imageTable by URL, and each arrival refreshes the list. The
 * two web service callbacks hand UI work to the Handler, and both share one retry counter.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonia.ad.io.SingleConnection;
import com.dalnonia.ad.io.SingleConnectionListener;
import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.util.Hashtable;
import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab1Sub1ProductActivity extends Activity {

	/**
	 * Per-row state keyed by list position. Each pack is {id_product, price, id_attribute, size,
	 * stock, vat}; productSizeSel holds the chosen pack index and productOrderNumSel the quantity.
	 */
	private Hashtable<Integer,Vector<String[]>> productPackets;
	private Hashtable<Integer,Integer> productSizeSel, productOrderNumSel;
	/**
	 * Marks rows whose packet_size request has already been sent, so that re-binding a row while
	 * scrolling does not send it again.
	 */
	private Hashtable<Integer,Boolean> productSizeGet;
	
	private BaseAdapter ba_product;
	
	private LinearLayout layout_pg;
	
	private SingleConnection conn = null;
	
	/**
	 * Shared by packet_size and product_detail retries; compared with Agent.FAIL_COUNT before each
	 * retry.
	 */
	private int failCount = 0;
	
	private Handler handler;
	
	private ListView lv_product;
	
	@SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tab1sub1);
        
        // A private copy, because a product_detail reply clears Agent.elements and refills it with
        // a single detail row; without the copy the list's rows would change under the adapter.
        final Vector<String[]> product = (Vector<String[]>) Agent.elements.clone();
        
        handler = new Handler();
        
        layout_pg = (LinearLayout) findViewById(R.id.layout_pg);
        
        productPackets = new Hashtable<Integer, Vector<String[]>>();
        productSizeSel = new Hashtable<Integer, Integer>();
        productOrderNumSel = new Hashtable<Integer, Integer>();
        productSizeGet = new Hashtable<Integer, Boolean>();
        
        Intent intent = getIntent();
        
        TextView tv_title = (TextView) findViewById(R.id.tv_title); 
        tv_title.setText(intent.getStringExtra("title"));
        
        TextView tv_desc = (TextView) findViewById(R.id.tv_desc);
        tv_desc.setText(intent.getStringExtra("desc"));
        
        conn = new SingleConnection(new SingleConnectionListener() {
			
			@Override
			public void onReceive(String sessionId, String[] refValue, byte[] data) {
				// Callbacks stash the decoded image under sessionId, which getView sets to the
				// image URL, and post the refresh so the adapter is only touched on the Handler's
				// thread.
				final Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
				Agent.imageTable.put(sessionId, image);
				handler.post(new Runnable() {
					@Override
					public void run() {
						ba_product.notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void onError(String sessionId, String[] refValue, int errCode, String description) {
			}
		});
        
        final WebServiceHandler ws = new WebServiceHandler("http://www.shop.example/", "http://www.shop.example/mobile/android/", "http://www.shop.example/mobile/android/mobile_postservice.php");
        ws.setWebServiceHandlerListener(new WebServiceHandlerListener() {
			
			@Override
			public void onReceived(String methodName, String[] refValue, String xmlstr) {
				// refValue is {row index as text, id_product}, as sent from getView.
				if(methodName.equals("packet_size")) {
					try {
						kXMLElement xml = new kXMLElement();
						xml.parseString(xmlstr);
						Vector<kXMLElement> pksizes = xml.getChild("soap:Body").getChildren();
						// An empty reply, or any parse exception, leaves the seeded single pack in
						// place.
						if(pksizes.size() > 0) {
							// Read into a new list; the rows' list is replaced on the UI thread that draws them.
							final Vector<String[]> packets = new Vector<String[]>();
							for(kXMLElement pksize : pksizes) {
								String size = pksize.getChild("size").getContents();
								String id_product = pksize.getChild("id_product").getContents();
								String price = pksize.getChild("price").getContents();
								String id_attribute = pksize.getChild("id_attribute").getContents();
								String stock = pksize.getChild("stock").getContents();
								String vat = pksize.getChild("vat").getContents();
								packets.addElement(new String[] {id_product, price, id_attribute, size, stock, vat});
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The row's existing Vector is emptied and refilled rather
									// than replaced, so the same object stays in productPackets.
									// productSizeSel is not changed here.
									Vector<String[]> shown = productPackets.get(Integer.valueOf(refValue[0]));
									shown.removeAllElements();
									shown.addAll(packets);
									ba_product.notifyDataSetChanged();
								}
							});
							return;
						}
					} catch (Exception e) {
					}
				}
				else if(methodName.equals("product_detail")) {
					try {
						kXMLElement xml = new kXMLElement();
						xml.parseString(xmlstr);
						kXMLElement product_detail = xml.getChild("soap:Body").getChild("product_detail");
						// The shared list is cleared before the null check, so a missing detail
						// still leaves it empty.
						Agent.elements.removeAllElements();
						if(product_detail != null) {
							String id_product = product_detail.getChild("id_product").getContents();
							String name = product_detail.getChild("name").getContents();
							String price = product_detail.getChild("price").getContents();
							String id_attribute = product_detail.getChild("id_attribute").getContents();
							String show_size = product_detail.getChild("show_size").getContents();
							String size;
							// Products without sizes get "-" as their size, matching show_size
							// values other than "1".
							if(show_size.equals("1"))
								size = product_detail.getChild("size").getContents();
							else
								size = "-";
							String stock = product_detail.getChild("stock").getContents();
							String vat = product_detail.getChild("vat").getContents();
							Vector<kXMLElement> descList = product_detail.getChild("description").getChildren();
							String descStr = "";
							// Non-empty description children are joined with CRLF after each one,
							// then any literal "<br />" inside them is turned into CRLF too.
							for(kXMLElement desc : descList) {
								String d = desc.getContents();
								if(d != null && !d.equals("")) {
									descStr = descStr + desc.getContents() + "\r\n";
								}
							}
							descStr = descStr.replace("<br />", "\r\n");
							String url_img = product_detail.getChild("url_img").getContents();
							Agent.elements.addElement(new String[] {id_product, name, price, id_attribute, size, show_size, stock, vat, descStr, url_img});
							handler.post(new Runnable() {
								@Override
								public void run() {
									setLoading(false);
									Intent intent = new Intent(Tab1Sub1ProductActivity.this, Tab1Sub2ProductDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("title", getIntent().getStringExtra("title"));
									intent.putExtra("desc", getIntent().getStringExtra("desc"));
									// Requires the parent to be an ActivityGroup that is also a
									// Tab1ActivityGroup. The detail activity runs in the parent's
									// local manager, and its window view is pushed as the new
									// content.
									View cv = ((ActivityGroup)getParent()).getLocalActivityManager()
											.startActivity("Tab1Sub2ProductDetailActivity", intent).getDecorView();
									((Tab1ActivityGroup)getParent()).pushContentView(cv);
								}
							});
							return;
						}
						// Reached when the body has no product_detail child. Exceptions, such as a
						// missing child element, get the other toast below.
						showError("ไม่พบรายละเอียดของสินค้านี้");
					} catch (Exception e) {
						showError("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
					}
				}
			}
			
			@Override
			public void onError(String methodName, String[] refValue, String desc) {
				if(methodName.equals("packet_size")) {
					// Post-increment: a retry is sent only while the counter, before this failure,
					// is below Agent.FAIL_COUNT. It resends the same refValue and id_product. Past
					// the limit, packet_size fails silently.
					if(failCount++ < Agent.FAIL_COUNT) {
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] {"keysync", "KEYSYNC_PLACEHOLDER"});
						properties.addElement(new String[] {"language", Agent.getLanguage()});
						properties.addElement(new String[] {"id_product", refValue[1]});
						ws.request("packet_size", new String[] {refValue[0], refValue[1]}, properties);
					}
				}
				else if(methodName.equals("product_detail")) {
					// Past the limit, product_detail shows a toast, which also clears the loading
					// state.
					if(failCount++ < Agent.FAIL_COUNT) {
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] {"keysync", "KEYSYNC_PLACEHOLDER"});
						properties.addElement(new String[] {"language", Agent.getLanguage()});
						properties.addElement(new String[] {"id_product", refValue[0]});
						properties.addElement(new String[] {"id_attribute", refValue[1]});
						ws.request("product_detail", new String[] {refValue[0], refValue[1]}, properties);
					}
					else {
						showError("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
					}
				}
			}
		});
        
        lv_product = (ListView) findViewById(R.id.lv_product);
        
        lv_product.setAdapter(ba_product = new BaseAdapter() {
			
			@SuppressWarnings("unchecked")
			@Override
			public View getView(final int index, View convertView, ViewGroup parent) {
				final LinearLayout elem_product;
				if(convertView == null)
					elem_product = (LinearLayout)getLayoutInflater().inflate(R.layout.element_product, null);
				else
					elem_product = (LinearLayout)convertView;
				final String[] element = product.elementAt(index);
				// First bind of this position: seed one pack from the product's own fields,
				// mapping element indexes 0,2,3,4,6,7 to the pack layout {id_product, price,
				// id_attribute, size, stock, vat}. Start with size choice 0 and quantity 1.
				if(productPackets.get(index) == null) {
					String[] pk0 = new String[6];
					pk0[0] = element[0];
					pk0[1] = element[2];
					pk0[2] = element[3];
					pk0[3] = element[4];
					pk0[4] = element[6];
					pk0[5] = element[7];

					Vector<String[]> packets = new Vector<String[]>();
					packets.addElement(pk0);
					productPackets.put(index, packets);
					productSizeSel.put(index, 0);
					productOrderNumSel.put(index, 1);
					productSizeGet.put(index, false);
				}
				final Vector<String[]> packets = productPackets.get(index);
				// packetSel is captured by the listeners below. A size change calls
				// notifyDataSetChanged, which re-binds the row and captures the new pack.
				final String[] packetSel = packets.elementAt(productSizeSel.get(index));
				// Child views are found by fixed positions in element_product; changing that
				// layout's nesting breaks these casts.
				TextView tv_title = (TextView) ((LinearLayout)elem_product.getChildAt(1)).getChildAt(0);
				tv_title.setText(element[1]);
				TextView tv_stock = (TextView) ((LinearLayout)((LinearLayout)elem_product.getChildAt(1)).getChildAt(2)).getChildAt(0);
				tv_stock.setText("จำนวนสินค้าในสต๊อก " + packetSel[4] + " รายการ");
				final Button bn_size = (Button) ((LinearLayout)((LinearLayout)((LinearLayout)((LinearLayout)elem_product.getChildAt(1)).getChildAt(2)).getChildAt(1)).getChildAt(0)).getChildAt(1);
				bn_size.setText(packetSel[3]);
				// Only products with show_size "1" get an enabled size button and a packet_size
				// request.
				if(element[5].equals("1")) {
					bn_size.setEnabled(true);
					if(!productSizeGet.get(index)) {
						// Set before the request so the row is only queried once, even if the
						// reply is slow.
						productSizeGet.put(index, true);
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] {"keysync", "KEYSYNC_PLACEHOLDER"});
						properties.addElement(new String[] {"language", Agent.getLanguage()});
						properties.addElement(new String[] {"id_product", element[0]});
						// The row index goes first in refValue, so the reply can find this row's
						// pack list.
						ws.request("packet_size", new String[] {""+index, element[0]}, properties);
					}
					bn_size.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							AlertDialog.Builder alert;
							bn_size.requestFocus();
							// Reads the pack list again at click time, so the dialog lists packs
							// that arrived after the row was bound.
							Vector<String[]> packets = productPackets.get(index);
							CharSequence[] choice = new CharSequence[packets.size()];
							for(int i=0; i<packets.size(); i++)
								choice[i] = packets.elementAt(i)[3];
							// Built on the parent activity, which hosts this one inside the tab
							// group.
							alert = new AlertDialog.Builder(getParent());
							alert.setTitle("บรรจุ");
							alert.setSingleChoiceItems(choice, productSizeSel.get(index), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int sel) {
									productSizeSel.put(index, sel);
									ba_product.notifyDataSetChanged();
									dialog.dismiss();
								}
							});
							alert.show();
						}
					});
				}
				else {
					bn_size.setEnabled(false);
				}
				TextView tv_price = (TextView) ((LinearLayout)((LinearLayout)((LinearLayout)((LinearLayout)elem_product.getChildAt(1)).getChildAt(2)).getChildAt(1)).getChildAt(1)).getChildAt(1);
				tv_price.setText(packetSel[1] + " บาท/แพ็ค");
				ImageView iv_image = (ImageView) elem_product.getChildAt(0);
				// Cache miss: request by URL (used as the session id too) and clear the recycled
				// view's old image. onReceive fills it on a later bind.
				Bitmap image = Agent.imageTable.get(element[9]);
				if(image == null) {
					conn.get(element[9], null, element[9]);
					iv_image.setImageBitmap(null);
				}
				else {
					iv_image.setImageBitmap(image);
				}
				final Button bn_zoom = (Button) ((LinearLayout)((LinearLayout)elem_product.getChildAt(1)).getChildAt(3)).getChildAt(0);
				bn_zoom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						bn_zoom.requestFocus();
						setLoading(true);
						Vector<String[]> properties = new Vector<String[]>();
						properties.addElement(new String[] {"keysync", "KEYSYNC_PLACEHOLDER"});
						properties.addElement(new String[] {"language", Agent.getLanguage()});
						properties.addElement(new String[] {"id_product", packetSel[0]});
						properties.addElement(new String[] {"id_attribute", packetSel[2]});
						ws.request("product_detail", new String[] {packetSel[0], packetSel[2]}, properties);
						// Runs after the request is sent, so a product_detail failure counts from
						// zero.
						failCount = 0; // reset retry counter for product_detail
					}
				});
				final EditText et_num = (EditText) ((LinearLayout)((LinearLayout)((LinearLayout)((LinearLayout)elem_product.getChildAt(1)).getChildAt(3)).getChildAt(1)).getChildAt(0)).getChildAt(2);
				et_num.setText("" + productOrderNumSel.get(index));
				et_num.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View arg0, boolean hasFocus) {
						// Clamping on focus loss. Example: entry 150 with stock 40 becomes 100,
						// then 40. Entry 0 becomes 1 whatever the stock. Text that is not a
						// number, or an empty stock, becomes 1.
						if(!hasFocus) {
							try {
								int num = Integer.valueOf(et_num.getText().toString());
								int stock = Integer.valueOf(packetSel[4]);
								if(num < 1)
									num = 1;
								else if(num > 100) {
									num = 100;
									if(num > stock)
										num = stock;
								}
								else {
									if(num > stock)
										num = stock;
								}
								et_num.setText("" + num);
								productOrderNumSel.put(index, num);
							}
							catch (Exception e) {
								et_num.setText("1");
								productOrderNumSel.put(index, 1);
							}
						}
					}
				});
				final Button bn_prev = (Button) ((LinearLayout)((LinearLayout)((LinearLayout)((LinearLayout)elem_product.getChildAt(1)).getChildAt(3)).getChildAt(1)).getChildAt(0)).getChildAt(1);
				bn_prev.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						bn_prev.requestFocus();
						try {
							// Decrements to no less than 1; text that is not a number leaves
							// everything unchanged.
							int num = Integer.parseInt(et_num.getText().toString());
							if(num > 1)
								num--;
							et_num.setText("" + num);
							productOrderNumSel.put(index, num);
						}
						catch (Exception e) {
						}
					}
				});
				final Button bn_next = (Button) ((LinearLayout)((LinearLayout)((LinearLayout)((LinearLayout)elem_product.getChildAt(1)).getChildAt(3)).getChildAt(1)).getChildAt(0)).getChildAt(3);
				bn_next.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						bn_next.requestFocus();
						try {
							int num = Integer.parseInt(et_num.getText().toString());
							int stock = Integer.valueOf(packetSel[4]);
							// Increments only while below both 100 and the pack's stock; with
							// stock 5, a count of 5 stays 5.
							if(num < 100 && num < stock)
								num++;
							et_num.setText("" + num);
							productOrderNumSel.put(index, num);
						}
						catch (Exception e) {
						}
					}
				});
				final Button bn_cart = (Button) ((LinearLayout)((LinearLayout)((LinearLayout)((LinearLayout)elem_product.getChildAt(1)).getChildAt(3)).getChildAt(1)).getChildAt(0)).getChildAt(4);
				bn_cart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						bn_cart.requestFocus();
						String[] element = product.elementAt(index);
						Vector<String[]> packets = productPackets.get(index);
						// An empty stock field does nothing and shows no message.
						if(!packetSel[4].equals("")) {
							if(Integer.valueOf(packetSel[4]) > 0) {
								String numstr = et_num.getText().toString();
								// Uses the text box, not productOrderNumSel, so an empty box
								// counts as 0 and gets the asks-for-quantity toast.
								if(numstr.equals(""))
									numstr = "0";
								int ordernum = Integer.valueOf(numstr);
								if(ordernum > 0) {
									// The order gets name, image URL, the whole pack list,
									// quantity, the chosen pack index and whether sizes are shown.
									OrderData odata = new OrderData(element[1], element[9], packets, ordernum, productSizeSel.get(index), element[5].equals("1"));
									Agent.addOrder(odata);
									Toast.makeText(Tab1Sub1ProductActivity.this, "เพิ่มสินค้าลงในตระกร้า เรียบร้อยแล้ว", Toast.LENGTH_SHORT).show();
								}
								else
									Toast.makeText(Tab1Sub1ProductActivity.this, "กรุณาระบุจำนวนของสินค้า ตั้งแต่ 1 ชิ้นขึ้นไป", Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(Tab1Sub1ProductActivity.this, "สินค้าหมดสต๊อคชั่วคราว", Toast.LENGTH_LONG).show();
						}
					}
				});
				return elem_product;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int index) {
				// Returns null instead of throwing for a position outside the copied list.
				Object o = null;
				try {
					o = product.elementAt(index);
				} catch (Exception e) {
				}
				return o;
			}
			
			@Override
			public int getCount() {
				return product.size();
			}
		});
	}
	
	/**
	 * Recurses only into LinearLayouts and enables or disables the leaves. Other containers, such
	 * as a ListView, are set as a single view, and the LinearLayouts themselves are left
	 * unchanged.
	 */
	private void setAllEnabled(boolean enabled, LinearLayout layout) {
		if(layout != null) {
			for(int i=0; i<layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if(child instanceof LinearLayout)
					setAllEnabled(enabled, (LinearLayout) child);
				else
					child.setEnabled(enabled);
			}
		}
	}
	
	/**
	 * Shows or hides the progress layout and disables or enables the product area to match, so
	 * clicks are blocked while a detail request runs.
	 */
	private void setLoading(boolean isLoad) {
		if(isLoad)
			layout_pg.setVisibility(View.VISIBLE);
		else
			layout_pg.setVisibility(View.GONE);
		setAllEnabled(!isLoad, (LinearLayout) findViewById(R.id.layout_product));
	}
	
	/**
	 * Posts to the Handler so that web service callbacks can call it. It always ends the loading
	 * state before showing the toast.
	 */
	private void showError(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
				Toast.makeText(Tab1Sub1ProductActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
