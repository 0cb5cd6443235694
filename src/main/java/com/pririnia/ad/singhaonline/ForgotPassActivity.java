/*
 * Screen that sends an entered email to the server's forgot_passwd SOAP method and reports the
 * reply. A click shows the progress layout, disables the form and sends keysync, language and the
 * URL-encoded email. The reply is read under soap:Body/forgot_passwd: a result of "1" shows the
 * server message and closes the screen, and any other result shows the message and stays. Network
 * errors resend from the current field text until FAIL_COUNT is exceeded. All feedback goes
 * through showMessage, which posts to the Handler so the UI work runs on the thread that ran
 * onCreate.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.net.URLEncoder;
import java.util.Vector;

import nanoxml.kXMLElement;

public class ForgotPassActivity extends Activity{
	/**
	 * Created in onCreate, so it posts to the main thread whatever thread calls the listener.
	 */
	private Handler handler;
	
	/**
	 * Reset by each click and incremented by each onError, so the retry limit applies per click.
	 */
	private int failCount = 0;
	private LinearLayout layout_pg;
	
   /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);        
        setContentView(R.layout.layout_forgetpass);	
        
        handler = new Handler();

        layout_pg = (LinearLayout)findViewById(R.id.layout_pg);
        
        final EditText et_email = (EditText)findViewById(R.id.et_email);        
        
        final WebServiceHandler ws = new WebServiceHandler(Agent.NAMESPACE,Agent.SOAP_ACTION,Agent.URL);
        ws.setWebServiceHandlerListener(new WebServiceHandlerListener(){

			@Override
			public void onReceived(String methodName, String[] refValue,String xmlstr) {				
				try{
					kXMLElement xml = new kXMLElement();
					xml.parseString(xmlstr);
					
					// Any failure while parsing or walking this path lands in the catch and shows
					// XML_ERROR.
					kXMLElement forget= xml.getChild("soap:Body").getChild(Agent.FORGOT_PASSWD_METHOD);
					kXMLElement result = forget.getChild("result");										
					
					if (result.getContents().equals("1")){								
						showMessage(forget.getChild("message").getContents());
						finish();
					}
					else{
						showMessage(forget.getChild("message").getContents());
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
					Vector<String []> properties = new Vector<String []>();
					properties.addElement(new String[]{"keysync",Agent.KEY_SYNC});
					properties.addElement(new String[]{"language",Agent.getLanguage()});
					// The email is URL-encoded, so "@" is sent as "%40".
					properties.addElement(new String[]{"email",URLEncoder.encode(email)});	
					
					ws.request(Agent.FORGOT_PASSWD_METHOD,null,properties);
				}
				else{
					showMessage(Agent.NETWORK_ERROR);
				}				
			}
        	
        });
        
        Button bn_forgetpass = (Button)findViewById(R.id.bn_forgetpass);
        bn_forgetpass.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Loading is switched on before the check, so an empty email just flips it off
				// again at once.
				setLoading(true);
				
				String email = et_email.getText().toString();

				if (!email.equals("")){
					Vector<String []> properties = new Vector<String []>();
					properties.addElement(new String[]{"keysync",Agent.KEY_SYNC});
					properties.addElement(new String[]{"language",Agent.getLanguage()});
					properties.addElement(new String[]{"email",URLEncoder.encode(email)});				
					ws.request(Agent.FORGOT_PASSWD_METHOD,null,properties);
					failCount = 0;
				}
				else{
					setLoading(false);
				}
			}
        	
        });        
    }
    
    /**
     * Recurses only into LinearLayout children. Any other container is disabled itself, but its
     * own children keep their state.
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
    	setAllEnabled(!isLoad,(LinearLayout)findViewById(R.id.layout_forgetpass));
    }
    
    /**
     * Also ends the loading state, so every reply or final error re-enables the form.
     */
    private void showMessage(final String message){
    	handler.post(new Runnable(){
			@Override
			public void run() {				
				setLoading(false);
        		Toast.makeText(ForgotPassActivity.this,message,Toast.LENGTH_LONG).show();
			}    		
    	});
    }    
}
