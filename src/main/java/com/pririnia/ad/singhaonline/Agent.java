/*
 * Shared static state and helpers for the app's screens. It holds the SOAP endpoint and method
 * names that the screens pass to WebServiceHandler, and it keeps the login pair, minimum total and
 * customer name in private SharedPreferences. It also keeps an in-memory cart: orderTable holds
 * the lines in display order, and orderIndex finds a line by its packet key. addOrder and
 * removeOrder keep the two in step, and getOrderString serializes the cart and refreshes the cur*
 * totals. initLocation must run before getMyLocation.
 */
package com.pririnia.ad.singhaonline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.dalnonia.ad.loc.LocationGetter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

public class Agent {
    public static final int CAPTURE_SIZE = 300;
    
    /**
     * These three values go straight into the WebServiceHandler constructor in both login and
     * forgot-password screens.
     */
    public static final String NAMESPACE = "http://www.store.example/";	
    public static final String SOAP_ACTION = "http://www.store.example/mobile/android/";
    public static final String URL = "https://www.store.example/mobile/android/mobile_postservice.php";
    
    /**
     * XML_ERROR and NETWORK_ERROR hold the same text. The screens show XML_ERROR when a reply
     * cannot be parsed and NETWORK_ERROR once retries run out.
     */
    public static final String XML_ERROR = "เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง";
    public static final String NETWORK_ERROR = "เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง";
    public static final String KEY_SYNC = "YOUR_KEY_SYNC";
    /**
     * onError retries while failCount++ < FAIL_COUNT with failCount reset to 0. Errors 1 to 10
     * each resend, and error 11 gives up, so one click makes at most 11 requests.
     */
    public static final int FAIL_COUNT = 10;
    
    /**
     * Each name is the first argument to ws.request. The forgot-password reply is also read from a
     * child element with this same name.
     */
    public static final String PRODUCTS_METHOD = "category";
    public static final String PRODUCT_LIST_METHOD = "product_list_v1";
    public static final String PRODUCT_DETAIL_METHOD = "product_detail";
    public static final String DISTRICT1_METHOD = "district1";
    public static final String DISTRICT2_METHOD = "district2";
    public static final String REGISTER_CUSTOMER_METHOD = "register_customer";
    public static final String KEYSERVER_METHOD = "keyserver";
    public static final String PROVINCE_METHOD = "province";
    public static final String LOGIN_METHOD = "login";
    public static final String PURCHASE_HISTORY_METHOD = "purchase_history";
    public static final String NEW_CART_METHOD = "new_cart";    
    public static final String CHECK_POINT = "check_point";    
    
    public static final String PRIVILEGE_URL = "  http://www.store.example/mobile/android/privilege.php";	
    public static final String FORGOT_PASSWD_METHOD = "forgot_passwd";
    public static final String EDIT_ADDRESSV1_METHOD = "edit_addressV1";
    public static final String EDIT_CART_METHOD = "edit_cart";
    public static final String LOGOUT_METHOD = "logout";	
    public static final String NEW_ADDRESS_METHOD = "new_address";
    public static final String GET_ORDER_METHOD = "get_order";
    public static final String GET_ADDRESS_METHOD = "get_address";
    public static final String GET_BANK_METHOD = "get_bank";
    public static final String GET_CUSTKNOWN = "get_custknown";
    public static final String SLIDE_SHOW_METHOD = "slide_show";
    public static final String TRACKING_METHOD = "tracking";	
    public static final String PROFILE = "profile";	
    public static final String CHECK_BALANCE_METHOD = "check_balance";	
    public static final String GET_PROFILE = "get_profile";	
    public static final String PACKET_SIZE_METHOD = "packet_size";	
    public static final String GET_PROJECT_METHOD = "get_project";	
    public static final String GET_PROPERTY_METHOD = "get_property";	
    public static final String UPDATE_DELIVERY_METHOD = "update_delivery";	
    public static final String VERSION_METHOD = "version";
    
