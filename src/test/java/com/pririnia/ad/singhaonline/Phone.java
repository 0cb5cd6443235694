package com.pririnia.ad.singhaonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalnonia.ad.io.WebServiceHandler;
import com.dalnonia.ad.io.WebServiceHandlerListener;

import nanoxml.kXMLElement;
import shopstub.ShopServer;

/** Test helpers: the shop server's replacement, the tab menu as the phone starts it, and waiting for replies. */
final class Phone {
	private Phone() {}

	/** The shop server, started once and reset; Agent's static tables emptied (they live on between tests). */
	static ShopServer freshShop() {
		ShopServer server = ShopServer.start();
		server.reset();
		Agent.orderTable.removeAllElements();
		Agent.orderIndex.clear();
		Agent.elements.removeAllElements();
		Agent.imageTable.clear();
		Agent.keyServer = "";
		Agent.slip = null;
		Agent.curCartId = "";
		Agent.curOrderId = "";
		return server;
	}

	/** Runs the main looper until the condition holds: replies reach the screens as posts to it. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** How many calls of that name the server has had. */
	static int count(ShopServer server, String name) {
		int n = 0;
		for (ShopServer.Call call : server.calls()) if (call.name.equals(name)) n++;
		return n;
	}

	/** Waits for that many calls of that name, then half a second more: a retry loop that does not stop sends more. */
	static void callsStop(ShopServer server, String name, int expected) {
		waitFor(expected + " " + name, () -> count(server, name) >= expected);
		long end = System.currentTimeMillis() + 500;
		waitFor("no more " + name, () -> System.currentTimeMillis() > end);
		assertEquals(name, expected, count(server, name));
	}

	/** A customer registered on the server and logged in as LoginActivity keeps one; answers {id, secure key}. */
	static String[] loggedIn(ShopServer server, String email, String password) {
		String[] user = server.addCustomer(email, password);
		Agent.setUser(RuntimeEnvironment.getApplication(), user[1], user[0]);
		return user;
	}

	/** The tab menu as the splash opens it, once its start-up calls are in (balance only when no minimum is kept). */
	static TabMenuActivity tabMenu(ShopServer server) {
		boolean asksBalance = Agent.getMinTotal(RuntimeEnvironment.getApplication()) == 0;
		TabMenuActivity menu = Robolectric.buildActivity(TabMenuActivity.class).setup().get();
		waitFor("keyserver, version and balance", () -> !Agent.keyServer.equals("") && count(server, "version") > 0
				&& (!asksBalance || count(server, "check_balance") > 0));
		return menu;
	}

	/** Shows tab n and answers the screen on top of its stack. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(TabMenuActivity menu, int n) {
		menu.getTabHost().setCurrentTab(n);
		return (T) top(menu, n);
	}

	/** The screen on top of tab n's stack. */
	static Activity top(TabMenuActivity menu, int n) {
		ActivityGroup group = (ActivityGroup) menu.getLocalActivityManager().getActivity("tab" + n);
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/** Starts the screen that `from` asked for last, as the phone would, and answers it. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands `data` back to `to` as the result of the screen it started last for a result. */
	static void result(Activity to, int resultCode, Intent data) {
		Intent request = shadowOf(to).peekNextStartedActivityForResult().intent;
		shadowOf(to).receiveResult(request, resultCode, data);
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Posts new_cart as the payment screen does, through the app's WebServiceHandler; answers the order id. */
	static String order(String[] user, String list, String type, String status) {
		Vector<String[]> params = new Vector<String[]>();
		params.addElement(new String[] {"keysync", "YOUR_SYNC_KEY"});
		params.addElement(new String[] {"language", Agent.getLanguage()});
		params.addElement(new String[] {"IMEI", "356938035643809"});
		params.addElement(new String[] {"secure_key", user[1]});
		params.addElement(new String[] {"id_customer", user[0]});
		params.addElement(new String[] {"list_product", list});
		params.addElement(new String[] {"payment_type", type});
		params.addElement(new String[] {"payment_status", status});
		AtomicReference<String> reply = new AtomicReference<>();
		new WebServiceHandler("http://www.retailer.example/", "http://www.retailer.example/mobile/android/",
				"http://www.retailer.example/mobile/android/mobile_postservice.php", new WebServiceHandlerListener() {
					@Override public void onReceived(String method, String[] ref, String xml) { reply.set(xml); }
					@Override public void onError(String method, String[] ref, String desc) { reply.set(desc); }
				}).request("new_cart", new String[] {type, "false"}, params);
		waitFor("new_cart", () -> reply.get() != null);
		kXMLElement xml = new kXMLElement();
		xml.parseString(reply.get());
		kXMLElement cart = xml.getChild("soap:Body").getChild("new_cart");
		assertEquals(reply.get(), "1", cart.getChild("result").getContents());
		return cart.getChild("id_order").getContents();
	}

	/** The view a group shows: the decor view on top of its stack. */
	static View shownIn(Activity group) {
		return ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
	}

	static Spinner spinner(Activity screen, int id) {
		return (Spinner) screen.findViewById(id);
	}
}
