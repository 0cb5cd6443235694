/*
 * Shows the shared cart in Agent.orderTable as a list and hands off to Tab3Sub0PaymentActivity for
 * checkout. The pay_status extra sets the mode. With 0, the minimum-price note, the checkout, step
 * and delete buttons and the quantity fields are active. Any other value leaves the list
 * read-only. Each row edit writes the new quantity straight into its OrderData and redraws the
 * total from Agent.getTotalPrice(true). Product images come through a SingleConnection whose
 * callback caches bitmaps in Agent.imageTable and posts a list refresh.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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

public class Tab3EditCartActivity extends Activity {

	private LinearLayout layout_pg;
	private TextView tv_totalprice, tv_minprice;

	private Handler handler;
	private SingleConnection conn = null;

	private BaseAdapter ba_cart;
	private ListView lv_cart;

	/**
	 * Request code for the payment screen; onActivityResult matches on it to pass the payment
	 * result on and close.
	 */
	private final int EDIT_ORDER = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab3edit);

		// Defaults to 1 when the extra is missing, which opens the cart read-only.
		int payStatus = getIntent().getIntExtra("pay_status", 1);

		handler = new Handler();

		layout_pg = (LinearLayout) findViewById(R.id.layout_pg);

		tv_minprice = (TextView) findViewById(R.id.tv_minprice);
		if (payStatus == 0)
			tv_minprice.setVisibility(View.VISIBLE);
		else
			tv_minprice.setVisibility(View.INVISIBLE);

		tv_totalprice = (TextView) findViewById(R.id.tv_totalprice);

		// create connection
		conn = new SingleConnection(new SingleConnectionListener() {

			@Override
			public void onError(String sessionId, String[] refValue,
					int errCode, String description) {
			}

			@Override
			public void onReceive(String sessionId, String[] refValue,
					byte[] data) {

				Bitmap image = BitmapFactory
						.decodeByteArray(data, 0, data.length);
				// getView looks bitmaps up by imgUrl, so the session id delivered here has to
				// equal the id it passes to conn.get for the cached image to be found.
				Agent.imageTable.put(sessionId, image);

				// Posting to the handler built in onCreate runs the adapter refresh on the UI
				// thread, which redraws the rows so they pick up the new bitmap.
				handler.post(new Runnable() {

					@Override
					public void run() {
						ba_cart.notifyDataSetChanged();
					}
				});
			}
		});

		Button bn_cart = (Button) findViewById(R.id.bn_cart);
		if (payStatus == 0)
			bn_cart.setVisibility(View.VISIBLE);
		else
			bn_cart.setVisibility(View.GONE);
		bn_cart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Strips grouping commas from the displayed total, so "1,250.00" parses as 1250.0.
				double totalprice = Double.valueOf(tv_totalprice.getText()
						.toString().replace(",", ""));
				// Checkout needs a positive total, a non-empty user id from Agent.getUser, and a
				// total strictly above Agent.getMinTotal, so a total equal to the minimum is
				// refused. A zero total does nothing and shows no message.
				if (totalprice > 0)
					if (!Agent.getUser(Tab3EditCartActivity.this)[0]
							.equals(""))
						if (totalprice > Agent
								.getMinTotal(Tab3EditCartActivity.this)) {
							Intent intent = new Intent(
									Tab3EditCartActivity.this,
									Tab3Sub0PaymentActivity.class);
							// Marks the payment screen as editing an existing order; its result
							// comes back to onActivityResult under EDIT_ORDER.
							intent.putExtra("edit", true);
							startActivityForResult(intent, EDIT_ORDER);
						} else
							showMessage("ยอดเงินสั่งซื้อน้อยกว่ายอดขั้นต่ำ");
					else
						showMessage("กรุณา Login ก่อนเข้าใช้งาน");
			}
		});

		lv_cart = (ListView) findViewById(R.id.lv_cart);
		lv_cart.setAdapter(ba_cart = new BaseAdapter() {

			@Override
			public View getView(final int index, View convertView,
					ViewGroup parent) {

				LinearLayout elem_product_cart;

				// Recycled rows are reused, and every value and listener below is set again on
				// each call, so a reused row keeps no other order's values or handlers.
				if (convertView == null)
					elem_product_cart = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.element_product_cart, null);
				else
					elem_product_cart = (LinearLayout) convertView;

				final OrderData order = Agent.orderTable.elementAt(index);
				// Rows are read by child position. Child 0 is the image and child 1 the details
				// column. In the details column, 0 is delete, 1 title, 3 size, 4 price and 5 the
				// quantity row, whose children are 1 minus, 2 field and 3 plus.
				TextView tv_prod_title = (TextView) ((LinearLayout) elem_product_cart
						.getChildAt(1)).getChildAt(1);
				tv_prod_title.setText(order.name);

				// The packet of the chosen size supplies the size label at [3], the unit price at
				// [1] and, at [4], the stock limit parsed in the quantity handlers.
				final String[] packet = order.packets.elementAt(order.sizeindex);

				TextView tv_size = (TextView) ((LinearLayout) elem_product_cart
						.getChildAt(1)).getChildAt(3);
				tv_size.setText("บรรจุ: " + packet[3]);

				TextView tv_price = (TextView) ((LinearLayout) elem_product_cart
						.getChildAt(1)).getChildAt(4);
				tv_price.setText("ราคา: " + packet[1] + " บาท/แพ็ค");

				ImageView iv_image = (ImageView) elem_product_cart.getChildAt(0);
				Bitmap image = Agent.imageTable.get(order.imgUrl);
				// On a cache miss the image view is cleared and a download is requested; the
				// refresh posted from onReceive redraws the row once the bitmap arrives.
				if (image == null) {
					conn.get(order.imgUrl, null, order.imgUrl);

					iv_image.setImageBitmap(null);
				} else {
					iv_image.setImageBitmap(image);
				}

				final EditText et_num = (EditText) ((LinearLayout) ((LinearLayout) elem_product_cart
						.getChildAt(1)).getChildAt(5)).getChildAt(2);
				et_num.setText("" + order.ordernum);
				et_num.setEnabled(payStatus == 0);

				et_num.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view, boolean focus) {
						// The typed value is checked and written back into the order only when the
						// field loses focus.
						if (!focus)
							try {
								int num = Integer.valueOf(et_num.getText()
										.toString());
								int stock = Integer.valueOf(packet[4]);

								// Clamps to the range 1 to min(100, stock). Typing 0 gives 1, 150
								// with stock 40 gives 100 then 40, and 30 with stock 20 gives 20.
								if (num < 1)
									num = 1;
								else if (num > 100) {
									num = 100;
									if (num > stock)
										num = stock;
								} else if (num > stock)
									num = stock;

								et_num.setText("" + num);
								order.ordernum = num;

								tv_totalprice.setText(Agent.getTotalPrice(true));
							} catch (Exception e) {
								et_num.setText("1");
								order.ordernum = 1;

								tv_totalprice.setText(Agent.getTotalPrice(true));
							}
					}
				});

				final Button bn_prev = (Button) ((LinearLayout) ((LinearLayout) elem_product_cart
						.getChildAt(1)).getChildAt(5)).getChildAt(1);
				if (payStatus == 0)
					bn_prev.setVisibility(View.VISIBLE);
				else
					bn_prev.setVisibility(View.INVISIBLE);
				bn_prev.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Taking focus off the quantity field first lets its focus-loss handler
						// clamp any typed value before this step reads it.
						bn_prev.requestFocus();

						try {
							int num = Integer.parseInt(et_num.getText()
									.toString());
							// Never goes below 1; at 1 the press changes nothing.
							if (num > 1) {
								num--;

								et_num.setText("" + num);
								order.ordernum = num;

								tv_totalprice.setText(Agent
										.getTotalPrice(true));
							}
						} catch (Exception e) {

						}
					}
				});

				final Button bn_next = (Button) ((LinearLayout) ((LinearLayout) elem_product_cart
						.getChildAt(1)).getChildAt(5)).getChildAt(3);
				if (payStatus == 0)
					bn_next.setVisibility(View.VISIBLE);
				else
					bn_next.setVisibility(View.GONE);
				bn_next.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						bn_next.requestFocus();

						try {
							int num = Integer.parseInt(et_num.getText()
									.toString());
							int stock = Integer.valueOf(packet[4]);

							// Steps up only while below both 100 and the stock, so with stock 5
							// the count stops at 5.
							if (num < 100 && num < stock) {
								num++;

								et_num.setText("" + num);
								order.ordernum = num;

								tv_totalprice.setText(Agent
										.getTotalPrice(true));
							}
						} catch (Exception e) {

						}
					}
				});

				final Button bn_delete = (Button) ((LinearLayout) elem_product_cart
						.getChildAt(1)).getChildAt(0);
				if (payStatus == 0)
					bn_delete.setVisibility(View.VISIBLE);
				else
					bn_delete.setVisibility(View.GONE);
				bn_delete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Moves focus off the quantity field, so a pending typed value is
						// committed before the order is removed.
						bn_next.requestFocus();

						// Removes by the position this row was bound with; the refresh that
						// follows rebinds every row, so later rows get their new positions.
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
				// Returns null for an out-of-range position instead of throwing.
				Object o = null;
				try {
					o = Agent.orderTable.elementAt(index);
				} catch (Exception e) {

				}
				return o;
			}

			@Override
			public int getCount() {
				return Agent.orderTable.size();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes rows and total on every return, since quantities and the order table are
		// shared through Agent and can change while this screen is hidden.
		ba_cart.notifyDataSetChanged();
		tv_totalprice.setText(Agent.getTotalPrice(true));

		LinearLayout layout_total = (LinearLayout) findViewById(R.id.layout_total);
		// Hides the total section when the unformatted total parses to zero or less, as for an
		// empty cart.
		if (Double.valueOf(Agent.getTotalPrice(false)) > 0)
			layout_total.setVisibility(View.VISIBLE);
		else
			layout_total.setVisibility(View.GONE);

		// Always two decimals in the default locale's format, so a minimum of 500 shows as 500.00.
		NumberFormat numberFormat = DecimalFormat.getInstance();
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
		String minprice = numberFormat.format(Agent.getMinTotal(this));
		tv_minprice.setText("* ยอดสั่งซื้อขั้นต่ำ " + minprice + " บาท");
	}

	/**
	 * Walks nested LinearLayouts and enables or disables their leaf views; any other container is
	 * toggled as one view, without visiting its children.
	 */
	private void setAllEnabled(boolean enabled, LinearLayout layout) {
		if (layout != null) {
			for (int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if (child instanceof LinearLayout)
					setAllEnabled(enabled, (LinearLayout) child);
				else
					child.setEnabled(enabled);
			}
		}
	}

	/**
	 * Shows the progress area and disables everything inside the product layout while loading, and
	 * reverses both when done.
	 */
	private void setLoading(boolean isLoad) {
		if (isLoad) {
			layout_pg.setVisibility(View.VISIBLE);
		} else {
			layout_pg.setVisibility(View.GONE);
		}

		setAllEnabled(!isLoad, (LinearLayout) findViewById(R.id.layout_product));
	}

	/**
	 * Posts through the handler so it can be called from any thread, and ends any loading state
	 * before showing the toast.
	 */
	private void showMessage(final String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				setLoading(false);
				Toast.makeText(Tab3EditCartActivity.this, message,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBackPressed() {

		// Backing out discards the whole cart: both order structures in Agent are emptied and the
		// caller gets RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		Agent.orderTable.removeAllElements();
		Agent.orderIndex.clear();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case EDIT_ORDER:
			// Passes the payment screen's result code straight to this screen's caller and closes,
			// so the cart editor does not stay under a finished payment.
			setResult(resultCode);
			finish();
			break;
		}
	}
}
