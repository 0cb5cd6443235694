/*
 * Shows one product's detail screen from the first entry of Agent.elements and lets the user pick
 * a pack size, set a quantity and add the product to the cart. The packets vector starts with the
 * product's own size and, for products flagged with several sizes, is extended by a "packet_size"
 * web service call whose failures are retried. sizeSel indexes packets and drives the stock and
 * price labels, the quantity limits and the order. The product image comes from Agent.imageTable
 * or is fetched by SingleConnection and posted back to the UI thread through handler.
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
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonia.ad.io.SingleConnection;
import com.dalnonia.ad.io.SingleConnectionListener;
import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab1Sub2ProductDetailActivity extends Activity {

	/**
	 * Fetches the product image when it is not cached; its callback fills Agent.imageTable.
	 */
	private SingleConnection conn = null;
	/**
	 * Created in onCreate on the UI thread, so runnables posted from network callbacks update
	 * views there.
	 */
	private Handler handler;	
	/**
	 * One String[6] per pack size, in the order id_product, price, id_attribute, size, stock, vat;
	 * index 0 is always the product's own size.
	 */
	private Vector<String[]> packets;
	/**
	 * Index into packets of the size shown and ordered; starts at 0 and changes only through the
	 * size dialog.
	 */
	private int sizeSel;
	private boolean sizeGet;
	/**
	 * Counts packet_size failures across retries for this screen, so the retry limit applies in
	 * total and not per attempt.
	 */
	private int failCount = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab1sub2);
		
		// Works on a clone so later changes to Agent.elements do not alter the product the cart
		// button reads.
		Vector<String[]> product = (Vector<String[]>)Agent.elements.clone();
		handler = new Handler();
		
		Intent intent  = this.getIntent();
		
		TextView tv_title = (TextView)this.findViewById(R.id.tv_title);
		tv_title.setText(intent.getStringExtra("title"));
		
		TextView tv_desc = (TextView)this.findViewById(R.id.tv_desc);
		tv_desc.setText(intent.getStringExtra("desc"));
		
		final ImageView iv_product = (ImageView)this.findViewById(R.id.iv_product);
		
		conn = new SingleConnection(new SingleConnectionListener() {
			public void onReceive(String sessionId, String[] refValue, byte[] data) {
				// The bitmap is cached under the session id, which is the image key passed to
				// conn.get below, so a later visit finds it without a download.
				final Bitmap image =BitmapFactory.decodeByteArray(data, 0, data.length);
				Agent.imageTable.put(sessionId, image);
				handler.post(new Runnable() {
					public void run() {
						iv_product.setImageBitmap(image);
					}
				});
			}
			
			public void onError(String sessionId, String[] refValue, int errCode, String description) {
			}
		});
		
		final WebServiceHandler ws = new WebServiceHandler("http://store.example/","http://store.example/mobile/android/","http://store.example/mobile/android/mobile_postservice.php");
		ws.setWebServiceHandlerListener(new WebServiceHandlerListener() {
			public void onReceived(String methodName, String[] refValue, String xmlstr) {
				try {
					kXMLElement xml = new kXMLElement();
					xml.parseString(xmlstr);
					
					// Each child of the SOAP body describes one size; a single child is only the
					// size already in packets, so nothing is added.
					Vector<kXMLElement> pksizes = xml.getChild("soap:Body").getChildren();
					if(pksizes.size()>1) {
						// Reads packets without a null check; this is safe only because packets is
						// assigned before ws.request is called below.
						String firstSize = packets.elementAt(0)[3];
						
						// add every size other than the one already shown
						for(kXMLElement pksize : pksizes) {
							String size = pksize.getChild("size").getContents();
							if(!size.equals(firstSize)) {
								String id_product = pksize.getChild("id_product").getContents();
								String price = pksize.getChild("price").getContents();
								String id_attribute = pksize.getChild("id_attribute").getContents();
								String stock = pksize.getChild("stock").getContents();
								String vat = pksize.getChild("vat").getContents();
								packets.addElement(new String[] {id_product,price,id_attribute,size,stock,vat});
							}
						}
					}
				}
				catch(Exception ex) {
				}
			}
			
			// retry the packet size request on failure, up to ten times
			public void onError(String methodName, String[] refValue, String desc) {
				// Resends the same request with refValue[0], the product id that the original
				// request carried as its reference value.
				if(failCount++ < Agent.FAIL_COUNT) {
					Vector<String[]> properties = new Vector<String[]>();
					properties.addElement(new String[] {"keysync","YOUR_KEYSYNC"});
					properties.addElement(new String[] {"language",Agent.getLanguage()});
					properties.addElement(new String[] {"id_product",refValue[0]});
					ws.request("packet_size",new String[] {refValue[0]},properties);
				}
			}
		});
		
		String[] element = product.elementAt(0);
		
		// Maps element fields into packet order: element[0] id, [2] price, [3] attribute id, [4]
		// size, [6] stock, [7] vat.
		String[] packet = new String[] {element[0],element[2],element[3],element[4],element[6],element[7]};
		packets = new Vector<String[]>();
		packets.addElement(packet);
		
		sizeSel = 0;
		sizeGet = false;
		
		TextView tv_prod_title = (TextView)this.findViewById(R.id.tv_prod_title);
		tv_prod_title.setText(element[1]);
		
		final TextView tv_prod_stock = (TextView)this.findViewById(R.id.tv_prod_stock);
		tv_prod_stock.setText("จำนวนสินค้าในสต๊อก "+packet[4]+" รายการ");
		
		TextView tv_prod_desc = (TextView)this.findViewById(R.id.tv_prod_desc);
		tv_prod_desc.setText(element[8]);
		
		final TextView tv_price = (TextView)this.findViewById(R.id.tv_price);
		tv_price.setText(packet[1]+" บาท/แพ็ค");
		
		final Button bn_size = (Button)this.findViewById(R.id.bn_size);
		bn_size.setText(packet[3]);
		
		// A flag of "1" marks a product sold in several pack sizes; only then is the size button
		// enabled and the other sizes requested.
		if(element[5].equals("1")) {
			bn_size.setEnabled(true);
			
			if(!sizeGet) {
				sizeGet = true;
				Vector<String[]> properties = new Vector<String[]>();
				properties.addElement(new String[] {"keysync","YOUR_KEYSYNC"});
				properties.addElement(new String[] {"language",Agent.getLanguage()});
				properties.addElement(new String[] {"id_product",element[0]});
				ws.request("packet_size",new String[] {element[0]},properties);
			}
			bn_size.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					bn_size.requestFocus();
					
					CharSequence[] choice = new CharSequence[packets.size()];
					for(int i=0;i<packets.size();i++) {
						choice[i] = packets.elementAt(i)[3];
					}
					
					// Uses getParent() as the dialog context, so this activity is expected to run
					// inside a parent activity such as a tab host.
					AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
					alert.setTitle("บรรจุ");
					alert.setSingleChoiceItems(choice,sizeSel, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int sel) {
					    	// Changing the size updates stock and price, but not the quantity
					    	// field, which is checked against the new stock only on its next edit
					    	// or cart click.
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
		}
		else {
			bn_size.setEnabled(false);
		}
		
		Bitmap image = Agent.imageTable.get(element[9]);
		if(image==null) {
			// The image key is both the session id and the resource fetched; the view stays empty
			// until onReceive posts the decoded bitmap.
			conn.get(element[9], null, element[9]);
			iv_product.setImageBitmap(null);
		}
		else {
			iv_product.setImageBitmap(image);
		}
	
		final EditText et_num = (EditText)this.findViewById(R.id.et_num);
		et_num.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					// Clamps the entry to 1..min(100, stock): 150 with stock 40 becomes 100 and
					// then 40, 0 becomes 1, and non-numeric text becomes "1".
					int num = Integer.valueOf(et_num.getText().toString());
					int stock = Integer.valueOf(packets.elementAt(sizeSel)[4]);
					if(num<1) {
						num = 1;
					}
					else if(num>100) {
						num = 100;
						if(num>stock) {
							num=stock;
						}
					}
					else {
						if(num>stock) {
							num=stock;
						}
					}
					et_num.setText(""+num);
				}
				catch(Exception ex) {
					et_num.setText("1");
				}
				// Returning false leaves the editor action unconsumed, so the default handling,
				// such as closing the keyboard, still happens.
				return false;
			}
		});
		et_num.setOnFocusChangeListener(new View.OnFocusChangeListener() {	
			public void onFocusChange(View view, boolean focus) {
				// Runs the same clamp as the editor action, but only when the field loses focus,
				// which covers leaving it without pressing the action key.
				if(!focus) {
					try {
						int num = Integer.valueOf(et_num.getText().toString());
						int stock = Integer.valueOf(packets.elementAt(sizeSel)[4]);
						if(num<1) {
							num = 1;
						}
						else if(num>100) {
							num = 100;
							if(num>stock) {
								num=stock;
							}
						}
						else {
							if(num>stock) {
								num=stock;
							}
						}
						et_num.setText(""+num);
					}
					catch(Exception ex) {
						et_num.setText("1");
					}
				}
			}
		});
		
		final Button bn_prev = (Button)this.findViewById(R.id.bn_prev);
		bn_prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Requesting focus takes it from the quantity field when the button can hold
				// focus, so the field's clamp runs before the value is read.
				bn_prev.requestFocus();
				try {
					String numstr = et_num.getText().toString();
					if(numstr==null || numstr.equals("")) {
						numstr = "1";
					}
					int num = Integer.valueOf(numstr);
					// The minus button never goes below 1; an empty field counts as 1 and stays 1.
					if(num>1) {
						num--;
					}
					et_num.setText(""+num);
				}
				catch(Exception ex) {
				}
			}
		});
		
		final Button bn_next = (Button)this.findViewById(R.id.bn_next);
		bn_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				bn_next.requestFocus();
				try {
					String numstr = et_num.getText().toString();
					if(numstr==null || numstr.equals("")) {
						// An empty field counts as 0, so one press shows 1; the value rises only
						// while below both 100 and the selected size's stock.
						numstr = "0";
					}
					int num = Integer.valueOf(numstr);
					int stock = Integer.valueOf(packets.elementAt(sizeSel)[4]);
					if(num<100 && num<stock) {
						num++;
					}
					et_num.setText(""+num);
				}
				catch(Exception ex) {
				}
			}
		});
		
		final Button bn_cart = (Button)this.findViewById(R.id.bn_cart);
		bn_cart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				bn_cart.requestFocus();
				String[] packet = packets.elementAt(sizeSel);
				int soldout = Integer.valueOf(packet[4]);
				// A selected size with stock 0 or less shows the out-of-stock message and adds
				// nothing.
				if(soldout>0) {
					String[] element = product.elementAt(0);
					String numstr = et_num.getText().toString();
					if(numstr==null || numstr.equals("")) {
						// An empty field becomes 0 and is then clamped up to 1, so clicking the
						// cart with no quantity orders one pack.
						numstr = "0";
					}
					int num = Integer.valueOf(numstr);
					int stock = Integer.valueOf(packet[4]);
					if(num<1) {
						num = 1;
					}
					else if(num>100) {
						num = 100;
						if(num>stock) {
							num=stock;
						}
					}
					else {
						if(num>stock) {
							num=stock;
						}
					}
					et_num.setText(""+num);
					if(num>0) {
						// Passes the whole packets vector with sizeSel rather than only the chosen
						// entry, along with whether the product has several sizes.
						OrderData odata = new OrderData(element[1],element[9],packets,num,sizeSel,element[5].equals("1"));
						Agent.addOrder(odata);
						Toast.makeText(Tab1Sub2ProductDetailActivity.this, "เพิ่มสินค้าลงในตระกร้า เรียบร้อยแล้ว", Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(Tab1Sub2ProductDetailActivity.this, "กรุณาระบุจำนวนของสินค้า ตั้งแต่ 1 ชิ้นขึ้นไป", Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Tab1Sub2ProductDetailActivity.this, "สินค้าหมดสต๊อคชั่วคราว", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
