/*
 * Lists the subcategories handed over in Agent.elements and loads each row's image in the
 * background. Tapping a row asks the web service's "product_list_v1" method for that subcategory
 * and opens the single-product screen. Row images are cached in Agent.imageTable by URL; a
 * finished download refreshes the adapter so getView picks the bitmap from the cache. The product
 * request overwrites Agent.elements with product records for the next screen. Failures retry
 * through the row index carried in the reference value.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonia.ad.io.SingleConnection;
import com.dalnonia.ad.io.SingleConnectionListener;
import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import java.util.Vector;

import nanoxml.kXMLElement;

public class Tab1Sub0ProductsActivity extends Activity {
	/**
	 * Downloads row images; its listener stores each decoded bitmap and refreshes the list.
	 */
	private SingleConnection			conn = null;
	/**
	 * Row data for the adapter, in the category record layout: id_category at 3, name at 4, name_e
	 * at 5, url_img at 6.
	 */
	private Vector<String[]>			products;
  private Handler   	handler;
  private WebServiceHandler			ws;
  private LinearLayout					layout_pg;
  private BaseAdapter						ba_product_list;
  private ListView							lv_product_list;
  /**
   * Retries used for the current product request; tapping a row sets it back to zero.
   */
  private int										failCount = 0;
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_tab1sub0);
    
    // Vector.clone is a shallow copy, so the later removeAllElements on Agent.elements in
    // onReceived does not empty this list; the arrays themselves are shared.
    products = (Vector<String[]>) Agent.elements.clone();
    handler = new Handler();
		layout_pg = (LinearLayout) this.findViewById(R.id.layout_pg);

		conn = new SingleConnection(new SingleConnectionListener() {
			public void onReceive(String url, String[] refValue, byte[] data) {
				// Failed downloads are ignored by onError below, so those rows keep an empty
				// image.
				final Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
				Agent.imageTable.put(url, image);
				handler.post(new Runnable() {
					public void run() {
						// Redraws the list; getView then finds the bitmap under the same URL key.
						ba_product_list.notifyDataSetChanged();
					}
				});
			}
			public void onError(String url, String[] refValue, int errCode, String description) {}
		});
    
    lv_product_list = (ListView) this.findViewById(R.id.lv_product_list);
    lv_product_list.setAdapter(ba_product_list = new BaseAdapter() {
			public View getView(final int index, View convertView, ViewGroup parent) {
				LinearLayout element_product_list;
				// Reuses a recycled row when one is given; the lookups below assume the image is
				// child 0 and a LinearLayout of title and description is child 1.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.element_product_list, null);
					element_product_list = (LinearLayout) convertView;
				} else {
					element_product_list = (LinearLayout) convertView;
				}
				
				String[] element = products.elementAt(index);
				TextView tv_title = (TextView) ((LinearLayout) element_product_list.getChildAt(1)).getChildAt(0);
				tv_title.setText(element[4]);
				TextView tv_desc = (TextView) ((LinearLayout) element_product_list.getChildAt(1)).getChildAt(1);
				tv_desc.setText(element[5]);
				ImageView iv_image = (ImageView) element_product_list.getChildAt(0);
				
				Bitmap image = Agent.imageTable.get(element[6]);
				// On a cache miss it starts a download keyed by the URL and clears the image so a
				// recycled row shows no old bitmap; notifyDataSetChanged after the download
				// redraws it.
				if (image == null) {
					conn.get(element[6], null, element[6]);
					iv_image.setImageBitmap(null);
				} else {
					iv_image.setImageBitmap(image);
				}
				
				// Listeners are set on every bind so a recycled row opens the index it now shows;
				// the row and its image both send the same request.
				element_product_list.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						getProductList(index);
						failCount = 0;
					}
				});
				iv_image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						getProductList(index);
						failCount = 0;
					}
				});
				return (convertView);
			}
			public long getItemId(int index) {
				return (index);
			}
			public Object getItem(int index) {
				Object o = null;
				try {
					o = products.elementAt(index);
				} catch (Exception e) {}
				return (o);
			}
			public int getCount() {
				return (products.size());
			}
		});
    
    // This constructor takes the listener directly, unlike the setter used on the category screen.
    ws = new WebServiceHandler("http://www.shop.example/", "http://www.shop.example/mobile/android/", "http://www.shop.example/mobile/android/mobile_postservice.php", new WebServiceHandlerListener() {
      public void onReceived(String methodName, final String[] refValue, String xmlstr) {
        try {
          kXMLElement xml = new kXMLElement();
          xml.parseString(xmlstr);
          Vector<kXMLElement> product_list = xml.getChild("soap:Body").getChildren();
          Agent.elements.removeAllElements();
          if (product_list != null && product_list.size() > 0) {
            for (kXMLElement product : product_list) {
              String id_product = product.getChild("id_product").getContents();
              String name = product.getChild("name").getContents();
              String show_size = product.getChild("show_size").getContents();
              String url_img =  product.getChild("url_img").getContents();
              // Ten-slot record with only slots 0, 1, 5 and 9 filled; slots 2 to 4 and 6 to 8 are
              // empty strings.
              String[] elem = { id_product, name, "", "", "", show_size, "", "", "", url_img };
              Agent.elements.addElement(elem);
            }
            handler.post(new Runnable() {
              @Override
              public void run() {
                setLoading(false);
                Intent i = new Intent(Tab1Sub0ProductsActivity.this, Tab1Sub1ProductActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // refValue holds name, name_e and the row index from getProductList, so the next
                // screen gets the category name as title and name_e as desc.
                i.putExtra("title", refValue[0]);
                i.putExtra("desc", refValue[1]);
                View cv = ((ActivityGroup) getParent()).getLocalActivityManager().startActivity("Tab1Sub1ProductActivity", i).getDecorView();
                ((Tab1ActivityGroup)getParent()).pushContentView(cv);
              }
            });
          } else {
            // An empty or missing child list shows the not-found message; Agent.elements has
            // already been cleared by then.
            showError("ไม่พบสินค้า ในหมวดนี้");
          }
        } catch (Exception e) {
          showError("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
        }
      }
      public void onError(String methodName, String[] refValue, String desc) {
        if (failCount++ < Agent.FAIL_COUNT) {
          // Rebuilds the request from the row index in refValue[2]; getProductList calls
          // setLoading(true) again, so the progress stays shown.
          getProductList(Integer.valueOf(refValue[2]));
        } else {
          showError("เน็ตเวิร์คมีปัญหา กรุณาตรวจสอบอีกครั้ง");
        }
      }
    });
  }

  private void getProductList(int index) {
    setLoading(true);
    String[] element = products.elementAt(index);
    Vector<String[]> properties = new Vector<String[]>();
    properties.addElement(new String[] { "keysync", "YOUR_KEYSYNC" });
    properties.addElement(new String[] { "language", Agent.getLanguage() });
    properties.addElement(new String[] { "id_category", element[3] });
    // Tapping row 2 sends refValue {name, name_e, "2"}; onReceived uses the first two for the next
    // screen and onError parses the third to retry.
    ws.request("product_list_v1", new String[] { element[4], element[5], index+"" }, properties);
  }
  
	/**
	 * Recurses into nested LinearLayouts and toggles other views, including other containers, as a
	 * whole.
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
		// Disables the list's children while loading and enables them again when loading ends.
		setAllEnabled(!isLoad, (LinearLayout) this.findViewById(R.id.layout_product_list));
  }
  
  /**
   * Any listener can call it; the work runs on the thread of the handler made in onCreate.
   */
  private void showError(final String message) {
    handler.post(new Runnable() {
      public void run() {
        setLoading(false);
        Toast.makeText(Tab1Sub0ProductsActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }
}
