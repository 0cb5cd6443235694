/*
 * Shows three fixed category buttons. Pressing one asks the web service's "category" method for
 * that button's parent id, keeps only the depth-2 subcategories of that parent, and opens the
 * products screen inside the parent activity group. Results are passed on through the shared
 * Agent.elements vector, which the next screen copies. Failed requests are resent until failCount
 * passes Agent.FAIL_COUNT. Every UI change made from a callback is posted through the handler.
 * While a request is in flight, a progress layout is shown and the buttons are disabled, until
 * success or an error toast ends it.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab1CategoryActivity extends Activity {
  private Handler						handler;
  private LinearLayout			layout_pg;
  /**
   * Parent category ids sent as the reference value; indexes 0, 1 and 2 match bn_cate0, bn_cate1
   * and bn_cate2.
   */
  private final String[]		cates  = { "11", "14", "13" };
  /**
   * Retries used by onError for the current request; each button press sets it back to zero.
   */
  private int								failCount = 0;
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_tab1);
    
    // Created in onCreate, so it posts to the main thread; the listener's UI work goes through it.
    handler = new Handler();
    
    layout_pg = (LinearLayout) this.findViewById(R.id.layout_pg);
    
    final WebServiceHandler ws = new WebServiceHandler("http://www.shop.example/", "http://www.shop.example/mobile/android/", "http://www.shop.example/mobile/android/mobile_postservice.php");
    ws.setWebServiceHandlerListener(new WebServiceHandlerListener() {
      public void onReceived(String methodName, String[] refValue, String xmlstr) {
        try {
          kXMLElement xml = new kXMLElement();
          xml.parseString(xmlstr);         
          Vector<kXMLElement> categories = xml.getChild("soap:Body").getChildren();
          // Clears the previous result before filling; if parsing then throws, the vector can be
          // left empty or partly filled.
          Agent.elements.removeAllElements();
          for (kXMLElement category : categories) {
            String level_depth = category.getChild("level_depth").getContents();
            String id_parent = category.getChild("id_parent").getContents();
            // refValue[0] is the id the button sent, so for bn_cate1 only entries with level_depth
            // "2" and id_parent "14" are kept.
            if (level_depth.equals("2") && id_parent.equals(refValue[0])) {
              String id_lang = category.getChild("id_lang").getContents();
              String id_category = category.getChild("id_category").getContents();
              String name = category.getChild("name").getContents();
              String name_e = category.getChild("name_e").getContents();
              String url_img =  category.getChild("url_img").getContents();
              // Field order matters: the products screen reads id_category at index 3, name at 4,
              // name_e at 5 and url_img at 6.
              String[] elem = { level_depth, id_parent, id_lang, id_category, name, name_e, url_img };
              Agent.elements.addElement(elem);
            }
          }
          if (Agent.elements.size() < 1) {
            showError("ไม่พบสินค้า ในหมวดนี้");
          } else {
            handler.post(new Runnable() {
              @Override
              public void run() {
                setLoading(false);
                // Starts the products activity in the parent ActivityGroup's local manager and
                // hands its decor view to Tab1ActivityGroup.pushContentView, so the parent must be
                // that type.
                Intent i = new Intent(Tab1CategoryActivity.this, Tab1Sub0ProductsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                View cv = ((ActivityGroup) getParent()).getLocalActivityManager().startActivity("Tab1Sub0ProductsActivity", i).getDecorView();
                ((Tab1ActivityGroup)getParent()).pushContentView(cv);
              }
            });
          }
        } catch (Exception e) {
          showError("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
        }
      }
      public void onError(String methodName, String[] refValue, String desc) {
        // Post-increment: with a FAIL_COUNT of 2, the first two failures resend and the third
        // shows the error.
        if (failCount++ < Agent.FAIL_COUNT) {
          Vector<String[]> properties = new Vector<String[]>();
          properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
          properties.addElement(new String[] { "language", Agent.getLanguage() });
          // Resends with the same refValue, so the parent-id filter still applies to the retry.
          ws.request("category", refValue, properties);
        } else {
          showError("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
        }
      }
    });
    
    // Shared by all three buttons and built once here.
    final Vector<String[]> properties = new Vector<String[]>();
    properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
    properties.addElement(new String[] { "language", Agent.getLanguage() });
    
    Button bn_cate0 = (Button) this.findViewById(R.id.bn_cate0);
    bn_cate0.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setLoading(true);
        ws.request("category", new String[] { cates[0] }, properties);
        failCount = 0;
      }
    });
    
    Button bn_cate1 = (Button) this.findViewById(R.id.bn_cate1);
    bn_cate1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setLoading(true);
        ws.request("category", new String[] { cates[1] }, properties);
        failCount = 0;
      }
    });
    
    Button bn_cate2 = (Button) this.findViewById(R.id.bn_cate2);
    bn_cate2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setLoading(true);
        ws.request("category", new String[] { cates[2] }, properties);
        failCount = 0;
      }
    });
  }
  
	/**
	 * Recurses into nested LinearLayouts and toggles every other child directly; a container that
	 * is not a LinearLayout is toggled itself, not its children. A null layout does nothing.
	 */
	private void setAllEnabled(boolean enabled, LinearLayout layout) {
		if (layout != null) {
			for (int i=0; i<layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if (child instanceof LinearLayout) {
					setAllEnabled(enabled, (LinearLayout) child);
				} else {
					child.setEnabled(enabled);
				}
			}
		}
	}
  
  private void setLoading(boolean isLoad) {
    if (isLoad) {
      layout_pg.setVisibility(View.VISIBLE);
    } else {
      layout_pg.setVisibility(View.GONE);
    }
		// Children of layout_cate are disabled while loading and enabled again when
		// setLoading(false) runs on success or error.
		setAllEnabled(!isLoad, (LinearLayout) this.findViewById(R.id.layout_cate));
  }
  
  /**
   * Posts through the handler so listeners can call it; hides the progress before showing the
   * message.
   */
  private void showError(final String message) {
    handler.post(new Runnable() {
      public void run() {
        setLoading(false);
        Toast.makeText(Tab1CategoryActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }
}
