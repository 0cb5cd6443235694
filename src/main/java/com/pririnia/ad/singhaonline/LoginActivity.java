/*
 * Login screen that checks an email and password against the server's login SOAP method. A click
 * disables the form and sends keysync, the URL-encoded email and a password hash built by
 * MD5Factory from Agent.keyServer followed by the password. On a "customer" result of "1" it saves
 * secure_key and id_customer through Agent.setUser, shows the message and finishes with RESULT_OK.
 * Any other result shows the server message. Network errors resend until FAIL_COUNT is exceeded.
 * Two more buttons open RegisterActivity and ForgotPassActivity. UI feedback is posted through the
 * Handler made in onCreate.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnonia.ad.cypto.MD5Factory;
import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.net.URLEncoder;
import java.util.Vector;

import nanoxml.kXMLElement;

public class LoginActivity extends Activity{
	/**
	 * Bound to the thread that ran onCreate; showMessage posts all UI work here.
	 */
	private Handler handler;
	
	/**
	 * Shared by the click handler, which resets it, and onError, which increments it, so each
	 * click gets its own retry budget.
	 */
	private int failCount = 0;
	private LinearLayout layout_pg;
	
   /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);        
        setContentView(R.layout.layout_login);	
        
        handler = new Handler();

        layout_pg = (LinearLayout)findViewById(R.id.layout_pg);
        
        final EditText et_email = (EditText)findViewById(R.id.et_email);
        final EditText et_pass = (EditText)findViewById(R.id.et_pass);
        
        
        final WebServiceHandler ws = new WebServiceHandler(Agent.NAMESPACE,Agent.SOAP_ACTION,Agent.URL);
        ws.setWebServiceHandlerListener(new WebServiceHandlerListener(){

			@Override
			public void onReceived(String methodName, String[] refValue,String xmlstr) {				
				try{
					kXMLElement xml = new kXMLElement();
					xml.parseString(xmlstr);
					
					// The login reply element is named "customer", not LOGIN_METHOD. A missing
					// element or unparsable reply ends in the catch and shows XML_ERROR.
					kXMLElement customer = xml.getChild("soap:Body").getChild("customer");
					kXMLElement result = customer.getChild("result");										
					
					if (result.getContents().equals("1")){								
						String secure_key = customer.getChild("secure_key").getContents();
						String id_customer = customer.getChild("id_customer").getContents();
						
						// Argument order is key then id, matching setUser. Agent.getUser later
						// returns them as [id, key].
						Agent.setUser(LoginActivity.this,secure_key,id_customer);
						showMessage(customer.getChild("message").getContents());						
						// Hands back the launching intent with RESULT_OK, so a caller that used
						// startActivityForResult learns the login succeeded.
						setResult(RESULT_OK,getIntent());
						finish();
					}
					else{
						showMessage(customer.getChild("message").getContents());
					}					
				}catch(Exception e){
					showMessage(Agent.XML_ERROR);
				}
			}

			@Override
			public void onError(String methodName, String[] refValue, String desc) {
				// retry the request until the fail limit is reached
				if (failCount++ < Agent.FAIL_COUNT){	
					
					String email = et_email.getText().toString();
					String pass = et_pass.getText().toString();
					
					Vector<String []> properties = new Vector<String []>();
					properties.addElement(new String[]{"keysync",Agent.KEY_SYNC});
					properties.addElement(new String[]{"username",URLEncoder.encode(email)});
					// The generator input is keyServer and password joined with no separator. For
					// example, "abc" and "pw" give "abcpw".
					properties.addElement(new String[]{"password",MD5Factory.generate(Agent.keyServer + pass)});				
					ws.request(Agent.LOGIN_METHOD,null,properties);
				}
				else{
					showMessage(Agent.NETWORK_ERROR);
				}				
			}
        	
        });
                
        Button bn_login = (Button)findViewById(R.id.bn_login);
        bn_login.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				setLoading(true);
				
				String email = et_email.getText().toString();
				String pass = et_pass.getText().toString();

				// Both fields must be non-empty, or loading is undone without a request.
				if (!email.equals("") && !pass.equals("")){
					Vector<String []> properties = new Vector<String []>();
					properties.addElement(new String[]{"keysync",Agent.KEY_SYNC});
					properties.addElement(new String[]{"username",URLEncoder.encode(email)});
					properties.addElement(new String[]{"password",MD5Factory.generate(Agent.keyServer + pass)});				
					ws.request(Agent.LOGIN_METHOD,null,properties);
					failCount = 0;
				}
				else{
					setLoading(false);
				}
			}
        	
        });
        
        Button bn_register = (Button)findViewById(R.id.bn_register);
        bn_register.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens registration without waiting for a result; this screen stays underneath.
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				startActivity(intent);
			}        	
        });        
        
        Button bn_forgetpass = (Button)findViewById(R.id.bn_forgetpass);
        bn_forgetpass.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,ForgotPassActivity.class);
				startActivity(intent);				
			}        	
        });
    }
    
    /**
     * Only LinearLayout children are descended into; any other container is disabled as a whole,
     * leaving its children unchanged.
     */
    private void setAllEnabled(boolean enabled,LinearLayout layout){    
        if(layout != null){
        	for (int i=0;i<layout.getChildCount();i++){
        		View v = layout.getChildAt(i);
        		if (v instanceof LinearLayout){
        			setAllEnabled(enabled,(LinearLayout)v);
        		}
        		else{
        			v.setEnabled(enabled);
        		}
        	}
        }
    }
    
    private void setLoading(boolean isLoad){
    	if (isLoad){
    		layout_pg.setVisibility(View.VISIBLE);
    	}
    	else{
    		layout_pg.setVisibility(View.GONE);    			
    	}
    	// layout_login is the root whose controls are locked while a request is pending.
    	setAllEnabled(!isLoad,(LinearLayout)findViewById(R.id.layout_login));
    }
    
    /**
     * Ends the loading state before the toast, so the form becomes usable again after every reply
     * or final error.
     */
    private void showMessage(final String message){
    	handler.post(new Runnable(){
			@Override
			public void run() {				
				setLoading(false);
        		Toast.makeText(LoginActivity.this,message,Toast.LENGTH_LONG).show();
			}    		
    	});
    }    
}