    /**
     * The value ends in "amount=", so the amount must be appended before use.
     */
    public static final String CREDIT_PAYMENT_URL = "http://www.store.example/mobile/android/payment/payment.php?amount=";
    public static final String CREDIT_CANCEL_URL = "http://www.store.example/mobile/android/payment/payment_cancel.php";
    public static final String CREDIT_SUCCESS_URL = "http://www.store.example/mobile/android/payment/payment_success.php"; 
    
    public static Bitmap slip;
    
    private static final String PREF_USER = "PREF_USER";
    private static final String PREF_MINTOTAL = "PREF_MNTOTAL";
    private static final String PREF_CUSNAME = "PREF_CUSNAME";
    
    /**
     * Starts empty. LoginActivity prepends it to the password before generating the hash, reading
     * it at each send.
     */
    public static String keyServer = "";
    
    public static final Vector<String[]> elements = new Vector<String[]>();
    public static final Hashtable<String,Bitmap> imageTable = new Hashtable<String,Bitmap>();

    /**
     * orderTable and orderIndex must change together. Each line in the table has exactly one index
     * entry, keyed by packet[0] + packet[2] + packet[3] of its chosen packet.
     */
    public static Vector<OrderData> orderTable = new Vector<OrderData>();
    public static Hashtable<String,OrderData> orderIndex = new Hashtable<String,OrderData>();
    private static LocationGetter location;
    
    /**
     * These hold the formatted results of the last getOrderString call and stay "0.00" / "" until
     * then.
     */
    protected static String curSumNoTax = "0.00";
    protected static String curTotalTax = "0.00";
    protected static String curTotal = "0.00";
    protected static String curOrderId = "";
    protected static String curCartId = "";
    
    /**
     * Must be called before getMyLocation, which otherwise throws NullPointerException on the null
     * location field.
     */
    public static void initLocation(Context context){
    	location = new LocationGetter(context,60000);
    }
    
    /**
     * Returns latitude at index 0 and longitude at index 1.
     */
    public static double[] getMyLocation(){
    	return new double[]{location.getLatitude(),location.getLongitude()};
    }
    
    /**
     * commit() writes synchronously and its boolean result is ignored.
     */
    public static void setUser(Context context, String secureKey, String customerId){
    	SharedPreferences pref = context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("customer_id",customerId);
        editor.putString("securekey",secureKey);
        editor.commit();
    }
    
    /**
     * The order is [customerId, secureKey], the reverse of setUser's parameters. Each entry is ""
     * when nothing has been stored.
     */
    public static String[] getUser(Context context){
    	SharedPreferences pref = context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);  
    	String [] user = new String[2];
    	
    	String customerId = pref.getString("customer_id","");
    	String secureKey = pref.getString("securekey","");    	
        user[0] = customerId;
        user[1] = secureKey;
        
