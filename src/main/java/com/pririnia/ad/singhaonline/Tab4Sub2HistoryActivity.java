/*
 * Shows the signed-in customer's purchase history as a list that switches between a
 * waiting-for-payment view (payStatus 0) and a paid view (payStatus 1), starting from a copy of
 * Agent.elements. Tapping the tab labels, the search button with its two date pickers, or
 * returning from the cart editor sends a purchase_history request through one WebServiceHandler.
 * Its listener parses the XML reply into six-field string rows, then posts to the UI thread to
 * swap the list contents, payStatus and border. Tapping a waiting row sends get_order, whose reply
 * fills Agent.orderTable and opens Tab3EditCartActivity for a result. failCount is shared by both
 * request kinds and caps the retries in onError.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab4Sub2HistoryActivity extends Activity{
	/**
	 * startDate and endDate hold {year, zero-based month, day of month} as Calendar gives them.
	 * payStatus 0 means waiting and 1 means paid, and it also picks the row colours and which taps
	 * do anything.
	 */
	private int payStatus,startDate[],endDate[];
	private LinearLayout layout_pg;
	private ListView lv_history;
	private WebServiceHandler ws;
	private Handler handler;
	private BaseAdapter ba_history;
	private final int GET_ORDER=101;
	/**
	 * Counts consecutive failures of the latest request; each place that sends a request resets it
	 * to 0 right after sending.
	 */
	private int failCount=0;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab4sub2);
		
		
		Intent intent=getIntent();
		payStatus=intent.getIntExtra("pay_status", 0);
		// clone gives the adapter its own Vector, so the later removeAllElements and addAll
		// replace the shown rows without changing Agent.elements; the String arrays inside are
		// still shared.
		final Vector<String[]> histories=(Vector<String[]>)Agent.elements.clone();
		// Created on the thread running onCreate, the main thread, so runnables posted from the
		// network callbacks run where views may be touched.
		handler=new Handler();		
		layout_pg=(LinearLayout)findViewById(R.id.layout_pg);
		
		final LinearLayout layout_his_border=(LinearLayout)findViewById(R.id.layout_his_border);
		
		lv_history=(ListView)findViewById(R.id.lv_history);
		lv_history.setAdapter(ba_history=new BaseAdapter(){

			@Override
			public View getView(int index, View convertView, ViewGroup parent) {
				LinearLayout element_paid;
				if(convertView==null)
					element_paid=(LinearLayout)getLayoutInflater().inflate(R.layout.element_paid, null);
				else
					element_paid=(LinearLayout)convertView;
				
				// Each row is {customer id, payment type, order id, price, order date, order
				// state}, in the order built in onReceived.
				String[] element=histories.elementAt(index);
				
				TextView tv_row=(TextView)element_paid.getChildAt(0);
				// Row numbers are 1-based: index 0 shows "1".
				tv_row.setText(""+(index+1));
				// Even and odd rows alternate between two shades, with one pair for the paid list
				// and another for the waiting list; the same choice is repeated for each of the
				// four cells.
				if(payStatus==1)
					tv_row.setBackgroundColor(index%2==0?0xfffdf4a1:0xfffffad1);
				else
					tv_row.setBackgroundColor(index%2==0?0xffe3e4e5:0xfff1f1f1);
				
				LinearLayout layout_order=(LinearLayout)element_paid.getChildAt(1);
				if(payStatus==1)
					layout_order.setBackgroundColor(index%2==0?0xfffdf4a1:0xfffffad1);
				else
					layout_order.setBackgroundColor(index%2==0?0xffe3e4e5:0xfff1f1f1);
				
				ImageView iv_paytype=(ImageView)layout_order.getChildAt(0);
				// Payment types "CR" and "TR" get their own icons; any other value falls back to
				// the ca icon.
				iv_paytype.setImageResource(element[1].equals("CR")?R.drawable.a23_icon_cr:element[1].equals("TR")?R.drawable.a23_icon_tr:R.drawable.a23_icon_ca);
				
				TextView tv_orderid=(TextView)layout_order.getChildAt(1);
				tv_orderid.setText(element[2]);
				
				TextView tv_date=(TextView)element_paid.getChildAt(2);
				tv_date.setText(element[4]);
				if(payStatus==1)
					tv_date.setBackgroundColor(index%2==0?0xfffdf4a1:0xfffffad1);
				else
					tv_date.setBackgroundColor(index%2==0?0xffe3e4e5:0xfff1f1f1);
				
				LinearLayout layout_price=(LinearLayout)element_paid.getChildAt(3);
				if(payStatus==1)
					layout_price.setBackgroundColor(index%2==0?0xfffdf4a1:0xfffffad1);
				else
					layout_price.setBackgroundColor(index%2==0?0xffe3e4e5:0xfff1f1f1);
				TextView tv_price=(TextView)layout_price.getChildAt(0);
				tv_price.setText(element[3]);
				ImageView iv_trackstatus=(ImageView)layout_price.getChildAt(1);
				// In the waiting list the icon is yellow when element[5] parses as true and red
				// otherwise. Boolean.valueOf accepts only "true" in any case, so an empty or
				// unexpected state shows red.
				if(payStatus==1)
					iv_trackstatus.setImageResource(R.drawable.a23_icon_detailwhite);
				else
					iv_trackstatus.setImageResource(Boolean.valueOf(element[5])?R.drawable.a22_wait_icon_status01_yellow:R.drawable.a22_wait_icon_status01_red);
				return element_paid;
			}

			@Override
			public long getItemId(int index) {
				return index;
			}

			@Override
			public Object getItem(int index) {
				Object o=null;
				// An out-of-range index is swallowed and yields null instead of throwing.
				try{
					o=histories.elementAt(index);
				}catch(Exception e){}
				return o;
			}

			@Override
			public int getCount() {
				return histories.size();
			}
			
		});
		
		ws=new WebServiceHandler("http://www.store.example/"
				,"http://www.store.example/mobile/android/"
				,"https://www.store.example/mobile/android/mobile_postservice.php",
				new WebServiceHandlerListener(){

					@Override
					public void onReceived(String methodName, String[] refValue,
							String xmlstr) {
						// Any parse problem lands in the catch and shows the failure message,
						// which also clears the loading state. This includes a missing child,
						// where getChild returns null and getContents then throws.
						try{
							kXMLElement xml=new kXMLElement();
							xml.parseString(xmlstr);
							if(methodName.equals("purchase_history")){
								Vector<kXMLElement> purchases=xml.getChild("soap:Body").getChildren();
								final Vector<String[]> found=new Vector<String[]>();
								// Each child of soap:Body is one purchase, and all six fields must
								// be present.
								for(kXMLElement purchase:purchases){
									String customer_id=purchase.getChild("id_customer").getContents();
									String payment_type=purchase.getChild("payment_type").getContents();
									String order_id=purchase.getChild("id_order").getContents();
									String price=purchase.getChild("price").getContents();
									String date=purchase.getChild("order_date").getContents();
									String order_state=purchase.getChild("order_state").getContents();
									String[] elem={customer_id,payment_type,order_id,price,date,order_state};
									found.addElement(elem);
								}
								
								// Only the view and list changes are posted to the handler.
								// payStatus is taken from refValue[0] here, so the tab switches
								// only once a reply has arrived; a failed request leaves the
								// previous tab and rows.
								handler.post(new Runnable(){
	
									@Override
									public void run() {
										setLoading(false);
										payStatus=Integer.valueOf(refValue[0]);
										if(payStatus==0)
											layout_his_border.setBackgroundResource(R.layout.shape_wait_border);
										else
											layout_his_border.setBackgroundResource(R.layout.shape_paid_border);
										histories.removeAllElements();
										histories.addAll(found);
										ba_history.notifyDataSetChanged();
									}
									
								});
								
							}else if(methodName.equals("get_order")){
								Vector<kXMLElement> orders=xml.getChild("soap:Body").getChildren();
								
								// The shared order table and index are cleared before refilling,
								// so the cart editor sees only this order's items.
								Agent.orderTable.removeAllElements();
								Agent.orderIndex.clear();
								for(kXMLElement order:orders){
									String id_product=order.getChild("id_product").getContents();
									String name=order.getChild("name").getContents();
									String price=order.getChild("price").getContents();
									String quantity=order.getChild("product_quantity").getContents();
									String id_attribute=order.getChild("id_attribute").getContents();
									// size is optional in the reply: when absent it stays an empty
									// string, and when present it is trimmed.
									String size="";	
									if(order.getChild("size")!=null)
										size=order.getChild("size").getContents().trim();
									String stock=order.getChild("stock").getContents();
									String vat=order.getChild("vat").getContents();
									
									String url_img = order.getChild("url_img").getContents();
									// These are overwritten for every item, so the cart and order
									// ids of the last item remain.
									Agent.curCartId=order.getChild("id_cart").getContents();
									Agent.curOrderId=order.getChild("id_order").getContents();
									Vector<String[]> packets=new Vector<String[]>();
									// Packet layout is {product id, price, attribute id, size,
									// stock, vat}, and each item gets a list holding this single
									// packet.
									String[] packet=new String[6];
									packet[0]=id_product;
									packet[1]=price;
									packet[2]=id_attribute;
									packet[3]=size;
									packet[4]=stock;
									packet[5]=vat;
									packets.addElement(packet);
									OrderData odata=new OrderData(name,url_img,packets,Integer.valueOf(quantity),0,false);
									Agent.addOrder(odata);
								}
								Agent.getOrderString();
								handler.post(new Runnable(){

									@Override
									public void run() {
										setLoading(false);
										// Opened for a result with GET_ORDER so that
										// onActivityResult can reload the waiting list when the
										// editor returns OK.
										Intent intent=new Intent(Tab4Sub2HistoryActivity.this,Tab3EditCartActivity.class);
										intent.putExtra("pay_status", payStatus);
										startActivityForResult(intent,GET_ORDER);			
									}
									
								});
								
								
							}
						}catch(Exception e){
							showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
						}
					}

					@Override
					public void onError(String methodName, String[] refValue,
							String desc) {
						// Retries resend the same method with the same refValue and rebuild the
						// properties from it.
						if(methodName.equals("get_order")){
							// Post-increment: with a FAIL_COUNT of 3, failures seen at failCount
							// 0, 1 and 2 retry, and the fourth shows the message. The counter is
							// shared with purchase_history retries.
							if(failCount++<Agent.FAIL_COUNT){
								String[] user=Agent.getUser(Tab4Sub2HistoryActivity.this);
								Vector<String[]> properties=new Vector<String[]>();
								properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
								properties.addElement(new String[]{"secure_key",user[1]});
								properties.addElement(new String[]{"language",Agent.getLanguage()});
								properties.addElement(new String[]{"id_customer",user[0]});
								properties.addElement(new String[]{"id_order",refValue[0]});
							ws.request("get_order",refValue,properties);
							}else
								showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
						}else if(methodName.equals("purchase_history")){
							if(failCount++<Agent.FAIL_COUNT){
								String[] user=Agent.getUser(Tab4Sub2HistoryActivity.this);
								Vector<String[]> properties=new Vector<String[]>();
								properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
								properties.addElement(new String[]{"secure_key",user[1]});
								properties.addElement(new String[]{"language",Agent.getLanguage()});
								properties.addElement(new String[]{"id_customer",user[0]});
								properties.addElement(new String[]{"payment_status",refValue[0]});
								// search_type is "1" only when a start date was sent. An empty
								// refValue[1], as the tab taps send, gives "0", meaning no date
								// filter.
								properties.addElement(new String[]{"search_type",refValue[1].equals("")?"0":"1"});
								properties.addElement(new String[]{"start_date",refValue[1]});
								properties.addElement(new String[]{"end_date",refValue[2]});
								ws.request("purchase_history",refValue,properties);
							}else
								showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
						}
					}
			
		});
		
		lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only waiting-list rows react; taps on paid rows are ignored.
				if(payStatus==0){
					String[] element=histories.elementAt(position);
					
					// A row whose state is true only shows a message. Other rows fetch the order,
					// passing element[2], the order id, as refValue so that retries can reuse it.
					if(Boolean.valueOf(element[5]))
						showMessage("รอการตรวจสอบ");
					else{
						setLoading(true);
						String[] user=Agent.getUser(Tab4Sub2HistoryActivity.this);
						Vector<String[]> properties=new Vector<String[]>();
						properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
						properties.addElement(new String[]{"secure_key",user[1]});
						properties.addElement(new String[]{"language",Agent.getLanguage()});
						properties.addElement(new String[]{"id_customer",user[0]});
						properties.addElement(new String[]{"id_order",element[2]});
						ws.request("get_order",new String[]{element[2]},properties);
						failCount=0;
					}
						
				}
			}
			
		});
		
		// Both pickers start at today, and one Calendar instance is read for both.
		Calendar cal=Calendar.getInstance();
		startDate=new int[3];
		startDate[0]=cal.get(Calendar.YEAR);
		startDate[1]=cal.get(Calendar.MONTH);
		startDate[2]=cal.get(Calendar.DATE);
		final Button bn_startdate=(Button)findViewById(R.id.bn_startdate);
		// The month is stored zero-based and shown plus one, as day / month / year.
		bn_startdate.setText(startDate[2]+" / "+(startDate[1]+1)+" / "+startDate[0]);
		bn_startdate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				(new DatePickerDialog(Tab4Sub2HistoryActivity.this,new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker datePicker, int year,
							int month, int date) {
						// Stores the picked date only; no request is sent until Search is pressed.
						startDate[0]=year;
						startDate[1]=month;
						startDate[2]=date;
						bn_startdate.setText(startDate[2]+" / "+(startDate[1]+1)+" / "+startDate[0]);
					}	
				},startDate[0],startDate[1],startDate[2])).show();
			}
			
		});
		
		endDate=new int[3];
		endDate[0]=cal.get(Calendar.YEAR);
		endDate[1]=cal.get(Calendar.MONTH);
		endDate[2]=cal.get(Calendar.DATE);
		final Button bn_enddate=(Button)findViewById(R.id.bn_enddate);
		bn_enddate.setText(endDate[2]+" / "+(endDate[1]+1)+" / "+endDate[0]);
		bn_enddate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				(new DatePickerDialog(Tab4Sub2HistoryActivity.this,new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker datePicker, int year,
							int month, int date) {
						endDate[0]=year;
						endDate[1]=month;
						endDate[2]=date;
						bn_enddate.setText(endDate[2]+" / "+(endDate[1]+1)+" / "+endDate[0]);
					}	
				},endDate[0],endDate[1],endDate[2])).show();
			}
			
		});
		
		Button bn_search=(Button)findViewById(R.id.bn_search);
		bn_search.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Date date=new Date();
				// reset the day first so changing the month cannot roll over
				date.setDate(1);
				date.setYear(startDate[0]-1900);
				date.setMonth(startDate[1]);
				date.setDate(startDate[2]);
				// The year is concatenated as a plain int, and only month and day are formatted,
				// two digits each: month index 0 and day 5 give "-01-05" after the year.
				final SimpleDateFormat sdf=new SimpleDateFormat("-MM-dd");
				final String start=startDate[0]+sdf.format(date);
				// The same day reset is needed here, because date still holds the start date's
				// month.
				date.setDate(1);
				date.setYear(endDate[0]-1900);
				date.setMonth(endDate[1]);
				date.setDate(endDate[2]);
				final String end=endDate[0]+sdf.format(date);
				String[] user=Agent.getUser(Tab4Sub2HistoryActivity.this);
				// An empty customer id means not logged in, so no request is made and a login
				// message is shown.
				if(!user[0].equals("")){
					setLoading(true);	
					Vector<String[]> properties=new Vector<String[]>();
					properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
					properties.addElement(new String[]{"secure_key",user[1]});
					properties.addElement(new String[]{"language",Agent.getLanguage()});
					properties.addElement(new String[]{"id_customer",user[0]});
					properties.addElement(new String[]{"payment_status",payStatus+""});
					properties.addElement(new String[]{"search_type","1"});
					properties.addElement(new String[]{"start_date",start});
					properties.addElement(new String[]{"end_date",end});
					// refValue carries {status, start, end} so that onReceived and the retries
					// know the status and dates.
					ws.request("purchase_history",new String[]{payStatus+"",start,end},properties);
					failCount=0;
				}else
					showMessage("กรุณา Login ก่อนเข้าใช้งาน");
			}
			
		});
		
		TextView tv_paid=(TextView)findViewById(R.id.tv_paid);
		tv_paid.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// tv_paid acts only from the waiting list, loading all paid purchases without a
				// date filter; tv_wait below mirrors it from the paid list.
				if(payStatus==0){
					String[] user=Agent.getUser(Tab4Sub2HistoryActivity.this);
					if(!user[0].equals("")){
						setLoading(true);	
						Vector<String[]> properties=new Vector<String[]>();
						properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
						properties.addElement(new String[]{"secure_key",user[1]});
						properties.addElement(new String[]{"language",Agent.getLanguage()});
						properties.addElement(new String[]{"id_customer",user[0]});
						properties.addElement(new String[]{"payment_status","1"});
						properties.addElement(new String[]{"search_type","0"});
						properties.addElement(new String[]{"start_date",""});
						properties.addElement(new String[]{"end_date",""});
						
						ws.request("purchase_history",new String[]{"1","",""},properties);
						failCount=0;
					}else
						showMessage("กรุณา Login ก่อนเข้าใช้งาน");
				}				
			}
			
		});
		
		TextView tv_wait=(TextView)findViewById(R.id.tv_wait);
		tv_wait.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(payStatus==1){
					String[] user=Agent.getUser(Tab4Sub2HistoryActivity.this);
					if(!user[0].equals("")){
						setLoading(true);	
						Vector<String[]> properties=new Vector<String[]>();
						properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
						properties.addElement(new String[]{"secure_key",user[1]});
						properties.addElement(new String[]{"language",Agent.getLanguage()});
						properties.addElement(new String[]{"id_customer",user[0]});
						properties.addElement(new String[]{"payment_status","0"});
						properties.addElement(new String[]{"search_type","0"});
						properties.addElement(new String[]{"start_date",""});
						properties.addElement(new String[]{"end_date",""});
						
						ws.request("purchase_history",new String[]{"0","",""},properties);
						failCount=0;
					}else
						showMessage("กรุณา Login ก่อนเข้าใช้งาน");
				}					
			}
			
		});
	}
	
	/**
	 * Recurses into nested LinearLayouts rather than disabling them, and calls setEnabled directly
	 * on any other view, including other container types. A null layout does nothing.
	 */
	private void setAllEnabled(boolean enable,LinearLayout layout){
		if(layout!=null)
			for(int i=0;i<layout.getChildCount();i++){
				View child=layout.getChildAt(i);
				if(child instanceof LinearLayout)
					setAllEnabled(enable,(LinearLayout)child);
				else
					child.setEnabled(enable);
			}
	}
	/**
	 * While loading, shows the progress layout and disables every control under layout_history;
	 * when done, hides it and enables them again.
	 */
	private void setLoading(boolean isLoad){
		if(isLoad)
			layout_pg.setVisibility(View.VISIBLE);
		else
			layout_pg.setVisibility(View.GONE);
		setAllEnabled(!isLoad,(LinearLayout)findViewById(R.id.layout_history));
	}
	/**
	 * Posts to the handler, so it can be called from the network callbacks, and ends the loading
	 * state before showing the toast.
	 */
	private void showMessage(final String message){
		handler.post(new Runnable(){

			@Override
			public void run() {
				setLoading(false);
				Toast.makeText(Tab4Sub2HistoryActivity.this, message, Toast.LENGTH_LONG).show();
			}
			
		});
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    switch(requestCode) {
	    case GET_ORDER:
	      // Only an OK result while on the waiting list reloads it without a date filter. The
	      // refreshed reply then sets payStatus to 0.
	      if (resultCode == RESULT_OK&&payStatus==0) {
	    	  setLoading(true);
				String[] user=Agent.getUser(Tab4Sub2HistoryActivity.this);
				Vector<String[]> properties=new Vector<String[]>();
				properties.addElement(new String[]{"keysync","YOUR_KEYSYNC"});
				properties.addElement(new String[]{"secure_key",user[1]});
				properties.addElement(new String[]{"language",Agent.getLanguage()});
				properties.addElement(new String[]{"id_customer",user[0]});
				properties.addElement(new String[]{"payment_status","0"});
				properties.addElement(new String[]{"search_type","0"});
				properties.addElement(new String[]{"start_date",""});
				properties.addElement(new String[]{"end_date",""});
				
				ws.request("purchase_history",new String[]{"0","",""},properties);
				failCount=0;
	      }
	      // Whatever the result, the order table filled by get_order is cleared when the editor
	      // returns.
	      Agent.orderTable.removeAllElements();
		  Agent.orderIndex.clear();
	      break;
	    }
	}
}
