/*
 * Builds the main tab screen and starts the app's web-service calls. onCreate adds five tabs,
 * wires a login/logout button and registers one listener that parses each XML reply by method name
 * and stores the results through Agent. All requests go through the shared ws client. UI work from
 * replies is posted through handler, which was created on the thread that runs onCreate. Errors on
 * logout, keyserver and check_balance re-send the request while one shared failCount stays within
 * Agent.FAIL_COUNT. A successful LoginActivity result flips the button and refreshes balance and
 * profile.
 */
package com.pririnia.ad.singhaonline;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import nanoxml.kXMLElement;

public class TabMenuActivity extends TabActivity {
    /**
     * Single client for every request here; its listener is set in onCreate before the first
     * request is sent, so all replies reach that listener.
     */
    private WebServiceHandler ws;
    /**
     * Created in onCreate, so posted runnables (toasts, dialog, button text) run on that thread
     * rather than on the thread that delivers replies.
     */
    private Handler handler;
    private Button bn_login;
    /**
     * One error counter shared by the logout, keyserver and check_balance retry paths, so errors
     * on one call use up retries for the others; only a logout click resets it to 0.
     */
    private int failCount = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabhost_menu);

        handler = new Handler();

        TabHost tabhost = getTabHost();

        Intent intent = null;
        TabSpec  spec = null;

        // Each regular tab hosts an activity group started from its intent.
        intent = new Intent().setClass(this, Tab0ActivityGroup.class);
        spec = tabhost.newTabSpec("tab0").
                setIndicator(LayoutInflater.from(this).inflate(R.layout.iv_tab0, null)).
                setContent(intent);
        tabhost.addTab(spec);
        
        intent = new Intent().setClass(this, Tab1ActivityGroup.class);
        spec = tabhost.newTabSpec("tab1").
                setIndicator(LayoutInflater.from(this).inflate(R.layout.iv_tab1, null)).
                setContent(intent);
        tabhost.addTab(spec);

        // The (Intent) cast picks the Intent overload of setContent; this tab has no content of
        // its own.
        spec = tabhost.newTabSpec("tab2").
                setIndicator(LayoutInflater.from(this).inflate(R.layout.iv_tab2, null)).
                setContent((Intent)null);
        tabhost.addTab(spec);
        
        // Replaces the click handling of the third tab's indicator, so tapping it starts a
        // separate activity instead of selecting the tab.
        tabhost.getTabWidget().getChildAt(2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TabMenuActivity.this, Tab2QRProductDetailActivity.class);
                startActivity(intent);    
            }
        });
        
        intent = new Intent().setClass(this, Tab3ActivityGroup.class);
        spec = tabhost.newTabSpec("tab3").
                setIndicator(LayoutInflater.from(this).inflate(R.layout.iv_tab3, null)).
                setContent(intent);
        tabhost.addTab(spec);

        intent = new Intent().setClass(this, Tab4ActivityGroup.class);
        spec = tabhost.newTabSpec("tab4").
                setIndicator(LayoutInflater.from(this).inflate(R.layout.iv_tab4, null)).
                setContent(intent);
        tabhost.addTab(spec);

        tabhost.setCurrentTab(0);
        
        Agent.initLocation(this);
        
        ws = new WebServiceHandler("http://www.storefront.example/",
                "http://www.storefront.example/mobile/android/",
                "https://www.storefront.example/mobile/android/mobile_postservice.php");

        bn_login = (Button) findViewById(R.id.bn_login);
        // An empty user id is treated as logged out; otherwise the button keeps its layout text.
        if (!Agent.getUser(this)[0].equals("")) {
            bn_login.setText("Logout");
        }

        bn_login.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Re-read on every click, because login and logout change the stored user after
                // onCreate.
                if (!Agent.getUser(TabMenuActivity.this)[0].equals("")) {
                    Vector<String[]> properties = new Vector<String[]>();
                    properties.addElement(new String[]{"keysync", "KEYSYNC_PLACEHOLDER"});
                    properties.addElement(new String[]{"id_customer", Agent.getUser(TabMenuActivity.this)[0]});

                    ws.request("logout", null, properties);
                    // Resets the shared counter so a fresh logout gets its full retry budget.
                    failCount = 0;
                } else {
                    Intent intent = new Intent(TabMenuActivity.this, LoginActivity.class);
                    // The request code 101 is the one onActivityResult checks for before treating
                    // the result as a login.
                    startActivityForResult(intent, 101);
                }
            }
        });

        ws.setWebServiceHandlerListener(new WebServiceHandlerListener() {

            @Override
            public void onReceived(String _method, String[] _key, String _value) {
                // Reads soap:Body/keyserver/key. Any parse or lookup failure is swallowed, and
                // Agent.keyServer keeps its previous value.
                if (_method.equals("keyserver")) {
                    try {
                        kXMLElement xml = new kXMLElement();
                        xml.parseString(_value);

                        kXMLElement obj = xml.getChild("soap:Body");
                        obj = obj.getChild("keyserver");
                        obj = obj.getChild("key");

                        Agent.keyServer = obj.getContents();
                    } catch (Exception e) {
                    }
                }
                else if (_method.equals("logout")) {
                    try {
                        kXMLElement xml = new kXMLElement();
                        xml.parseString(_value);

                        kXMLElement obj = xml.getChild("soap:Body");
                        kXMLElement response = obj.getChild("logout");
                        kXMLElement result_obj = response.getChild("result");

                        String result = result_obj.getContents();
                        // "1" means the logout succeeded. The stored user is cleared, the minimum
                        // total is reset to "1000.00" and the name to "Unknown". Then, on the
                        // handler thread, the button text is flipped and the balance is re-fetched
                        // with the now-empty customer id.
                        if (result.equals("1")) {
                            Agent.setUser(TabMenuActivity.this, "", "");
                            Agent.setMinTotal(TabMenuActivity.this, "1000.00");
                            Agent.setCustomerName(TabMenuActivity.this, "Unknown");

                            obj = response.getChild("message");
                            String _message = obj.getContents();
                            showMessage(_message);
                            
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    bn_login.setText("Login");
                                    getMinTotal();
                                }
                            });
                        } else {
                            obj = response.getChild("message");
                            String _message = obj.getContents();
                            showMessage(_message);
                        }
                    } catch (Exception e) {
                        // Any exception while reading a logout reply, including a missing element,
                        // ends in the same network-problem toast.
                        showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
                    }
                }
                else if (_method.equals("check_balance")) {
                    try {
                        kXMLElement xml = new kXMLElement();
                        xml.parseString(_value);

                        kXMLElement obj = xml.getChild("soap:Body");
                        // The balance string is stored as the minimum total without checking it. A
                        // parse failure leaves the old value, and this path does not retry.
                        kXMLElement BalanceResponse = obj.getChild("check_balance");
                        kXMLElement obj_minTotal = BalanceResponse.getChild("balance");
                        String _minTotal = obj_minTotal.getContents();

                        Agent.setMinTotal(TabMenuActivity.this, _minTotal);
                    } catch (Exception e) {

                    }
                }
                else if (_method.equals("get_profile")) {
                    try {
                        kXMLElement xml = new kXMLElement();
                        xml.parseString(_value);

                        kXMLElement obj = xml.getChild("soap:Body");
                        // The name is built as "firstname lastname". If either element is missing,
                        // the exception is swallowed and the stored name is unchanged.
                        kXMLElement ProfileResponse = obj.getChild("profile");
                        kXMLElement firstname = ProfileResponse.getChild("firstname");
                        kXMLElement lastname = ProfileResponse.getChild("lastname");

                        String name = firstname.getContents() + " " + lastname.getContents();
                        Agent.setCustomerName(TabMenuActivity.this, name);
                    } catch (Exception e) {

                    }
                }
                else if (_method.equals("version")) {
                    try {
                        kXMLElement xml = new kXMLElement();
                        xml.parseString(_value);

                        kXMLElement obj = xml.getChild("soap:Body");
                        kXMLElement response = obj.getChild("version");
                        kXMLElement result_obj = response.getChild("result");

                        // Both versions are compared as doubles. For example, server "1.5" against
                        // an installed versionName "1.4" shows the dialog. A versionName that is
                        // not numeric throws, is caught, and no dialog appears.
                        final double result = Double.valueOf(result_obj.getContents());

                        obj = response.getChild("url");
                        final String url = obj.getContents();

                        double version = Double.valueOf(getPackageManager().
                                getPackageInfo(getPackageName(), 0).versionName);

                        if (result > version) {
                            handler.post(new Runnable() {
                                public void run() {
                                    // The dialog is built inside the posted runnable so it is
                                    // created on the handler's thread.
                                    AlertDialog.Builder alert = new AlertDialog.Builder(TabMenuActivity.this);
                                    alert.setTitle("Storefront");
                                    alert.setMessage("ระบบพบเวอร์ชั่นที่สูงกว่า (" + 
                                            result + ") ท่านต้องการอัพเดทหรือไม่?");

                                    // Accepting dismisses the dialog, opens the returned url
                                    // through Agent.gotoWeb and closes this activity.
                                    alert.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            Agent.gotoWeb(TabMenuActivity.this, url);
                                            finish();
                                        }
                                    });
                                    // Cancelling the dialog also finishes the activity, so both
                                    // outcomes of the prompt close the tab screen.
                                    alert.setOnCancelListener(new OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            finish();
                                        }
                                    });
                                    alert.show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        
                    }
                }
            }

            @Override
            public void onError(String _method, String[] _key, String message) {
                if (_method.equals("logout")) {
                    // retry the logout request up to ten times
                    failCount++;
                    // The counter is incremented before the compare. Starting from 0 with a limit
                    // N, errors 1 to N re-send the logout and error N+1 shows the toast.
                    if (failCount <= Agent.FAIL_COUNT) {
                        Vector<String[]> properties = new Vector<String[]>();
                        properties.addElement(new String[]{"keysync", "KEYSYNC_PLACEHOLDER"});
                        properties.addElement(new String[]{"id_customer", Agent.getUser(TabMenuActivity.this)[0]});

                        ws.request("logout", null, properties);
                    } else {
                        showMessage("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
                    }
                }
                else if (_method.equals("keyserver")) {
                    // A post-increment compares the old value. From 0 with limit N, the first N
                    // errors retry and later ones are dropped without a message.
                    if (failCount++ < Agent.FAIL_COUNT) getKeyserver();
                }
                else if (_method.equals("check_balance")) {
                    // Shares the counter with the other paths, so earlier keyserver or logout
                    // errors shorten these retries.
                    if (failCount++ < Agent.FAIL_COUNT) getMinTotal();
                }
            }
        });

        // All three startup requests are sent one after another, without waiting for replies.
        getKeyserver();
        
        // The balance is fetched at startup only when no minimum total is stored yet, that is,
        // when Agent reports 0.
        if (Agent.getMinTotal(this) == 0) {
            getMinTotal();
        }
        
        checkVersion();
    }
    
    /**
     * The listener can call this from any thread, because the toast itself is shown through the
     * handler.
     */
    private void showMessage(final String _message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TabMenuActivity.this, _message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Also used by the keyserver error path to re-send the request; the reply sets
     * Agent.keyServer.
     */
    private void getKeyserver() {
        Vector<String[]> properties = new Vector<String[]>();
        properties.addElement(new String[]{"keysync", "KEYSYNC_PLACEHOLDER"});

        ws.request("keyserver", null, properties);
    }

    /**
     * The reply is handled in the listener's "version" branch, which may prompt for an update and
     * finish the activity.
     */
    private void checkVersion() {
        Vector<String[]> properties = new Vector<String[]>();
        properties.addElement(new String[]{"keysync", "KEYSYNC_PLACEHOLDER"});
        properties.addElement(new String[]{"os", "android"});

        ws.request("version", null, properties);
    }

    private void getMinTotal() {
        // Start and end date are both today, formatted year-month-day with the default locale and
        // time zone, so the query covers a single day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(new Date());

        Vector<String[]> properties = new Vector<String[]>();
        properties.addElement(new String[]{"keysync", "KEYSYNC_PLACEHOLDER"});
        properties.addElement(new String[]{"start_date", date});
        properties.addElement(new String[]{"end_date", date});
        // After logout, getUser(this)[0] is empty, so the request is sent with an empty customer
        // id.
        properties.addElement(new String[]{"id_customer", Agent.getUser(this)[0]});

        ws.request("check_balance", null, properties);
    }

    /**
     * Called only after a successful login. The reply sets the customer name, and an error here is
     * not retried.
     */
    private void getProfile() {
        Vector<String[]> properties = new Vector<String[]>();
        properties.addElement(new String[]{"keysync", "KEYSYNC_PLACEHOLDER"});
        properties.addElement(new String[]{"language", Agent.getLanguage()});
        // Index 1 of the stored user is sent as secure_key and index 0 as id_customer, the same
        // layout that logout and balance use.
        properties.addElement(new String[]{"secure_key", Agent.getUser(this)[1]});
        properties.addElement(new String[]{"id_customer", Agent.getUser(this)[0]});

        ws.request("get_profile", null, properties);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the login request (101) with RESULT_OK counts. The button switches to Logout, then
        // balance and profile are requested for the new user.
        if (resultCode == RESULT_OK && requestCode == 101) {
            bn_login.setText("Logout");
            getMinTotal();
            getProfile();
        }
    }
}