        return user;
    }  
    
    public static void setMinTotal(Context context, String minTotal){
    	SharedPreferences pref = context.getSharedPreferences(PREF_MINTOTAL, Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("min_total",minTotal);
        editor.commit();
    }
    
    /**
     * Returns 0.0 when nothing is stored. A stored value that is not a number makes Double.valueOf
     * throw NumberFormatException.
     */
    public static double getMinTotal(Context context){
    	SharedPreferences pref = context.getSharedPreferences(PREF_MINTOTAL, Context.MODE_PRIVATE);   	
    	String minTotal = pref.getString("min_total","0.0");
        return Double.valueOf(minTotal);
    }
    
    public static void setCustomerName(Context context, String customerName){
    	SharedPreferences pref = context.getSharedPreferences(PREF_CUSNAME, Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("customer_name",customerName);
        editor.commit();
    }
    
    public static String getCustomerName(Context context){
    	SharedPreferences pref = context.getSharedPreferences(PREF_CUSNAME, Context.MODE_PRIVATE);   	
    	String customerName = pref.getString("customer_name","Unknown");           
        return customerName;
    }
    
    /**
     * No FLAG_ACTIVITY_NEW_TASK is set, so the context is expected to be an Activity.
     */
    public static void gotoWeb(Context context, String url){
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	context.startActivity(browserIntent);
    }
    
    /**
     * The key comes from the packet at sizeindex, fields 0, 2 and 3. For example,
     * {"12","100","L","red",...} gives the key "12Lred". Adding the same key again only adds
     * ordernum to the existing line, and the new OrderData is dropped.
     */
    public static void addOrder(OrderData odata){
    	String [] packet = odata.packets.elementAt(odata.sizeindex);
    	String okey = packet[0] + packet[2] + packet[3];
    	OrderData oldOdata = orderIndex.get(okey);
    	// an order for the same packet is merged into the existing one
    	if (oldOdata==null){
    		orderTable.addElement(odata);    
    		orderIndex.put(okey,odata);
    	}
    	else{
    		oldOdata.ordernum += odata.ordernum; 
    	}
    }
    
    /**
     * The key is rebuilt from the stored line so the matching index entry is removed too, and a
     * later addOrder for that packet starts a fresh line. A bad index throws from Vector.elementAt
     * before anything changes.
     */
    public static void removeOrder(int index){
    	OrderData odata = orderTable.elementAt(index);    	
    	String [] packet = odata.packets.elementAt(odata.sizeindex);
    	String okey = packet[0] + packet[2] + packet[3];
    	
    	orderIndex.remove(okey);
    	orderTable.removeElementAt(index);
    }
    
    /**
     * Builds "n:pack[0]:pack[2]:qty;" for each line, with n counting from 1, for example
     * "1:12:L:3;2:15:M:1;". Unit price is pack[1] and unit VAT is pack[5]. At price 100, VAT 7 and
     * qty 3, total gains 321, sumnotax 300 and totaltax 21. A line whose price or VAT fails to
     * parse is still listed but adds nothing to any sum.
     */
    public static String getOrderString(){
    	String order = "";
    	double sumnotax = 0;
    	double totaltax = 0;
    	double total = 0;
    	
    	for (int i=0;i<orderTable.size();i++){
    		OrderData odata = orderTable.elementAt(i);
    		String [] pack = odata.packets.elementAt(odata.sizeindex);
    		order += (i+1)+":"+pack[0]+":"+pack[2]+":"+odata.ordernum+";";
    		int num = odata.ordernum;
    		
    		try{
    			double price = Float.parseFloat(pack[1]);
    			double vat = Float.parseFloat(pack[5]);
    			total += (price + vat) * num;
    			sumnotax += (num*price);
    			totaltax += (num*vat);    			
    		}catch(Exception e){}
    	}
    	
    	// Side effect: callers read the cart totals from these fields after this call.
    	curSumNoTax = getCurrencyFormat(sumnotax);
    	curTotalTax = getCurrencyFormat(totaltax);
    	curTotal = getCurrencyFormat(total);
    	
    	return order;
    }
    
    /**
     * Computes the same grand total as getOrderString, but does not update the cur* fields. With
     * withComma false, 1234.5 formats as "1,234.50" and is returned as "1234.50".
     */
    public static String getTotalPrice(boolean withComma){
    	double total = 0;
    	
    	for (OrderData odata:orderTable){
    		String [] pack = odata.packets.elementAt(odata.sizeindex);
    		try{
    			double price = Double.valueOf(pack[1]);
    			double vat = Double.valueOf(pack[5]);
    			total += (price + vat) * odata.ordernum;    			
    		}catch(Exception e){}
    	}
    	
    	String totalStr = getCurrencyFormat(total);
    	if (!withComma){
    		totalStr = totalStr.replace(",","");
    	}
    	
    	return totalStr;
    }    

	/**
	 * Uses the default locale's separators and always exactly two decimals, rounding half-even.
	 * Under a locale whose grouping mark isn't ",", getTotalPrice's replace has nothing to strip.
	 */
	private static String getCurrencyFormat(double value) {
    	NumberFormat numberFormat = DecimalFormat.getInstance();
    	numberFormat.setMinimumFractionDigits(2);
    	numberFormat.setMaximumFractionDigits(2);
		return numberFormat.format(value);
	}
    
    /**
     * getDeviceId needs the READ_PHONE_STATE permission.
     */
    public static String getIMEI(Context context){
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
    
    /**
     * Fixed value, sent as the "language" property by ForgotPassActivity.
     */
    public static String getLanguage(){
    	return "th";
    }    
}
