/*
 * Shows the cart held in Agent.orderTable as a list, lets the user change quantities or delete
 * lines, keeps the total price label in step with Agent.getTotalPrice, and opens the payment
 * screen. Each row binds its own listeners to the order at its position; quantity changes write
 * back into that order and recompute the total. Missing product images are requested through a
 * SingleConnection, cached in Agent.imageTable when they arrive, and the list is redrawn through
 * handler. onResume refreshes the list, the total and the minimum-order label each time the screen
 * returns.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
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

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Tab3CartActivity extends Activity{
	private SingleConnection conn = null;
	private LinearLayout layout_pg;
	private TextView tv_totalprice,tv_minprice;
    private ListView lv_cart;
    private BaseAdapter ba_cart;
	private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.layout_tab3);
            
            handler = new Handler();
            layout_pg = (LinearLayout)findViewById(R.id.layout_pg);  
            tv_minprice = (TextView)findViewById(R.id.tv_minprice);
            tv_totalprice = (TextView)findViewById(R.id.tv_totalprice);

            conn = new SingleConnection(new SingleConnectionListener() {
				@Override
				public void onReceive(String sessionId, String[] refValue, byte[] data) {
					Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
					Agent.imageTable.put(sessionId, image);
					// The redraw is posted to handler, created on the UI thread in onCreate, so
					// the list is touched only on that thread whichever thread delivers the data.
					handler.post(new Runnable() {
						@Override
						public void run() {
							ba_cart.notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onError(String sessionId, String[] refValue, int errCode, String description) {
				}  
            });
            final Button bn_cart = (Button) findViewById(R.id.bn_cart);
            bn_cart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The label is formatted with grouping commas, so they are stripped before
					// parsing, e.g. "1,250.00" becomes 1250.0.
					double totalprice = Double.valueOf(tv_totalprice.getText().toString().replace(",", ""));
					if(totalprice > 0){
						// An empty first element from Agent.getUser leads to the login message
						// instead of payment.
						if(!Agent.getUser(Tab3CartActivity.this)[0].equals("")){
							// Strictly greater: a total equal to the minimum, e.g. 500 against
							// 500, still gets the below-minimum message.
							if(totalprice > Agent.getMinTotal(Tab3CartActivity.this)){
								Intent intent = new Intent(Tab3CartActivity.this,Tab3Sub0PaymentActivity.class);
								startActivity(intent);		
							}else{
								showMessage("ยอดเงินสั่งซื้อน้อยกว่ายอดขั้นต่ำ");
							}
						}else{
							showMessage("กรุณา Login ก่อนเข้าใช้งาน");
						}
					}
				}
            });
            
            lv_cart = (ListView)findViewById(R.id.lv_cart);
            lv_cart.setAdapter(ba_cart = new BaseAdapter() {
				@Override
				public View getView(final int index, View convertView, ViewGroup parent) {
					final LinearLayout elem_product_cart; 
					if(convertView == null){
						elem_product_cart = (LinearLayout)getLayoutInflater().inflate(R.layout.element_product_cart, null);			 
					}else{
						elem_product_cart = (LinearLayout)convertView;
					}
					final OrderData order = Agent.orderTable.elementAt(index);

					// Row children are read by position: column 1 holds delete (0), title (1),
					// size (3), price (4) and the quantity row (5) with minus (1), field (2) and
					// plus (3), so element_product_cart must keep this order.
					TextView tv_prod_title = (TextView)((LinearLayout)elem_product_cart.getChildAt(1)).getChildAt(1);
					tv_prod_title.setText(order.name);

					// Fields 3, 1 and 4 of the selected packet are shown as size, shown as price
					// and parsed as stock.
					final String[] packet = order.packets.elementAt(order.sizeindex);
					TextView tv_size = (TextView)((LinearLayout)elem_product_cart.getChildAt(1)).getChildAt(3);
					tv_size.setText("บรรจุ: "+packet[3]);
					
					TextView tv_price = (TextView)((LinearLayout)elem_product_cart.getChildAt(1)).getChildAt(4);
					tv_price.setText("ราคา: "+packet[1]+" บาท/แพ็ค");
					
					final ImageView iv_image = (ImageView)elem_product_cart.getChildAt(0);
					Bitmap image = Agent.imageTable.get(order.imgUrl);
					// With no cached image the row is blanked and a download is requested with
					// imgUrl as the last argument; onReceive later fills imageTable and redraws
					// the list.
					if(image == null){
						conn.get(order.imgUrl, null, order.imgUrl);
						iv_image.setImageBitmap(null);
					}else{
						iv_image.setImageBitmap(image);
					}
					  
					final EditText et_num = (EditText) ((LinearLayout)((LinearLayout)elem_product_cart.getChildAt(1)).getChildAt(5)).getChildAt(2);
					et_num.setText(""+order.ordernum);
					et_num.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean focus) {
							// On focus loss the typed quantity is clamped: below 1 becomes 1,
							// above 100 becomes 100, and above stock becomes stock, e.g. 150 with
							// stock 80 becomes 80; text that is not a number resets to 1.
							if(!focus){					  
								try{
									int num = Integer.valueOf(et_num.getText().toString());
									int stock = Integer.valueOf(packet[4]);
									if(num < 1){
										num = 1;
									}else if(num > 100){
										num = 100;
										if(num > stock){
											num = stock;
										}
									}else{
										if(num > stock){
											num = stock;
										} 
									}
									et_num.setText(""+num);
									order.ordernum = num;
									tv_totalprice.setText(Agent.getTotalPrice(true));
								}catch(Exception ex){
									et_num.setText("1");
									order.ordernum = 1;
									tv_totalprice.setText(Agent.getTotalPrice(true));
								}
							}
						}			
					});							
					final Button bn_prev = (Button)((LinearLayout)((LinearLayout)elem_product_cart.getChildAt(1)).getChildAt(5)).getChildAt(1);
					bn_prev.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// When the button can take focus, moving focus off et_num first runs
							// its focus listener, so a typed value is clamped and saved before it
							// is read here.
							bn_prev.requestFocus();
							try{
								int num = Integer.parseInt(et_num.getText().toString());
								if(num > 1){
									num --;
									et_num.setText(""+num);
									order.ordernum = num;
									tv_totalprice.setText(Agent.getTotalPrice(true));
								}
							}catch(Exception ex){}
						}
					});		
					final Button bn_next = (Button)((LinearLayout)((LinearLayout)elem_product_cart.getChildAt(1)).getChildAt(5)).getChildAt(3);
					bn_next.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							bn_next.requestFocus();
							try{
								int num = Integer.parseInt(et_num.getText().toString());
								int stock = Integer.valueOf(packet[4]);
								// Increments only while below both 100 and stock, the same limits
								// applied on focus loss.
								if(num < 100 && num < stock){
									num ++;
									et_num.setText(""+num);
									order.ordernum = num;
									tv_totalprice.setText(Agent.getTotalPrice(true));
								}
							}catch(Exception ex){}
						}
					});
					final Button bn_delete = (Button)((LinearLayout)elem_product_cart.getChildAt(1)).getChildAt(0);
					bn_delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Moves focus off et_num before the order at index is removed, so a
							// pending edit is handled first.
							bn_next.requestFocus();
							Agent.removeOrder(index);
							ba_cart.notifyDataSetChanged();
							tv_totalprice.setText(Agent.getTotalPrice(true));
						}
					});
					return elem_product_cart;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}
				@Override
				public Object getItem(int index) {
					Object o = null;
					try{
						// An out-of-range index is swallowed and returns null.
						o = Agent.orderTable.elementAt(index);
					}catch(Exception ex){}
					return o;
				}
				@Override
				public int getCount() {
					return Agent.orderTable.size();
				}
            });
    }
	protected void onResume() {
		super.onResume();
		ba_cart.notifyDataSetChanged();
		tv_totalprice.setText(Agent.getTotalPrice(true));
		
		LinearLayout layout_total = (LinearLayout)findViewById(R.id.layout_total);
		// The total section is shown only when the unformatted total is above zero.
		if(Double.valueOf(Agent.getTotalPrice(false)) > 0){
			layout_total.setVisibility(View.VISIBLE);
		}else{
			layout_total.setVisibility(View.GONE);
		}
		
		// The minimum is always shown with exactly two decimals, e.g. 500 as "500.00".
		NumberFormat numberFormat = DecimalFormat.getInstance();
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
		String minprice = numberFormat.format(Agent.getMinTotal(this));
		tv_minprice.setText("* ยอดสั่งซื้อขั้นต่ำ "+minprice+" บาท");
	}
	/**
	 * Recurses into nested LinearLayouts and enables or disables only their non-LinearLayout
	 * children; the containers themselves are left unchanged.
	 */
	private void setAllEnabled(boolean enabled, LinearLayout layout) {
		if (layout != null) {
			for (int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if (child instanceof LinearLayout) {
					setAllEnabled(enabled, (LinearLayout) child);
				} else {
					child.setEnabled(enabled);
				}
			}
		}
	}
   	/**
   	 * Shows the progress layout and disables the product layout's controls while loading, and
   	 * reverses both otherwise.
   	 */
   	private void setLoading(boolean isLoad){
		if(isLoad){
			layout_pg.setVisibility(View.VISIBLE);
		}else{
			layout_pg.setVisibility(View.GONE);
		}		
		setAllEnabled(!isLoad,(LinearLayout)findViewById(R.id.layout_product));
	}
	private void showMessage(final String message) {
		// Posted to handler so it can be called from any thread; it also ends any loading state
		// before the toast.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
				Toast.makeText(Tab3CartActivity.this, message,Toast.LENGTH_LONG).show();
			}
		});
	}
}
